/*
 * Binds BluetoothLeService on create, initialises it and connects to the address in the intent,
 * then turns taps into colour writes through writeColor. Subclasses reuse the binding and writing
 * and swap the screen by overriding layoutId. The binding lasts until onDestroy.
 */
package com.misalin.androidplaybulb;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

/**
 * Preset colours. Each button's tag is "#WWRRGGBB", the white LED standing in the alpha place, and
 * a tap writes it to fffc as {white, red, green, blue}.
 */
public class MiSelectColorActivity extends Activity {

	private static final String TAG = "MiSelectColorActivity";

	private BluetoothLeService mBluetoothLeService;
	private String mDeviceAddress;

	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				// Finishing from inside the callback still runs onDestroy, which unbinds.
				finish();
				return;
			}
			// If the service already holds a link to this address, connect reuses it instead of
			// opening another.
			mBluetoothLeService.connect(mDeviceAddress);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before any subclass field is set, so an override must only return an id.
		setContentView(layoutId());

		mDeviceAddress = getIntent().getStringExtra(MiDetailActivity.EXTRAS_DEVICE_ADDRESS);

		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}

	protected int layoutId() {
		return R.layout.mi_select_color;
	}

	@Override
	protected void onDestroy() {
		unbindService(mServiceConnection);
		mBluetoothLeService = null;
		super.onDestroy();
	}

	public void colorClick(View v) {
		// The tag "#00FF8000" parses to 0x00FF8000 and writes {0x00, 0xFF, 0x80, 0x00}.
		writeColor(Color.parseColor((String) v.getTag()));
	}

	/**
	 * The alpha byte of the colour is the white LED.
	 */
	protected void writeColor(int wrgb) {
		// Each cast keeps the low 8 bits, so 255 goes out as 0xFF.
		byte[] b = { (byte) Color.alpha(wrgb), (byte) Color.red(wrgb),
				(byte) Color.green(wrgb), (byte) Color.blue(wrgb) };
		// Relies on onServiceConnected having set the service.
		mBluetoothLeService.writeCharacteristicWithUUID(MiDetailActivity.DEVICE_CHAR_SET_COLOR, b);
	}

	public void leftBarClick(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
}
