/*
 * Reuses the parent's binding and writeColor, swapping in its own layout through layoutId and
 * writing from its three bars.
 */
package com.misalin.androidplaybulb;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.SeekBar;

/**
 * Hue (0..360), saturation and value (0..100) bars. Letting go of a bar writes the colour, turned
 * to red, green and blue by Color.HSVToColor, with the white LED off.
 */
public class MiSelectHSVActivity extends MiSelectColorActivity implements
		SeekBar.OnSeekBarChangeListener {

	SeekBar hueBar, saturationBar, valueBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		hueBar = (SeekBar) findViewById(R.id.hue_seek_bar);
		saturationBar = (SeekBar) findViewById(R.id.saturation_seek_bar);
		valueBar = (SeekBar) findViewById(R.id.value_seek_bar);
		hueBar.setOnSeekBarChangeListener(this);
		saturationBar.setOnSeekBarChangeListener(this);
		valueBar.setOnSeekBarChangeListener(this);
	}

	@Override
	protected int layoutId() {
		return R.layout.mi_select_hsv;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Hue stays in degrees while saturation and value are scaled to 0..1; bars at 0, 100 and
		// 100 give full red, written as {0, 0xFF, 0, 0}.
		float[] hsv = { hueBar.getProgress(), saturationBar.getProgress() / 100f,
				valueBar.getProgress() / 100f };
		// Alpha 0 keeps the white byte at 0.
		writeColor(Color.HSVToColor(0, hsv));
	}
}
