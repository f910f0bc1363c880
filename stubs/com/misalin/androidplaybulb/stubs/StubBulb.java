// STAND-IN for the BLE colour bulb (a device): see the class comment below.
package com.misalin.androidplaybulb.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

/**
 * STAND-IN for the BLE colour bulb, a device that can't be had here. It lives on Robolectric's
 * Bluetooth shadows: it advertises to the app's LE scan, accepts the app's GATT connection, holds
 * the characteristics the app names by short UUID, answers reads with what it holds and keeps what
 * is written. Every answer is posted to the main looper, as a real link answers later.
 */
public class StubBulb {

	public static final String ADDRESS = "0B:0B:0B:00:00:01";
	public static final String NAME = "Stub bulb";
	public static final String FIRMWARE = "stub-1.0";

	private static final UUID CCCD = uuid("2902");
	private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
	private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
	private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

	private final Handler main = new Handler(Looper.getMainLooper());
	private final BluetoothAdapter adapter;
	public final BluetoothDevice device;
	private final BluetoothGattService service = new BluetoothGattService(uuid("fff0"),
			BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final HashMap<String, Chara> charas = new HashMap<String, Chara>();
	private BluetoothGatt gatt;

	/** Brightness 0..20, the range of the app's knob. */
	public int level = 10;

	/** A characteristic whose setValue is every write the app makes. */
	private class Chara extends BluetoothGattCharacteristic {
		final String shortUuid;
		/** What the bulb holds and answers to reads. */
		byte[] held;

		Chara(String shortUuid, int properties, byte[] value) {
			super(uuid(shortUuid), properties, PERMISSION_READ | PERMISSION_WRITE);
			this.shortUuid = shortUuid;
			hold(value);
			service.addCharacteristic(this);
			charas.put(shortUuid, this);
		}

		/**
		 * Android's BluetoothGattCharacteristic.setValue only stores the value and returns true;
		 * this one also posts the written bytes to written, which is how every app write reaches
		 * the bulb's state.
		 */
		@Override
		public boolean setValue(byte[] value) {
			final byte[] written = value.clone();
			// The write's callback carries the bytes written; what the bulb holds follows below.
			super.setValue(written);
			main.post(new Runnable() {
				public void run() {
					written(shortUuid, written);
				}
			});
			return true;
		}

		void hold(byte[] value) {
			held = value;
			super.setValue(value);
		}
	}

	private static UUID uuid(String shortUuid) {
		return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
	}

	/**
	 * Turns Bluetooth on and makes the bulb reachable at ADDRESS.
	 */
	public StubBulb(Context context) {
		adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName(NAME);

		new Chara("ffff", READ | WRITE, NAME.getBytes(StandardCharsets.UTF_8));
		new Chara("2a26", READ, FIRMWARE.getBytes(StandardCharsets.UTF_8));
		new Chara("2a39", READ | WRITE, new byte[] { 1, (byte) level });
		new Chara("2a37", READ | NOTIFY, new byte[] { (byte) level })
				.addDescriptor(new BluetoothGattDescriptor(CCCD,
						BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		// Action, hour and minute for each of the four modes; action 4 is "disabled".
		new Chara("fffe", READ | WRITE, new byte[] { 4, 0, 0, 4, 0, 0, 4, 0, 0, 4, 0, 0 });
		new Chara("fffc", READ | WRITE, new byte[] { 0, (byte) 255, (byte) 255, (byte) 255 });
		new Chara("fffd", READ | WRITE, new byte[] { 0 });

		shadowOf(device).setGattConnectionInterceptor(newGatt -> {
			gatt = newGatt;
			shadowOf(gatt).addDiscoverableService(service);
			shadowOf(gatt).allowCharacteristicNotification(charas.get("2a37"));
			main.post(() -> shadowOf(gatt).notifyConnection(ADDRESS));
		});
	}

	/** Sends one advertisement to every running LE scan. */
	public void advertise() {
		main.post(() -> {
			for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks())
				callback.onLeScan(device, -50, new byte[] { 2, 1, 6 });
		});
	}

	/** The link drops, as when the bulb goes out of range. */
	public void dropLink() {
		main.post(() -> shadowOf(gatt).notifyDisconnection(ADDRESS));
	}

	/** A timer report of the bulb's running mode on 2a37: {brightness, mode, complete}. */
	public void sendTimerReport(int brightness, int mode, int complete) {
		main.post(() -> notifyValue("2a37", new byte[] { (byte) brightness, (byte) mode, (byte) complete }));
	}

	/** What the bulb holds under a short UUID. */
	public byte[] value(String shortUuid) {
		return charas.get(shortUuid).held;
	}

	public String name() {
		return new String(value("ffff"), StandardCharsets.UTF_8);
	}

	private void written(String shortUuid, byte[] value) {
		Chara chara = charas.get(shortUuid);
		switch (shortUuid) {
		case "2a39":
			// {1, level}: the new level is kept and reported on 2a37.
			level = value[1] & 0xFF;
			chara.hold(new byte[] { 1, (byte) level });
			notifyValue("2a37", new byte[] { (byte) level });
			break;
		case "fffe":
			// {mode, action, ss, mm, hh, 0, mm, hh}: action and hour:minute are kept for the mode.
			byte[] status = chara.held.clone();
			int mode = value[0];
			if (value.length >= 8 && mode >= 0 && mode <= 3) {
				status[mode * 3] = value[1];
				status[mode * 3 + 1] = value[7];
				status[mode * 3 + 2] = value[6];
			}
			chara.hold(status);
			break;
		default:
			// Name, colour and the last fffd command are kept as written.
			chara.hold(value);
		}
	}

	private void notifyValue(String shortUuid, byte[] value) {
		Chara chara = charas.get(shortUuid);
		chara.hold(value);
		if (gatt != null && Arrays.equals(chara.getDescriptor(CCCD).getValue(),
				BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
			shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, chara, value);
	}
}
