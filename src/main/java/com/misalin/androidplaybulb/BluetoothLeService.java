/*
 * Owns the one BluetoothGatt link and a table of its characteristics, and reports everything that
 * happens on the link as broadcasts. A caller binds, calls initialize and then connect. The
 * callback broadcasts ACTION_GATT_CONNECTED, starts discovery, and then broadcasts
 * ACTION_GATT_SERVICES_DISCOVERED. After that, collectAllCharaFromDevice must run before any read,
 * write or notify can find its characteristic. Read replies, successful writes and notifications
 * all go out as ACTION_DATA_AVAILABLE. mConnected and the characteristic map are the state shared
 * by the callback and the public methods.
 */
package com.misalin.androidplaybulb;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.HashMap;
import java.util.UUID;

/**
 * Keeps the GATT link to one bulb for every screen that binds it. Characteristics are kept under
 * their 16-bit short UUID ("2a39", "fffe", ...) and every event goes out as a broadcast whose
 * action is the literal name the screens filter on.
 */
public class BluetoothLeService extends Service {
	private final static String TAG = "BluetoothLeService";

	/**
	 * The standard Client Characteristic Configuration descriptor; writing it is what makes the
	 * remote side start or stop sending notifications.
	 */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private BluetoothAdapter mBluetoothAdapter;
	private String mBluetoothDeviceAddress;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Set and cleared only by onConnectionStateChange; checkConnection returns it.
	 */
	private boolean mConnected = false;

