/*
 * Test driver shared by the activity tests: it owns a Host and a StubBulb and moves between
 * screens by taking the intent each activity started and building the next activity from it with
 * Robolectric. launch, next and choose end by idling the host, so pending Bluetooth and UI work
 * has run before any assertion.
 */
package com.misalin.androidplaybulb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.misalin.androidplaybulb.stubs.Host;
import com.misalin.androidplaybulb.stubs.StubBulb;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Runs the app as its user does: the launcher lists the stand-in bulb and a tap opens it. Each
 * screen is built from the intent the previous one started.
 */
class AppRun {
	final Host host = new Host();
	final StubBulb bulb = new StubBulb(host.app);

	MiMainActivity launch(Intent intent) {
		MiMainActivity main = Robolectric.buildActivity(MiMainActivity.class, intent).setup().get();
		// Advertised after setup, so the scan started in onResume is already listening.
		bulb.advertise();
		host.idle();
		return main;
	}

	MiDetailActivity openBulb() {
		MiMainActivity main = launch(new Intent(Intent.ACTION_MAIN));
		// Row 0 is the one bulb advertised.
		shadowOf(main.getListView()).performItemClick(0);
		return next(main, MiDetailActivity.class);
	}

	/** Builds the screen that `from` started last, after checking it is a `type`. */
	<T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity takes the intent off the queue, so each call sees the next one.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		host.idle();
		return activity;
	}

	/** The text a screen shows in the view with this id. */
	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Opens the playlist screen from the bulb screen, taps the rows, and hands its result back. */
	void choose(MiDetailActivity detail, int... rows) {
		detail.playlistClick(null);
		ShadowActivity.IntentForResult opened = shadowOf(detail).getNextStartedActivityForResult();
		// Built from the very intent the bulb screen started, so it gets the same extras.
		MiPlaylistActivity playlist = Robolectric.buildActivity(MiPlaylistActivity.class, opened.intent)
				.setup().get();
		for (int row : rows) {
			host.idle();
			shadowOf(playlist.getListView()).performItemClick(row);
		}
		// The taps must have closed the playlist screen; its result is then handed back to the
		// bulb screen as the system would deliver it.
		assertTrue(playlist.isFinishing());
		shadowOf(detail).receiveResult(opened.intent, shadowOf(playlist).getResultCode(),
				shadowOf(playlist).getResultIntent());
		host.idle();
	}
}
