/*
 * Schedules one background task that, after the given seconds, stores valuesSave=true with a
 * synchronous commit and then cancels its own timer.
 */
package com.DraveRix.Inteks.org;

import android.content.SharedPreferences;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Marks the applied values as saved (valuesSave) after the given seconds.
 */
public class checkSaveTimer {
	Timer timer;
	SharedPreferences _prefs;

	public checkSaveTimer(int seconds, SharedPreferences prefs) {
		_prefs = prefs;
		timer = new Timer();
		timer.schedule(new RemindTask(), seconds * 1000);
	}

	class RemindTask extends TimerTask {
		public void run() {
			SharedPreferences.Editor editor = _prefs.edit();
			editor.putBoolean("valuesSave", true);
			editor.commit();
			// Cancelling lets the timer's non-daemon thread end after this single run.
			timer.cancel();
		}
	}
}
