/*
 * Runs a one-shot background timer that, after the given delay, clears the valuesSave flag,
 * applies saved preferences through root and posts a notification of three Mhz/Vsel pairs; _con
 * and _prefs must be set before construction.
 */
package com.DraveRix.Inteks.org;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Timer;
import java.util.TimerTask;

public class ApplyBootSetting {
	static public Context _con = null;
	static public SharedPreferences _prefs = null;
	Timer timer;

	public ApplyBootSetting(int seconds) {
		timer = new Timer();
		// Seconds are scaled to milliseconds, so 1 becomes 1000.
		timer.schedule(new RemindTask(), seconds * 1000);
	}

	class RemindTask extends TimerTask {
		public void run() {

			root RT = new root(_con, _prefs);
			SharedPreferences.Editor editor = _prefs.edit();

			editor.putBoolean("valuesSave", false);
			editor.commit();
			RT.applySavedPrefs();
			String res = _prefs.getString("Mhz1", "0") + "/"
					+ _prefs.getString("Vsel1", "0") + ";"
					+ _prefs.getString("Mhz2", "0") + "/"
					+ _prefs.getString("Vsel2", "0") + ";"
					+ _prefs.getString("Mhz3", "0") + "/"
					+ _prefs.getString("Vsel3", "0");

			RT.ShowNotify("Vsel Applied", res);
			timer.cancel(); // Terminate the timer thread

		}

	}

}
