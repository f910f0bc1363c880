/*
 * Runs an Android service, both started and bound, that plays local audio through one MediaPlayer
 * in one of two modes. One mode walks every audio row of the external MediaStore through
 * allSongCursor; the other walks one playlist's members through tracks; a bundled raw clip is the
 * fallback. Commands arrive as a player_action extra in onStartCommand and end in playClick,
 * stopClick, forwardClick or backwardClick. These load the cursor's current row through
 * startPlayAudio or startPlayAllSongAudio, then startPlay. Mode, playlist, song index and the last
 * all-songs name live in default SharedPreferences, so initMediaPlayerSetting can rebuild the
 * position, and updatePosition broadcasts status every 500 ms while its loop runs.
 */
package com.misalin.androidplaybulb;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Bound clients reach this instance through ServiceBinder and call its public methods directly,
 * while started commands go through onStartCommand; both paths change the same player, cursors and
 * flags.
 */
public class MusicPlayerService extends Service implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

	private static final String DEBUG_TAG = "MusicPlayerService";

	/**
	 * Latest waveform capture from the visualizer, replaced on each callback.
	 */
	private byte[] mBytes;
	private byte[] mFFTBytes;
	private Visualizer mVisualizer;
	/**
	 * Duration in milliseconds of the loaded item, taken from the cursor's DURATION column, or
	 * from the player for the bundled clip once it starts; getPlayerDuration reports it so a track
	 * loaded without playing still shows its length.
	 */
	private int lastSongDuration = 0;
	/**
	 * Set by phone_pause and cleared by phone_play; while set, the play command is ignored.
	 */
	private boolean isPhoneCall = false;

	/**
	 * Delay in milliseconds between status broadcasts posted by updatePosition.
	 */
	private static final int UPDATE_FREQUENCY = 500;
	/**
	 * Starts true, but onCreate's call to initMediaPlayerSetting runs stopPlay, which clears it
	 * before any command; while false, playClick loads and starts the current item instead of
	 * toggling pause.
	 */
	private boolean isStarted = true;
	/**
	 * Marks a stop as deliberate so the completion listener consumes the flag instead of
	 * advancing; set by stopClick and initMediaPlayerSetting, cleared by playClick.
	 */
	private boolean isRealStop = false;
	private boolean isInBackground = true;
	/**
	 * While true, playClick on an already started player does nothing, so autoplay never pauses a
	 * playing track.
	 */
	private boolean isAutoPlay = false;
	/**
	 * True only when phone_pause actually paused playback, so phone_play resumes just in that
	 * case.
	 */
	private boolean isPauseFromPhone = false;
	private MediaPlayer player = null;
	/**
	 * Members of the selected playlist; the cursor position is the current track and is kept in
	 * step with the songOrderID preference.
	 */
	Cursor tracks = null;
	/**
	 * Every external audio row; its position is the current song in all-songs mode, so the lookup
	 * methods below, which move it, also change what startPlayAllSongAudio loads next.
	 */
	Cursor allSongCursor = null;
	/**
	 * Display name of the current all-songs item, the key reloadAllSongInfo uses to find it again.
	 */
	private String filePath = "";
	private boolean isAllSongState = false;
	/**
	 * Reused for every status broadcast; each updatePosition overwrites the same four extras.
	 */
	private Intent currentIntent = null;
	public static final String BROADCAST_ACTION = "com.misalin.androidplaybulb.playerbroadcast";

	private String songName = "";

	/**
	 * Gates visualizer creation in startPlay.
	 */
	private boolean isEnableVisualizer = false;
	
	/**
	 * Fills exactly 1024 values, so currentByte must hold at least 1024 bytes and den must not be
	 * zero; each value is scaled by num/den with integer division truncating toward zero.
	 */
	public int[] convertAudioFormattedData(int num, int den,
 byte[] currentByte,
			boolean isPCM) {
		int[] mFormattedVizData = new int[1024];

		if (isPCM) {
			// Convert unsigned 8-bit PCM samples to signed values, then scale
				for (int i = 0; i < mFormattedVizData.length; i++) {
					// Example: byte 0x80 gives 128 - 128 = 0, 0xFF gives 127 and 0x00 gives -128,
					// so silence centres on zero.
					int tmp = (currentByte[i] & 0xff) - 128;
					mFormattedVizData[i] = (tmp * num / den);
				}
			return mFormattedVizData;
		} else {
			for (int i = 0; i < mFormattedVizData.length; i++) {
				// Non-PCM input is taken as signed Java bytes, -128 to 127, with no offset.
				mFormattedVizData[i] = (currentByte[i] * num / den);
			}
			return mFormattedVizData;
		}
	}


	/**
	 * Receives captures from the visualizer created in startPlay, which requests both waveform and
	 * FFT data.
	 */
	Visualizer.OnDataCaptureListener captureListener = new Visualizer.OnDataCaptureListener() {
		@Override
		public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
				int samplingRate) {
			mBytes = bytes;
			// getLong reads the first eight bytes in big-endian order, so the capture must hold at
			// least eight bytes.
			ByteBuffer wrapped = ByteBuffer.wrap(mBytes);
			Log.d("Visualizer","onWaveFormDataCapture : " + wrapped.getLong());
			// Both start values lie outside the -128..127 range of converted samples, so the first
			// sample replaces them.
			int max = -10000;
			int min = 10000;
			int avg = 0;
			int mVizData[] = convertAudioFormattedData(1,1,mBytes,true);
			for ( int i = 0 ; i < mVizData.length ; i++ ) {
		         if (mVizData[i] > max) {
		              max = mVizData[i];
		          }
		         if (mVizData[i] < min) {
		              min = mVizData[i];
		          }
		          avg += mVizData[i];

		      }
			// Integer division truncates; a sum of -5 over 1024 samples gives 0.
			avg = avg / mVizData.length;
			Log.d("Visualizer","Data Max : " + max + " Min : " + min + " Avg : " + avg);
		}

		@Override
		public void onFftDataCapture(Visualizer visualizer, byte[] bytes,
				int samplingRate) {
			mFFTBytes = bytes;

		}
	};

	/**
	 * Built without a looper argument, so it posts to the looper of the thread that constructed
	 * the service, where updatePositionRunnable then runs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each run calls updatePosition, which posts this runnable again, giving a repeating loop
	 * until removeCallbacks.
	 */
	private final Runnable updatePositionRunnable = new Runnable() {
		public void run() {
			updatePosition();
		}
	};

	/**
	 * Also reached after playback errors, because onError returns false and MediaPlayer then calls
	 * the completion listener.
	 */
	private MediaPlayer.OnCompletionListener onCompletion = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// stopPlay clears isStarted, so the playClick calls below load and start the next item
			// rather than toggling pause.
			stopPlay();
			Log.d("MusicPlayerService", "Stop 1");
			// A deliberate stop is consumed here once and does not advance the list.
			if (isRealStop) {
				isRealStop = false;
			} else
				if (isAllSongState) {
					if (allSongCursor != null) {
						if (allSongCursor.isLast()) {
							// Restart the All Song Playlist
							SharedPreferences sp = PreferenceManager
									.getDefaultSharedPreferences(MusicPlayerService.this);
							SharedPreferences.Editor spEdit = sp.edit();
							spEdit.putString("allSongPath", "");
							spEdit.commit();
							allSongCursor.moveToFirst();
							startPlayAllSongAudio(false);
							stopClick(null);
						} else {
							// playClick then finds isStarted false and starts the row the cursor
							// now points at.
							allSongCursor.moveToNext();
							playClick(null);
						}
					}
				} else {
					if (tracks != null) {
						if (tracks.getPosition() < tracks.getCount() - 1) {
							Log.d("MusicPlayerService", "Stop 2");
							// With isStarted false, forwardClick only loads the next index and
							// stores it as songOrderID; playClick reads that preference and starts
							// it, so at track 2 of 5 the order becomes 3 and track 3 plays.
							forwardClick(null);
							playClick(null);
						} else {
							// The stored order goes back to the first track, so a later play
							// starts from the top.
							SharedPreferences sp = PreferenceManager
									.getDefaultSharedPreferences(MusicPlayerService.this);
							SharedPreferences.Editor spEdit = sp.edit();
							spEdit.putString("songOrderID", "0");
							spEdit.commit();
							// At the end of a playlist the first track is loaded without
							// playing, as for all songs, then the stop is marked as deliberate.
							startPlayAudio("0", false);

							stopClick(null);
						}
					}
				}
		}
	};

	/**
	 * Returned to bound clients; its getInfo hands out this service instance.
	 */
	private final IBinder mBinder = new ServiceBinder();
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(DEBUG_TAG,"In onBind with intent=" + intent.getAction());
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		currentIntent = new Intent(BROADCAST_ACTION);

		// The player must exist before initMediaPlayerSetting runs, because stopPlay and
		// setDefaultAudio call it without null checks.
		if (player == null) {
			player = new MediaPlayer();
			player.setOnCompletionListener(onCompletion);
			player.setOnPreparedListener(this);
			player.setOnErrorListener(this);
		}

		// No projection, selection or sort order: every column of every external audio row in
		// provider order, and that order defines the all-songs sequence and the indexes used by
		// the lookup methods.
		allSongCursor = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null,
				null);
		if (allSongCursor != null)
			allSongCursor.moveToFirst();


		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Restores the display name saved by startPlayAllSongAudio so the all-songs position
		// survives a restart.
		String allSongPath = sp.getString("allSongPath", "");
		filePath = allSongPath;

		// Runs after the cursor query, since in all-songs mode it positions allSongCursor.
		initMediaPlayerSetting();
	}

	@Override
	public void onDestroy() {
		Log.d(DEBUG_TAG, "In onDestroy.");
		if (mVisualizer != null) {
			mVisualizer.setEnabled(false);
			mVisualizer.release();
			mVisualizer = null;
		}

		if (player != null) {
			player.stop();
			player.reset();
			player.release();
			player = null;
		}
		if (tracks != null) {
			tracks.close();
		}

		if (allSongCursor != null) {
			allSongCursor.close();
		}

		// Stops the status loop so no later runnable reads the released player.
		if (handler != null && updatePositionRunnable != null) {
			handler.removeCallbacks(updatePositionRunnable);
		}

		super.onDestroy();
	}

	  @Override
	   public int onStartCommand(Intent intent, int flags, int startId) {
	      super.onStart(intent, startId);
	      Log.d(DEBUG_TAG, "In onStart.");

	      // START_STICKY lets the system restart the service with a null intent, which this check
	      // skips.
	      if ( intent != null ) {
	    	  boolean needRestart = false;

	    	  if ( needRestart) {
	    		  if ( isInBackground ) {
	    		  	playClick(null);

	    			SharedPreferences sp = PreferenceManager
	    					.getDefaultSharedPreferences(this);
	    		  	String  seekVal = sp.getString("playSeek", "");
	    		  	if (seekVal.equals("") == false) {
	    			  	int aval = Integer.parseInt(seekVal);

	    				SharedPreferences.Editor spEdit = sp.edit();
	    				spEdit.putString("playSeek", "");
	    				spEdit.commit();

	    				if ( player != null ) {
	    					player.seekTo(aval);
	    				}
	    			  }
	    		  }
	    	  } else {
				// The intent must carry extras with a player_action string; each action is tested
				// separately, and since the strings differ only one branch runs.
				String action = intent.getExtras().getString("player_action");

				// Restores the all-songs position and starts the repeating broadcast through
				// updatePosition.
				if (action.equals("start_timer")) {
					isInBackground = false;
					reloadAllSongInfo();
					updatePosition();
				}

				// Ends the broadcast loop; playback itself continues.
				if (action.equals("stop_timer")) {
					isInBackground = true;
					handler.removeCallbacks(updatePositionRunnable);
				}

				if (action.equals("stop")) {
					isPauseFromPhone = false;
					stopClick(null);
				}

				// Ignored while isPhoneCall is set; otherwise clears the autoplay and phone flags
				// so playClick starts or toggles normally.
				if (action.equals("play")) {
					if ( isPhoneCall == false ) {
						isPauseFromPhone = false;
						isAutoPlay = false;
						updatePosition();
						playClick(null);
					}
				}

				if (action.equals("phone_pause")) {
					isPhoneCall = true;
					// Acts only if playing: with isStarted true and isAutoPlay false, playClick
					// toggles into pause.
					if ( player.isPlaying() ) {
						isPauseFromPhone = true;
						isAutoPlay = false;
						updatePosition();
						playClick(null);
					}
				}

				if (action.equals("phone_play")) {
					isPhoneCall = false;
					// Resumes only what phone_pause paused, so a track paused by other means stays
					// paused.
					if ( isPauseFromPhone == true ) {
						isPauseFromPhone = false;
						isAutoPlay = false;
						updatePosition();
						playClick(null);
					}
				}

				// With isAutoPlay set, playClick starts a stopped item but leaves a playing one
				// untouched.
				if (action.equals("autoplay")) {
					isAutoPlay = true;
					updatePosition();
					playClick(null);
				}
				if (action.equals("backward")) {
					isPauseFromPhone = false;
					backwardClick(null);
				}
				if (action.equals("forward")) {
					isPauseFromPhone = false;
					forwardClick(null);
				}
				if (action.equals("init")) {
					isPauseFromPhone = false;
					String setIsPlayAllSongs = intent.getExtras().getString(
							"setIsPlayAllSongs");
					String pid = intent.getExtras().getString("playlistID");
					String allSongPath = intent.getExtras().getString(
							"allSongPath");
					// allSongPath is stored only when non-empty; otherwise the previously saved
					// all-songs position is kept.
					if (setIsPlayAllSongs.equals("true")) {
						SharedPreferences sp = PreferenceManager
								.getDefaultSharedPreferences(this);
						SharedPreferences.Editor spEdit = sp.edit();
						spEdit.putString("setIsPlayAllSongs", "true");
						if (allSongPath.length() > 0) {
							spEdit.putString("allSongPath", allSongPath);
						}
						spEdit.commit();
						initMediaPlayerSetting();
					} else {
						SharedPreferences sp = PreferenceManager
								.getDefaultSharedPreferences(this);
						SharedPreferences.Editor spEdit = sp.edit();
						spEdit.putString("setIsPlayAllSongs", "false");
						spEdit.commit();
						// Without a playlistID the stored playlist and order are reused.
						if (pid != null) {
							initMediaPlayerSetting(pid);
						} else {
							initMediaPlayerSetting();
						}
					}
					isPauseFromPhone = false;
					isAutoPlay = false;
					updatePosition();
					// initMediaPlayerSetting has stopped the player, so this playClick loads and
					// starts the current item.
					playClick(null);
				}

				if (action.equals("goto")) {
					String prog = intent.getExtras().getString("goto_value");
					// goto_value is a decimal string in milliseconds, the unit seekTo takes.
					int aval = Integer.parseInt(prog);
					if ( player != null ) {
						player.seekTo(aval);
					}
				}
			}
	      }

	      return START_STICKY;
	   }

	@Override
	public void onTaskRemoved(Intent rootIntent){
	   // Saves the position as a string under playSeek unless playback sits exactly at the end;
	   // the player must not be null here.
	   Log.d(DEBUG_TAG,"onTaskRemoved : " + player.getCurrentPosition());
	   if ( player.getCurrentPosition() != player.getDuration() ) {
		   SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this);
		   SharedPreferences.Editor spEdit = sp.edit();
		   spEdit.putString("playSeek", "" + player.getCurrentPosition());
		   spEdit.commit();
	   }
	 }  

	/**
	 * Selects a playlist and rewinds to its first track before rebuilding.
	 */
	private void initMediaPlayerSetting(String playlistID) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor spEdit = sp.edit();
		spEdit.putString("playlistID", playlistID);
		spEdit.putString("songOrderID", "0");
		spEdit.commit();
		initMediaPlayerSetting();
	}

	private void initMediaPlayerSetting() {
		// Marking the stop deliberate keeps the completion listener from advancing; playClick
		// clears the flag.
		isRealStop = true;
		stopPlay();

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		String playlistID = sp.getString("playlistID", "");
		String setIsPlayAllSongs = sp.getString("setIsPlayAllSongs", "");
		sp.getString("allSongPath", "");

		if (player != null) {
			Log.d(DEBUG_TAG, "Player Status : Avaliable");
		} else {
			Log.d(DEBUG_TAG, "Player Status : NULL");
		}

		// Only the string "true" selects all songs; any other value or absence selects playlist
		// mode.
		if (setIsPlayAllSongs.equals("true")) {
			isAllSongState = true;
			reloadAllSongInfo();
		} else {
			isAllSongState = false;

			// Set Default Values
			if (playlistID.equals("")) {
				// First run: playlist -1, which the branch below maps to the bundled clip, at
				// order 0.
				SharedPreferences.Editor spEdit = sp.edit();
				spEdit.putString("playlistID", "-1");
				playlistID = "-1";
				spEdit.putString("songOrderID", "0");
				spEdit.commit();
			}

			// Load List
			if (playlistID.equals("-1")) {
				setDefaultAudio(false);
			} else {
				loadPlayListMemberContents(playlistID);
			}
		}
	}

	/**
	 * plist must parse as an int; the old cursor is closed before it is replaced.
	 */
	private void loadPlayListMemberContents(String plist) {
		String[] STAR = { "*" };
		Uri uri2 = MediaStore.Audio.Playlists.Members.getContentUri("external",
				Integer.parseInt(plist));
		if (tracks != null)
			tracks.close();
		// All columns, limited to rows flagged as music.
		tracks = getContentResolver().query(
				uri2,
				STAR,
				MediaStore.Audio.Media.IS_MUSIC
						+ " != 0 ", null, null);
		if (tracks != null) {

			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this);
			String songOrderID = sp.getString("songOrderID", "");

			startPlayAudio(songOrderID, false);
		} else {
			// On a failed query the preferences fall back to the bundled clip; tracks stays null,
			// so the next startPlayAudio uses setDefaultAudio.
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor spEdit = sp.edit();
			spEdit.putString("playlistID", "-1");
			spEdit.putString("songOrderID", "0");
			spEdit.commit();
		}
	}

	/**
	 * filenameIndex is a decimal string index into tracks; it is clamped into range and the
	 * clamped value written back to songOrderID, then songName and lastSongDuration are set and
	 * the file plays only when isStartPlay is true.
	 */
	private void startPlayAudio(String filenameIndex, boolean isStartPlay) {
		Log.d(DEBUG_TAG,"startPlayAudio : " + filenameIndex);
		if (tracks == null) {
			setDefaultAudio(isStartPlay);
		} else {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this);
			// Example: with 5 tracks, "7" becomes 4 and "-2" becomes 0; with 0 tracks the stored
			// index becomes -1.
			if (tracks.getCount() <= Integer.parseInt(filenameIndex)) {
				SharedPreferences.Editor spEdit = sp.edit();
				int resultIndex = tracks.getCount() - 1;
				spEdit.putString("songOrderID", "" + resultIndex);
				spEdit.commit();

				filenameIndex = "" + resultIndex;
			} else if (Integer.parseInt(filenameIndex) < 0) {
				SharedPreferences.Editor spEdit = sp.edit();
				spEdit.putString("songOrderID", "0");
				spEdit.commit();
				filenameIndex = "0";
			}

			int listPosition = Integer.parseInt(filenameIndex);
			tracks.moveToPosition(listPosition);
			try {
				// TITLE and DURATION are looked up by literal name; any failure reading or parsing
				// the row falls back to the bundled clip.
				String Title = tracks.getString(tracks
						.getColumnIndex("TITLE"));
				String track = tracks.getString(tracks
						.getColumnIndex(MediaStore.Audio.Media.DATA));
				songName = Title;
				lastSongDuration = Integer.parseInt(tracks.getString(tracks
						.getColumnIndex("DURATION")));

				if (isStartPlay) {
					startPlay(track);
				}
			} catch (Exception e) {
				Log.d(DEBUG_TAG, "Falied to load song details normal");
				setDefaultAudio(isStartPlay);
			}
		}
	}

	/**
	 * Replaces the player with a new instance created from the bundled raw clip, so the listeners
	 * must be registered again; the duration is refreshed only when it starts.
	 */
	private void setDefaultAudio(boolean isStartPlay) {
		songName = "";
		player.stop();
		player.reset();
		player.release();
		player = MediaPlayer.create(this, R.raw.clockalarm);
		player.setOnCompletionListener(onCompletion);
		player.setOnPreparedListener(this);
		player.setOnErrorListener(this);

		// MediaPlayer.create returns a prepared player, so it is started without another prepare.
		if (isStartPlay) {
			try {
				player.start();
				lastSongDuration = player.getDuration();
				isStarted = true;

			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * prepare() is called synchronously in startPlay and the bundled clip comes prepared, so
	 * nothing waits for this callback.
	 */
	@Override
	public void onPrepared(MediaPlayer player) {
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		return false;
	}

	private void startPlay(String file) {
		// stop and reset return the player to the idle state that setDataSource requires.
		player.stop();
		player.reset();
		try {
			player.setDataSource(file);
			// Synchronous prepare blocks the calling thread until the file is ready.
			player.prepare();
			
			if ( isEnableVisualizer ) {
				if (mVisualizer != null) {
					mVisualizer.setEnabled(false);
					mVisualizer.release();
					mVisualizer = null;
				}

				// The previous visualizer was tied to the old session, so it is released and a new
				// one is bound to the current audio session.
				mVisualizer = new Visualizer(player.getAudioSessionId());
				// Largest supported capture size and half the maximum capture rate, with both
				// waveform and FFT capture on.
				mVisualizer.setCaptureSize(Visualizer
						.getCaptureSizeRange()[1]);

				mVisualizer.setDataCaptureListener(captureListener,
						Visualizer.getMaxCaptureRate() / 2, true, true);

				mVisualizer.setEnabled(true);
			}
			player.start();
			// Only a track that started counts as started; after a failure the next play loads
			// it again instead of toggling pause on an unprepared player.
			isStarted = true;

		} catch (IllegalArgumentException e) {
			// Each failure is only logged; isStarted keeps its previous value.
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Leaves the player idle with no data source and releases the visualizer; clearing isStarted
	 * makes the next playClick reload the current item.
	 */
	private void stopPlay() {
		player.stop();
		player.reset();
		if (mVisualizer != null) {
			mVisualizer.setEnabled(false);
			mVisualizer.release();
			mVisualizer = null;
		}
		isStarted = false;
	}

	/**
	 * Toggles between pause and play; reached only for an item already started.
	 */
	private void pausePlay() {
		if (player.isPlaying()) {
			player.pause();
		} else {
			player.start();
		}
	}

	/**
	 * Removing the pending runnable first keeps a single loop even when several commands call
	 * this: two play commands in a row still give one broadcast each 500 ms.
	 */
	private void updatePosition() {
		handler.removeCallbacks(updatePositionRunnable);
		
			if ( currentIntent != null ) {
				currentIntent.putExtra("song_name", songName);
				// All values are sent as strings; current_position is in milliseconds and duration
				// is lastSongDuration.
				currentIntent.putExtra("current_position", "" + getPlayerCurrentPosition());
				currentIntent.putExtra("is_playing", "" + getPlayerIsPlaying());
				currentIntent.putExtra("duration", "" + getPlayerDuration());
				sendBroadcast(currentIntent);
			} else {
				Log.d(DEBUG_TAG, "currentIntent = null");
			}	
		
		handler.postDelayed(updatePositionRunnable, UPDATE_FREQUENCY);
	}

	public void stopClick(View view) {
		if ( player != null ) {
			isRealStop = true;

			stopPlay();
			
		}
	}

	/**
	 * Not started: load and start the current item of the active mode, the playlist index coming
	 * from songOrderID. Started: toggle pause unless autoplay is on.
	 */
	public void playClick(View view) {
		if ( player != null ) {
			isRealStop = false;

			if (!isStarted) {
				if (isAllSongState) {
					startPlayAllSongAudio(true);
				} else {
					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(this);
					String songOrderID = sp.getString("songOrderID", "");

					startPlayAudio(songOrderID, true);
				}
			} else {
				if (isAutoPlay)
					;
				else
					pausePlay();
			}
		}
	}

	/**
	 * Steps to the previous item and keeps the play state, so a playing item is replaced by a
	 * playing one and a stopped one only loads; at the first item it stops.
	 */
	public void backwardClick(View view) {
		if ( player != null )  {
			if (isAllSongState) {
				if (allSongCursor != null) {
					if (allSongCursor.getCount() != 0) {
						if (allSongCursor.isFirst() == false)
							allSongCursor.moveToPrevious();
						else
							stopClick(null);
						// After stopClick at the first song isStarted is false, so that song is
						// loaded without playing.
						startPlayAllSongAudio(isStarted);
					}
				}
			} else {
				if (tracks != null) {
					if (tracks.getPosition() > 0) {
						SharedPreferences sp = PreferenceManager
								.getDefaultSharedPreferences(this);
						SharedPreferences.Editor spEdit = sp.edit();
						// The new index is stored before loading, so the completion and play paths
						// read the same order.
						int resultIndex = tracks.getPosition() - 1;
						spEdit.putString("songOrderID", "" + resultIndex);
						spEdit.commit();

						startPlayAudio("" + resultIndex, isStarted);
					} else {
						stopClick(null);
					}
					Log.d("play", "backwardClick 2 : " + tracks.getPosition());
				}
			}
		}
	}

	/**
	 * Mirrors backwardClick toward the end; at the last item it stops and reloads that item
	 * without playing.
	 */
	public void forwardClick(View view) {
		if ( player != null ) {
			if (isAllSongState) {
				if (allSongCursor != null) {
					if (allSongCursor.getCount() != 0) {
						if (allSongCursor.isLast() == false)
							allSongCursor.moveToNext();
						else
							stopClick(null);
						startPlayAllSongAudio(isStarted);
					}
				}
			} else {
				if (tracks != null) {
					if (tracks.getPosition() < tracks.getCount() - 1) {
						SharedPreferences sp = PreferenceManager
								.getDefaultSharedPreferences(this);
						SharedPreferences.Editor spEdit = sp.edit();
						int resultIndex = tracks.getPosition() + 1;
						spEdit.putString("songOrderID", "" + resultIndex);
						spEdit.commit();

						startPlayAudio("" + resultIndex, isStarted);
					} else {
						stopClick(null);
					}
					Log.d("play", "forwardClick 2 : " + tracks.getPosition());
				}
			}
		}
	}

	public String getCurrentSongName() {
		return songName;
	}

	public boolean getPlayerIsPlaying() {
		if ( player == null ) {
			return false;
		} else {
			return player.isPlaying();
		}
	}

	public int getPlayerCurrentPosition() {
		if ( player == null ) {
			return 0;
		} else {
			return player.getCurrentPosition();
		}
	}

	/**
	 * Returns the cached duration, not the player's, so a track loaded without playing reports its
	 * cursor length.
	 */
	public int getPlayerDuration() {
		if ( player == null ) {
			return 0;
		} else {
			return lastSongDuration;
		}
	}

	/**
	 * Logs each row, leaving allSongCursor past its last row.
	 */
	public void testAllSongInDeviceLoaded() {
		if (allSongCursor != null) {
			String filenameStr = "";
			String songTitleStr = "";
			String songContentsDir = "";
			String songDuration = "";

			allSongCursor.moveToFirst();
			for (int s = 0; s < allSongCursor.getCount(); s++) {
				filenameStr = allSongCursor
						.getString(allSongCursor
								.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
				songTitleStr = allSongCursor.getString(allSongCursor
						.getColumnIndex(MediaStore.Audio.Media.TITLE));
				songContentsDir = allSongCursor.getString(allSongCursor
						.getColumnIndex(MediaStore.Audio.Media.DATA));
				songDuration = allSongCursor.getString(allSongCursor
						.getColumnIndex(MediaStore.Audio.Media.DURATION));

				Log.i("playlist", "No. " + s + " Filename :  " + filenameStr
						+ " ( Song Title: " + songTitleStr + " )  "
						+ "( Contents dir: " + songContentsDir + " )  "
						+ "( Duration: " + songDuration + " ) ");

				allSongCursor.moveToNext();
			}
		}
	}

	/**
	 * Returns the 0-based index of the first row whose display name matches and leaves the cursor
	 * on it, which reloadAllSongInfo relies on; with no match it returns 0 and rewinds to the
	 * first row, so a miss looks like row 0.
	 */
	public int getAllSongInPositionWithFilename(String filename) {
		if (allSongCursor == null) {
			return 0;
		} else if (filename == null) {
			return 0;
		} else if (filename.length() == 0) {
			return 0;
		} else {
			allSongCursor.moveToFirst();
			for (int s = 0; s < allSongCursor.getCount(); s++) {
				String targetStr = allSongCursor
						.getString(allSongCursor
								.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
				if (targetStr != null && targetStr.equals(filename)) {
					return s;
				}
				allSongCursor.moveToNext();
			}
			allSongCursor.moveToFirst();
		}
		return 0;
	}

	/**
	 * Walks from the first row and stops on row index, leaving the cursor there; an index outside
	 * 0 to count-1 returns null and leaves the cursor past the last row.
	 */
	public String getAllSongFilePathWithIndex(int index) {
		if (allSongCursor == null) {
			return null;
		} else {
			allSongCursor.moveToFirst();
			for (int s = 0; s < allSongCursor.getCount(); s++) {
				String path = allSongCursor
						.getString(allSongCursor
								.getColumnIndex(MediaStore.Audio.Media.DATA));
				if (s == index) {
					return path;
				}
				allSongCursor.moveToNext();
			}
			return null;
		}
	}

	/**
	 * Same walk as getAllSongFilePathWithIndex, returning TITLE.
	 */
	public String getAllSongNameWithIndex(int index) {
		if (allSongCursor == null) {
			return null;
		} else {
			allSongCursor.moveToFirst();
			for (int s = 0; s < allSongCursor.getCount(); s++) {
				String name = allSongCursor
						.getString(allSongCursor
								.getColumnIndex(MediaStore.Audio.Media.TITLE));
				if (s == index) {
					return name;
				}
				allSongCursor.moveToNext();
			}
			return null;
		}
	}

	/**
	 * Same walk, but DURATION is parsed on every row passed, so a non-numeric duration earlier in
	 * the list throws; out of range returns 0.
	 */
	public int getAllSongDurationWithIndex(int index) {
		if (allSongCursor == null) {
			return 0;
		} else {
			allSongCursor.moveToFirst();
			for (int s = 0; s < allSongCursor.getCount(); s++) {
				int du = Integer
						.parseInt(allSongCursor
								.getString(allSongCursor
										.getColumnIndex(MediaStore.Audio.Media.DURATION)));
				if (s == index) {
					return du;
				}
				allSongCursor.moveToNext();
			}
			return 0;
		}
	}

	/**
	 * Loads the row allSongCursor points at and saves its display name under allSongPath for
	 * reloadAllSongInfo; a missing or empty cursor loads the bundled clip without playing.
	 */
	private void startPlayAllSongAudio(boolean isStartPlay) {
		if (allSongCursor == null) {
			setDefaultAudio(false);
		} else {

			if (allSongCursor.getCount() == 0) {
				setDefaultAudio(false);
			} else {
				filePath = allSongCursor
						.getString(allSongCursor
								.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(this);
				SharedPreferences.Editor spEdit = sp.edit();
				spEdit.putString("allSongPath", filePath);
				spEdit.putString("allSongPath2", "AAA");
				spEdit.commit();
				try {
					Log.d("MPS", "Play 1");
					String Title = allSongCursor.getString(allSongCursor
							.getColumnIndex(MediaStore.Audio.Media.TITLE));
					String track = allSongCursor.getString(allSongCursor
							.getColumnIndex(MediaStore.Audio.Media.DATA));
					Log.d("MPS", "Play 2");
					songName = Title;
					// DURATION is read as a long and cast to int milliseconds.
					lastSongDuration = (int) allSongCursor
							.getLong(allSongCursor
									.getColumnIndex(MediaStore.Audio.Media.DURATION));
					Log.d("MPS", "Play 3");
					if (isStartPlay) {
						startPlay(track);
					}
				} catch (Exception e) {
					Log.d(DEBUG_TAG, "Falied to load song details all");
					setDefaultAudio(isStartPlay);
				}
			}
		}
	}

	/**
	 * In all-songs mode only: moves allSongCursor onto the song saved by name, then loads it
	 * without playing; with duplicate display names the first match wins, and an unknown name
	 * falls back to the first row.
	 */
	private void reloadAllSongInfo() {
		if ( isAllSongState == true ) {

			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this);
			String allSongPath = sp.getString("allSongPath", "");

			if (allSongCursor == null) {
				setDefaultAudio(false);
			} else {

				if (allSongCursor.getCount() == 0) {
					setDefaultAudio(false);
				} else {
					filePath = allSongPath;

					// The return value is ignored; the cursor movement is what matters.
					getAllSongInPositionWithFilename(filePath);

					startPlayAllSongAudio(false);
				}
			}
		}
	}

	/**
	 * getInfo gives local clients direct access to this service's public methods.
	 */
	public class ServiceBinder extends Binder {
		public MusicPlayerService getInfo() {
			return MusicPlayerService.this;
		}
	}
}
