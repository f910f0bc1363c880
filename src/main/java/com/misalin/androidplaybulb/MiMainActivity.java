/*
 * Keeps two parallel lists, mLeDevices and the adapter's rows, appended in the same order so a
 * tapped row's position indexes its device. Scanning runs only between onResume and onPause.
 * onCreate first fills in missing settings. Then, if the intent says the last bulb was lost and
 * reconnecting is on, it opens the bulb screen straight away for the saved address.
 */
package com.misalin.androidplaybulb;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Launcher: lists the bulbs found by a BLE scan and opens MiDetailActivity for the one tapped. The
 * bulb screens come back here with CLEAR_TOP and "isFirstDisconnect"; after a lost link the bulb
 * is opened again when the reconnect setting is on.
 */
public class MiMainActivity extends ListActivity {

	private static final String TAG = "MiMainActivity";

	private BluetoothAdapter mBluetoothAdapter;
	private final ArrayList<BluetoothDevice> mLeDevices = new ArrayList<BluetoothDevice>();
	private ArrayAdapter<String> mDeviceAdapter;

	/**
	 * Called off the main thread; posting keeps every change to both lists on the UI thread, where
	 * the adapter may be changed. Repeated reports from one device are dropped by contains, which
	 * compares devices by address.
	 */
	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!mLeDevices.contains(device)) {
						mLeDevices.add(device);
						// A device with no name shows "null" on its first line.
						mDeviceAdapter.add(device.getName() + "\n" + device.getAddress());
					}
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mi_main);

		fillDefaultSettings();

		mDeviceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		setListAdapter(mDeviceAdapter);

		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// getAdapter may return null; the scan calls are then skipped.
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// A bulb screen that lost its link returns here with "true" and leaves its address in
		// "reconnectAddress".
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String reconnectAddress = prefs.getString("reconnectAddress", "");
		// A missing extra is null and fails the equals. An unset reconnect setting reads "" and
		// counts as off. The timeout path passes "false", so it never reopens the bulb.
		if ("true".equals(getIntent().getStringExtra("isFirstDisconnect"))
				&& prefs.getString("isReconnectValue", "").equals("true")
				&& !reconnectAddress.equals("")) {
			Log.d(TAG, "Reconnect to " + reconnectAddress);
			// getRemoteDevice builds the device from the address alone, with no scan result
			// needed.
			openDetail(mBluetoothAdapter.getRemoteDevice(reconnectAddress).getName(), reconnectAddress);
		}
	}

	/**
	 * The other screens parse these settings without a check, so each gets a value when empty.
	 */
	private void fillDefaultSettings() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = prefs.edit();
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Integer division: a max of 15 stores "7".
		String halfVolume = "" + audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2;

		if (prefs.getString("currentShakeSensorValue", "").equals(""))
			edit.putString("currentShakeSensorValue", "10.8");
		if (prefs.getString("wakeVolumnValue", "").equals(""))
			edit.putString("wakeVolumnValue", halfVolume);
		if (prefs.getString("nightVolumnValue", "").equals(""))
			edit.putString("nightVolumnValue", halfVolume);
		// commit writes at once, so the values are in place before another screen reads them.
		edit.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mBluetoothAdapter != null)
			mBluetoothAdapter.startLeScan(mLeScanCallback);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mBluetoothAdapter != null)
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The same index as the tapped row, since both lists grow together.
		BluetoothDevice device = mLeDevices.get(position);
		openDetail(device.getName(), device.getAddress());
	}

	private void openDetail(String name, String address) {
		Intent intent = new Intent(this, MiDetailActivity.class);
		intent.putExtra(MiDetailActivity.EXTRAS_DEVICE_NAME, name);
		intent.putExtra(MiDetailActivity.EXTRAS_DEVICE_ADDRESS, address);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	public void settingClick(View v) {
		Intent intent = new Intent(this, MiPreferenceActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
}
