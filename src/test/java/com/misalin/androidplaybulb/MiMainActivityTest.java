/*
 * Robolectric tests of the main list screen run through AppRun. Launching it lists StubBulb and
 * leaves the shake and wake-volume settings in the default preferences. A row click starts
 * MiDetailActivity with the bulb's name and address. After the link drops, the main screen starts
 * that detail screen again only when isReconnectValue is "true".
 */
package com.misalin.androidplaybulb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.misalin.androidplaybulb.stubs.StubBulb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiMainActivityTest {

	/**
	 * JUnit builds a new test object for each test method, so every test gets its own AppRun.
	 */
	private final AppRun run = new AppRun();

	@Test
	public void listsTheBulbAndOpensItsScreen() {
		MiMainActivity main = run.launch(new Intent(Intent.ACTION_MAIN));

		assertEquals(StubBulb.NAME + "\n" + StubBulb.ADDRESS, main.getListView().getAdapter().getItem(0));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		assertEquals("10.8", prefs.getString("currentShakeSensorValue", ""));
		// Only the form is checked: parseInt throws, failing the test, unless the stored wake
		// volume is a whole number.
		Integer.parseInt(prefs.getString("wakeVolumnValue", ""));

		shadowOf(main.getListView()).performItemClick(0);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(MiDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(StubBulb.NAME, detail.getStringExtra("DEVICE_NAME"));
		assertEquals(StubBulb.ADDRESS, detail.getStringExtra("DEVICE_ADDRESS"));
	}

	@Test
	public void reopensTheBulbAfterALostLinkWhenReconnectIsOn() {
		MiDetailActivity detail = run.openBulb();
		// commit writes at once, so the value is in place before the drop is handled.
		PreferenceManager.getDefaultSharedPreferences(detail).edit()
				.putString("isReconnectValue", "true").commit();

		run.bulb.dropLink();
		// dropLink only posts the disconnection to the main looper; idle runs it and whatever the
		// app does in reply.
		run.host.idle();

		MiMainActivity main = run.next(detail, MiMainActivity.class);
		Intent again = shadowOf(main).getNextStartedActivity();
		assertEquals(MiDetailActivity.class.getName(), again.getComponent().getClassName());
		assertEquals(StubBulb.ADDRESS, again.getStringExtra("DEVICE_ADDRESS"));
	}

	@Test
	public void staysOnTheListWhenReconnectIsOff() {
		MiDetailActivity detail = run.openBulb();
		run.bulb.dropLink();
		run.host.idle();

		MiMainActivity main = run.next(detail, MiMainActivity.class);
		// With reconnect left off, nothing at all is started from the main screen.
		assertTrue(shadowOf(main).getNextStartedActivity() == null);
	}
}
