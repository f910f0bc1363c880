// STAND-IN for the part of the Android host that Robolectric leaves to the run: see the class comment below.
package com.misalin.androidplaybulb.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.misalin.androidplaybulb.BluetoothLeService;
import com.misalin.androidplaybulb.MusicPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * STAND-IN for the part of the Android host that Robolectric leaves to the run: it creates the
 * app's two services, hands BluetoothLeService's binder to bindService, passes each started intent
 * to MusicPlayerService.onStartCommand, serves the media store, and tells the media player how
 * long each sound lasts (the media store's songs; 1 s, the bundled sound, otherwise).
 */
public class Host {

	public final Application app = RuntimeEnvironment.getApplication();
	public final StubMediaStore mediaStore = Robolectric.setupContentProvider(StubMediaStore.class, "media");
	public final BluetoothLeService bluetoothLeService;
	public MusicPlayerService musicPlayerService;
	private int startId = 0;

	/**
	 * A started intent is copied when it is sent, as the host's binder call does; the app goes on
	 * changing the one Intent it keeps.
	 */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class CopyingContextImpl extends ShadowContextImpl {
		@Implementation
		@Override
		protected ComponentName startService(Intent service) {
			return super.startService(new Intent(service));
		}
	}

	public Host() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
				mediaStore.durationOf(source, 1000), 0));
		bluetoothLeService = Robolectric.buildService(BluetoothLeService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothLeService.class), bluetoothLeService.onBind(null));
	}

	/** Runs what is due on the main looper and delivers started intents until neither is left. */
	public void idle() {
		Intent intent;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(app).getNextStartedService();
			// Unlike Android, only intents for MusicPlayerService are run here; a started intent
			// for any other service is taken off the queue and dropped.
			if (intent != null && intent.getComponent().getClassName().equals(MusicPlayerService.class.getName())) {
				if (musicPlayerService == null)
					musicPlayerService = Robolectric.buildService(MusicPlayerService.class).create().get();
				musicPlayerService.onStartCommand(intent, 0, ++startId);
			}
		} while (intent != null);
	}

	/** Lets time pass 10 ms at a time, idling after each step. */
	public void idleFor(Duration duration) {
		idle();
		for (long ms = 0; ms < duration.toMillis(); ms += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			idle();
		}
	}
}
