/*
 * Binds to a Bluetooth LE service, connects to the device address passed in the launch intent, and
 * drives a test screen of characteristic reads, writes and notifications. The service's broadcasts
 * reach mGattUpdateReceiver, which tracks the connection state and retries or alerts on
 * disconnect. After service discovery it starts the first read and notify, and it routes incoming
 * data to displayData. Button handlers parse EditText fields into byte arrays and write them to
 * characteristics named by short UUID strings. While resumed, a Handler runnable refreshes the
 * clock fields every second, and a switch turns an accelerometer listener on or off. The receiver,
 * timer and sensor are set up in onResume and torn down in onPause, while the service binding
 * spans onCreate to onDestroy.
 */
package com.misalin.androidplaybulb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MiTestActivity extends Activity {
	private static final String TAG = "MiTestActivity";

	/**
	 * Intent extra keys the launching screen must fill; onCreate reads the name for the title and
	 * the address for every connect call.
	 */
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

	private String mDeviceName;
	private String mDeviceAddress;
	private TextView mConnectionState;
	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected or onDestroy; the
	 * receiver and click handlers call it directly, so they rely on the binding being up.
	 */
	private BluetoothLeService mBluetoothLeService;

	/**
	 * Picks which of the connect and disconnect menu items onCreateOptionsMenu shows; each change
	 * is followed by invalidateOptionsMenu so the menu is rebuilt.
	 */
	private boolean mConnected = false;
	
	/**
	 * Reconnect attempts since the last successful connect. With maxTryConnectionCount at 0, the
	 * test 0 < 0 fails, so the first disconnect goes straight to an alert.
	 */
	int tryConnectionCount;
	int maxTryConnectionCount = 0;
	
	Handler msHandler;
	Runnable startRunCode;
	
	/**
	 * Last brightness from a 2a37 notify or a 2a39 read, kept unsigned in 0..255.
	 */
	int brightLevel;
	
	/**
	 * Chooses the alert for a final disconnect: still false means no connect ever succeeded.
	 */
	boolean haveFirstConnect;
	
	// Accelerometer
	SensorManager sensorManager;
	/**
	 * First accelerometer in the sensor list, filled in lazily by shakeClick along with
	 * sensorManager.
	 */
	Sensor accelerometerSensor;
	boolean accelerometerPresent;

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// The cast relies on the service handing back its LocalBinder from onBind.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			// If initialization fails, the activity finishes and no connect is attempted.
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

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			Log.d(TAG, "TTTT" + action);
			// Actions are matched as plain strings, so they must equal the ones
			// makeGattUpdateIntentFilter registers.
			if ("ACTION_GATT_CONNECTED".equals(action)) {
				mConnected = true;
				updateConnectionState(R.string.connected);
				invalidateOptionsMenu();
				// Resetting here gives a later drop the full retry budget again.
				tryConnectionCount = 0;
				haveFirstConnect = true;
			} else if ("ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				mConnected = false;
				updateConnectionState(R.string.disconnected);
				invalidateOptionsMenu();
				
				// Example with a limit of 3: the first three disconnects each retry and raise the
				// count to 1, 2, 3, and the fourth finds 3 < 3 false and shows an alert.
				if(tryConnectionCount<maxTryConnectionCount){
					tryConnectionCount++;
					Log.d(TAG, "TTTT Reconnect");
					mBluetoothLeService.connect(mDeviceAddress);
				}else{
					// A drop after a successful connect shows "Device Disconnected"; a failure
					// before any connect shows "Device cannot connect". Both close the screen on
					// OK.
					if(haveFirstConnect)
						showDisconnectAlert();
					else
						showCanNotInitConnectAlert();
				}

			} else if ("ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				// Characteristics are collected first, then initAfterConnected asks for them by
				// UUID.
				mBluetoothLeService.collectAllCharaFromDevice();
				initAfterConnected();
			} else if ("ACTION_DATA_AVAILABLE".equals(action)) {
				// A UUID extra means the three-argument overload gets the raw bytes; without it,
				// the string overload expects the UUID as the first four characters.
				if(intent.getStringExtra("EXTRA_DATA_UUID")!=null){
					displayData(intent.getStringExtra("EXTRA_DATA_UUID"),
						intent.getByteArrayExtra("EXTRA_DATA_BYTE"),
							intent.getStringExtra("EXTRA_DATA_TEST"));
				}else{
					displayData(intent.getStringExtra("EXTRA_DATA"));
				}
			}else{
				Log.d(TAG, "AAAA: " + intent.getStringExtra("EXTRA_DATA"));
			}
		}
	};

	/**
	 * Any text Integer.parseInt accepts counts as numeric, as the callers parse it that way. Only
	 * NumberFormatException is caught.
	 */
	public static boolean isNumeric(String str) {
		try {
			Integer.parseInt(str);
		} catch (NumberFormatException nfe) {
			return false;
		}
		return true;
	}

	/**
	 * Walks the tree depth first, clearing each child's listeners and drawable callbacks before
	 * recursing into it, then removes the children. onDestroy calls it on the R.id.base root.
	 */
	private static void unbindViewGroupReferences(ViewGroup viewGroup) {

		int nrOfChildren = viewGroup.getChildCount();
		for (int i = 0; i < nrOfChildren; i++) {
			View view = viewGroup.getChildAt(i);
			unbindViewReferences(view);
			if (view instanceof ViewGroup)
				unbindViewGroupReferences((ViewGroup) view);
		}// for
		try {
			viewGroup.removeAllViews();
		} catch (Throwable mayHappen) {
			// AdapterViews, ListViews and potentially other ViewGroups don't
			// support the removeAllViews operation
		}
		Log.d("unbind", "Destroying view group");
	}

	/**
	 * Each setter has its own try so that a view throwing on one still gets the others cleared.
	 */
	private static void unbindViewReferences(View view) {
		try {
			view.setOnClickListener(null);
		} catch (Throwable ignored) {
		}
		try {
			view.setOnCreateContextMenuListener(null);
		} catch (Throwable ignored) {
		}
		try {
			view.setOnFocusChangeListener(null);
		} catch (Throwable ignored) {
		}
		try {
			view.setOnKeyListener(null);
		} catch (Throwable ignored) {
		}
		try {
			view.setOnLongClickListener(null);
		} catch (Throwable ignored) {
		}
		try {
			view.setOnClickListener(null);
		} catch (Throwable ignored) {
		}
		// Clearing the callback drops the drawable's reference back to this view.
		Drawable d = view.getBackground();

		if (d != null)
			d.setCallback(null);

		if (view instanceof ImageView) {
			ImageView imageView = (ImageView) view;
			Drawable drawable = imageView.getDrawable();
			if (drawable != null)
				drawable.setCallback(null);

			imageView.setImageDrawable(null);
			imageView.setBackgroundDrawable(null);
		}
		Log.d("unbind", "Destroying view");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mi_test2);
		brightLevel = 0;
		tryConnectionCount = 0;
		haveFirstConnect = false;

		final Intent intent = getIntent();
		mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
		mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);

		// Sets up UI references.

		mConnectionState = (TextView) findViewById(R.id.text_connect_status);

		// BIND_AUTO_CREATE starts the service if needed. The binding arrives later in
		// onServiceConnected, which connects on its own, so onResume connects only when the
		// service is already bound.
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The title starts as the intent's name and may later be replaced through the "ffff"
		// branch of displayData.
		getActionBar().setTitle(mDeviceName);
		// The receiver is registered only while resumed, so broadcasts sent while paused are not
		// seen.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		if (mBluetoothLeService != null) {
			final boolean result = mBluetoothLeService.connect(mDeviceAddress);
			Log.d(TAG, "Connect request result=" + result);
		}
		
		// Clears the stored startDelay and starts a fresh one-second clock refresh; onPause
		// removes it.
		startFirstTimeScan();
		
		// Restores shake listening when the switch is already on; onPause unregisters it under the
		// same test.
		if(checkShakeSwitchStatus()){
			shakeClick(null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mGattUpdateReceiver);
		stopAutoTimeScan();
		
		if(checkShakeSwitchStatus()){
			stopAccelerometer();
		}
	}

	@Override
	protected void onDestroy() {
		// Unbinding first ends the service connection before the reference is dropped.
		unbindService(mServiceConnection);
		mBluetoothLeService = null;
		
		if(checkShakeSwitchStatus()){
			stopAccelerometer();
		}
		
		// The views are released while still attached to the activity.
		unbindViewGroupReferences((ViewGroup) findViewById(R.id.base));
		
		stopAutoTimeScan();
		Log.d(TAG, "On Destroy");
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.gatt_services, menu);
		if (mConnected) {
			menu.findItem(R.id.menu_connect).setVisible(false);
			menu.findItem(R.id.menu_disconnect).setVisible(true);
		} else {
			menu.findItem(R.id.menu_connect).setVisible(true);
			menu.findItem(R.id.menu_disconnect).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_connect:
			mBluetoothLeService.connect(mDeviceAddress);
			return true;
		case R.id.menu_disconnect:
			mBluetoothLeService.disconnect();
			return true;
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * runOnUiThread runs the update at once when already on the UI thread, and otherwise posts it
	 * there.
	 */
	private void updateConnectionState(final int resourceId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mConnectionState.setText(resourceId);
			}
		});
	}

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
	 * Formats now as 24-hour HHmmss, for example 14:05:09 becomes "140509", which splits into
	 * "14", "05" and "09".
	 */
	private void updateTime() {
		EditText hhValue = (EditText) findViewById(R.id.field_time_hh);
		EditText mmValue = (EditText) findViewById(R.id.field_time_mm);
		EditText ssValue = (EditText) findViewById(R.id.field_time_ss);
		SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
		String currentDateandTime = sdf.format(new Date());
		hhValue.setText(currentDateandTime.substring(0, 2),
				TextView.BufferType.EDITABLE);
		mmValue.setText(currentDateandTime.substring(2, 4),
				TextView.BufferType.EDITABLE);
		ssValue.setText(currentDateandTime.substring(4),
				TextView.BufferType.EDITABLE);
	}
	
	/**
	 * Writes "1000" to the startDelay preference only when it is empty. The delay actually used is
	 * the local diffOnNextScan.
	 */
	private void startAutoTimeScan(){
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		final String startDelay = settings.getString("startDelay", "");
		final long diffOnNextScan = 1000;
		msHandler = new Handler();
		startRunCode = new Runnable() {
			@Override
			public void run() {
				// The runnable reposts itself after each update, so it repeats every 1000 ms until
				// stopAutoTimeScan removes it.
				updateTime();
				msHandler
						.postDelayed(
								startRunCode,
								diffOnNextScan);
			}
		};
		
		if(startDelay.equals("")){
			SharedPreferences.Editor edit = settings.edit();
			edit.putString("startDelay", "" + diffOnNextScan);
			edit.commit();
		}
		
		// The first post also waits 1000 ms, so the fields first update one second after resume.
		if(startRunCode!=null)
			msHandler
					.postDelayed(
							startRunCode,
							diffOnNextScan);
	}
	
	private void stopAutoTimeScan(){
		if(msHandler!=null && startRunCode!=null){
			msHandler
			.removeCallbacks(startRunCode);
		}
	}
	
	/**
	 * Emptying startDelay makes startAutoTimeScan store "1000" again, and commit writes it
	 * synchronously before that check.
	 */
	private void startFirstTimeScan(){
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = settings.edit();
		edit.putString("startDelay", "");
		edit.commit();
		
		startAutoTimeScan();
	}

	/**
	 * Reads 2a39 once and turns on 2a37 notifications; both answers come back as
	 * ACTION_DATA_AVAILABLE broadcasts.
	 */
	private void initAfterConnected() {
		mBluetoothLeService.readCharacteristicWithUUID("2a39");
		mBluetoothLeService.notifyOnCharacteristicWithUUID("2a37");
	}
	
	/**
	 * The string must have at least four characters, or substring throws. For "2a37" followed by
	 * the rest, only the rest goes to the bright field, and the mode field always shows the full
	 * string.
	 */
	private void displayData(String data) {
		if (data != null) {
			if(data.substring(0, 4).equals("2a37")){
				EditText modeReadValue = (EditText) findViewById(R.id.field_bright_notify);
				modeReadValue.setText(data.substring(4));
			}
			
			EditText modeReadValue = (EditText) findViewById(R.id.field_mode_read);
			modeReadValue.setText(data);
		}
	}

	/**
	 * uuid must be non-null, which the receiver checks before calling. testString, when present,
	 * is shown as is.
	 */
	private void displayData(String uuid, byte[] dataByte, String testString) {
		if (testString != null) {
			EditText modeReadValue = (EditText) findViewById(R.id.field_mode_read);
			modeReadValue.setText(testString);
		}
		
		if(uuid.equals("2a37")){
			// Masking keeps the value unsigned: byte 0xFF is -1 in Java but gives 255 here.
			brightLevel = dataByte[0] & 0xFF;
			EditText modeReadValue = (EditText) findViewById(R.id.field_bright_notify);
	        final StringBuilder stringBuilder = new StringBuilder(dataByte.length);
	        for(byte byteChar : dataByte)
	            stringBuilder.append(String.format("%02X ", byteChar));
	        modeReadValue.setText(stringBuilder.toString() + " BL : " + brightLevel);
		}
		if(uuid.equals("2a39")){
			// The level is the second byte, masked like the notify path, so 0xC8 gives 200. The
			// array must hold at least two bytes.
			brightLevel = dataByte[1] & 0xFF;
			EditText modeReadValue = (EditText) findViewById(R.id.field_bright_notify);
	        final StringBuilder stringBuilder = new StringBuilder(dataByte.length);
	        for(byte byteChar : dataByte)
	            stringBuilder.append(String.format("%02X ", byteChar));
	        modeReadValue.setText(stringBuilder.toString() + " BL : " + brightLevel);
		}
		// For "ffff" the name is taken from the on-screen field, not from dataByte, and it becomes
		// the title.
		if(uuid.equals("ffff")){
			EditText bleNameValue = (EditText) findViewById(R.id.field_ble_name);
			mDeviceName = bleNameValue.getText().toString();
			getActionBar().setTitle(mDeviceName);
		}
	}
	
	/**
	 * OK goes through backClick, so the screen closes with RESULT_OK.
	 */
	public void showDisconnectAlert(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Device Disconnected");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              backClick(null);
            }
          });
        builder.show();
	}
	
	public void showCanNotInitConnectAlert(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Device cannot connect");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              backClick(null);
            }
          });
        builder.show();
	}

	/**
	 * Always returns RESULT_OK with an empty intent. The slide animation is set right after
	 * finish.
	 */
	public void backClick(View v) {
		Intent returnIntent = new Intent();
		setResult(RESULT_OK, returnIntent);

		MiTestActivity.this.finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
	
	@Override
	public void onBackPressed() {
		backClick(null);
	}

	/**
	 * Both fields are parsed as int and cast to byte, which keeps the low 8 bits: 200 is sent as
	 * 0xC8 and 300 as 0x2C. If either field is not numeric, nothing is written.
	 */
	public void brightClick(View v) {
		EditText brightType = (EditText) findViewById(R.id.field_bright_type);
		EditText brightValue = (EditText) findViewById(R.id.field_bright_value);

		if (isNumeric(brightType.getText().toString())
				&& isNumeric(brightValue.getText().toString())) {
			byte typeByte = (byte) Integer.parseInt(brightType.getText()
					.toString());
			byte valueByte = (byte) Integer.parseInt(brightValue.getText()
					.toString());
			byte resultByte[] = { typeByte, valueByte };

			mBluetoothLeService.writeCharacteristicWithUUID("2a39", resultByte);
		}
	}

	public void csrClick(View v) {
		EditText csrType = (EditText) findViewById(R.id.field_csr_type);

		if (isNumeric(csrType.getText().toString())) {
			byte typeByte = (byte) Integer.parseInt(csrType.getText()
					.toString());
			byte resultByte[] = { typeByte };
			// Sends one byte to "fffd", keeping the low 8 bits as in brightClick.
			mBluetoothLeService.writeCharacteristicWithUUID("fffd", resultByte);
		}
	}
	
	/**
	 * Builds an 8-byte payload: mode, action, hh, mm, 0, action hh, action mm, 0. For example,
	 * mode 1, action 2, 07:30 and 08:15 give 01 02 07 1E 00 08 0F 00. Any non-numeric field leads
	 * only to the "Failed to set time 1" log.
	 */
	public void timeClick(View v) {
		EditText hhValue = (EditText) findViewById(R.id.field_time_hh);
		EditText mmValue = (EditText) findViewById(R.id.field_time_mm);
		EditText ssValue = (EditText) findViewById(R.id.field_time_ss);

		EditText hhActValue = (EditText) findViewById(R.id.field_timeact_hh);
		EditText mmActValue = (EditText) findViewById(R.id.field_timeact_mm);
		EditText ssActValue = (EditText) findViewById(R.id.field_timeact_ss);

		EditText timeModeValue = (EditText) findViewById(R.id.field_time_mode);
		EditText timeActionValue = (EditText) findViewById(R.id.field_time_action);

		if (isNumeric(hhValue.getText().toString())
				&& isNumeric(mmValue.getText().toString())
				&& isNumeric(ssValue.getText().toString())
				&& isNumeric(hhActValue.getText().toString())
				&& isNumeric(mmActValue.getText().toString())
				&& isNumeric(ssActValue.getText().toString())
				&& isNumeric(timeModeValue.getText().toString())
				&& isNumeric(timeActionValue.getText().toString())

		) {
			Log.d(TAG,
					"Success to set time M: "
							+ timeModeValue.getText().toString() + " A: "
							+ timeActionValue.getText().toString()
							+ " hhmmss: " + hhValue.getText().toString()
							+ mmValue.getText().toString()
							+ ssValue.getText().toString() + " Act hhmmss: "
							+ hhActValue.getText().toString()
							+ mmActValue.getText().toString()
							+ ssActValue.getText().toString());

			byte typeByte = (byte) Integer.parseInt(timeModeValue.getText()
					.toString());

			byte actionByte = (byte) Integer.parseInt(timeActionValue.getText()
					.toString());

			byte hhByte = (byte) Integer
					.parseInt(hhValue.getText().toString());
			
			byte mmByte = (byte) Integer
					.parseInt(mmValue.getText().toString());
			
			// Seconds are parsed but always sent as 0
			Integer.parseInt(ssValue.getText().toString());
			byte ssByte = 0x00;
			
			byte hhActByte = (byte) Integer.parseInt(hhActValue.getText()
					.toString());
			byte mmActByte = (byte) Integer.parseInt(mmActValue.getText()
					.toString());
			Integer.parseInt(ssActValue.getText().toString());
			byte ssActByte = 0x00;

			byte resultByte[] = { typeByte, actionByte, hhByte, mmByte, ssByte, hhActByte,
					mmActByte, ssActByte};

			final StringBuilder stringBuilder = new StringBuilder(resultByte.length);
	        for(byte byteChar : resultByte)
	            stringBuilder.append(String.format("%02X ", byteChar));
			Log.d(TAG,"Input byte : " + stringBuilder.toString());
			
			// Signed byte values are concatenated as decimals with no separator, so 7 and 30 print
			// as "730".
			Log.d(TAG,
					"Success to set time 2 M: "
							+ typeByte + " A: "
							+ actionByte
							+ " hhmmss: " + hhByte
							+ mmByte
							+ ssByte + " Act hhmmss: "
							+ hhActByte
							+ mmActByte
							+ ssActByte
							+ " Byte Length : " + resultByte.length);
			
			// The write result is used only to choose the log line.
			boolean writeSuccess = mBluetoothLeService.writeCharacteristicWithUUID("fffe", resultByte);
			if(writeSuccess)
				Log.d(TAG,
						"Success to set time");
			else
				Log.d(TAG,
						"Failed to set time 2");
		} else {
			Log.d(TAG, "Failed to set time 1");
		}
	}
	
	/**
	 * Sets the action field to "4" and the action time fields to "0" before validating, so those
	 * fields always pass. For example, mode 1 at 07:30 sends 01 04 07 1E 00 00 00 00 to "fffe".
	 */
	public void disableClick(View v) {
		EditText hhValue = (EditText) findViewById(R.id.field_time_hh);
		EditText mmValue = (EditText) findViewById(R.id.field_time_mm);
		EditText ssValue = (EditText) findViewById(R.id.field_time_ss);

		EditText hhActValue = (EditText) findViewById(R.id.field_timeact_hh);
		EditText mmActValue = (EditText) findViewById(R.id.field_timeact_mm);
		EditText ssActValue = (EditText) findViewById(R.id.field_timeact_ss);

		EditText timeModeValue = (EditText) findViewById(R.id.field_time_mode);
		EditText timeActionValue = (EditText) findViewById(R.id.field_time_action);
		hhActValue.setText("0",
				TextView.BufferType.EDITABLE);
		mmActValue.setText("0",
				TextView.BufferType.EDITABLE);
		ssActValue.setText("0",
				TextView.BufferType.EDITABLE);
		
		timeActionValue.setText("4",
				TextView.BufferType.EDITABLE);

		if (isNumeric(hhValue.getText().toString())
				&& isNumeric(mmValue.getText().toString())
				&& isNumeric(ssValue.getText().toString())
				&& isNumeric(timeModeValue.getText().toString())
				&& isNumeric(timeActionValue.getText().toString())

		) {
			byte typeByte = (byte) Integer.parseInt(timeModeValue.getText()
					.toString());

			byte actionByte = (byte) Integer.parseInt(timeActionValue.getText()
					.toString());

			byte hhByte = (byte) Integer
				.parseInt(hhValue.getText().toString());
			
			byte mmByte = (byte) Integer
					.parseInt(mmValue.getText().toString());
			
			// Seconds and action time are parsed but always sent as 0
			Integer.parseInt(ssValue.getText().toString());
			byte ssByte = 0x00;
			
			Integer.parseInt(hhActValue.getText().toString());
			Integer.parseInt(mmActValue.getText().toString());
			Integer.parseInt(ssActValue.getText().toString());
			byte hhActByte = 0x00;
			byte mmActByte = 0x00;
			byte ssActByte = 0x00;

			byte resultByte[] = { typeByte, actionByte, hhByte, mmByte, ssByte, hhActByte,
					mmActByte, ssActByte};

			final StringBuilder stringBuilder = new StringBuilder(resultByte.length);
	        for(byte byteChar : resultByte)
	            stringBuilder.append(String.format("%02X ", byteChar));
			Log.d(TAG,"Input byte : " + stringBuilder.toString());
			
			mBluetoothLeService.writeCharacteristicWithUUID("fffe", resultByte);
		}
	}
	
	public void readClick(View v) {
		// The value arrives later through ACTION_DATA_AVAILABLE and is shown by displayData.
		mBluetoothLeService.readCharacteristicWithUUID("fffe");
	}
	
	public void sendNameClick(View v) {
		EditText bleNameValue = (EditText) findViewById(R.id.field_ble_name);
		if (bleNameValue.getText().toString() != null) {
			try {
				// UTF-8 can use several bytes per character, so "é" adds two bytes to the payload.
				byte resultByte[] = bleNameValue.getText().toString()
						.getBytes("UTF-8");

				mBluetoothLeService.writeCharacteristicWithUUID("ffff", resultByte);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void notifyOnClick(View v) {
		// This is the same notify request initAfterConnected makes after discovery.
		boolean writeSuccess = mBluetoothLeService.notifyOnCharacteristicWithUUID("2a37");
		if(writeSuccess)
			Log.d(TAG,
					"Success to set notify");
		else
			Log.d(TAG,
					"Failed to set notify");
	}
	
	public void notifyOffClick(View v) {
		mBluetoothLeService.notifyOffCharacteristicWithUUID("2a37");
	}
	
	public void shakeClick(View v) {
		Log.d(TAG, "Shake Click");
		// The sensor is looked up on the first shake click, or on a resume with the switch already
		// on (a recreated screen). resumeAccelerometer and stopAccelerometer need sensorManager set
		// here.
		if(sensorManager==null || accelerometerSensor == null){
			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			List<Sensor> accelerometerList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
			if (accelerometerList.size() > 0) {
				accelerometerPresent = true;
				accelerometerSensor = accelerometerList.get(0);
				String strSensor = "Name: " + accelerometerSensor.getName() + "\n" +
						   "Version: " + accelerometerSensor.getVersion() + "\n" +
						   "Vendor: " + accelerometerSensor.getVendor() + "\n" +
						   "Type: " + accelerometerSensor.getType() + "\n" +
						   "Max: " + accelerometerSensor.getMaximumRange() + "\n" +
						   "Resolution: " + accelerometerSensor.getResolution() + "\n" +
						   "Power: " + accelerometerSensor.getPower() + "\n" +
						   "Class: " + accelerometerSensor.getClass().toString();
				Log.d(TAG, "Accelerometer Hardware Info : " + strSensor);
			} else {
				accelerometerPresent = false;
			}
		}
		
		// The live switch state decides between registering and unregistering, so the same method
		// serves both a click and onResume.
		if(checkShakeSwitchStatus()){
			resumeAccelerometer();
		}else{
			stopAccelerometer();
		}
	}
	
	/**
	 * Registers at SENSOR_DELAY_NORMAL using the sensor found in shakeClick.
	 */
	private void resumeAccelerometer(){
		sensorManager.registerListener(accelerometerListener,
				accelerometerSensor,
				SensorManager.SENSOR_DELAY_NORMAL);
		
		Log.d(TAG, "Register accelerometerListener");
	}
	
	private void stopAccelerometer(){
			// Called without a sensor argument, this removes the listener from every sensor it was
			// registered with.
			sensorManager.unregisterListener(accelerometerListener);
			Log.d(TAG, "Unregister accelerometerListener");
	}
	
	/**
	 * Reads the switch at the moment of each call, so the lifecycle methods act on its current
	 * state.
	 */
	private boolean checkShakeSwitchStatus(){
		Switch shakeSwitch = (Switch) findViewById(R.id.switch_Shake);
		return shakeSwitch.isChecked();
	}
	
	private SensorEventListener accelerometerListener = new SensorEventListener(){
		public void onAccuracyChanged(Sensor sensor, int acc){}
		// values[0], [1] and [2] are the x, y and z accelerations in m/s² as reported by Android.
		public void onSensorChanged(SensorEvent event){
			
			Log.d(TAG, "Accelerometer Value "
					+ " X: " + event.values[0]
					+ " Y: " + event.values[1]
					+ " Z: " + event.values[2]);
			
			float x = event.values[0];
		    float y = event.values[1];
		    float z = event.values[2];
		     
			float THRESHOLD = 1.08f;
		    
		}
	};
}
