/*
 * Robolectric tests of the remaining screens. The test screen reads and writes the bulb's
 * characteristics field by field. The settings screen stores the keys the other screens read, and
 * opens the tutorial and about screens. The preset and HSV colour screens write fffc. Each screen
 * is reached by calling the click handler that starts it and taking the started screen from
 * run.next.
 */
package com.misalin.androidplaybulb;

import static com.misalin.androidplaybulb.AppRun.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;

import com.misalin.androidplaybulb.stubs.StubBulb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

/** The test screen, the settings with tutorial and about, and the colour screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private final AppRun run = new AppRun();

	private MiTestActivity openTestScreen() {
		MiDetailActivity detail = run.openBulb();
		detail.testClick(null);
		return run.next(detail, MiTestActivity.class);
	}

	private static void type(android.app.Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	@Test
	public void theTestScreenWritesReadsAndKeepsTheClock() {
		MiTestActivity test = openTestScreen();
		// Opened over the live link, it hears the connect and discovery as on a first connect.
		assertEquals(test.getString(R.string.connected), text(test, R.id.text_connect_status));
		// The options menu is built into a RoboMenu to see which items the link state leaves
		// visible.
		RoboMenu menu = new RoboMenu(test);
		test.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_disconnect).isVisible());
		// Matches StubBulb's 2a39 bytes {1, 10} written as hex, "01 0A ", before the " BL : 10"
		// part.
		assertEquals("01 0A  BL : 10", text(test, R.id.field_bright_notify));

		// Write results come back as data: the name sets the title, the command shows its hex.
		type(test, R.id.field_ble_name, "Desk lamp");
		test.sendNameClick(null);
		run.host.idle();
		assertEquals("Desk lamp", run.bulb.name());
		assertEquals("Desk lamp", test.getActionBar().getTitle().toString());
		type(test, R.id.field_csr_type, "9");
		test.csrClick(null);
		run.host.idle();
		// The fffd write of 9 comes back as "09 ".
		assertEquals("09 ", text(test, R.id.field_mode_read));

		type(test, R.id.field_bright_type, "1");
		type(test, R.id.field_bright_value, "15");
		// Type 1 with value 15 sets level 15, which StubBulb also notifies on 2a37.
		test.brightClick(null);
		run.host.idle();
		test.readClick(null);
		// A full second lets the read results and the clock update come in.
		run.host.idleFor(Duration.ofSeconds(1));

		assertEquals(15, run.bulb.level);
		// All twelve fffe bytes in hex: the four modes are still at action 4.
		assertEquals("04 00 00 04 00 00 04 00 00 04 00 00 ", text(test, R.id.field_mode_read));
		// The hour field is filled with two digits from the clock.
		assertEquals(2, text(test, R.id.field_time_hh).length());
	}

	@Test
	public void anEmptyOrDecimalFieldSendsNothing() {
		MiTestActivity test = openTestScreen();
		// Kept to show that the time write below leaves fffe as it was.
		byte[] modes = run.bulb.value("fffe");

		type(test, R.id.field_bright_value, "15");
		// With the brightness type empty, neither this write nor the empty command write reaches
		// the bulb.
		test.brightClick(null);
		test.csrClick(null);
		// 1.5 is not a whole number, so brightness still isn't sent.
		type(test, R.id.field_bright_type, "1.5");
		test.brightClick(null);
		for (int id : new int[] { R.id.field_time_mode, R.id.field_time_action, R.id.field_time_hh,
				R.id.field_time_mm, R.id.field_time_ss, R.id.field_timeact_hh, R.id.field_timeact_ss })
			type(test, id, "1");
		// One decimal among the eight time fields is enough to stop the whole time write.
		type(test, R.id.field_timeact_mm, "2.5");
		test.timeClick(null);
		run.host.idle();

		// Level stays at its start value, 10.
		assertEquals(10, run.bulb.level);
		assertArrayEquals(new byte[] { 1 }, run.bulb.value("fffd"));
		assertArrayEquals(modes, run.bulb.value("fffe"));
	}

	@Test
	public void theMenuAndNotifySwitchesFollowTheLink() {
		MiTestActivity test = openTestScreen();

		// Menu clicks disconnect and then reconnect; each status shows once idle runs the posted
		// callback.
		shadowOf(test).clickMenuItem(R.id.menu_disconnect);
		run.host.idle();
		assertEquals(test.getString(R.string.disconnected), text(test, R.id.text_connect_status));
		shadowOf(test).clickMenuItem(R.id.menu_connect);
		run.host.idle();
		assertEquals(test.getString(R.string.connected), text(test, R.id.text_connect_status));

		test.notifyOffClick(null);
		run.bulb.sendTimerReport(3, 1, 0);
		run.host.idle();
		// Only the start is checked, since the field keeps what it showed before.
		assertFalse(text(test, R.id.field_bright_notify).startsWith("03 01 00"));
		test.notifyOnClick(null);
		run.bulb.sendTimerReport(3, 1, 0);
		run.host.idle();
		assertEquals("03 01 00  BL : 3", text(test, R.id.field_bright_notify));

		// Shake on, then the screen is recreated (a rotation): the restored switch listens again.
		SensorManager sensors = (SensorManager) test.getSystemService(Context.SENSOR_SERVICE);
		// An accelerometer is added so the shake switch has a sensor to register a listener on.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ActivityController<MiTestActivity> screen = Robolectric.buildActivity(MiTestActivity.class,
				test.getIntent()).setup();
		screen.get().findViewById(R.id.switch_Shake).performClick();
		screen.recreate();
		// After recreate there is exactly one listener, the restored switch's; the old screen's is
		// gone.
		assertEquals(1, shadowOf(sensors).getListeners().size());
		screen.pause().stop().destroy();
		// Destroying the screen leaves no listener.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	private MiPreferenceActivity openSettings() {
		MiMainActivity main = run.launch(new Intent(Intent.ACTION_MAIN));
		main.settingClick(null);
		return run.next(main, MiPreferenceActivity.class);
	}

	@Test
	public void theSettingsStoreWhatTheOtherScreensRead() {
		MiPreferenceActivity settings = openSettings();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		SeekBar shake = (SeekBar) settings.findViewById(R.id.shake_seek_bar);

		// 96 is the default position; position 50 stores "20.8", and shakeDefaultClick puts the
		// bar back at 96.
		assertEquals(96, shake.getProgress());
		shake.setProgress(50);
		assertEquals(20.8f, Float.valueOf(prefs.getString("currentShakeSensorValue", "")), 0.001f);
		settings.shakeDefaultClick(null);
		assertEquals(96, shake.getProgress());

		((SeekBar) settings.findViewById(R.id.wake_vol_seek_bar)).setProgress(4);
		// Settings are stored as strings: the wake volume as "4", the switches as "true".
		assertEquals("4", prefs.getString("wakeVolumnValue", ""));
		((Switch) settings.findViewById(R.id.switch_push)).setChecked(true);
		assertEquals("true", prefs.getString("isPushValue", ""));
		((Switch) settings.findViewById(R.id.switch_reconnect)).setChecked(true);
		assertEquals("true", prefs.getString("isReconnectValue", ""));
	}

	@Test
	public void tutorialAndAboutOpenFromTheSettings() {
		MiPreferenceActivity settings = openSettings();

		settings.tutorialClick(null);
		MiTutorialsActivity tutorial = run.next(settings, MiTutorialsActivity.class);
		// Only the first 20 characters of the tutorial text are looked for in the screen's text.
		assertTrue(shadowOf(tutorial.getWindow().getDecorView()).innerText()
				.contains(tutorial.getString(R.string.tutorial_text).substring(0, 20)));

		settings.aboutClick(null);
		MiAboutActivity about = run.next(settings, MiAboutActivity.class);
		assertEquals("Version 1.0", text(about, R.id.text_version));
	}

	@Test
	public void aPresetColourAndAnHsvChoiceReachTheBulb() {
		MiDetailActivity detail = run.openBulb();

		detail.selectColorClick(null);
		MiSelectColorActivity colours = run.next(detail, MiSelectColorActivity.class);
		// The preset button is found by its tag; its hex pairs 00 FF 00 00 are written to fffc as
		// {0, 255, 0, 0}.
		colours.colorClick(colours.getWindow().getDecorView().findViewWithTag("#00FF0000"));
		run.host.idle();
		assertArrayEquals(new byte[] { 0, (byte) 255, 0, 0 }, run.bulb.value("fffc"));

		detail.selectHSVClick(null);
		MiSelectHSVActivity hsv = run.next(detail, MiSelectHSVActivity.class);
		SeekBar hue = (SeekBar) hsv.findViewById(R.id.hue_seek_bar);
		hue.setProgress(240);
		((SeekBar) hsv.findViewById(R.id.saturation_seek_bar)).setProgress(50);
		// setProgress fires no touch callbacks, so the end of a drag is called directly to send
		// the colour; red and green come out at 127.5, rounded to 128, and blue at 255, after a
		// leading 0.
		hsv.onStopTrackingTouch(hue);
		run.host.idle();
		// Hue 240, saturation 0.5, value 1: blue, half saturated.
		assertArrayEquals(new byte[] { 0, (byte) 128, (byte) 128, (byte) 255 }, run.bulb.value("fffc"));
		// Sending from the HSV screen leaves it open.
		assertFalse(hsv.isFinishing());
	}
}
