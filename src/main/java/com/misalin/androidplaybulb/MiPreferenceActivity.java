/*
 * Shows the settings screen and writes each change straight into the default shared preferences as
 * strings. The shake bar maps bar positions 0 to 100 onto thresholds 31.8 down to 9.8, with the
 * direction inverted. The wake volume bar stores its position as a music-stream volume step. Each
 * bar and switch is set from preferences before its listener is attached, so restoring the screen
 * does not write anything back. Back and both title-bar buttons finish with RESULT_OK and no
 * extras.
 */
package com.misalin.androidplaybulb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;

public class MiPreferenceActivity extends Activity implements SeekBar.OnSeekBarChangeListener
{
	SeekBar shakeBar = null;
	SeekBar wakeVolBar = null;
	/**
	 * Lowest shake threshold, reached at bar position 100.
	 */
	float minSensor = 9.8f;
	/**
	 * Span of thresholds across the bar's 100 steps, so position 0 means 9.8 + 22 = 31.8.
	 */
	float diffSensor = 22f;
	
	boolean isFirstStartShakeBar;
	boolean isFirstStartWakeVolBar;
	
	
    /**
     * This will remove all the references to all views and view groups in the given viewGroup
     *
     * @param viewGroup
     */
    private static void unbindViewGroupReferences(ViewGroup viewGroup)
    {
        final int nrOfChildren = viewGroup.getChildCount();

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
    	setContentView(R.layout.mi_preference);  	

    	isFirstStartShakeBar = false;
    	shakeBar = (SeekBar)findViewById(R.id.shake_seek_bar);
    	shakeBar.setProgress(0);
    	shakeBar.incrementProgressBy(1);
    	shakeBar.setKeyProgressIncrement(1);
    	shakeBar.setMax(100);
        // Runs before the listener is attached, so placing the bar does not store a rounded
        // threshold back.
        adjustShakeBarPosition();
        shakeBar.setOnSeekBarChangeListener(this);
    	
    	isFirstStartWakeVolBar = false;
        // The bar's range is the music stream's volume steps, so the stored value runs from 0 to
        // maxVol.
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Log.d("MiMain", "maxVol : " + maxVol);
    	wakeVolBar = (SeekBar)findViewById(R.id.wake_vol_seek_bar);
    	wakeVolBar.setProgress(0);
    	wakeVolBar.incrementProgressBy(1);
        wakeVolBar.setKeyProgressIncrement(1);
        wakeVolBar.setMax(maxVol);
        adjustWakeVolBarPosition();
        wakeVolBar.setOnSeekBarChangeListener(this);

        Switch pushSwitch = (Switch) findViewById(R.id.switch_push);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String setIsPushValue = prefs.getString("isPushValue", "");
		// Any stored value other than "true", including a missing key, leaves the switch off.
		pushSwitch.setChecked(false);
		if(setIsPushValue.equals("true"))
		{
			pushSwitch.setChecked(true);
		}
		
		// Attached after setChecked, so the initial state is not written back.
		pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(buttonView != null)
					pushClick(buttonView);
			}
		});

        Switch reconnectSwitch = (Switch) findViewById(R.id.switch_reconnect);
		String setIsReconnectValue = prefs.getString("isReconnectValue", "");
		reconnectSwitch.setChecked(false);
		if(setIsReconnectValue.equals("true"))
		{
			reconnectSwitch.setChecked(true);
		}
		
		reconnectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(buttonView != null)
					reconnectClick(buttonView);
			}
		});

    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }	

    @Override
    protected void onDestroy()
    {
        // R.id.base is the root of the mi_preference layout.
        unbindViewGroupReferences((ViewGroup) findViewById(R.id.base));
        super.onDestroy();
    }

    /**
     * Both title-bar buttons behave like back.
     */
    public void leftBarClick(View view)
    {
    	onBackPressed();
    }

    public void rightBarClick(View view)
    {
    	onBackPressed();
    }
    
    @Override
    public void onBackPressed()
    {

    	Intent data = new Intent();  
    	   
    	setResult(RESULT_OK, data); 	
    	
    	finish();
    	overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }
    
    public void tutorialClick(View view)
    {
   		Intent intent = new Intent(this, MiTutorialsActivity.class);
   		startActivity(intent);
    }

    public void aboutClick(View view)
    {
   		Intent intent = new Intent(this, MiAboutActivity.class);
   		startActivity(intent);
    }
    
    public void shakeDefaultClick(View view)
    {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = prefs.edit();
		
 		// The default threshold is 10.8, which adjustShakeBarPosition shows as bar position 96.
 		edit.putString("currentShakeSensorValue", "10.8");  
 		edit.commit();  
 		
 		// As in onCreate, the listener is detached so moving the bar does not store 10.68.
 		shakeBar.setOnSeekBarChangeListener(null);
 		adjustShakeBarPosition();
 		shakeBar.setOnSeekBarChangeListener(this);
    }
    
    private void adjustShakeBarPosition()
    {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String setShakeSensorValue = prefs.getString("currentShakeSensorValue", "");
    	// Needs a numeric string stored under this key; a missing key gives "" and Float.valueOf
    	// throws NumberFormatException.
    	float THRESHOLD = Float.valueOf(setShakeSensorValue);
        // Bar position is inverted: a higher threshold means a lower bar value
        int currentBarValue = (int)(((THRESHOLD - minSensor) / diffSensor) * 100);
        Log.d("MiMainMenuActivity", "currentBarValue : " + currentBarValue + " AAA : " + THRESHOLD); 
        // Example: 10.8 gives (1.0 / 22) * 100 = 4.54, which is truncated to 4, so the bar shows
        // 96.
        currentBarValue = 100 - currentBarValue;
        shakeBar.setProgress(currentBarValue);
    	
    }

    private void adjustWakeVolBarPosition()
    {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String setWakeVolValue = prefs.getString("wakeVolumnValue", "");
        // A missing key gives "" here too, and Integer.parseInt throws NumberFormatException.
        int currentBarValue = Integer.parseInt(setWakeVolValue);
        Log.d("MiMainMenuActivity", "WV currentBarValue : " + currentBarValue + " WV : " + setWakeVolValue); 
        wakeVolBar.setProgress(currentBarValue);
    	
    }
    
    @Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
    	// While a listener is attached, this runs for setProgress calls as well as for user drags,
    	// because fromUser is not checked.
    	if(seekBar == shakeBar)
    	{
    		// This is the inverse of adjustShakeBarPosition: position 96 gives progress2 4 and
    		// 0.04 * 22 + 9.8 = 10.68, so truncation makes a round trip drift from the stored
    		// value.
    		int progress2 = 100 - progress;
    		float THRESHOLD = ((progress2/100f) * diffSensor) + minSensor;
            Log.d("MiMainMenuActivity", "progress : " + progress2 + " Cal : " + ((progress2/100f) * diffSensor)); 
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    		SharedPreferences.Editor edit = prefs.edit();
    		
     		// Stored by string concatenation; adjustShakeBarPosition parses it back with
     		// Float.valueOf.
     		edit.putString("currentShakeSensorValue", "" + THRESHOLD);  
     		edit.commit();  
    	}
    	if(seekBar == wakeVolBar)
    	{
            Log.d("MiMainMenuActivity", "progress : " + progress); 
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    		SharedPreferences.Editor edit = prefs.edit();
    		
     		// Every step of a drag is committed at once.
     		edit.putString("wakeVolumnValue", "" + progress);  
     		edit.commit();  
    	}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
    
	/**
	 * Reads the switch's checked state by its id, not from the listener's flag, and stores it as
	 * "true" or "false".
	 */
	public void pushClick(View view)
	{
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor edit = prefs.edit();
    	
    	
    	if(checkPushSwitchStatus())
    	{
     		edit.putString("isPushValue", "true");  
    	}
    	else
    	{
    		edit.putString("isPushValue", "false");
    	}
		edit.commit();  
	}
	
	/**
	 * Same as pushClick, but for the reconnect switch and the isReconnectValue key.
	 */
	public void reconnectClick(View view)
	{
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor edit = prefs.edit();
    	
    	
    	if(checkReconnectSwitchStatus())
    	{
     		edit.putString("isReconnectValue", "true");
    	}
    	else
    	{
    		edit.putString("isReconnectValue", "false");
    	}
		edit.commit();  
	}

	
	private boolean checkPushSwitchStatus()
	{
		Switch pushSwitch = (Switch) findViewById(R.id.switch_push);
		return pushSwitch.isChecked();
	}

	private boolean checkReconnectSwitchStatus()
	{
		Switch reconnectSwitch = (Switch) findViewById(R.id.switch_reconnect);
		return reconnectSwitch.isChecked();
	}
	
	
}
