/*
 * Edits one of four bulb timer modes, picked by the MODE_ID extra (0 wake-up, 1 energy saver, 2
 * night, 3 sleep, going by the string resources each branch loads), for a Bluetooth LE bulb. After
 * binding BluetoothLeService, the activity reads the mode characteristic, and each reply flows
 * through mGattUpdateReceiver and displayData into reloadModeStatus and reloadScreenLayout, which
 * fill the time, action and enable switch. The time and action pickers change currentTimeHH,
 * currentTimeMM and currentAction in place, and each pick redraws the screen at once. saveAction
 * writes an 8-byte record to the mode characteristic and closes the screen; when the switch is on,
 * it first stores the choice in SharedPreferences under the mode number plus the device address.
 */
package com.misalin.androidplaybulb;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Serves as its own seek bar, number picker and time picker listener, so the change callbacks near
 * the end route picker and volume changes back into the same state fields.
 */
public class MiModeActionActivity extends Activity implements
		SeekBar.OnSeekBarChangeListener, NumberPicker.OnValueChangeListener,
		TimePicker.OnTimeChangedListener {
	/**
	 * Action labels for the current mode, indexed by currentAction; the length is 2 for modes 0
	 * and 3 and 4 for modes 1 and 2, and every bound check on currentAction uses this length.
	 */
	String[] textArr;
	private final static String TAG = "MiModeActionActivity";

	private BluetoothLeService mBluetoothLeService;

	private String mDeviceName;
	private String mDeviceAddress;

	/**
	 * Working copy of the mode being edited: seeded from the intent extras, replaced by the bulb's
	 * reply in reloadModeStatus and by the pickers, and sent by setTimerToBulb.
	 */
	int currentMode;
	int currentAction;
	int currentTimeHH;
	int currentTimeMM;
	int currentTimeSS;
	/**
	 * Reconnect attempts since the last connect; reset on ACTION_GATT_CONNECTED and capped by
	 * maxTryConnectionCount, which starts at 0, so as initialized a disconnect goes straight to
	 * backClick.
	 */
	int tryConnectionCount = 0;

	/**
	 * Set once the action NumberPicker has its range and labels, so actionPickerClick configures
	 * it only on its first opening.
	 */
	boolean isSetActionPicker = false;
	boolean isCreatedUpdateReceiver = false;
	/**
	 * Cleared before each reload so reloadScreenLayout decides the switch state once per load,
	 * then leaves later user changes alone.
	 */
	boolean isSetEnableSwitch = false;
	boolean isFirstStartWakeVolBar = false;
	boolean haveFirstLoadBrightnessValue = false;
	boolean haveFirstConnect = false;
	int maxTryConnectionCount = 0;

	/**
	 * Raised by reloadModeStatus so the switch change caused by loading bulb data is swallowed by
	 * the listener instead of reaching enableClick; cleared when that change arrives or when a
	 * pick leaves the switch off.
	 */
	boolean isGetModeDataFromBulb = false;

	private boolean mConnected = false;

	Switch enableSwitch;
	boolean isSaved = false;

	SeekBar wakeVolBar = null;

	// The Characteristic For Misalin Protocol
	public static final String DEVICE_CHAR_NAME = "ffff";
	public static final String DEVICE_CHAR_SET_COLOR = "fffc";
	public static final String DEVICE_CHAR_AUDIO = "fffd";
	public static final String DEVICE_CHAR_MODE = "fffe";
	public static final String DEVICE_CHAR_FIRMWARE = "2a26";
	public static final String DEVICE_CHAR_BRIGHT_NOTIFY = "2a37";
	public static final String DEVICE_CHAR_SET_BRIGHT = "2a39";

	// Mode state read from the bulb: [0] wake status, [1-2] wake hh mm,
	// [4-5] energy saver hh mm, [7-8] night hh mm, [9] sleep status,
	// [10-11] sleep hh mm
	byte[] currentModeState;

	/**
	 * Receives the bound BluetoothLeService; once it is live the activity connects to
	 * mDeviceAddress and asks for the mode characteristic.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			// If the service cannot initialize Bluetooth there is nothing to edit, so the activity
			// closes before any connect or read is tried.
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				finish();
				return;
			}
			// Automatically connects to the device upon successful start-up
			// initialization.
			Log.d(TAG, "onServiceConnected : "
					+ mBluetoothLeService.connect(mDeviceAddress));
			// Requests the mode read right after connect; the reply arrives later as
			// ACTION_DATA_AVAILABLE.
			initAfterConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;

		}
	};

	// Handles various events fired by the Service.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	// ACTION_DATA_AVAILABLE: received data from the device. This can be a
	// result of read
	// or notification operations.
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.d(TAG, "TTTT A : " + action);
			// Actions are compared as plain strings, matching the filter built in
			// makeGattUpdateIntentFilter.
			if ("ACTION_GATT_CONNECTED".equals(action)) {
				mConnected = true;
				updateConnectionState(R.string.connected);
				invalidateOptionsMenu();
				tryConnectionCount = 0;
				haveFirstConnect = true;
			} else if ("ACTION_GATT_DISCONNECTED".equals(action)) {

				mConnected = false;
				updateConnectionState(R.string.disconnected);
				invalidateOptionsMenu();
				// Retries the same address until the counter reaches maxTryConnectionCount, then
				// leaves for the main screen through backClick.
				if (tryConnectionCount < maxTryConnectionCount) {
					tryConnectionCount++;
					Log.d(TAG, "TTTT Reconnect");
					mBluetoothLeService.connect(mDeviceAddress);
				} else {
					backClick(null);
				}
			} else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				// Characteristics must be collected before readCharacteristicWithUUID can find the
				// mode characteristic by its short UUID, hence this order.
				mBluetoothLeService.collectAllCharaFromDevice();
				initAfterConnected();
			} else if ("ACTION_DATA_AVAILABLE".equals(action)) {
				// Replies that carry a UUID extra also carry raw bytes and go to the byte handler;
				// others go to the string handler.
				if (intent.getStringExtra("EXTRA_DATA_UUID") != null) {
					displayData(
							intent.getStringExtra("EXTRA_DATA_UUID"),
							intent.getByteArrayExtra("EXTRA_DATA_BYTE"),
							intent.getStringExtra("EXTRA_DATA_TEST"));
				} else {
					displayData(intent.getStringExtra("EXTRA_DATA"));
				}
			} else {
				Log.d(TAG, "AAAA: "
						+ intent.getStringExtra("EXTRA_DATA"));
			}
		}
	};

	/**
	 * Walks the view tree depth first, stripping listeners and drawable callbacks from each child
	 * before descending into it, then empties each group on the way back up.
	 */
	private static void unbindViewGroupReferences(ViewGroup viewGroup) {
		int nrOfChildren = viewGroup.getChildCount();
		for (int i = 0; i < nrOfChildren; i++) {
			View view = viewGroup.getChildAt(i);
			unbindViewReferences(view);
			if (view instanceof ViewGroup)
				unbindViewGroupReferences((ViewGroup) view);
		}
		// Some ViewGroup subclasses throw on removeAllViews; the catch lets the walk finish for
		// the rest of the tree.
		try {
			viewGroup.removeAllViews();
		} catch (Throwable mayHappen) {
			// AdapterViews, ListViews and potentially other ViewGroups don't
			// support the removeAllViews operation
		}
		Log.d("unbind", "Destroying view group");
	}

	/**
	 * Every setter is wrapped separately, so one throwing view type does not stop the rest of the
	 * clearing.
	 */
	private static void unbindViewReferences(View view) {

		try {
			view.setOnClickListener(null);
		} catch (Throwable mayHappen) {
			// NOOP
		}
		try {
			view.setOnCreateContextMenuListener(null);
		} catch (Throwable mayHappen) {
			// NOOP
		}
		try {
			view.setOnFocusChangeListener(null);
		} catch (Throwable mayHappen) {
			// NOOP
		}
		try {
			view.setOnKeyListener(null);
		} catch (Throwable mayHappen) {
			// NOOP
		}
		try {
			view.setOnLongClickListener(null);
		} catch (Throwable mayHappen) {
			// NOOP
		}
		try {
			view.setOnClickListener(null);
		} catch (Throwable mayHappen) {
			// NOOP
		}
		// Clearing the drawable callbacks breaks the link from drawables back to their views.
		Drawable d = view.getBackground();
		if (d != null)
			d.setCallback(null);

		// Image views hold a second drawable besides the background, so both are detached and then
		// set to null.
		if (view instanceof ImageView) {
			ImageView imageView = (ImageView) view;
			d = imageView.getDrawable();
			if (d != null) {
				d.setCallback(null);
			}

			imageView.setImageDrawable(null);
			imageView.setBackgroundDrawable(null);
		}
		Log.d("unbind", "Destroying view");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isSetActionPicker = false;

		Intent intent = getIntent();
		mDeviceName = intent.getStringExtra("DEVICE_NAME");
		mDeviceAddress = intent.getStringExtra("DEVICE_ADDRESS");
		// Mode, action and time extras default to 0 when absent; the values are shown until the
		// bulb's reply replaces them.
		currentMode = intent.getIntExtra("MODE_ID", 0);
		currentAction = intent.getIntExtra("MODE_ACTION", 0);
		currentTimeHH = intent.getIntExtra("MODE_TIME_HH", 0);
		currentTimeMM = intent.getIntExtra("MODE_TIME_MM", 0);

		// Each mode branch picks its own layout and label set, and only modes 0 and 2 have a
		// volume seek bar.
		if (currentMode == 0) {
			textArr = new String[] { getString(R.string.activity_turn_on),
					getString(R.string.activity_brightness_increase) };
			setContentView(R.layout.mi_mode_wake);
			TextView topTitle = (TextView) findViewById(R.id.top_title);
			topTitle.setText(R.string.mode_wakeup_mode);

			TextView titleMode = (TextView) findViewById(R.id.text_title_mode);
			titleMode.setText("  " + getString(R.string.mode_wakeup_mode));

			TextView timeStart = (TextView) findViewById(R.id.text_time);
			timeStart
					.setText("  " + getString(R.string.activity_time_wakeup));

			TextView modeStart = (TextView) findViewById(R.id.text_mode);
			modeStart.setText("  " + getString(R.string.activity_mode_wakeup));

			isFirstStartWakeVolBar = false;

			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

			// The bar runs from 0 to the music stream's maximum volume in steps of 1.
			wakeVolBar = (SeekBar) findViewById(R.id.wake_vol_seek_bar);
			wakeVolBar.setProgress(0);
			wakeVolBar.incrementProgressBy(1);
			wakeVolBar.setKeyProgressIncrement(1);
			wakeVolBar.setMax(max);
			// Restores the saved volume before the listener is attached, so the restore itself
			// does not write the preference back.
			adjustWakeVolBarPosition();

			wakeVolBar.setOnSeekBarChangeListener(this);
		}

		if (currentMode == 1) {
			textArr = new String[] { getString(R.string.activity_turn_off),
					getString(R.string.activity_turn_on),
					getString(R.string.activity_brightness_decrease),
					getString(R.string.activity_brightness_increase) };
			setContentView(R.layout.mi_mode_energy);
			TextView topTitle = (TextView) findViewById(R.id.top_title);
			topTitle.setText(R.string.mode_energy_saver);

			TextView titleMode = (TextView) findViewById(R.id.text_title_mode);
			titleMode.setText("  " + getString(R.string.mode_energy_saver));

			TextView timeStart = (TextView) findViewById(R.id.text_time);
			timeStart.setText("  "
					+ getString(R.string.activity_time_energy_saver));

			TextView modeStart = (TextView) findViewById(R.id.text_mode);
			modeStart
					.setText("  " + getString(R.string.activity_mode_energy_saver));
		}

		if (currentMode == 2) {
			textArr = new String[] { getString(R.string.activity_low_light),
					getString(R.string.activity_low_light),
					getString(R.string.activity_low_light),
					getString(R.string.activity_low_light) };
			setContentView(R.layout.mi_mode_voice);
			TextView topTitle = (TextView) findViewById(R.id.top_title);
			topTitle.setText(R.string.mode_night);

			TextView titleMode = (TextView) findViewById(R.id.text_title_mode);
			titleMode.setText("  " + getString(R.string.mode_night));

			TextView timeStart = (TextView) findViewById(R.id.text_time);
			timeStart.setText("  " + getString(R.string.activity_time_night));

			TextView modeStart = (TextView) findViewById(R.id.text_mode);
			modeStart.setText("  " + getString(R.string.activity_mode_night));

			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

			wakeVolBar = (SeekBar) findViewById(R.id.wake_vol_seek_bar);
			wakeVolBar.setProgress(0);
			wakeVolBar.incrementProgressBy(1);
			wakeVolBar.setKeyProgressIncrement(1);
			wakeVolBar.setMax(max);
			adjustWakeVolBarPosition();

			wakeVolBar.setOnSeekBarChangeListener(this);
		}

		if (currentMode == 3) {
			textArr = new String[] { getString(R.string.activity_turn_off),
					getString(R.string.activity_brightness_decrease) };
			setContentView(R.layout.mi_mode_sleep);
			TextView topTitle = (TextView) findViewById(R.id.top_title);
			topTitle.setText(R.string.mode_sleep);

			TextView titleMode = (TextView) findViewById(R.id.text_title_mode);
			titleMode.setText("  " + getString(R.string.mode_sleep));

			TextView timeStart = (TextView) findViewById(R.id.text_time);
			timeStart.setText("  " + getString(R.string.activity_time_sleep));

			TextView modeStart = (TextView) findViewById(R.id.text_mode);
			modeStart.setText("  " + getString(R.string.activity_mode_sleep));
		}

		// Runs for every mode, so each of the four layouts must contain vol_mode, switch_Enable,
		// text_title, the picker groups and the base view used in onDestroy.
		TextView volMode = (TextView) findViewById(R.id.vol_mode);
		volMode.setText("  " + getString(R.string.option_alert_volume2));

		enableSwitch = (Switch) findViewById(R.id.switch_Enable);
		isSetEnableSwitch = false;

		// Only changes that are not the first one after a bulb load reach enableClick.
		enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// a change caused by data loaded from the bulb is ignored once
				if (buttonView != null) {
					if (isGetModeDataFromBulb) {
						isGetModeDataFromBulb = false;
					} else {
						Log.d("QQQQ", "Enable Switch Has View");
						enableClick(buttonView);
					}
				}
			}
		});

		// connect to the Bluetooth Device automatically when onCreate
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		// BIND_AUTO_CREATE starts the service if needed; the connect happens in
		// onServiceConnected, not here.
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		Log.d(TAG, "onCreate");
	}

	private void displayData(String data) {
		if (data != null) {
			String targetStr = data.substring(0, 4);
			if (targetStr.equals(DEVICE_CHAR_BRIGHT_NOTIFY)) {
			}
		}
	}

	// get Byte to use
	private void displayData(String uuid, byte[] dataByte, String testString) {
		// A notification on this UUID may schedule a reminder alarm, then re-reads the mode
		// characteristic so the screen follows the bulb's new state.
		if (uuid.equals(DEVICE_CHAR_BRIGHT_NOTIFY)) {
			setAlarmClockWithByte(dataByte);
			mBluetoothLeService.readCharacteristicWithUUID(DEVICE_CHAR_MODE);
		}

		if (uuid.equals(DEVICE_CHAR_SET_BRIGHT)) {

		}

		if (uuid.equals(DEVICE_CHAR_NAME)) {
			// the name ends at the first zero byte
			int posFirstZeroByte = -1;
			int countByte = 0;
			// Records the index of the first zero byte; for bytes 'A','B',0,0 it is 2 and the name
			// becomes "AB".
			for (byte cChar : dataByte) {
				if (posFirstZeroByte < 0 && cChar == 0)
					posFirstZeroByte = countByte;
				countByte++;
			}
			Log.d(TAG, "AAA : " + posFirstZeroByte);
			// Decodes with the platform default charset, then cuts at the first zero so the
			// padding is not shown.
			mDeviceName = new String(dataByte);

			if (posFirstZeroByte >= 0) {
				mDeviceName = mDeviceName.substring(0, posFirstZeroByte);
			}

			TextView bulbName = (TextView) findViewById(R.id.text_title);
			bulbName.setText(getString(R.string.app_name) + ": " + mDeviceName);
		}

		if (uuid.equals(DEVICE_CHAR_MODE)) {
			Log.d(TAG, "Reach fffe : " + testString);
			reloadModeStatus(dataByte);
		}

	}

	private void updateConnectionState(int resourceId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * Lists the four string actions the receiver compares against; any other action is not
	 * delivered to it.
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

	@Override
	public void onResume() {
		super.onResume();

		TextView bulbName = (TextView) findViewById(R.id.text_title);
		bulbName.setText(getString(R.string.app_name) + ": " + mDeviceName);
		// The flag keeps the receiver registered once per activity instance, however often
		// onResume runs; onDestroy unregisters it.
		if (!isCreatedUpdateReceiver) {
			isCreatedUpdateReceiver = true;
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
			Log.d(TAG, "registerReceiver");
		}

		// On the first resume the service is usually not bound yet, so onServiceConnected does the
		// connect; later resumes reconnect and reload here.
		if (mBluetoothLeService != null) {
			final boolean result = mBluetoothLeService.connect(mDeviceAddress);
			Log.d(TAG, "Connect request result=" + result);
			initAfterConnected();
		} else {
			Log.d(TAG, "mBluetoothLeService is NULL");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unregisters and unbinds before the views are torn down, so late Bluetooth events cannot
		// reach a dismantled screen.
		unregisterReceiver(mGattUpdateReceiver);
		unbindService(mServiceConnection);
		mBluetoothLeService = null;

		// Strips listeners and drawables from the whole tree under the layout's base view.
		unbindViewGroupReferences((ViewGroup) this.findViewById(R.id.base));
		super.onDestroy();
	}

	/**
	 * Needs mBluetoothLeService bound; every caller reaches it from the service connection, the
	 * receiver or after the null check in onResume.
	 */
	private void initAfterConnected() {
		mBluetoothLeService.readCharacteristicWithUUID(DEVICE_CHAR_MODE);
	}

	private void reloadModeStatus(byte[] cStatus) {
		// Replies shorter than 12 bytes are ignored, because the highest index read is 11.
		if (cStatus.length >= 12) {
			currentModeState = cStatus;
			if (currentMode == 0) {
				int tempValue = currentModeState[0];
				// For wake-up a status byte of 1 maps to action 0 and any other value to action 1,
				// e.g. status 3 gives action 1.
				if (tempValue == 1) {
					currentAction = 0;
				} else {
					currentAction = 1;
				}
				currentTimeHH = currentModeState[1];
				currentTimeMM = currentModeState[2];
			}

			if (currentMode == 1) {
				currentAction = 0;
				currentTimeHH = currentModeState[4];
				currentTimeMM = currentModeState[5];
			}

			if (currentMode == 2) {
				currentAction = 0;
				currentTimeHH = currentModeState[7];
				currentTimeMM = currentModeState[8];
			}

			if (currentMode == 3) {
				// Sleep maps status 0 to action 0 and any other value to action 1, the inverse of
				// what setTimerToBulb sends as 0 or 2.
				int tempValue = currentModeState[9];
				if (tempValue == 0) {
					currentAction = 0;
				} else {
					currentAction = 1;
				}
				currentTimeHH = currentModeState[10];
				currentTimeMM = currentModeState[11];
			}

			// Marks the next switch change as coming from the bulb, so reloadScreenLayout's
			// setChecked does not count as a user toggle.
			isGetModeDataFromBulb = true;

			isSetEnableSwitch = false;
			reloadScreenLayout();
		}
	}

	// check if the setup time is same with other mode? Before the bulb's modes are read none is.
	private boolean isSameTimeMode() {
		// Compares the chosen hour and minute with every other mode's slot in currentModeState;
		// the mode being edited is excluded, and a clash shows an alert as a side effect.
		if (currentModeState == null)
			return false;
		boolean isSameWakeMode = false;
		boolean isSameEnergyMode = false;
		boolean isSameAlertMode = false;
		boolean isSameSleepMode = false;
		boolean isSame = true;

		if ((currentTimeHH == currentModeState[1])
				&& (currentTimeMM == currentModeState[2])) {
			isSameWakeMode = true;
		}

		if ((currentTimeHH == currentModeState[4])
				&& (currentTimeMM == currentModeState[5])) {
			isSameEnergyMode = true;
		}

		if ((currentTimeHH == currentModeState[7])
				&& (currentTimeMM == currentModeState[8])) {
			isSameAlertMode = true;
		}

		if ((currentTimeHH == currentModeState[10])
				&& (currentTimeMM == currentModeState[11])) {
			isSameSleepMode = true;
		}

		// A mode always matches its own stored time, so its own slot is cleared before the final
		// check; e.g. editing energy saver at 07:00 while bytes [1]=7 and [2]=0 returns true
		// because of the wake-up slot.
		if (currentMode == 0) {
			isSameWakeMode = false;
		}

		if (currentMode == 1) {
			isSameEnergyMode = false;
		}

		if (currentMode == 2) {
			isSameAlertMode = false;
		}

		if (currentMode == 3) {
			isSameSleepMode = false;
		}

		if ((isSameWakeMode || isSameEnergyMode || isSameAlertMode || isSameSleepMode)) {
			isSame = true;
			showSameTimeAlert();
		} else {
			isSame = false;
		}

		return isSame;
	}

	private void reloadScreenLayout() {
		Calendar startTime = Calendar.getInstance();
		startTime.set(Calendar.HOUR, this.currentTimeHH);
		startTime.set(Calendar.MINUTE, this.currentTimeMM);

		TextView selectedTime = (TextView) findViewById(R.id.text_selected_time);
		boolean isLoadPreviousData = false;
		// An out-of-range time from the bulb falls back to the value saved in preferences for this
		// mode and device; with neither, the label says the time is not set.
		if (!checkValidateTime()) {
			if (checkPreviousSetValue()) {
				loadPreviousSetValue();
				selectedTime.setText(timeFormatter(currentTimeHH, currentTimeMM));
				isLoadPreviousData = true;
			} else {
				selectedTime.setText(getString(R.string.activity_time_not_set));
			}
		} else {
			selectedTime.setText(timeFormatter(currentTimeHH, currentTimeMM));
		}

		// Decides the switch only on the first reload after a bulb load: off when the action is
		// out of range, on when a saved value exists or the time is valid.
		if (!isSetEnableSwitch) {
			if (currentAction >= textArr.length) {
				enableSwitch.setChecked(false);
			} else {
				if (checkPreviousSetValue()) {
					enableSwitch.setChecked(true);
				} else {
					if (checkValidateTime()) {
						enableSwitch.setChecked(true);
					} else {
						enableSwitch.setChecked(false);
					}
				}
			}
			isSetEnableSwitch = true;
		}

		// A time loaded from preferences means the bulb did not hold a valid one, so the switch is
		// forced off even if the block above turned it on.
		if (isLoadPreviousData) {
			enableSwitch.setChecked(false);
		}

		TextView selectedAction = (TextView) findViewById(R.id.text_selected_action);
		// Clamps an out-of-range action to the last label: 1 for the two-entry modes 0 and 3, 3
		// for the four-entry modes 1 and 2.
		if (currentAction >= textArr.length) {
			if (currentMode == 0 || currentMode == 3) {
				currentAction = 1;
			} else {
				currentAction = 3;
			}
		}

		selectedAction.setText(textArr[currentAction]);
	}

	private boolean checkValidateTime() {
		// Accepts 0–23 hours and 0–59 minutes; negative bytes from the bulb fail here.
		return (currentTimeHH >= 0 && currentTimeMM >= 0 && currentTimeHH <= 23 && currentTimeMM <= 59);
	}

	private String timeDigitFormat(int inputStr) {
		String resultStr = inputStr + "";
		// Pads single digits, e.g. 7 becomes "07", while 12 stays "12".
		if (inputStr < 10) {
			resultStr = "0" + inputStr;
		}

		return resultStr;
	}

	public String timeFormatter(int hourInt, int minuteInt) {
		String timeStr;
		// Follows the device's 12/24-hour setting: in 12-hour form 0:05 shows as "12:05 am", 12:30
		// as "12:30 pm", and 13:07 as "01:07 pm".
		if (!DateFormat.is24HourFormat(this)) {
			String displayAMPM = "am";
			if (hourInt >= 12) {
				displayAMPM = "pm";
				if (hourInt != 12) {
					hourInt -= 12;
				}
			} else if (hourInt == 0) {
				hourInt = 12;
			}

			timeStr = timeDigitFormat(hourInt) + ":" + timeDigitFormat(minuteInt)
					+ " " + displayAMPM;
		} else {
			timeStr = timeDigitFormat(hourInt) + ":" + timeDigitFormat(minuteInt)
					+ "";
		}

		return timeStr;
	}

	private void receivedNotifyModeStatus(byte[] cStatus) {
		mBluetoothLeService.readCharacteristicWithUUID(DEVICE_CHAR_MODE);
	}

	public void setAlarmClockWithByte(byte[] cByte) {
		// Runs only for replies of at least 3 bytes, and only when the "isPushValue" preference
		// holds the string "true".
		if (cByte.length >= 3) {
			boolean isNeedAlarm = false;

			// Load Preference - If select setting the push notification
			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			String tempValue = prefs.getString("isPushValue", "");
			if (tempValue.equals("true"))
				isNeedAlarm = true;

			if (isNeedAlarm) {
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.MINUTE, 5);
				Intent myIntent = new Intent(this, AlarmReceiver.class);
				myIntent.putExtra("alarm_message",
						getString(R.string.alert_received_timer_response));
				// The fixed request code with FLAG_UPDATE_CURRENT reuses one pending intent, so a
				// repeat notification moves the alarm instead of adding another, firing 5 minutes
				// after the latest one.
				PendingIntent pendingIntent = PendingIntent
						.getBroadcast(this, 192837, myIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
				alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
			}
		}
	}

	public void backClick(View view) {
		Intent intent = new Intent(this, MiMainActivity.class);
		// CLEAR_TOP removes this screen and any others above the main activity, instead of
		// stacking a new main screen on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("isFirstDisconnect", "false");
		startActivity(intent);
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	public void leftBarClick(View view) {
		onBackPressed();
	}

	public void rightBarClick(View view) {
		saveAction(null);
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();

		// Returns RESULT_OK with an empty intent so the caller can refresh after every exit,
		// whether or not anything was saved.
		setResult(RESULT_OK, intent);

		finish();

		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	public void hideAllPicker(View view) {
		RelativeLayout rLayout = (RelativeLayout) findViewById(R.id.time_picker_group);
		rLayout.setVisibility(View.INVISIBLE);
		RelativeLayout rLayout2 = (RelativeLayout) findViewById(R.id.action_picker_group);
		rLayout2.setVisibility(View.INVISIBLE);
	}

	public void timePickerClick(View view) {
		RelativeLayout rLayout = (RelativeLayout) findViewById(R.id.time_picker_group);
		// Works as a toggle; opening it hides the action picker so only one picker shows at a
		// time.
		if (rLayout.getVisibility() == View.VISIBLE) {
			rLayout.setVisibility(View.INVISIBLE);
		} else {
			RelativeLayout rLayout2 = (RelativeLayout) findViewById(R.id.action_picker_group);
			if (rLayout2.getVisibility() == View.VISIBLE) {
				rLayout2.setVisibility(View.INVISIBLE);
			}
			rLayout.setVisibility(View.VISIBLE);

			Calendar c = Calendar.getInstance();
			int tempHour = c.get(Calendar.HOUR_OF_DAY);
			int tempMin = c.get(Calendar.MINUTE);
			Log.d(TAG, "H o u r : " + tempHour);

			TimePicker np = (TimePicker) findViewById(R.id.timerAPicker);
			np.setIs24HourView(DateFormat.is24HourFormat(this));
			// Starts the picker on the working time when it is valid or a saved value exists;
			// otherwise it starts on the current clock time.
			if (checkPreviousSetValue() || checkValidateTime()) {
				np.setCurrentHour(currentTimeHH);
				np.setCurrentMinute(currentTimeMM);
			} else {
				np.setCurrentHour(tempHour);
				np.setCurrentMinute(tempMin);
			}

			np.setOnTimeChangedListener(this);
		}
	}

	public void selectedTime(View view) {
		selectedTimeReal(null);
		RelativeLayout rLayout = (RelativeLayout) findViewById(R.id.time_picker_group);
		rLayout.setVisibility(View.INVISIBLE);

	}

	public void selectedTimeReal(View view) {
		// Any time pick turns the switch on; with isGetModeDataFromBulb still set, that change is
		// swallowed instead of reaching enableClick.
		enableSwitch.setChecked(true);
		TimePicker np = (TimePicker) findViewById(R.id.timerAPicker);
		Log.d(TAG, "Selected Action : " + np.getCurrentHour() + ":"
				+ np.getCurrentMinute());
		currentTimeHH = np.getCurrentHour();
		currentTimeMM = np.getCurrentMinute();
		reloadScreenLayout();
		// If the reload left the switch off, the pending bulb-load flag is dropped so the next
		// user toggle reaches enableClick.
		if (!enableSwitch.isChecked()) {
			isGetModeDataFromBulb = false;
		}
	}

	public void actionPickerClick(View view) {
		RelativeLayout rLayout = (RelativeLayout) findViewById(R.id.action_picker_group);
		if (rLayout.getVisibility() == View.VISIBLE) {
			rLayout.setVisibility(View.INVISIBLE);
		} else {
			RelativeLayout rLayout1 = (RelativeLayout) findViewById(R.id.time_picker_group);
			if (rLayout1.getVisibility() == View.VISIBLE) {
				rLayout1.setVisibility(View.INVISIBLE);
			}
			rLayout.setVisibility(View.VISIBLE);
			NumberPicker np = (NumberPicker) findViewById(R.id.actionPicker);
			// The range must be set before setDisplayedValues, since the label array has to cover
			// max minus min plus one entries.
			if (!isSetActionPicker) {
				np.setMaxValue(textArr.length - 1);
				np.setMinValue(0);
				np.setWrapSelectorWheel(false);
				np.setDisplayedValues(textArr);
				isSetActionPicker = true;
			}

			// Shows the first label when the action is out of range, without changing
			// currentAction.
			if (currentAction >= textArr.length) {
				np.setValue(0);
			} else {
				np.setValue(currentAction);
			}

			// Attached after setValue, so positioning the wheel does not count as a pick.
			np.setOnValueChangedListener(this);
		}
	}

	public void selectedAction(View view) {
		selectedActionReal(null);
		RelativeLayout rLayout = (RelativeLayout) findViewById(R.id.action_picker_group);
		rLayout.setVisibility(View.INVISIBLE);
	}

	public void selectedActionReal(View view) {
		enableSwitch.setChecked(true);
		NumberPicker np = (NumberPicker) findViewById(R.id.actionPicker);
		Log.d(TAG, "Selected Action : " + np.getValue());
		currentAction = np.getValue();
		reloadScreenLayout();
		if (!enableSwitch.isChecked()) {
			isGetModeDataFromBulb = false;
		}
	}

	// save time to bulb
	public void setTimerToBulb() {
		// Nothing is written when the time is invalid, the action has no label, or the time
		// clashes with another mode; the screen then stays open and isSameTimeMode may have shown
		// the alert.
		if (!checkValidateTime() || currentAction >= textArr.length
				|| isSameTimeMode()) {
			Log.d(TAG, "Some data is wrong in the setTimerToBulb : "
					+ currentAction + " textArr.length : " + textArr.length);
			return;
		}

		SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");

		String currentDateandTime = sdf.format(new Date());

		// Splits the current local time from "HHmmss", e.g. "143015" gives 14, 30 and 15.
		int timeNowHH = Integer.parseInt(currentDateandTime.substring(0, 2));
		int timeNowMM = Integer.parseInt(currentDateandTime.substring(2, 4));
		int timeNowSS = Integer.parseInt(currentDateandTime.substring(4));

		byte typeByte = (byte) currentMode;
		byte actionByte = (byte) currentAction;

		// Wake-up sends action code 1 for index 0 and 3 otherwise; energy saver and night send the
		// index as is.
		if (currentMode == 0) {
			if (currentAction == 0) {
				actionByte = 1;
			} else {
				actionByte = 3;
			}
		}

		// Sleep sends action code 0 for index 0 and 2 otherwise.
		if (currentMode == 3) {
			if (currentAction == 0) {
				actionByte = 0;
			} else {
				actionByte = 2;
			}
		}

		byte hhByte = (byte) timeNowHH;
		byte mmByte = (byte) timeNowMM;
		byte ssByte = (byte) timeNowSS;

		byte hhActByte = (byte) currentTimeHH;
		byte mmActByte = (byte) currentTimeMM;
		byte ssActByte = 0;

		Log.d(TAG, "Input AAAA : " + typeByte + " Input BBBB : " + actionByte);
		Log.d(TAG, "Input CCCC : " + currentTimeHH + " Input DDDD : "
				+ currentTimeMM);

		// Layout is mode, action, then current second, minute and hour, then target second, minute
		// and hour; e.g. wake-up index 0 at 14:30:15 for 06:45 gives 00 01 0F 1E 0E 00 2D 06.
		byte[] resultByte = { typeByte, actionByte, ssByte, mmByte, hhByte,
				ssActByte, mmActByte, hhActByte };

		final StringBuilder stringBuilder = new StringBuilder(
				resultByte.length);
		for (byte byteChar : resultByte)
			stringBuilder.append(String.format("%02X ", byteChar));
		Log.d(TAG, "Input byte : " + stringBuilder.toString());

		// Stores the choice before the write, so the preference is updated even when the write
		// below reports failure.
		saveCurrentSetValue();

		boolean checkResult = mBluetoothLeService.writeCharacteristicWithUUID(
				DEVICE_CHAR_MODE, resultByte);
		if (checkResult) {
			Log.d(TAG, "Success to set time");
		} else {
			Log.d(TAG, "Failed to set time 2");
		}
		// Leaves the screen whether the write succeeded or not; the result only reaches the log.
		onBackPressed();
	}

	public void setDisableTimerToBulb() {
		byte typeByte = (byte) currentMode;
		// Action code 4 with all time bytes zero is the record sent when the switch is off.
		byte actionByte = 4;
		byte hhByte = 0;
		byte mmByte = 0;
		byte ssByte = 0;

		byte hhActByte = 0;
		byte mmActByte = 0;
		byte ssActByte = 0;

		// Uses the same eight-byte length as setTimerToBulb, with every time field zero.
		byte[] resultByte = { typeByte, actionByte, hhByte, mmByte, ssByte,
				hhActByte, mmActByte, ssActByte };

		boolean checkResult = mBluetoothLeService.writeCharacteristicWithUUID(
				DEVICE_CHAR_MODE, resultByte);
		if (checkResult) {
			Log.d(TAG, "Success to set time (Disable)");
		} else {
			Log.d(TAG, "Failed to set time 2 (Disable)");
		}
		onBackPressed();
	}

	public void enableClick(View view) {
		if (enableSwitch.isChecked()) {
			// Turning night mode on forces action index 3; other modes keep their current action.
			if (currentMode == 2) {
				currentAction = 3;
			}
		}
	}

	private void saveCurrentSetValue() {
		final SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Packs action, hour and minute into one string, e.g. action 1 at 7:05 gives "10705",
		// which loadPreviousSetValue reads back by position.
		String saveStr = currentAction + timeDigitFormat(currentTimeHH)
				+ timeDigitFormat(currentTimeMM);
		SharedPreferences.Editor edit = settings.edit();
		// The key is the mode number followed by the device address, so each bulb keeps one saved
		// value per mode.
		edit.putString(currentMode + mDeviceAddress, saveStr);
		edit.commit();
	}

	private void loadPreviousSetValue() {
		if (checkPreviousSetValue()) {
			// Load Preference
			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			String tempValue = prefs
					.getString(currentMode + mDeviceAddress, "");
			if (!tempValue.equals("")) {
				Log.d("TTTT", tempValue);
				// Reads the action from the first character, hours from the next two and minutes
				// from the rest, so "10705" gives action 1, hour 7 and minute 5.
				currentAction = Integer.parseInt(tempValue.substring(0, 1));
				currentTimeHH = Integer.parseInt(tempValue.substring(1, 3));
				currentTimeMM = Integer.parseInt(tempValue.substring(3));
			}
		}
	}

	private boolean checkPreviousSetValue() {
		// Load Preference
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Any non-empty stored string counts as a saved value; its format is not checked here.
		String tempValue = prefs.getString(currentMode + mDeviceAddress, "");
		return (!tempValue.equals(""));
	}

	public void showSameTimeAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.alert_same_mode_time));

		builder.setPositiveButton(getString(R.string.alert_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.d(TAG, "Same Time Alert");
					}
				});

		// Remember, create doesn't show the dialog
		AlertDialog dialog = builder.create();

		// Now we can show the dialog
		dialog.show();
	}

	private void adjustWakeVolBarPosition() {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Night mode reads its own key; wake-up, the only other mode calling this, uses the wake
		// key.
		String setWakeVolValue = prefs.getString("wakeVolumnValue", "");
		if (currentMode == 2) {
			setWakeVolValue = prefs.getString("nightVolumnValue", "");
		}
		// The stored value is parsed as an int, so the preference must already hold a number when
		// modes 0 and 2 open.
		int currentBarValue = Integer.parseInt(setWakeVolValue);
		Log.d("MiMainMenuActivity", "WV currentBarValue : " + currentBarValue
				+ " WV : " + setWakeVolValue);
		// Any progress change, user or code, reaches onProgressChanged below, which writes the
		// value back.
		wakeVolBar.setProgress(currentBarValue);
	}

	// click on Seek bar
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (seekBar == wakeVolBar) {
			Log.d("MiMainMenuActivity", "progress : " + progress);

			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = prefs.edit();
			// Saves under the wake or night key by mode; a bar in another mode would still commit
			// an editor with no changes.
			if (currentMode == 0) {
				edit.putString("wakeVolumnValue", progress + "");
			} else if (currentMode == 2) {
				edit.putString("nightVolumnValue", progress + "");
			}
			edit.commit();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	public void saveAction(View view) {
		// The switch alone decides whether the bulb gets the full timer record or the disable
		// record.
		if (enableSwitch.isChecked()) {
			setTimerToBulb();
		} else {
			setDisableTimerToBulb();
		}
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		// Every wheel movement applies the pick at once, so the screen follows the picker without
		// pressing a confirm button.
		selectedActionReal(null);
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// Each time change applies immediately, including the switch and redraw done by
		// selectedTimeReal.
		selectedTimeReal(null);
	}

}
