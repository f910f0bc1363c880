/*
 * Static help screen from its layout; the back bar and the back key close it with a slide to the
 * right.
 */
package com.misalin.androidplaybulb;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * How to use the app's screens, from R.string.tutorial_text.
 */
public class MiTutorialsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mi_tutorials);
	}

	public void leftBarClick(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
}
