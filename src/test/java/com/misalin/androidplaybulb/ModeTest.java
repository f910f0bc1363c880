/*
 * Robolectric tests of the modes screen, the single-mode screen reached from it, and the timer
 * reports the bulb sends on 2a37. Each test drives the app by calling click handlers with a null
 * view. It then runs the main looper through run.host so the bulb's posted answers arrive. Finally
 * it checks the bytes StubBulb holds, the default preferences and the screens. The fffe status
 * read back holds action, hour and minute for modes 0 to 3 in turn.
 */
package com.misalin.androidplaybulb;

import static com.misalin.androidplaybulb.AppRun.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TimePicker;

import com.misalin.androidplaybulb.stubs.StubBulb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ModeTest {

	private final AppRun run = new AppRun();

	/**
	 * run.next gives the MiModeActivity that modeClick started from the detail screen.
	 */
	private MiModeActivity openModes(MiDetailActivity detail) {
		detail.modeClick(null);
		return run.next(detail, MiModeActivity.class);
	}

	/** Sets a mode on the bulb as the app's own 8-byte fffe message does. */
	private void setMode(int mode, int action, int hh, int mm) {
		// Trace: setMode(0, 1, 6, 30) writes {0, 1, 0, 0, 0, 0, 30, 6}, and StubBulb keeps action
		// 1, hour 6 and minute 30 in bytes 0 to 2 of its fffe status.
		run.host.bluetoothLeService.writeCharacteristicWithUUID("fffe",
				new byte[] { (byte) mode, (byte) action, 0, 0, 0, 0, (byte) mm, (byte) hh });
		// The write's callback is posted to the main looper, so it only reaches the app on idle.
		run.host.idle();
	}

	private static int image(MiModeActivity modes, int id) {
		// getCreatedFromResId gives the drawable resource the background was loaded from, which is
		// how on and off images are told apart.
		return shadowOf(((ImageButton) modes.findViewById(id)).getBackground()).getCreatedFromResId();
	}

	@Test
	public void theModeButtonsAndVersionFollowTheBulb() {
		MiDetailActivity detail = run.openBulb();
		// Set before the modes screen opens, so that screen reads a status with mode 0 on and the
		// other three at action 4.
		setMode(0, 1, 6, 30);
		MiModeActivity modes = openModes(detail);

		assertEquals(R.drawable.btn_wakeup_on, image(modes, R.id.wakeupButton));
		assertEquals(R.drawable.btn_energy_off, image(modes, R.id.energyButton));
		assertEquals(R.drawable.btn_voice_off, image(modes, R.id.voiceButton));
		assertEquals(R.drawable.btn_sleep_off, image(modes, R.id.sleepButton));
		// The version label is a space followed by the firmware string StubBulb holds in 2a26.
		assertEquals(" " + StubBulb.FIRMWARE, text(modes, R.id.text_verName));
	}

	@Test
	public void renameAndTheCommandButtonsReachTheBulb() {
		MiDetailActivity detail = run.openBulb();
		MiModeActivity modes = openModes(detail);

		modes.renameClick(null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("Bedroom");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idle delivers the posted ffff write result, which both screens then use as their title.
		run.host.idle();
		assertEquals("Bedroom", run.bulb.name());
		// The write's result names both screens.
		assertEquals("Bedroom", text(modes, R.id.text_mode));
		assertEquals("Bedroom", text(detail, R.id.top_title));

		modes.connectClick(null);
		run.host.idle();
		// Each command button writes one byte to fffd: connect 1, pairing 2, factory reset 3;
		// StubBulb keeps only the last.
		assertArrayEquals(new byte[] { 1 }, run.bulb.value("fffd"));
		modes.enterPairingClick(null);
		run.host.idle();
		assertArrayEquals(new byte[] { 2 }, run.bulb.value("fffd"));
		// A command's result reads the name again.
		assertEquals("Bedroom", text(modes, R.id.text_mode));
		modes.factoryResetClick(null);
		run.host.idle();
		assertArrayEquals(new byte[] { 3 }, run.bulb.value("fffd"));
	}

	private MiModeActionActivity openWakeUp(MiModeActivity modes) {
		modes.wakeModeClick(null);
		return run.next(modes, MiModeActionActivity.class);
	}

	/**
	 * Opens the time picker, sets hour and minute, then confirms with selectedTime before any
	 * save.
	 */
	private static void pickTime(MiModeActionActivity action, int hh, int mm) {
		action.timePickerClick(null);
		TimePicker picker = (TimePicker) action.findViewById(R.id.timerAPicker);
		picker.setCurrentHour(hh);
		picker.setCurrentMinute(mm);
		action.selectedTime(null);
	}

	@Test
	public void savingAWakeUpTimeSetsTheBulbAndIsRememberedForIt() {
		MiModeActionActivity action = openWakeUp(openModes(run.openBulb()));

		pickTime(action, 6, 30);
		action.actionPickerClick(null);
		((NumberPicker) action.findViewById(R.id.actionPicker)).setValue(0);
		action.selectedAction(null);
		action.rightBarClick(null);
		run.host.idle();

		// Turn on (1) at 06:30; the other modes stay disabled.
		assertArrayEquals(new byte[] { 1, 6, 30, 4, 0, 0, 4, 0, 0, 4, 0, 0 }, run.bulb.value("fffe"));
		// The choice is also kept in the default preferences under the mode digit "0" followed by
		// the bulb's address.
		assertEquals("00630", PreferenceManager.getDefaultSharedPreferences(action)
				.getString("0" + StubBulb.ADDRESS, ""));
		// A successful save closes the screen.
		assertTrue(action.isFinishing());
	}

	@Test
	public void savedBeforeTheModesAreReadTheChoiceIsKept() {
		run.launch(new Intent(Intent.ACTION_MAIN));
		Intent intent = new Intent(run.host.app, MiModeActionActivity.class)
				.putExtra("DEVICE_NAME", "gone").putExtra("DEVICE_ADDRESS", "0B:0B:0B:00:00:02");
		MiModeActionActivity action = Robolectric.buildActivity(MiModeActionActivity.class, intent).setup().get();
		run.host.idle();

		pickTime(action, 6, 30);
		// Even so, the picked time is stored under mode 0 and this address, and the screen closes.
		action.saveAction(null);

		assertEquals("00630", PreferenceManager.getDefaultSharedPreferences(action)
				.getString("00B:0B:0B:00:00:02", ""));
		assertTrue(action.isFinishing());
	}

	@Test
	public void switchedOffTheModeIsDisabled() {
		MiDetailActivity detail = run.openBulb();
		setMode(0, 1, 6, 30);
		MiModeActionActivity action = openWakeUp(openModes(detail));

		((Switch) action.findViewById(R.id.switch_Enable)).setChecked(false);
		action.saveAction(null);
		run.host.idle();

		// Byte 0 is mode 0's action; 4 is the disabled action.
		assertEquals(4, run.bulb.value("fffe")[0]);
	}

	@Test
	public void aTimeAnotherModeUsesBringsTheAlertAndWritesNothing() {
		MiDetailActivity detail = run.openBulb();
		// Mode 1 is set to 06:30 first, so picking 06:30 for mode 0 clashes with it.
		setMode(1, 1, 6, 30);
		MiModeActionActivity action = openWakeUp(openModes(detail));
		// StubBulb holds a fresh array after each fffe write, so this reference keeps the earlier
		// bytes to compare with.
		byte[] before = run.bulb.value("fffe");

		pickTime(action, 6, 30);
		action.saveAction(null);
		run.host.idle();

		assertEquals(action.getString(R.string.alert_same_mode_time),
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
		assertArrayEquals(before, run.bulb.value("fffe"));
		assertFalse(action.isFinishing());
	}

	@Test
	public void aSleepReportRampsTheVolumeToZeroAndStopsTheMusic() {
		// A 60 s song keeps playing through the 1.5 s this test lets pass, so only the ramp can
		// stop it.
		run.host.mediaStore.addSong("Night song", "night.mp3", 60000);
		MiDetailActivity detail = run.openBulb();
		// Chooses the all-songs list and its first song, so music is playing before the report.
		run.choose(detail, 0, 0);
		AudioManager audio = (AudioManager) detail.getSystemService(Context.AUDIO_SERVICE);
		// Volume starts at 3 so each step down can be counted.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);

		// A report with mode 3 and complete 1 starts the ramp; brightness 0 is its first byte.
		run.bulb.sendTimerReport(0, 3, 1);
		run.host.idleFor(Duration.ofMillis(500));
		// Within half a second one step is gone, 3 to 2, and the music still plays.
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(run.host.musicPlayerService.getPlayerIsPlaying());

		run.host.idleFor(Duration.ofSeconds(1));
		// By 1.5 s the volume has reached 0 and the player has stopped.
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertFalse(run.host.musicPlayerService.getPlayerIsPlaying());
	}

	@Test
	public void aWakeUpReportPlaysAndPostsTheTimerNotice() throws Exception {
		MiDetailActivity detail = run.openBulb();
		// The notice checked below is asked for through isPushValue "true", committed before the
		// report arrives.
		PreferenceManager.getDefaultSharedPreferences(detail).edit().putString("isPushValue", "true").commit();

		// Mode 0 with complete 0 starts the music and schedules the notice for later.
		run.bulb.sendTimerReport(5, 0, 0);
		run.host.idle();
		assertTrue(run.host.musicPlayerService.getPlayerIsPlaying());

		ShadowAlarmManager alarms = shadowOf((AlarmManager) detail.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
		// send fires the alarm's PendingIntent now instead of at its trigger time; idle then
		// delivers it.
		alarm.operation.send();
		run.host.idle();

		NotificationManager notices = (NotificationManager) detail.getSystemService(Context.NOTIFICATION_SERVICE);
		// "android.text" is the extra that holds a notification's text: the wake-up mode name, a
		// space, then the received-timer message.
		assertEquals(detail.getString(R.string.activity_mode_wakeup) + " "
				+ detail.getString(R.string.alert_received_timer_response),
				shadowOf(notices).getAllNotifications().get(0).extras.getString("android.text"));
	}

	@Test
	public void aReportOnTheModeScreenSchedulesTheNoticeFiveMinutesOn() {
		MiModeActivity modes = openModes(run.openBulb());
		PreferenceManager.getDefaultSharedPreferences(modes).edit().putString("isPushValue", "true").commit();
		// Five minutes is checked as more than four from now, e.g. now + 240000 ms, leaving room
		// for clock time used by the test itself.
		long fourMinutesOn = System.currentTimeMillis() + 4 * 60 * 1000;

		// Sent while the modes screen is in front; one scheduled alarm must fall past the
		// four-minute mark.
		run.bulb.sendTimerReport(5, 1, 0);
		run.host.idle();

		ShadowAlarmManager alarms = shadowOf((AlarmManager) modes.getSystemService(Context.ALARM_SERVICE));
		assertTrue(alarms.getScheduledAlarms().stream().anyMatch(a -> a.getTriggerAtMs() > fourMinutesOn));
	}
}
