package org.lorvetro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app in Robolectric, its host, and prints its log: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		// Without this, Robolectric keeps Log output to itself.
		ShadowLog.stream = System.out;
		// setup runs create, start, resume and makes the activity visible.
		ActivityController<mesActivity> app = Robolectric.buildActivity(mesActivity.class).setup();
		app.pause().destroy();
	}
}
