/*
 * Checks that the app's launcher entry shows the login form. It asks the package manager for
 * activities that match a MAIN/LAUNCHER intent limited to this package and expects exactly one. It
 * then starts that activity through Robolectric with the same intent and looks up the username,
 * password and login-button views.
 */
package com.lanvelix.qrinventory;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launcherActivityShowsTheLoginForm() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.lanvelix.qrinventory");
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		assertTrue(found.size() == 1);
		// The class is resolved from the manifest entry rather than named, so the test follows
		// whichever activity is declared as launcher.
		Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
		Activity a = Robolectric.buildActivity(cls, main).setup().get();
		assertNotNull(a.findViewById(R.id.username));
		assertNotNull(a.findViewById(R.id.password));
		assertNotNull(a.findViewById(R.id.LoginButton));
	}
}
