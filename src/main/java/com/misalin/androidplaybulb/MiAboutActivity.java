/*
 * Shows the installed package's versionName in the R.string.about_version format; the back bar and
 * the back key close it with a slide to the right.
 */
package com.misalin.androidplaybulb;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

/**
 * The app name and the version of the installed package.
 */
public class MiAboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mi_about);

		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			TextView versionText = (TextView) findViewById(R.id.text_version);
			versionText.setText(getString(R.string.about_version, version));
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("MiAboutActivity", "Own package not found", e);
		}
	}

	public void leftBarClick(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		finish();
		// Must follow finish to replace the closing transition.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
}
