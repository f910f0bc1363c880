/*
 * Drives the bulb screen end to end through AppRun: connecting, the discovery timeout, a lost
 * link, knob touches, the light switch and shaking. Each test checks both what the screen shows
 * and what the bulb received. The knob's max is 20 here, so the touch points used map through
 * valueAt to whole levels.
 */
package com.misalin.androidplaybulb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.Switch;

import com.misalin.androidplaybulb.stubs.StubBulb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MiDetailActivityTest {

	private final AppRun run = new AppRun();

	@Test
	public void connectsAndShowsTheBulbLevel() {
		MiDetailActivity detail = run.openBulb();

		assertEquals(10, ((Knob) detail.findViewById(R.id.knob_1)).getValue());
		assertTrue(((Switch) detail.findViewById(R.id.switch_Light)).isChecked());
		assertArrayEquals(new byte[] { 1 }, run.bulb.value("fffd"));

		// 2a37 is subscribed: the bulb's next report reaches the knob.
		run.bulb.sendTimerReport(7, 1, 0);
		run.host.idle();
		assertEquals(7, ((Knob) detail.findViewById(R.id.knob_1)).getValue());
	}

	/** The bulb screen for an address where no bulb answers. */
	private MiDetailActivity openUnreachableBulb() {
		// The address has no bulb behind it, so discovery never comes.
		Intent intent = new Intent(run.host.app, MiDetailActivity.class)
				.putExtra("DEVICE_NAME", "gone").putExtra("DEVICE_ADDRESS", "0B:0B:0B:00:00:02");
		return Robolectric.buildActivity(MiDetailActivity.class, intent).setup().get();
	}

	@Test
	public void returnsToTheListWhenNothingIsDiscoveredIn10Seconds() {
		MiDetailActivity detail = openUnreachableBulb();
		// At 9 seconds nothing has started; one more second reaches the 10-second limit.
		run.host.idleFor(Duration.ofSeconds(9));
		assertEquals(null, shadowOf(detail).getNextStartedActivity());

		run.host.idleFor(Duration.ofSeconds(1));
		Intent back = shadowOf(detail).getNextStartedActivity();
		assertEquals(MiMainActivity.class.getName(), back.getComponent().getClassName());
		// "false" keeps MiMainActivity from reopening the bulb, since its reconnect check needs
		// "true".
		assertEquals("false", back.getStringExtra("isFirstDisconnect"));
	}

	@Test
	public void aLostLinkReturnsToTheListAndKeepsTheAddress() {
		MiDetailActivity detail = run.openBulb();
		run.bulb.dropLink();
		run.host.idle();

		Intent back = shadowOf(detail).getNextStartedActivity();
		assertEquals(MiMainActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("true", back.getStringExtra("isFirstDisconnect"));
		// MiMainActivity reads this same "reconnectAddress" to open the bulb again.
		assertEquals(StubBulb.ADDRESS, PreferenceManager.getDefaultSharedPreferences(detail)
				.getString("reconnectAddress", ""));
	}

	@Test
	public void eqSendsCommandZero() {
		MiDetailActivity detail = run.openBulb();
		detail.eqClick(null);
		run.host.idle();
		assertArrayEquals(new byte[] { 0 }, run.bulb.value("fffd"));
	}

	private static void touch(Knob knob, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// dispatchTouchEvent hands the event to Knob.onTouchEvent.
		knob.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Drags the knob to the top of its arc, the middle of 0..20. */
	private static void dragToTop(Knob knob) {
		float x = knob.getWidth() / 2f;
		touch(knob, MotionEvent.ACTION_DOWN, x, knob.getHeight() / 3f);
		// (centre, 0) is straight up: angle -90 gives 135 of 270 degrees, which is 10 of 20.
		touch(knob, MotionEvent.ACTION_MOVE, x, 0);
		touch(knob, MotionEvent.ACTION_UP, x, 0);
	}

	@Test
	public void turningTheKnobSetsTheBulbLevel() {
		MiDetailActivity detail = run.openBulb();
		Knob knob = (Knob) detail.findViewById(R.id.knob_1);
		// The right side of the arc: 225 of 270 degrees.
		touch(knob, MotionEvent.ACTION_DOWN, knob.getWidth(), knob.getHeight() / 2f);
		touch(knob, MotionEvent.ACTION_UP, knob.getWidth(), knob.getHeight() / 2f);
		run.host.idle();

		// 225 / 270 × 20 = 16.67, rounded to 17.
		assertEquals(17, run.bulb.level);
		assertEquals(17, knob.getValue());

		// Back to the list and the same bulb again: the open link is heard as on a first connect.
		detail.backClick(null);
		// The list is rebuilt from the intent the back click started.
		MiMainActivity main = run.launch(shadowOf(detail).getNextStartedActivity());
		shadowOf(main.getListView()).performItemClick(0);
		MiDetailActivity again = run.next(main, MiDetailActivity.class);
		assertEquals(17, ((Knob) again.findViewById(R.id.knob_1)).getValue());
		assertTrue(((Switch) again.findViewById(R.id.switch_Light)).isChecked());
		// The repeat connect reuses the open link, so discovery is reported again and the
		// 10-second return never fires.
		run.host.idleFor(Duration.ofSeconds(11));
		assertEquals(null, shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void theKnobIgnoresTouchUntilConnected() {
		MiDetailActivity detail = openUnreachableBulb();
		run.host.idle();
		Knob knob = (Knob) detail.findViewById(R.id.knob_1);

		dragToTop(knob);
		// With no connection setCanTouch is never turned on, so a drag that would give 10 leaves
		// the knob at 0.
		assertEquals(0, knob.getValue());
	}

	@Test
	public void theLightSwitchTurnsTheBulbOffAndBackToItsLevel() {
		MiDetailActivity detail = run.openBulb();
		Knob knob = (Knob) detail.findViewById(R.id.knob_1);
		Switch light = (Switch) detail.findViewById(R.id.switch_Light);

		// Frames do not move the clock, so the knob takes one step per 30 ms of it.
		ShadowChoreographer.setPaused(true);
		light.performClick();
		assertTrue(knob.isAutoSwitchAnimation);
		// The first step runs at once, taking the knob from 10 to 9.
		run.host.idle();
		// The bulb already reported 0; the knob goes on stepping down.
		assertEquals(0, run.bulb.level);
		assertEquals(9, knob.getValue());
		// The other nine steps take 270 ms, well inside a second.
		run.host.idleFor(Duration.ofSeconds(1));
		assertEquals(0, knob.getValue());
		assertFalse(knob.isAutoSwitchAnimation);

		// mValueBeforeOff holds 10 from the switch-off, so that is the target.
		light.performClick();
		run.host.idleFor(Duration.ofSeconds(1));
		assertEquals(10, run.bulb.level);
		assertEquals(10, knob.getValue());
	}

	@Test
	public void switchedOnFromZeroTheBulbGoesToFullLevel() {
		MiDetailActivity detail = run.openBulb();
		Knob knob = (Knob) detail.findViewById(R.id.knob_1);
		// The lower left end of the arc is 0.
		touch(knob, MotionEvent.ACTION_DOWN, knob.getWidth() * 0.2f, knob.getHeight() * 0.8f);
		touch(knob, MotionEvent.ACTION_UP, knob.getWidth() * 0.2f, knob.getHeight() * 0.8f);
		run.host.idle();
		assertEquals(0, run.bulb.level);

		((Switch) detail.findViewById(R.id.switch_Light)).performClick();
		run.host.idleFor(Duration.ofSeconds(1));
		// Nothing switched the knob off, so mValueBeforeOff is still 0 and switchOnOff falls back
		// to mMax, 20.
		assertEquals(20, run.bulb.level);
		assertEquals(20, knob.getValue());
	}

	@Test
	public void shakingStepsTheLevelAndTurnsAtTheTop() {
		SensorManager sensors = (SensorManager) run.host.app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		MiDetailActivity detail = run.openBulb();
		((Switch) detail.findViewById(R.id.switch_Shake)).performClick();

		int[] levels = new int[13];
		for (int i = 0; i < 13; i++) {
			// Each sample differs from the one before by 25, over the 10.8 threshold.
			float z = i % 2 == 0 ? 30 : 5;
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] { 0, 0, z }).build());
			// Idling after each sample lets the write reach the bulb before its level is read.
			run.host.idle();
			levels[i] = run.bulb.level;
		}
		// The first sample only sets the baseline; from 10 up one step a shake to 20, one shake
		// turns there, then down.
		assertArrayEquals(new int[] { 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 20, 19 }, levels);
	}
}
