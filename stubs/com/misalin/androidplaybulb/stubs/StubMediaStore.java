// STAND-IN for the host's media store (a ContentProvider under authority "media"): see the class comment below.
package com.misalin.androidplaybulb.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * STAND-IN for the host's media store (authority "media"), which Robolectric lacks. It serves the
 * songs and playlists that a run gives it to the app's MediaStore queries: all audio, the
 * playlists, and each playlist's members. Every song it holds is music.
 */
public class StubMediaStore extends ContentProvider {

	private static final String[] SONG_COLUMNS = { "_id", MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA,
			MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.IS_MUSIC };

	private final List<Object[]> songs = new ArrayList<Object[]>();
	private final LinkedHashMap<Long, String> playlistNames = new LinkedHashMap<Long, String>();
	private final LinkedHashMap<Long, List<Object[]>> playlistMembers = new LinkedHashMap<Long, List<Object[]>>();

	/** Adds a song and returns its row; its file path is "/music/" + displayName. */
	public Object[] addSong(String title, String displayName, int durationMs) {
		Object[] song = { (long) songs.size() + 1, title, displayName, "/music/" + displayName,
				(long) durationMs, 1 };
		songs.add(song);
		return song;
	}

	public long addPlaylist(String name, Object[]... members) {
		long id = playlistNames.size() + 1;
		playlistNames.put(id, name);
		List<Object[]> list = new ArrayList<Object[]>();
		for (Object[] member : members)
			list.add(member);
		playlistMembers.put(id, list);
		return id;
	}

	/** The duration of the song played from this source, or the fallback for any other sound. */
	public int durationOf(DataSource source, int fallback) {
		for (Object[] song : songs)
			if (DataSource.toDataSource((String) song[3]).equals(source))
				return (int) (long) (Long) song[4];
		return fallback;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Ignores projection, selection, selectionArgs and sortOrder, always giving its fixed columns
	 * in insertion order, whereas the platform media store applies them.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// external/audio/media, external/audio/playlists, external/audio/playlists/<id>/members
		List<String> path = uri.getPathSegments();
		if (path.size() == 3 && path.get(2).equals("media"))
			return songCursor(songs);
		if (path.size() == 3 && path.get(2).equals("playlists")) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "name" });
			for (Long id : playlistNames.keySet())
				cursor.addRow(new Object[] { id, playlistNames.get(id) });
			return cursor;
		}
		if (path.size() == 5 && path.get(4).equals("members")) {
			List<Object[]> members = playlistMembers.get(Long.parseLong(path.get(3)));
			return members == null ? null : songCursor(members);
		}
		return null;
	}

	private static Cursor songCursor(List<Object[]> rows) {
		MatrixCursor cursor = new MatrixCursor(SONG_COLUMNS);
		for (Object[] row : rows)
			cursor.addRow(row);
		return cursor;
	}

	/**
	 * Null for every URI, whereas the platform media store gives MIME types for its media URIs.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Writes throw here, unlike the platform media store, which accepts inserts, updates and
	 * deletes.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read only");
	}
}
