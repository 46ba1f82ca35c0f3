/*
 * Reads the "undervolting" preferences when a broadcast arrives and starts BackgroundService with
 * one string extra for each enabled boot action. The saved values are flagged only when both
 * BootApply and valuesSave are set, and the SD and memory fixes are flagged on their own flags.
 * The service is started even when no extra was added.
 */
package com.DraveRix.Inteks.org;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class MyBootCompleteReciver extends BroadcastReceiver { 
	@Override
	public void onReceive(Context context, Intent intent) {

        SharedPreferences Einstellungen = context.getSharedPreferences("undervolting",Context.MODE_PRIVATE);
		Intent serviceIntent = new Intent (context, BackgroundService.class);	

        if(Einstellungen.getBoolean("BootApply", false)&&Einstellungen.getBoolean("valuesSave", false)) 
		{
        	serviceIntent.putExtra("com.DraveRix.Inteks.org.boot", "boot");
		}

		if(Einstellungen.getBoolean("BootApplySDFix", false)) 
		{
        	serviceIntent.putExtra("com.DraveRix.Inteks.org.sdfix", "sdfix");
		}

		if(Einstellungen.getBoolean("BootApplyMemFix", false)) 
		{
        	serviceIntent.putExtra("com.DraveRix.Inteks.org.memfix", "memfix");
		}

		context.startService(serviceIntent);
	} 
}
