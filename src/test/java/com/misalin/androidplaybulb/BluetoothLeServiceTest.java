/*
 * Checks that BluetoothLeService refuses a null address and a short UUID the bulb never offered,
 * without writing to the bulb or sending a broadcast.
 */
package com.misalin.androidplaybulb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {

	private final AppRun run = new AppRun();

	@Test
	public void refusesANullAddressAndUnknownCharacteristics() {
		run.openBulb();
		BluetoothLeService service = run.host.bluetoothLeService;
		// The GATT the service opened; its last written bytes and the broadcast count are taken
		// before the calls so they can be compared afterwards.
		ShadowBluetoothGatt gatt = shadowOf(shadowOf(run.bulb.device).getBluetoothGatts().get(0));
		byte[] lastWrite = gatt.getLatestWrittenBytes();
		int broadcasts = shadowOf(run.host.app).getBroadcastIntents().size();

		assertFalse(service.connect(null));
		assertFalse(service.readCharacteristicWithUUID("abcd"));
		assertFalse(service.writeCharacteristicWithUUID("abcd", new byte[] { 5 }));
		assertFalse(service.notifyOnCharacteristicWithUUID("abcd"));
		run.host.idle();

		// The same array object means no write happened in between.
		assertSame(lastWrite, gatt.getLatestWrittenBytes());
		assertEquals(broadcasts, shadowOf(run.host.app).getBroadcastIntents().size());
	}
}
