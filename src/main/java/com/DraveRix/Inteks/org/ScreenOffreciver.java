package com.DraveRix.Inteks.org;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ScreenOffreciver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			SharedPreferences _prefs = context.getSharedPreferences("undervolting", Context.MODE_PRIVATE);
			// Cap the max frequency to the third available step while the screen is off
			if (_prefs.getBoolean("Scaling", false)) {
				// The third listed frequency, or the last one when fewer are listed.
				String[] avas = root.Shell("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_available_frequencies").split("\\s+");
				root.ShellNoOut(" echo " + avas[Math.min(2, avas.length - 1)] + " > /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");
			}
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

			// Screen-on resets the cap to the first listed entry, whether or not Scaling is
			// enabled.
			String[] avas = root.Shell("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_available_frequencies").split("\\s+");
			root.ShellNoOut(" echo " + avas[0] + " > /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");

		}

	}

}
