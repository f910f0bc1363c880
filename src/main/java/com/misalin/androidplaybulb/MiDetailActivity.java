/*
 * Controls one bulb over Bluetooth LE and, alongside it, a music player service. It binds to
 * BluetoothLeService and connects to the address passed in the starting Intent. Once services are
 * discovered, it reads the brightness and subscribes to brightness reports. Service broadcasts
 * reach mGattUpdateReceiver and then displayData, which updates brightLevel, the knob and the
 * light switch, and uses mode reports to drive volume ramps and notifications. In the other
 * direction, the knob, shake gestures and switches write brightness commands, and the player
 * buttons send "player_action" extras to MusicPlayerService, whose broadcasts refresh the song
 * title and seek bar. A timer started in onCreate returns to the main screen unless service
 * discovery cancels it first.
 */
package com.misalin.androidplaybulb;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Lifecycle methods own registration: receivers, the service binding and handlers are set up in
 * onCreate and onResume and released in onDestroy in the matching order.
 */
public class MiDetailActivity extends Activity {

	/**
	 * Intent extra keys read in onCreate and forwarded unchanged to the mode, test, colour and HSV
	 * screens.
	 */
	public final static String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public final static String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	/**
	 * Milliseconds between one-step volume changes in startRunVolCode, so a ramp of n steps takes
	 * about n × 450 ms.
	 */
	private static final int UPDATE_VOL_FREQUENCY = 450;
	/**
	 * Milliseconds before autoDisconnectCode sends the user back, unless connectedAndUnblockKnob
	 * cancels it after service discovery.
	 */
	private static final int fail_connect_time = 10000;
	private static final String TAG = "MiDetailActivity";
	
