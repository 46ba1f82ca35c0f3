/*
 * When BootApply is true in the undervolting preferences, any received broadcast starts
 * ApplyBootSetting with a one-second delay and a checkSaveTimer given 120.
 */
package com.DraveRix.Inteks.org;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class MyIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences _prefs = context.getSharedPreferences(
				"undervolting", Context.MODE_PRIVATE);

		if (_prefs.getBoolean("BootApply", false)) {
			// Set before construction, since RemindTask reads these static fields.
			ApplyBootSetting._con = context;
			ApplyBootSetting._prefs = _prefs;
			new ApplyBootSetting(1);
			new checkSaveTimer(120, _prefs);
		}

	}

}
