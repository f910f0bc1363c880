/*
 * Robolectric tests of music playback from a bulb's detail screen. Songs and playlists are put in
 * StubMediaStore and one is chosen. The player row, the seek bar and MusicPlayerService's state
 * are then checked as buttons and player_action intents act on the player. Each sound lasts as
 * long as the store says, so letting looper time pass can end a song.
 */
package com.misalin.androidplaybulb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.misalin.androidplaybulb.stubs.StubMediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {

	private final AppRun run = new AppRun();
	private final StubMediaStore store = run.host.mediaStore;
	/**
	 * Rows returned by addSong, kept so playlists can be built from them.
	 */
	private Object[] alpha, beta;

	private void addSongs() {
		alpha = store.addSong("Alpha", "alpha.mp3", 4000);
		beta = store.addSong("Beta", "beta.mp3", 5000);
	}

	/**
	 * Half a second of looper time lets the row's posted updates run before it is read.
	 */
	private void assertPlayerRow(MiDetailActivity detail, String song, int image) {
		run.host.idleFor(Duration.ofMillis(500));
		assertEquals(song, ((TextView) detail.findViewById(R.id.audio_name)).getText().toString());
		ImageButton play = (ImageButton) detail.findViewById(R.id.playButton);
		assertEquals(image, shadowOf(play.getBackground()).getCreatedFromResId());
	}

	private void send(String action) {
		// The player_action extra names what the service should do; Host.idle delivers the intent
		// to onStartCommand.
		run.host.app.startService(new Intent(run.host.app, MusicPlayerService.class)
				.putExtra("player_action", action));
		run.host.idle();
	}

	@Test
	public void aPlaylistPlaysFromItsFirstSongAndMovesForward() {
		addSongs();
		// The playlist's order is Alpha, then Beta.
		store.addPlaylist("Morning", alpha, beta);
		MiDetailActivity detail = run.openBulb();

		// Choosing entry 1 plays the Morning playlist from its first song.
		run.choose(detail, 1);
		assertPlayerRow(detail, "Alpha", R.drawable.music_play_on);

		detail.forwardClick(null);
		run.host.idle();
		assertPlayerRow(detail, "Beta", R.drawable.music_play_on);

		SeekBar seekBar = (SeekBar) detail.findViewById(R.id.seekbar);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
		// setProgress alone calls no touch callbacks, so a drag is played through the listener by
		// hand; 2000 ms lies inside Beta's 5000.
		drag.onStartTrackingTouch(seekBar);
		seekBar.setProgress(2000);
		drag.onStopTrackingTouch(seekBar);
		run.host.idle();
		assertEquals(2000, run.host.musicPlayerService.getPlayerCurrentPosition());

		// While playing, playClick pauses and the play image turns off.
		detail.playClick(null);
		run.host.idle();
		assertPlayerRow(detail, "Beta", R.drawable.music_play_off);

		detail.playClick(null);
		detail.stopClick(null);
		run.host.idle();
		assertFalse(run.host.musicPlayerService.getPlayerIsPlaying());
	}

	@Test
	public void allSongsThenASongLoadsThatSong() {
		addSongs();
		MiDetailActivity detail = run.openBulb();
		run.choose(detail, 0, 1);
		assertPlayerRow(detail, "Beta", R.drawable.music_play_on);
	}

	/** A player that, as a device's does, refuses to prepare again once it is prepared. */
	@Implements(MediaPlayer.class)
	public static class DevicePlayer extends ShadowMediaPlayer {
		@Implementation
		@Override
		protected void prepare() {
			// With this shadow, preparing an already prepared player throws, so the test fails if
			// playing the bundled sound prepares it twice.
			if (getState() == State.PREPARED)
				throw new IllegalStateException("prepare() called in state PREPARED");
			super.prepare();
		}
	}

	@Test
	@Config(shadows = DevicePlayer.class)
	public void withNoSongsTheBundledSoundPlays() {
		MiDetailActivity detail = run.openBulb();
		detail.playClick(null);
		run.host.idle();
		// With no songs, the name label stays empty while the bundled sound plays.
		assertPlayerRow(detail, "", R.drawable.music_play_on);
	}

	@Test
	public void thePlaylistStopsAtItsStartAndACallResumesOnlyWhatItPaused() {
		addSongs();
		// Gamma, 3000 ms long, is the playlist's last song.
		store.addPlaylist("Morning", alpha, beta, store.addSong("Gamma", "gamma.mp3", 3000));
		MiDetailActivity detail = run.openBulb();
		run.choose(detail, 1);

		// A call pauses the playing song, and its end resumes that song.
		send("phone_pause");
		assertPlayerRow(detail, "Alpha", R.drawable.music_play_off);
		send("phone_play");
		assertPlayerRow(detail, "Alpha", R.drawable.music_play_on);

		detail.forwardClick(null);
		// Two forwards reach Gamma; 3.5 s lets its 3 s run out, after which the list is back at
		// Alpha and stopped.
		detail.forwardClick(null);
		run.host.idleFor(Duration.ofMillis(3500));
		assertPlayerRow(detail, "Alpha", R.drawable.music_play_off);

		// Nothing plays, so the call has nothing to resume.
		send("phone_pause");
		send("phone_play");
		assertPlayerRow(detail, "Alpha", R.drawable.music_play_off);
		// A play press still starts it.
		detail.playClick(null);
		run.host.idle();
		assertPlayerRow(detail, "Alpha", R.drawable.music_play_on);
	}
}