	private BluetoothLeService mBluetoothLeService;
	private String mDeviceName;
	private String mDeviceAddress;
	/**
	 * tryConnectionCount counts reconnect attempts after a disconnect; because
	 * maxTryConnectionCount is 0, the first disconnect skips retrying and goes straight to
	 * backClick.
	 */
	int tryConnectionCount, maxTryConnectionCount=0;
	private boolean mConnected = false;
	/**
	 * brightLevel is the last brightness the bulb reported, in the knob's 0 to 20 range;
	 * brightDirection 0 makes a shake brighten and 1 makes it dim.
	 */
	int brightLevel, brightDirection;
	/**
	 * haveFirstConnect gates every navigation click; haveFirstLoadBrightnessValue makes the first
	 * brightness reply run its setup once; isCreatedUpdateReceiver stops repeated onResume calls
	 * from registering mGattUpdateReceiver again.
	 */
	boolean haveFirstConnect, haveFirstLoadBrightnessValue, isCreatedUpdateReceiver;
	/**
	 * True while the user drags the knob, so incoming brightness reports do not move it under
	 * their finger.
	 */
	private boolean isKnobActChange = false;
	private AudioManager audioManager = null;
	/**
	 * Music volume saved when a mode-0 sequence starts, restored when it completes; -1 means
	 * nothing is saved.
	 */
	private int currentAudioLevel = -1;
	/**
	 * targetAudioLevel is the volume that startRunVolCode steps toward, and targetMode is the mode
	 * from the latest report; targetAudioDirection is -1 until a report sets it.
	 */
	private int targetAudioLevel, targetMode, targetAudioDirection = -1, eachAudioLevel = 0;
	/**
	 * Last mode passed to showCurrentNotification; -1 makes the next report schedule a
	 * notification whatever its mode.
	 */
	private int notifyMode = -1;
	/**
	 * Runs backClick after fail_connect_time unless connectedAndUnblockKnob removes the callback
	 * first.
	 */
	private Handler autoDisconnectHandler = new Handler();
	private final Runnable autoDisconnectCode = new Runnable() {
        public void run() {
            backClick(null);
        } // End of run()
    };
    /**
     * Each run moves the music volume one step toward targetAudioLevel and posts itself again
     * until the two match. Example: volume 10 and target 0 in mode 3 gives ten steps over about
     * 4.5 s, then stopClick.
     */
    private Handler volHandler = new Handler();
    private final Runnable startRunVolCode = new Runnable() {
        public void run() {
        	
        	// Mode 1 never ramps; returning without reposting also ends any ramp already running.
        	if(targetMode == 1)
        		return;
        	
        	AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            int currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            
            if( currentVol != targetAudioLevel ) {
            	int nextVolLevel = 0;
            	
            	// Only one step per run, so the change is gradual whatever the gap.
            	if(currentVol > targetAudioLevel)
            		nextVolLevel = currentVol - 1;
            	else
            		nextVolLevel = currentVol + 1;
            	
            	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nextVolLevel, 0);
                
            	// A mode-3 ramp also stops the player once the volume reaches zero.
            	if(targetMode == 3 && nextVolLevel == 0)
            		stopClick(null);
            	
            	// It reposts after every change; the following run finds the volume equal to the
            	// target and stops.
            	volHandler.postDelayed(startRunVolCode, UPDATE_VOL_FREQUENCY);            	
            }
        }
    };
	
	/**
	 * Set by the first mode-0 report and cleared on completion, so the volume is saved and muted
	 * only once per sequence.
	 */
	private boolean isWakeUpInit = false; 
	
	private SeekBar seekbar;
	/**
	 * True only between the start and end of a touch drag, so only the user's drags send "goto";
	 * setProgress calls from updatePlayerUI do not.
	 */
	private boolean isMoveingSeekBar = false;
	/**
	 * A single Intent reused for every player command; each command overwrites "player_action",
	 * while extras put by earlier commands stay attached.
	 */
	private Intent playerIntent;
	/**
	 * Mirrors the player's last "is_playing" broadcast; onDestroy and the wake-up logic read it.
	 */
	private boolean isPlayingAudio = false;
	
	boolean accelerometerPresent;
	SensorManager sensorManager;
	Sensor accelerometerSensor;
	/**
	 * Sum of the three axes from the previous accelerometer sample; 0 marks that no baseline
	 * exists yet.
	 */
	float previousAccValue;
	
    /**
     * Short characteristic identifiers passed to BluetoothLeService as strings; displayData
     * dispatches incoming data by comparing against them.
     */
    public static final String DEVICE_CHAR_NAME = "ffff";
    public static final String DEVICE_CHAR_FIRMWARE = "2a26";
    public static final String DEVICE_CHAR_MODE = "fffe";
    public static final String DEVICE_CHAR_SET_COLOR = "fffc";
    public static final String DEVICE_CHAR_SET_BRIGHT = "2a39";
    public static final String DEVICE_CHAR_AUDIO = "fffd";
    public static final String DEVICE_CHAR_BRIGHT_NOTIFY = "2a37";
    	
    private final BroadcastReceiver playerBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			updatePlayerUI(intent);
		}
	};
	
	/**
	 * Extras arrive as strings, and duration and position are parsed with Integer.parseInt, so
	 * both must be decimal integers. The maximum is set before the progress so the progress is not
	 * clipped to an old maximum. Example: duration "200000" and position "5000" while playing
	 * gives max 200000 and progress 5000; when stopped, progress goes back to 0.
	 */
	private void updatePlayerUI(Intent intent) {
		String songName = intent.getStringExtra("song_name");
		String currentPositionStr = intent.getStringExtra("current_position");
		String isPlayAudioStr = intent.getStringExtra("is_playing");
		String durationStr = intent.getStringExtra("duration");
		
		TextView title = (TextView) findViewById(R.id.audio_name);
		title.setText(songName);
		
		seekbar.setMax(Integer.parseInt(durationStr));
		
		ImageButton playButton = (ImageButton) findViewById(R.id.playButton);
		
		// Anything other than exactly "true" counts as not playing.
		if(isPlayAudioStr.equals("true")) {
			seekbar.setProgress(Integer.parseInt(currentPositionStr));
			playButton.setBackgroundResource(R.drawable.music_play_on);
			isPlayingAudio = true;
		}
		else {
			seekbar.setProgress(0);
			playButton.setBackgroundResource(R.drawable.music_play_off);
			isPlayingAudio = false;
		}
	}
	
    // This code will be executed when the Activity first Created.
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mi_detail3);
        
        // The seek bar must exist before the player receiver is registered in onResume, because
        // updatePlayerUI writes to it.
        seekbar = (SeekBar) findViewById(R.id.seekbar);
        seekbar.setOnSeekBarChangeListener(seekBarChanged);
        
        playerIntent = new Intent(this, MusicPlayerService.class);
        
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);          
        
        Log.d(TAG, "onCreate");
        
        brightLevel = 0;
        brightDirection = 0;
        
        tryConnectionCount = 0;
        haveFirstConnect = false;
        haveFirstLoadBrightnessValue = false;
        isCreatedUpdateReceiver = false;
        
        // The name shows in the title bar until the bulb's own name arrives through displayData.
        final Intent intent = getIntent();
        mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
        mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);
        
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        
        // BIND_AUTO_CREATE creates the service if needed; the first connect happens in
        // onServiceConnected once the binding completes.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        
        initSwitchSetting();
    	initKnobSetting();
        
        // Starts the connection timeout; reaching service discovery cancels it.
        autoDisconnectHandler.postDelayed(autoDisconnectCode, fail_connect_time);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
        // The test item is hidden and the settings item shown, so from the menu only modeClick is
        // reachable.
        getMenuInflater().inflate(R.menu.detail_menu, menu);
        
        MenuItem item = menu.findItem(R.id.menu_test);
        item.setVisible(false);
        
        item = menu.findItem(R.id.menu_setting);
        item.setVisible(true);
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

	    // Both items go through handlers that do nothing before the first connection; any item
	    // returns true.
	    switch (item.getItemId()) {
	    
	    	case R.id.menu_test:
	    		testClick(null);
	    		break;
	    		
	    	case R.id.menu_setting:
	    		modeClick(null);
	    		break;
	    }
	
	    return true;
	}

	
    @Override
	public void onResume() {
		super.onResume();
		
		Button barTextBtn = (Button)this.findViewById(R.id.top_left_button);
		barTextBtn.setText(getString(R.string.app_name) + "s");
		
		TextView barTextView = (TextView)this.findViewById(R.id.top_title);
		
		Log.d(TAG, "onResume");
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.misalin.androidplaybulb.playerbroadcast");
		registerReceiver(playerBroadcastReceiver, intentFilter);
		
		// Sent on every resume; onDestroy sends the matching "stop_timer".
		playerIntent.putExtra("player_action", "start_timer");
		startService(playerIntent);
		
		barTextView.setText(mDeviceName);
		
		if(!isCreatedUpdateReceiver) {
			isCreatedUpdateReceiver = true;
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
			Log.d(TAG, "registerReceiver");
		}
		
		// Reconnect to device while this activity stopped
		if (mBluetoothLeService != null) {
			// If the binding has not completed yet, mBluetoothLeService is still null and the
			// connect happens in onServiceConnected instead.
			boolean result = mBluetoothLeService.connect(mDeviceAddress);
			Log.d(TAG, "Connect request result=" + result);
		} else {
			Log.d(TAG, "mBluetoothLeService is NULL");
		}
		
		// Re-registers the accelerometer listener that onPause removed, but only while the shake
		// switch is on.
		if(checkShakeSwitchStatus()) {
			shakeClick(null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		if(checkShakeSwitchStatus()) {
			stopAccelerometer();
		}
	}
    
    @Override
    protected void onDestroy() {
    	// The player service outlives this screen only while music is playing. It is stopped
    	// after the stop_timer command, so that command does not start it again.
    	playerIntent.putExtra("player_action", "stop_timer");
		startService(playerIntent);
    	if(!isPlayingAudio)
    		stopService(playerIntent);
    	
		// Receivers are unregistered and the service unbound before fields are cleared, so no
		// callback arrives with mBluetoothLeService null.
		unregisterReceiver(playerBroadcastReceiver);
		
        Log.d(TAG, "onDestroy");
        unregisterReceiver(mGattUpdateReceiver);
        unbindService(mServiceConnection);
        mBluetoothLeService = null;
        
        // Pending runnables are removed before each handler is dropped; the null checks matter
        // because connectedAndUnblockKnob may already have cleared autoDisconnectHandler.
        if(volHandler != null) {
    		volHandler.removeCallbacks(startRunVolCode);
    		volHandler = null;
    	}
    	
    	if(autoDisconnectHandler != null) {
    		autoDisconnectHandler.removeCallbacks(autoDisconnectCode);
    		autoDisconnectHandler = null;
    	}
    	
    	if(checkShakeSwitchStatus()) {
    		stopAccelerometer();
		}
    	
    	Knob knob_1 = (Knob)findViewById(R.id.knob_1);
    	knob_1.removeKnobListener();
    	
    	// Clears listeners and drawable callbacks across the whole layout, starting from the root
    	// view "base".
    	unbindViewGroupReferences((ViewGroup)findViewById(R.id.base));
    	
        super.onDestroy();
    }
    
    /**
     * Depth-first over the tree. It clears each child and recurses into child groups, then removes
     * this group's children. A failure of removeAllViews is swallowed so the walk still finishes.
     */
    private static void unbindViewGroupReferences(ViewGroup view) {
    	int nrOfChildren = view.getChildCount();
    	
    	for (int i = 0; i < nrOfChildren; ++i) {
    		View child = view.getChildAt(i);
    		
    		unbindViewReferences(child);
    		
    		if (child instanceof ViewGroup) {
    			unbindViewGroupReferences((ViewGroup)child);
    		}
    	}
    	
    	try {
    		view.removeAllViews();
    	} catch (Throwable mayHappen) {
    		// AdapterViews, ListViews and potentially other ViewGroups don't support the removeAllViews operation
    	}
    	
    	Log.d("unbind", "Destroying view group");
    }
    
    /**
     * Each listener is cleared in its own try so that one failure does not skip the rest. Clearing
     * drawable callbacks breaks the link from each drawable back to the view, and ImageViews also
     * drop their image and background.
     */
    private static void unbindViewReferences(View view) {
    	
    	try {
    		view.setOnClickListener(null);
    	} catch (Throwable mayHappen) {
    		// NOP
    	}
    	
    	try {
    		view.setOnCreateContextMenuListener(null);
    	} catch (Throwable mayHappen) {
    		// NOP
    	}
    	
    	try {
    		view.setOnFocusChangeListener(null);
    	} catch (Throwable mayHappen) {
    		// NOP
    	}
    	
    	try {
    		view.setOnKeyListener(null);
    	} catch (Throwable mayHappen) {
    		// NOP
    	}
    	
    	try {
    		view.setOnLongClickListener(null);
    	} catch (Throwable mayHappen) {
    		// NOP
    	}
    	
    	try {
    		view.setOnClickListener(null);
    	} catch (Throwable mayHappen) {
    		// NOP
    	}
    	
    	Drawable d = view.getBackground();
    	
    	if (d != null)
    		d.setCallback(null);
    	
    	if (view instanceof ImageView) {
	    	ImageView imageView = (ImageView)view;
	    	d = imageView.getDrawable();
	    	
	    	if (d != null)
	    		d.setCallback(null);
	    	
	    	imageView.setImageDrawable(null);
	    	imageView.setBackgroundDrawable(null);
    	}
    	
    	Log.d("unbind", "Destroying view");
    }
    
    /**
     * Called once services are discovered. It lets the knob accept touch and cancels the
     * connection timeout. Nulling the handler makes later calls skip the cancel, and onDestroy
     * checks for null.
     */
    public void connectedAndUnblockKnob() {
    	Knob knob_1 = (Knob)findViewById(R.id.knob_1);
    	knob_1.setCanTouch(true);
    	
    	if (autoDisconnectHandler != null && autoDisconnectCode != null) {
	    	autoDisconnectHandler.removeCallbacks(autoDisconnectCode);
			autoDisconnectHandler = null;
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only SHOWPLAYLIST is handled. An "init" command goes to the player when
        // setIsPlayAllSongs is present and either a playlist ID came back or it is "true".
        // Example: "false" with no ID sends nothing; "true" with no ID sends init with all songs.
        switch(requestCode) {
        
        	case SHOWPLAYLIST:
        	
        		String setIsPlayAllSongs = data.getStringExtra("setIsPlayAllSongs");
        		String pid = data.getStringExtra("playlistID");
        		String allSongPath = data.getStringExtra("allSongPath");
        		
        		if(setIsPlayAllSongs != null && (pid != null || setIsPlayAllSongs.equals("true"))) {
        			Log.d(TAG, "Success returned from playlist : " + pid);
        		
		        	playerIntent.putExtra("player_action", "init");
		        	playerIntent.putExtra("playlistID", pid);
		        	playerIntent.putExtra("setIsPlayAllSongs", setIsPlayAllSongs);
		        	playerIntent.putExtra("allSongPath", allSongPath);
		        	
		            startService(playerIntent);
        		}
		        
	            break;
        }
    }
    
    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    // ACTION_DATA_AVAILABLE: received data from the device. This can be a
    // result of read or notification operations.
    
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            Log.d(TAG, "TTTT A : "+action);
            // A successful connect clears the saved "reconnectAddress", resets the retry count and
            // sets haveFirstConnect, which unlocks the navigation clicks.
            if ("ACTION_GATT_CONNECTED".equals(action)) {
            	SharedPreferences.Editor editor = prefs.edit();
            	editor.putString("reconnectAddress", "");
            	editor.commit();
                mConnected = true;
                updateConnectionState(R.string.connected);
                invalidateOptionsMenu();
                tryConnectionCount = 0;
                haveFirstConnect = true;
            } else if ("ACTION_GATT_DISCONNECTED"
                    .equals(action)) {
                mConnected = false;
                updateConnectionState(R.string.disconnected);
                invalidateOptionsMenu();
                // With maxTryConnectionCount 0 this test fails on the first disconnect, so the
                // address is saved for reconnecting and the user goes back to the main screen.
                if(tryConnectionCount < maxTryConnectionCount) {
                    tryConnectionCount++;
                    Log.d(TAG, "TTTT Reconnect");
                	mBluetoothLeService.connect(mDeviceAddress);
                }
                else {                	
                	SharedPreferences.Editor editor = prefs.edit();
                	editor.putString("reconnectAddress", mDeviceAddress);
                	editor.commit();
                    backClick(null);
                }
            } else if ("ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {
            	
            	// Characteristics are collected before initAfterConnected reads from and
            	// subscribes to them by identifier.
            	mBluetoothLeService.collectAllCharaFromDevice();
            	
                initAfterConnected();
                connectedAndUnblockKnob();
                                
            }
            else if ("ACTION_GATT_SERVICES_DISCOVERED_COMPLETE".equals(action)) {
            	
            }
            else if ("ACTION_DATA_AVAILABLE".equals(action)) {
            	// Messages that carry a UUID extra go to the byte-array overload; the rest go to
            	// the string overload.
            	if(intent.getStringExtra("EXTRA_DATA_UUID") != null)
                    displayData(intent.getStringExtra("EXTRA_DATA_UUID"), intent.getByteArrayExtra("EXTRA_DATA_BYTE"), intent.getStringExtra("EXTRA_DATA_TEST"));
            	else
                    displayData(intent.getStringExtra("EXTRA_DATA"));

            } else {
            	Log.d(TAG, "AAAA: " + intent.getStringExtra("EXTRA_DATA"));
            }
        }
    };

    /* Code to manage Service lifecycle. */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName,
                IBinder service) {
            // If initialization fails the screen closes; otherwise it connects right away.
            // onResume only connects when it finds the service already bound.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
                    .getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
                return;
            }
            // Automatically connects to the device upon successful start-up
            // initialization.
            mBluetoothLeService.connect(mDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };
    
    /**
     * Returns true when Double.parseDouble accepts the text, for example "3.5" or "-2"; "abc"
     * gives false.
     */
    public static boolean isNumeric(String str)
    {
    	boolean toBool = false;
    	
        try {
        	Double.parseDouble(str);
        	toBool = true;
        }
        catch (NumberFormatException e) {
        	toBool = false;
        }
        
        return toBool;
    }
    
	private SeekBar.OnSeekBarChangeListener seekBarChanged = new SeekBar.OnSeekBarChangeListener(){
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar){
			isMoveingSeekBar = false;
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar){
			isMoveingSeekBar = true;
		}
		@Override
		public void onProgressChanged(SeekBar seekBar, 
										int progress, boolean fromUser){
			
			if(isMoveingSeekBar) {
				playerIntent.putExtra("player_action", "goto");
	        	playerIntent.putExtra("goto_value", ""+progress);
	        	
	            startService(playerIntent);
	            Log.i("OnSeekBarChangeListener","onProgressChanged");
			}
		}
	};
	
    /**
     * The shake switch turns the accelerometer on or off. The light switch listener is kept in a
     * field so that other code can detach it, set the checked state and attach it again without
     * triggering lightClick.
     */
    private void initSwitchSetting() {
    	Switch shakeSwitch = (Switch) findViewById(R.id.switch_Shake);
        shakeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(buttonView != null) {
						shakeClick(buttonView);
					}
			}
        });
        
        Switch lightSwitch = (Switch) findViewById(R.id.switch_Light);
        lightSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        	
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(buttonView != null) {
						Log.d("QQQQ", "Light Switch Has View : "+isChecked);
						lightClick(buttonView);
					}
			}
        };
        lightSwitch.setOnCheckedChangeListener(lightSwitchListener);
    }
    
    /**
     * The knob's range 0 to 20 matches the brightness levels that the shake handler clamps to.
     */
    private void initKnobSetting() {
    	DisplayMetrics dm = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(dm);
    	
    	Knob knob_1 = (Knob) findViewById(R.id.knob_1);
    	knob_1.setGraduation(0);
    	knob_1.setKnob(0);
    	knob_1.setMax(20);
    	knob_1.setValue(0);
        
        // During a drag, the flag blocks incoming reports from moving the knob; completion clears
        // it and sends the final position too.
        knob_1.setKnobListener(new Knob.KnobListener() {
			
			@Override
			public void onKnobChanged(int position) {
				isKnobActChange = true;
				detectKnobActChange(position);
			}

			@Override
			public void onKnobChangedComplete(int position) {
				isKnobActChange = false;
				detectKnobActChange(position);
			}
			
		});
    }
    
    /**
     * Writes {1, level} to DEVICE_CHAR_SET_BRIGHT only when the level differs from brightLevel.
     * The direction is set so a later shake keeps moving the same way. Example: brightLevel 12 and
     * knob 8 gives direction 1 and writes {1, 8}. brightLevel is not updated here; it changes when
     * the bulb reports back.
     */
    private void detectKnobActChange(int nextBrightness) {
		if(brightLevel != nextBrightness)
		{
			if(brightLevel > nextBrightness)
			{
				brightDirection = 1;
			}
			else if(brightLevel < nextBrightness)
			{
				brightDirection = 0;
			}
			
			byte byteCmd = 1;
			byte byteNum = (byte) nextBrightness;
			byte b[] = { byteCmd, byteNum };
			mBluetoothLeService.writeCharacteristicWithUUID(DEVICE_CHAR_SET_BRIGHT,
	                b);
		}	
    }
    
    public void stopClick(View v){
    	playerIntent.putExtra("player_action", "stop");
        startService(playerIntent);
    }
    
    public void playClick(View v){
    	playClickReal(false);
    }
    
    /**
     * Auto play sends "autoplay", a manual press sends "play"; the player service acts on either.
     */
    public void playClickReal(boolean isAutoPlay){
    	if( isAutoPlay )
    	{
    		playerIntent.putExtra("player_action", "autoplay");
            startService(playerIntent);
    	}
    	else
    	{
    		playerIntent.putExtra("player_action", "play");
            startService(playerIntent);
    	}
    }
    
    public void backwardClick(View v){
    	playerIntent.putExtra("player_action", "backward");
    	startService(playerIntent);
    }
    
    public void forwardClick(View v){
    	playerIntent.putExtra("player_action", "forward");
    	startService(playerIntent);
    }
    
    /**
     * Opens the main screen with CLEAR_TOP and NEW_TASK. "isFirstDisconnect" is "true" only if a
     * connection had succeeded. This method does not finish the activity itself.
     */
    public void backClick(View v){
    	Intent intent = new Intent(this, MiMainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		if(haveFirstConnect) {
			intent.putExtra("isFirstDisconnect", "true");
		}
		else {
			intent.putExtra("isFirstDisconnect", "false");
		}
		
		startActivity(intent);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }
    
    public void leftBarClick(View v){
    	onBackPressed();
    }
    
    public void rightBarClick(View v){
    	modeClick(null);
    }

	@Override
	public void onBackPressed() {
		// Music stops before the screen closes with RESULT_OK.
		stopClick(null);
		
		Intent intent = new Intent();
    	setResult(RESULT_OK, intent);
    	finish();
		
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
    
    
    /**
     * Does nothing until the first connection; the same holds for the playlist, test, colour and
     * HSV clicks.
     */
    public void modeClick(View v){
    	if(haveFirstConnect) {
    	
	    	Intent intent = new Intent(this, MiModeActivity.class);
            intent.putExtra(MiDetailActivity.EXTRAS_DEVICE_NAME, mDeviceName);
            intent.putExtra(MiDetailActivity.EXTRAS_DEVICE_ADDRESS, mDeviceAddress);
            
            startActivity(intent);
            
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    	}
    }
    
	CompoundButton.OnCheckedChangeListener lightSwitchListener;
	/**
	 * Request code matched in onActivityResult for the playlist result.
	 */
	private final static int SHOWPLAYLIST = 1; 
	
    public void playlistClick(View v){
    	if(haveFirstConnect) {
	        Intent intent = new Intent();
	        intent.setClass(this, MiPlaylistActivity.class);
	        startActivityForResult(intent, SHOWPLAYLIST);
	        overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
    	}
	}
    
    public void testClick(View v){
    	
    	if(haveFirstConnect) {
	    	Intent intent = new Intent(this, MiTestActivity.class);
	        intent.putExtra(MiDetailActivity.EXTRAS_DEVICE_NAME, mDeviceName);
	        intent.putExtra(MiDetailActivity.EXTRAS_DEVICE_ADDRESS, mDeviceAddress);
	        
	        startActivity(intent);
	        
	        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    	}
	}
    
	
	public void selectColorClick(View v){
		
		if(haveFirstConnect) {
	    	Intent intent = new Intent(this, MiSelectColorActivity.class);
	        intent.putExtra(MiDetailActivity.EXTRAS_DEVICE_NAME, mDeviceName);
	        intent.putExtra(MiDetailActivity.EXTRAS_DEVICE_ADDRESS, mDeviceAddress);
	        
	        startActivity(intent);
	        
	        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}
	
	public void selectHSVClick(View v){
		
		if(haveFirstConnect) {
	    	Intent intent = new Intent(this, MiSelectHSVActivity.class);
	        intent.putExtra(MiDetailActivity.EXTRAS_DEVICE_NAME, mDeviceName);
	        intent.putExtra(MiDetailActivity.EXTRAS_DEVICE_ADDRESS, mDeviceAddress);
	        
	        startActivity(intent);
	        
	        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}
    
    

    private void updateConnectionState(final int resourceId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Lists the four actions that mGattUpdateReceiver handles.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter
                .addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        return intentFilter;
    }
    
    /**
     * Splits the current time formatted as HHmmss into hours, minutes and seconds; for example,
     * "093015" gives {"09", "30", "15"}.
     */
    private String[] getCurrentTimeStrArray() {
        final SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
        final String currentDateandTime = sdf.format(new Date());
        final String[] resultStr = { currentDateandTime.substring(0, 2),
                currentDateandTime.substring(2, 4),
                currentDateandTime.substring(4) };
        return resultStr;
    }

    /**
     * The read reply comes back as ACTION_DATA_AVAILABLE for DEVICE_CHAR_SET_BRIGHT and sets the
     * first brightness; the subscription then delivers reports on DEVICE_CHAR_BRIGHT_NOTIFY.
     */
    private void initAfterConnected() {

        mBluetoothLeService.readCharacteristicWithUUID(DEVICE_CHAR_SET_BRIGHT);

        mBluetoothLeService.notifyOnCharacteristicWithUUID( DEVICE_CHAR_BRIGHT_NOTIFY);
    }

    private void displayData(String data) {
    	
        if (data != null) {

            EditText modeReadValue;
            
            // The first four characters name the characteristic; for example, "2a3715" shows "15"
            // in the notify field, and every message also shows in full in the read field.
            if(data.substring(0, 4).equals(DEVICE_CHAR_BRIGHT_NOTIFY)){
            	modeReadValue = (EditText) findViewById(R.id.field_bright_notify);
	            modeReadValue.setText(data.substring(4));
            }
            
            modeReadValue = (EditText) findViewById(R.id.field_mode_read);
            modeReadValue.setText(data);

        }
    }
    
    /**
     * Dispatches on the identifier; each branch reads the byte layout that its characteristic
     * sends.
     */
    private void displayData(String uuidStr, byte[] data, String testString) {
    	
        if( uuidStr.equals(DEVICE_CHAR_BRIGHT_NOTIFY) ) {
        	// A report holds brightness in byte 0, mode in byte 1 and a completion flag in byte 2,
        	// as setAlarmClockWithByte reads them.
        	brightLevel = data[0];
            changeBrightnessValueAfterReceivedSignal(false);
            setAlarmClockWithByte(data);
        }
        
        if( uuidStr.equals(DEVICE_CHAR_SET_BRIGHT) ) {
        	// A read reply carries brightness in byte 1.
        	brightLevel = data[1];
            changeBrightnessValueAfterReceivedSignal(false);
            
        	// On the first reply, shakes are aimed toward the far end: level 15 gives direction 1,
        	// so shakes dim, while levels 10 and 5 give 0, so shakes brighten. The one-byte {1}
        	// then goes once to DEVICE_CHAR_AUDIO; eqClick writes {0} there.
        	if(!haveFirstLoadBrightnessValue) {
            	changeBrightnessValueAfterReceivedSignal(true);
                if(brightLevel > 10)
                {
                	brightDirection = 1;
                }
                else
                {
                	brightDirection = 0;
                }
                haveFirstLoadBrightnessValue = true;
                
                Log.d(TAG, "Send Connect Command");
                byte byteCmd = 1;
    			byte b[] = { byteCmd };
    			
                boolean bBoolean = mBluetoothLeService.writeCharacteristicWithUUID(DEVICE_CHAR_AUDIO, b);

                if( bBoolean )
                	Log.d(TAG, "Success to set connect");
                else
                	Log.d(TAG, "Failed to set connect");           	
            }
        }
        
        // The name is the bytes up to the first zero byte; for example, {'B','u','l','b',0,0}
        // becomes "Bulb". Without a zero byte the whole array is used.
        if( uuidStr.equals(DEVICE_CHAR_NAME) ) {
        	
        	int countByte, posFirstZeroByte;
        	countByte = 0;
        	posFirstZeroByte = -1;
        	
        	for (byte byteChar : data)
            {
            	if(posFirstZeroByte < 0 && byteChar == 0x00)
            	{
            		posFirstZeroByte = countByte;
            	}
            	
            	countByte++;
            }
        	
        	Log.d(TAG, "AAA : "+posFirstZeroByte);
        	
        	mDeviceName = new String(data);
        	
        	if(posFirstZeroByte >= 0)
        	{
        		mDeviceName = mDeviceName.substring(0, posFirstZeroByte);
        	}
        	
        	TextView barTextView = (TextView)this.findViewById(R.id.top_title);
    		barTextView.setText(mDeviceName);
        }

        if( uuidStr.equals(DEVICE_CHAR_AUDIO) ) {
        	Log.d(TAG, "fffd : " + testString);
        }
    }
    
	/**
	 * Does nothing while the knob runs its auto switch animation. Otherwise the switch is checked
	 * exactly when brightLevel is non-zero, with its listener detached so lightClick does not
	 * fire, and the knob follows unless the user is dragging it.
	 */
	private void changeBrightnessValueAfterReceivedSignal(boolean isSetValue) {
		
		Switch lightSwitch = (Switch) findViewById(R.id.switch_Light);
		Knob knob_1 = (Knob)findViewById(R.id.knob_1);
		
		if(!knob_1.isAutoSwitchAnimation) {
			if(brightLevel == 0)
			{
				lightSwitch.setOnCheckedChangeListener(null);
	        	lightSwitch.setChecked(false);
	        	lightSwitch.setOnCheckedChangeListener(lightSwitchListener);
	        }
	        else
	        {
	        	lightSwitch.setOnCheckedChangeListener(null);
	        	lightSwitch.setChecked(true);
	        	lightSwitch.setOnCheckedChangeListener(lightSwitchListener);
	        }
	        
			if(!isKnobActChange && !knob_1.isAutoSwitchAnimation)
			{
				knob_1.setValue(brightLevel);
			}
		}
	}
	
	/**
	 * Arrays shorter than three bytes are ignored. On completion, the saved volume is restored for
	 * mode 0, a new target is set and a ramp starts. While a mode runs, each report moves the
	 * volume by at most one step.
	 */
	public void setAlarmClockWithByte(byte[] cByte)
	{
		byte currentMode, currentIsComplete;
		
		if( cByte.length >= 3 )
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MiDetailActivity.this);
			prefs.getString("isPushValue", "");
			
			currentIsComplete = cByte[2];
			currentMode = cByte[1];
			
			byte currentBrightness = cByte[0];
			showCurrentNotification( currentMode );
			
			// The first mode-0 report saves the volume, mutes the music and starts playback if
			// nothing is playing.
			// isWakeUpInit keeps this from repeating until completion clears it.
			if(currentMode == 0 && !isWakeUpInit)
			{
				isWakeUpInit = true;
				
				currentAudioLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
				Log.d(TAG, "Play Audio In Wakeup mode!");
				
				if(!isPlayingAudio) {
					playClickReal(false);
				}
			}
			
			// displayData has just set brightLevel to cByte[0], so after this block
			// targetAudioDirection is 0 for reports coming from that call.
			if( targetAudioDirection < 0 )
			{
				if( currentMode == 0 )
					targetAudioDirection = 1;
				
				if( currentMode == 3 )
					targetAudioDirection = 0;
			}
			
			if( currentBrightness > brightLevel )
			{
				targetAudioDirection = 1;
			}
			else
			{
				targetAudioDirection = 0;
			}
			
			// Completion resets the wake-up state and notifyMode, so the next report schedules a
			// notification again.
			if(currentIsComplete == 1)
			{
				isWakeUpInit = false;
				targetAudioDirection = -1;
				notifyMode = -1;
				boolean isResetVolumn = false;
				
				if(currentMode == 0)
				{
					isResetVolumn = true;
					
					if(!isPlayingAudio) {
						Log.d(TAG, "Play Audio In Wakeup mode!");
					}
				}
				
				if(isResetVolumn && audioManager != null && currentAudioLevel > -1)
				{
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentAudioLevel, 0);
					currentAudioLevel = -1;
					targetAudioDirection = -1;
					eachAudioLevel = 0;
				}
				
				targetMode = currentMode;
								
				if(currentMode == 0)
				{
					String volValue = prefs.getString("wakeVolumnValue", "");
					// Integer.parseInt requires the stored preference to be an integer string; an
					// empty or missing value throws.
					targetAudioLevel = Integer.parseInt(volValue);
				}
								
				if(currentMode == 2)
				{
					String volValue = prefs.getString("nightVolumnValue", "");
					targetAudioLevel = Integer.parseInt(volValue);
				}
				
				if(currentMode == 3)
				{
					targetAudioLevel = 0;
				}
				
				int currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				int diffVolume = targetAudioLevel - currentVol;
				
				// No ramp starts for mode 1, or for mode 2 when the target is above the current
				// volume. Example: mode 3 completing at volume 6 ramps down six steps, then stops
				// playback.
				if((diffVolume > 0 && currentMode == 2) || currentMode == 1) {
					
				}
				else {
					volHandler.postDelayed(startRunVolCode, UPDATE_VOL_FREQUENCY);
				}
			}
			else
			{
				int currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				
				targetMode = currentMode;
				
				byte targetBrightLevel = 0;
								
				if(currentMode == 0)
				{
					String volValue = prefs.getString("wakeVolumnValue", "");
					targetAudioLevel = Integer.parseInt(volValue);
					targetBrightLevel = 20;
				}
				
				// Mode 1 returns before any volume change.
				if(currentMode == 1) {
					return;
				}
								
				if(currentMode == 2)
				{
					String volValue = prefs.getString("nightVolumnValue", "");
					targetAudioLevel = Integer.parseInt(volValue);
					targetBrightLevel = 1;
				}
				
				if(currentMode == 3)
				{
					targetAudioLevel = 0;
					targetBrightLevel = 0;
				}
				
				int diffVolume = targetAudioLevel - currentVol;
				int diffLight = targetBrightLevel - currentBrightness;
				
				int isNegative = 1;
				
				if(diffLight < 0)
				{					
					diffLight = diffLight * -1;
				}
				
				if(diffVolume < 0)
				{
					isNegative = -1;
					diffVolume = diffVolume * -1;
					diffLight = diffLight * -1;
				}
				else
				{
					// While a mode is in progress, modes 2 and 3 only ever lower the volume. A
					// rising difference returns without change, as does a volume already at target.
					if( currentMode == 2 || currentMode == 3 || diffVolume == 0 )
						return;
				}
				
				// One report moves the volume by exactly one step: up when diffVolume is
				// positive, down when it is negative. Example: mode 0 with "wakeVolumnValue" 8 and
				// volume 3 sets 4.
				if(1 == isNegative)
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVol + 1, 0);
				else
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVol - 1, 0);
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	public void showCurrentNotification(int resultMode)
	{		
		
		// Runs only when the mode changes. If "isPushValue" is "true", it schedules a one-shot
		// RTC_WAKEUP alarm one second ahead that sends the mode's message to AlarmReceiver; a mode
		// outside 0 to 3 sends an empty message.
		if(notifyMode != resultMode)
		{
			notifyMode = resultMode;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MiDetailActivity.this);
			String isPushStr = prefs.getString("isPushValue", "");
			
			if(isPushStr.equals("true"))
			{
				Calendar cal = Calendar.getInstance();
		        cal.add(Calendar.SECOND, 1);
		        
				Intent intent = new Intent(this, AlarmReceiver.class);
				String msgStr = "";
				
				if(notifyMode == 0)
				{
					msgStr = getString(R.string.activity_mode_wakeup) + " " + getString(R.string.alert_received_timer_response);
				}
				
				if(notifyMode == 1)
				{
					msgStr = getString(R.string.activity_mode_energy_saver) + " " + getString(R.string.alert_received_timer_response);
				}
				
				if(notifyMode == 2)
				{
					msgStr = getString(R.string.activity_mode_night) + " " + getString(R.string.alert_received_timer_response);
				}
				
				if(notifyMode == 3)
				{
					msgStr = getString(R.string.activity_mode_sleep) + " " + getString(R.string.alert_received_timer_response);
				}
				
				intent.putExtra("alarm_message", msgStr);
				PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
				AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
				alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
			}
		}
	}
	
	public void shakeClick(View v)
	{
		Log.d(TAG, "Shake Click");
		
        // Looks up the accelerometer on first use; if the device has none, the sensor stays null
        // and the lookup repeats on the next call.
        if(sensorManager == null || accelerometerSensor == null) {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            if (sensors.size() > 0) {
            	
                accelerometerPresent = true;
                accelerometerSensor = sensors.get(0);
                String strSensor = "Name: " + accelerometerSensor.getName()
                              + "\nVersion: " + String.valueOf(
                              accelerometerSensor.getVersion()) + "\nVendor: "
                              + accelerometerSensor.getVendor() 
                              + "\nType: " + String.valueOf(accelerometerSensor.getType())
                              + "\nMax: " + String.valueOf(accelerometerSensor.getMaximumRange())
                              + "\nResolution: " + String.valueOf(
                              accelerometerSensor.getResolution()) 
                              + "\nPower: " + String.valueOf(accelerometerSensor.getPower())
                              + "\nClass: " + accelerometerSensor.getClass().toString();
                Log.d(TAG, "Accelerometer Hardware Info : "+strSensor);
            }
            else {
                accelerometerPresent = false;
            }
        }
        
        if(checkShakeSwitchStatus()) {
        	// Reset so that the first sample after enabling only sets the baseline.
        	previousAccValue = 0;
        	resumeAccelerometer();
        }
        else {
        	stopAccelerometer();
        }
	}

	@SuppressWarnings("deprecation")
	public void lightClick(View v)
	{
		// Does nothing while the service reports no connection.
		if(!mBluetoothLeService.checkConnection())
			return;
		
		Knob knob_1 = (Knob)findViewById(R.id.knob_1);
		Switch lightSwitch = (Switch) findViewById(R.id.switch_Light);
		
		// During the knob's auto animation, the switch is set to match the knob value with its
		// listener detached; then the knob toggles the bulb through the service.
		if(knob_1.isAutoSwitchAnimation)
		{
			if(knob_1.getValue() > 0)
			{
				lightSwitch.setOnCheckedChangeListener(null);
	        	lightSwitch.setChecked(true);
	        	lightSwitch.setOnCheckedChangeListener(lightSwitchListener);
	        }
	        else
	        {
	        	lightSwitch.setOnCheckedChangeListener(null);
	        	lightSwitch.setChecked(false);
	        	lightSwitch.setOnCheckedChangeListener(lightSwitchListener);
	        }
		}
        
		knob_1.switchOnOff(mBluetoothLeService);
	}
	
	/**
	 * Writes the one-byte {0} to DEVICE_CHAR_AUDIO.
	 */
	public void eqClick(View v)
	{
		Log.d(TAG, "eqClick");
		
		byte cByte = 0;
		byte b[] = {cByte};
		
		mBluetoothLeService.writeCharacteristicWithUUID(
				DEVICE_CHAR_AUDIO, b);
	}
	
	/**
	 * Reports whether the light switch is checked.
	 */
	private boolean checkLightSwitchStatus()
	{
		boolean toBool = false;
		Switch lightSwitch = (Switch) findViewById(R.id.switch_Light);
        
        if(lightSwitch.isChecked())
        {
        	toBool = true;
        }
        else
        {
        	toBool = false;
        }
        
        return toBool;
	}
	
	private void resumeAccelerometer() {
        sensorManager.registerListener(accelerometerListener,
                accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
        Log.d(TAG, "Register accelerometerListener");
    }
    private void stopAccelerometer() {
        sensorManager.unregisterListener(accelerometerListener);
        Log.d(TAG, "Unregister accelerometerListener");
    }
    
    /**
     * A shake steps brightLevel by one in brightDirection and writes {1, level}. At either end it
     * reverses instead of writing: at 20 with direction 0 the step gives 21, which is clamped to
     * 20 with direction set to 1 and nothing sent, so the next shake sends 19.
     */
    private SensorEventListener accelerometerListener =
            new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) { }
        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            
            float currentAccValue = x + y + z;
            float diffValue = currentAccValue - previousAccValue;
            
            Log.d(TAG, "sum = " + currentAccValue + " , diff = " + diffValue);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MiDetailActivity.this);
    		String setShakeSensorValue = prefs.getString("currentShakeSensorValue", "");
    		// The threshold is read from preferences on every sample; Float.valueOf throws if
    		// "currentShakeSensorValue" is empty or not a number.
    		float shakeSenThreshold = Float.valueOf(setShakeSensorValue);
    		Log.d("PPPP", "TSH : "+shakeSenThreshold+ ", Value : "+ diffValue);
            // previousAccValue still holds the last sample's sum here, so this last test skips the
            // first sample after the reset to 0. A shake is any change in x+y+z beyond the
            // threshold in either direction.
            if( (diffValue > shakeSenThreshold  ||  diffValue < -shakeSenThreshold) && previousAccValue != 0 )
            {
            	Log.d(TAG, "Accelerometer First");
            	
            	if(brightDirection == 0)
				{
					brightLevel++;
				}
				else
				{
					brightLevel--;
				}
				
            	boolean isNeedChange = true;
            	
				if( brightLevel < 0 )
				{
					brightLevel = 0;
					brightDirection = 0;
					isNeedChange = false;
				}

				if( brightLevel > 20 )
				{
					brightLevel = 20;
					brightDirection = 1;
					isNeedChange = false;
				}
				
				if(isNeedChange) {
					Log.d(TAG, "Accelerometer Second : "+ brightLevel);
					byte byteCmd = 1;
					byte byteNum = (byte) brightLevel;
					byte b[] = { byteCmd, byteNum };
	
					mBluetoothLeService.writeCharacteristicWithUUID(
							DEVICE_CHAR_SET_BRIGHT, b);
				}
            }
            // The baseline updates on every sample, so a shake is judged against the immediately
            // preceding reading.
            previousAccValue = currentAccValue;
        }
    };
	
	/**
	 * Reports whether the shake switch is checked; onResume, onPause, onDestroy and shakeClick use
	 * it to decide whether the accelerometer listener should be active.
	 */
	private boolean checkShakeSwitchStatus()
	{
		boolean toBool = false;
		Switch shakeSwitch = (Switch) findViewById(R.id.switch_Shake);
        
        if(shakeSwitch.isChecked())
        {
        	toBool = true;
        }
        else
        {
        	toBool = false;
        }
        
        return toBool;
	}
	
}
