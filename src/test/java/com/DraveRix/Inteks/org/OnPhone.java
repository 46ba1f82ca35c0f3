/*
 * Base class for the app's Robolectric tests. Before each test it resets the device files and the
 * static fields the app keeps between screens, then opens the undervolting preferences. After each
 * test it stops the started services and the timer threads. Helpers read a posted notification by
 * id, a notification's title and the next started activity.
 */
package com.DraveRix.Inteks.org;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Phone;

import static org.robolectric.Shadows.shadowOf;

/** Every test starts on a fresh phone stand-in, as a new app process with no stored settings. */
@RunWith(RobolectricTestRunner.class)
public abstract class OnPhone {
	static final String CPU = "/sys/devices/system/cpu/cpu0/cpufreq/";
	static final String OC = "/proc/overclock/";
	Application app;
	SharedPreferences prefs;

	@Before
	public void freshPhone() throws Exception {
		Phone.reset();
		// UserMaxScalingIndex and stabMs are static, so they are reset by hand to keep one test's
		// values out of the next.
		root.UserMaxScalingIndex = 0;
		MaindoThis.stabMs = 0;
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("undervolting", Context.MODE_PRIVATE);
	}

	@After
	public void stop() throws Exception {
		Phone.stop();
	}

	Notification notification(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	static String title(Notification n) {
		// Throws NullPointerException if the notification has no title extra.
		return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	Intent nextActivity() {
		return shadowOf(app).getNextStartedActivity();
	}
}