	/**
	 * Filled by collectAllCharaFromDevice and cleared when connect moves to another address. If
	 * two services hold the same short UUID, only the one put last stays.
	 */
	private final HashMap<String, BluetoothGattCharacteristic> mCharacteristics = new HashMap<String, BluetoothGattCharacteristic>();

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// Discovery is started only here, so every connect, including a repeat on the same
			// link, is followed by a fresh ACTION_GATT_SERVICES_DISCOVERED.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mConnected = true;
				broadcastUpdate("ACTION_GATT_CONNECTED");
				Log.d(TAG, "Connected, starting service discovery: "
						+ gatt.discoverServices());
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mConnected = false;
				broadcastUpdate("ACTION_GATT_DISCONNECTED");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery sends no broadcast, so screens waiting for discovery go on
			// waiting.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate("ACTION_GATT_SERVICES_DISCOVERED");
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(characteristic);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// Only successful writes are broadcast, and they carry the value written, so screens
			// receive a write's bytes the same way as a read reply.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(characteristic);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			broadcastUpdate(characteristic);
		}
	};

	private void broadcastUpdate(final String action) {
		sendBroadcast(new Intent(action));
	}

	/**
	 * A read reply, a write result or a notification: the short UUID, the bytes, and the bytes as
	 * hex text such as "01 C8 ".
	 */
	private void broadcastUpdate(BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent("ACTION_DATA_AVAILABLE");
		final byte[] data = characteristic.getValue();
		// Initial capacity only; each byte adds three characters.
		final StringBuilder stringBuilder = new StringBuilder(data.length);
		for (byte byteChar : data)
			stringBuilder.append(String.format("%02X ", byteChar));

		intent.putExtra("EXTRA_DATA_UUID", shortUuid(characteristic.getUuid()));
		intent.putExtra("EXTRA_DATA_BYTE", data);
		intent.putExtra("EXTRA_DATA_TEST", stringBuilder.toString());
		sendBroadcast(intent);
	}

	/**
	 * 0000xxxx-0000-1000-8000-00805f9b34fb gives "xxxx".
	 */
	private static String shortUuid(UUID uuid) {
		// Characters 4 to 7 of the canonical form: "00002a39-0000-1000-8000-00805f9b34fb" gives
		// "2a39".
		return uuid.toString().substring(4, 8);
	}

	/**
	 * A binder in the same process casts to this to reach the service instance directly.
	 */
	public class LocalBinder extends Binder {
		BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Caches the adapter, so later calls return at once; false means connect will refuse every
	 * address.
	 */
	public boolean initialize() {
		if (mBluetoothAdapter == null) {
			BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager != null)
				mBluetoothAdapter = bluetoothManager.getAdapter();
		}
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	/**
	 * The result arrives as ACTION_GATT_CONNECTED. The same address asks the open link again, so a
	 * screen that binds while it is up hears it connect and discover as on a first connect.
	 */
	public boolean connect(final String address) {
		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// Same address with a live BluetoothGatt: the map is kept and the existing object
		// reconnects, reporting through mGattCallback as before.
		if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
			return mBluetoothGatt.connect();
		}

		// A different address closes the old link and drops its characteristics, so no lookup can
		// reach the previous bulb's entries.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mCharacteristics.clear();
		}

		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		mBluetoothDeviceAddress = address;
		// autoConnect false makes a direct attempt. The true returned only means the request was
		// made; the outcome arrives in the callback.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		return true;
	}

	/**
	 * Only asks for the disconnect; mConnected changes when the callback reports it. The GATT
	 * object is kept, so a later connect to the same address can reuse it.
	 */
	public void disconnect() {
		if (mBluetoothGatt != null)
			mBluetoothGatt.disconnect();
	}

	public boolean checkConnection() {
		return mConnected;
	}

	/**
	 * Must follow ACTION_GATT_SERVICES_DISCOVERED: before discovery getServices yields nothing and
	 * the map stays empty. Running it again overwrites entries under the same keys.
	 */
	public void collectAllCharaFromDevice() {
		if (mBluetoothGatt == null)
			return;
		for (BluetoothGattService gattService : mBluetoothGatt.getServices()) {
			for (BluetoothGattCharacteristic characteristic : gattService
					.getCharacteristics()) {
				mCharacteristics.put(shortUuid(characteristic.getUuid()),
						characteristic);
			}
		}
	}

	/**
	 * With no link or an unknown short UUID it returns false and leaves the device alone. True
	 * means the read was queued; the value arrives as ACTION_DATA_AVAILABLE.
	 */
	public boolean readCharacteristicWithUUID(String uuid) {
		BluetoothGattCharacteristic characteristic = mCharacteristics.get(uuid);
		if (mBluetoothGatt == null || characteristic == null)
			return false;
		return mBluetoothGatt.readCharacteristic(characteristic);
	}

	public boolean writeCharacteristicWithUUID(String uuid, byte[] value) {
		BluetoothGattCharacteristic characteristic = mCharacteristics.get(uuid);
		if (mBluetoothGatt == null || characteristic == null)
			return false;
		// The value is stored on the characteristic object, which the write request then sends.
		characteristic.setValue(value);
		return mBluetoothGatt.writeCharacteristic(characteristic);
	}

	public boolean notifyOnCharacteristicWithUUID(String uuid) {
		return setNotification(uuid, true);
	}

	public boolean notifyOffCharacteristicWithUUID(String uuid) {
		return setNotification(uuid, false);
	}

	/**
	 * Two steps: enable delivery locally, then write the CCC descriptor so the bulb starts
	 * sending. If there is no such descriptor the result covers only the local step. A descriptor
	 * write produces no broadcast.
	 */
	private boolean setNotification(String uuid, boolean enabled) {
		BluetoothGattCharacteristic characteristic = mCharacteristics.get(uuid);
		if (mBluetoothGatt == null || characteristic == null)
			return false;
		boolean result = mBluetoothGatt.setCharacteristicNotification(
				characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		if (result && descriptor != null) {
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			result = mBluetoothGatt.writeDescriptor(descriptor);
		}
		return result;
	}

	@Override
	public void onDestroy() {
		if (mBluetoothGatt != null) {
			// Closing releases the link, and the null makes later read, write and notify calls
			// return false.
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		super.onDestroy();
	}
}
