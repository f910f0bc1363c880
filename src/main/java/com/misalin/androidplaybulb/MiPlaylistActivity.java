/*
 * Lets the user pick a playback source and reports the choice to the calling activity, both as the
 * activity result and in the default shared preferences. onCreate queries all external audio, then
 * lists the media store playlists below an extra first row whose _id is -1. Tapping that row swaps
 * the list to all songs and sets playlistSelectLevel to 1. Both adapters check playlistSelectLevel
 * when binding, and onListItemClick and onBackPressed branch on it, so it has to change before the
 * adapter is swapped. The cursors opened in onCreate are closed in onDestroy, before the view tree
 * is unbound.
 */
package com.misalin.androidplaybulb;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class MiPlaylistActivity extends ListActivity
{
	/**
	 * Adapter for the playlist level, built on cursorPlaylist.
	 */
	private MediaCursorAdapter mediaAdapter = null;
	private MediaSongCursorAdapter mediaSongAdapter = null;
	/**
	 * All external audio rows with every column, queried once in onCreate and reused when the list
	 * switches to songs; closed in onDestroy.
	 */
	Cursor allSongCursor = null;
	/**
	 * The merged cursor (extra all-songs row plus playlists); it stays null when the playlist
	 * query returns null.
	 */
	Cursor cursorPlaylist = null;
	/**
	 * Only onListItemClick changes this, from 0 to 1; no code here sets it back to 0.
	 */
	int playlistSelectLevel = 0; // 0 Playlist  , 1 All Songs

    /**
     * This will remove all the references to all views and view groups in the given viewGroup
     *
     * @param viewGroup
     */
    private static void unbindViewGroupReferences(ViewGroup viewGroup)
    {
        final int nrOfChildren = viewGroup.getChildCount();

        // Walks the tree depth first: each child loses its listeners and drawable callbacks, then
        // its own children are handled, and only after the loop are the children detached.
        for (int i = 0; i < nrOfChildren; i++)
        {
            final View view = viewGroup.getChildAt(i);
            unbindViewReferences(view);

            if (view instanceof ViewGroup)
            {
                unbindViewGroupReferences((ViewGroup) view);
            }
        }

        // Removing all views at the end so we will not hit the nrOfChildren.
        try
        {
            viewGroup.removeAllViews();
        } catch (Throwable mayHappen) { }

        Log.d("unbind", "Destroying view group");
    }

    /**
     * This will remove all the references to the views and the ClickListeners and so on.
     *
     * @param view
     */
    private static void unbindViewReferences(View view)
    {
        // Each reset is wrapped on its own so that one failing call does not skip the rest.
        try
        {
            view.setOnClickListener(null);
        } catch (Throwable mayHappen) { }
        try
        {
            view.setOnCreateContextMenuListener(null);
        } catch (Throwable mayHappen) { }
        try
        {
            view.setOnFocusChangeListener(null);
        } catch (Throwable mayHappen) { }
        try
        {
            view.setOnKeyListener(null);
        } catch (Throwable mayHappen) { }
        try
        {
            view.setOnLongClickListener(null);
        } catch (Throwable mayHappen) { }
        try
        {
            view.setOnClickListener(null);
        } catch (Throwable mayHappen) { }

        // A drawable's callback points back at its view; clearing it drops that link for the
        // background and, for an ImageView, for the image too.
        Drawable d = view.getBackground();
        if (d != null)
        {
            d.setCallback(null);
        }

        if (view instanceof ImageView)
        {
            ImageView i = (ImageView) view;

            d = i.getDrawable();
            if (d != null)
            {
                d.setCallback(null);
            }

            i.setImageDrawable(null);
            i.setBackgroundDrawable(null);
        }

        Log.d("unbind", "Destroying view");
    }
    
    /* 생성 */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState); 
    	setContentView(R.layout.mi_playlist);  	

  		allSongCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		getPlaylistSet();

    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }	

    @Override
    protected void onDestroy()
    {
    	// Closing the MergeCursor also closes the playlist query and the extra row it wraps.
    	if(cursorPlaylist != null)
    		cursorPlaylist.close();
    	if(allSongCursor != null)
    		allSongCursor.close();
    	
        // R.id.base is the root of the mi_playlist layout; unbinding runs before super.onDestroy.
        unbindViewGroupReferences((ViewGroup) findViewById(R.id.base));
        super.onDestroy();
    }

    /**
     * Returns RESULT_OK with no extras, so the caller gets no new selection; the view argument is
     * unused, which lets onBackPressed pass null.
     */
    public void backClick(View view)
    {

    	Intent data = new Intent();  
    	   
    	setResult(RESULT_OK, data); 	
    	
    	finish();
    	overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
    }
    
    /**
     * Marks all-songs mode both in preferences and as extras; data is the tapped song's
     * DISPLAY_NAME tag, or "" when the song list is left with back.
     */
    public void backAllPlaylistClick(String data)
    {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = prefs.edit();
		
 		edit.putString("setIsPlayAllSongs", "true");  
 		edit.commit();  
    	Intent retData = new Intent();  
    	
    	retData.putExtra("setIsPlayAllSongs", "true");  
    	retData.putExtra("allSongPath", data);  
    	   
    	setResult(RESULT_OK, retData); 	
    	
    	finish();
    	overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
    }  
    
    @Override    
    public void onBackPressed()
    {
    	// At level 0 back leaves without a choice; at level 1 it leaves through
    	// backAllPlaylistClick with an empty path, so the caller still switches to all-songs mode.
    	if(playlistSelectLevel == 0)
    		backClick(null);
    	if(playlistSelectLevel == 1)
    		backAllPlaylistClick("");
    }
    
    private void getAllSongList()
    {
    	// The playlist adapter is replaced, but cursorPlaylist stays open until onDestroy.
    	setListAdapter(null); 
        mediaSongAdapter = new MediaSongCursorAdapter(this, R.layout.mi_playlist_row, allSongCursor);
        setListAdapter(mediaSongAdapter);    	
    }
    
    
    
    /**
     * Builds the first-level list from the media store playlists' _id and name; if the query
     * returns null, no adapter is set and the list stays empty.
     */
    private void getPlaylistSet() {
    	String[] PROJECTION = new String[] {
        "_id", "name" };
    	
    	Uri AUDIO_URI = Uri.parse("content://media/external/audio/playlists");
		Cursor cursor = getContentResolver().query(AUDIO_URI, PROJECTION, null, null, null);
		if(cursor != null)
		{
	        // Extra first row that opens the list of all songs
	        MatrixCursor extras = new MatrixCursor(new String[]{"_id", "name"});
	        // The id "-1" is the value onListItemClick tests to switch levels; the label comes
	        // from a string resource.
	        extras.addRow(new String[]{"-1", getString(R.string.playlist_all_song)});
	        
	        // Extras come first, so the all-songs row sits at position 0 above every playlist.
	        Cursor[] cursors = new Cursor[]{extras, cursor};
	        Cursor extendedCursor = new MergeCursor(cursors);
	        cursorPlaylist = extendedCursor;

			mediaAdapter = new MediaCursorAdapter(
					this, 
					R.layout.mi_playlist_row,
					extendedCursor
					);
			setListAdapter(mediaAdapter);
		}
    }

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		// The row tag is a playlist _id at level 0 and a song DISPLAY_NAME at level 1, as set in
		// each adapter's bindView.
		Log.d("playlist", "Selected playlist ID : " + (String)v.getTag());
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		if(playlistSelectLevel == 1)
		{
			// At level 1 the tapped song's display name is stored under allSongPath and handed
			// back to the caller.
			String pos = (String)v.getTag();
			Log.d("MPS2", "Pos : " + pos);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("allSongPath", pos);
			edit.putString("allSongPath2", "AAA");
			edit.commit();
			backAllPlaylistClick(pos);
		}
		else
		{
			// The tag is parsed as an int: "-1" opens the song list, while a tag such as "12"
			// saves playlist 12 and returns it to the caller.
			if(Integer.parseInt((String)v.getTag()) == -1)
			{
				playlistSelectLevel = 1 ;
				getAllSongList();
			}
			else
			{
				SharedPreferences.Editor edit = prefs.edit();
				
				edit.putString("setIsPlayAllSongs", "false");
				edit.putString("playlistID", (String)v.getTag());
				// Starting a playlist resets the song position to its first entry.
				edit.putString("songOrderID", "0");
				edit.commit();
				
				// The values are read back after commit and sent as result extras.
				String playlistID = prefs.getString("playlistID", "");
				String songOrderID = prefs.getString("songOrderID", "");
				Log.d("playlist", "Saved valves : PID : " + playlistID + " SOID : " + songOrderID);
		    	Intent data = new Intent();  
		    	
		    	data.putExtra("setIsPlayAllSongs", "false");  
		    	data.putExtra("playlistID", playlistID);  
		    	   
		    	setResult(RESULT_OK, data); 	
		    	
		    	finish();	
		    	overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
			}
		}
	}
	
	
	    
    /**
     * Shows playlist names; each row's tag holds that row's _id as a string for onListItemClick.
     */
    private class MediaCursorAdapter extends SimpleCursorAdapter 
    {
        public MediaCursorAdapter(
        		Context context,
        		int layout,
        		Cursor cursor)
        {
        	
            super(context, 
            		layout,
            		cursor,
            		new String[] {"_id", "name"}, // values 부분이다.
            		new int[] {R.id.displayname}); // values에 대응되는 text
        }
        
       
        @Override
        public void bindView(View v, Context context, Cursor c) 
        {
        	TextView txt = (TextView)v.findViewById(R.id.displayname);
        	// Binds only at level 0; at level 1 this adapter has already been replaced.
        	if(playlistSelectLevel == 0)
        	{
	
	        	String dpStr = c.getString(c.getColumnIndex("NAME"));
	        	String tag = c.getString(c.getColumnIndex("_ID"));
	        	
	        	txt.setText(dpStr);
	        	v.setTag(tag);
        	}
        }

        @Override
        public View newView(Context context, Cursor c, ViewGroup parent) 
        {
            LayoutInflater mInflater = 
                LayoutInflater.from(context); 
            View v = mInflater.inflate(R.layout.mi_playlist_row, parent, 
            		false);
            // The view is filled from the current cursor row as soon as it is created.
            bindView(v, context, c); 
            return(v);
        }
        
    }  
    
    /**
     * Shows song titles; each row's tag is the song's DISPLAY_NAME.
     */
    private class MediaSongCursorAdapter extends SimpleCursorAdapter 
    {
        public MediaSongCursorAdapter(
        		Context context,
        		int layout,
        		Cursor cursor)
        {
            super(context, 
            		layout,
            		cursor,
            		new String[] {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DISPLAY_NAME}, // values 부분이다.
            		new int[] {R.id.displayname}); // values에 대응되는 text
        }
        
       
        @Override
        public void bindView(View v, Context context, Cursor c) 
        {
        	TextView txt = (TextView)v.findViewById(R.id.displayname);
        	if(playlistSelectLevel == 1)
        	{
	
	        	// Reads allSongCursor directly: it is the cursor this adapter was built on, so the
	        	// adapter has already moved it to the row being bound.
	        	String dpStr = allSongCursor.getString(allSongCursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
	        	String titleStr = allSongCursor.getString(allSongCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
	        	
	        	txt.setText(titleStr);
	        	v.setTag(dpStr);
        	}
        }

        @Override
        public View newView(Context context, Cursor c, ViewGroup parent) 
        {
            LayoutInflater mInflater = 
                LayoutInflater.from(context); 
            View v = mInflater.inflate(R.layout.mi_playlist_row, parent, 
            		false);
            bindView(v, context, c); 
            return(v);
        }
        
    }    
}
