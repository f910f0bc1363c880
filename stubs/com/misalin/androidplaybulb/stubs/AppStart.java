// The app's start under Robolectric (README: Start), not a test: see the class comment below.
package com.misalin.androidplaybulb.stubs;

import android.content.Intent;
import android.widget.ListAdapter;

import com.misalin.androidplaybulb.MiMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (README: the start command). It does the host's part only:
 * powers the stand-in bulb, creates the services, launches the launcher activity, lets the scan
 * run, and prints what the main screen lists.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		Host host = new Host();
		StubBulb bulb = new StubBulb(host.app);

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(host.app, MiMainActivity.class);
		MiMainActivity main = Robolectric.buildActivity(MiMainActivity.class, launch).setup().get();
		bulb.advertise();
		host.idle();

		ListAdapter devices = main.getListView().getAdapter();
		System.out.println("Main screen lists " + devices.getCount() + " bulb(s):");
		for (int i = 0; i < devices.getCount(); i++)
			System.out.println("  " + devices.getItem(i).toString().replace('\n', ' '));
	}
}
