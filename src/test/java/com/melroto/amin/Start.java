/*
 * Builds the launcher activity under Robolectric, runs the services it starts and prints the row
 * count and each row of its playlist.
 */
package com.melroto.amin;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start (no test): launches the launcher activity the manifest names in Robolectric,
 * runs the services it starts and prints the rows of the first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		final Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.melroto.amin");
		// The class named in the launch intent's component is loaded by reflection, so the
		// manifest alone decides which activity starts.
		final Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		final ListView list = Robolectric.buildActivity(activity, launch).setup().get().findViewById(R.id.playlist);
		Host.runStartedServices();
		final ListAdapter rows = list.getAdapter();
		System.out.println(launch.getComponent().getShortClassName() + ": " + rows.getCount() + " tracks");
		for (int i = 0; i < rows.getCount(); i++) {
			// Each row view is a TextView built fresh from the adapter.
			System.out.println("  " + ((TextView) rows.getView(i, null, list)).getText());
		}
	}
}
