/*
 * Reacts to screen-off, screen-on and battery-change broadcasts by tuning cpu0 through the static
 * helpers in root. Screen off caps scaling_max_freq at entry 1 of root.GetAviableFreq, and screen
 * on restores the user's cap; when SpeedIcon is enabled, both also store a starttimer flag. On
 * battery changes the level is compared with two user thresholds: one raises the ondemand
 * up_threshold to 99, the other limits the frequency index to 2. A count of the active measures
 * then picks the notification icon, or cancels the notification. ShowNotify and CancelNotify both
 * use notification id 1, so each new notification replaces the previous one.
 */
package com.DraveRix.Inteks.org;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class MyBroadcastReceiver extends BroadcastReceiver 
{ 

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		SharedPreferences Einstellungen = context.getSharedPreferences("undervolting",Context.MODE_PRIVATE);
		
		// the notification's own intent carries no action
		if(intent.getAction() == null)
		{
			return;
		}
		
		if(intent.getAction().equals("android.intent.action.SCREEN_OFF"))
		{
			if(Einstellungen.getBoolean("Scaling", false))
			{				
				Log.i("DraveRix","SCREENOFF Set scaling_max_freq to " + root.SetScaling2Low());
			}
			if(Einstellungen.getBoolean("SpeedIcon", false))
			{
				SharedPreferences.Editor ed = Einstellungen.edit();
				ed.putInt("starttimer",0);
				ed.commit();
			}
		}
		else if(intent.getAction().equals("android.intent.action.SCREEN_ON"))
		{
				// Unlike the screen-off branch, this restore runs without checking the Scaling
				// preference.
				Log.i("DraveRix","SCREENON Set scaling_max_freq to " + root.SetScaling2Max());
				if(Einstellungen.getBoolean("SpeedIcon", false))
				{
					SharedPreferences.Editor ed = Einstellungen.edit();
					ed.putInt("starttimer",1);
					ed.commit();
				}
		}
		else if(intent.getAction().equals("android.intent.action.BATTERY_CHANGED"))
		{
				int BattLevel = root.GetBattLevel(intent);
				int shownotify=0;
				String notifyText = "Batt:" + BattLevel + "%\n";
				
				boolean OnBattLowSetThreshold = Einstellungen.getBoolean("BattSetThreshold", false);
				if(OnBattLowSetThreshold)
				{
					Log.i("DraveRix","BATTERY_CHANGED");
					// The level comes from a preference index, so index 0 gives 10% and index 2
					// gives 30%.
					int userBattLevelThres = GetUserBattLevelThres(Einstellungen);
					String aktThreshold = root.Cat("/sys/devices/system/cpu/cpu0/cpufreq/ondemand/up_threshold");
					// A performance governor is switched back to ondemand, because up_threshold is
					// a tunable of the ondemand governor.
					if(BattLevel <= userBattLevelThres)
					{
						shownotify++;
						notifyText += "up_threshold set to 99% ";
						if(!aktThreshold.equals("99"))
						{
							root.Echo("99", "/sys/devices/system/cpu/cpu0/cpufreq/ondemand/up_threshold");							
						}
						String Gov = root.Cat("/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");
						if(Gov.contains("performance"))
						{
							Gov="ondemand";
							root.EchoNoRoot(Gov, "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");	
						}
					}
					else if(BattLevel > userBattLevelThres && !aktThreshold.equals(""))
					{
						int threshold = Einstellungen.getInt("threshold",86);
						if(!aktThreshold.equals(""+threshold))
						{
							root.Echo(""+threshold, "/sys/devices/system/cpu/cpu0/cpufreq/ondemand/up_threshold");
						}
					}
				}
				
				
				
				boolean OnBattLowLimitVsel = Einstellungen.getBoolean("BattLimitVsel", false); 					
				if(OnBattLowLimitVsel)
				{					
					int UserBattLevelVsel = GetUserBattLevelVsel(Einstellungen);
	                // Index 2 refers to the array built by root.GetAviableFreq, and SetScaling2Max
	                // uses it only when it lies below that array's last index.
	                if (BattLevel <= UserBattLevelVsel)
					{
						if(root.UserMaxScalingIndex != 2)
						{
							root.UserMaxScalingIndex = 2;
							root.SetScaling2Max();
						}
						shownotify++;
						notifyText += "Limit to VSel2";
					}
					else if (root.UserMaxScalingIndex>0 && BattLevel > UserBattLevelVsel)
					{
						root.UserMaxScalingIndex = 0;
						root.SetScaling2Max();
					}
				}
				
				// One active measure shows the normal icon and two show the red icon; with none,
				// the notification is cancelled.
				if(shownotify == 1)
				{
					ShowNotify(1, "LowBatteryMode", notifyText, context);
				}
				else if(shownotify == 2)
				{
					ShowNotify(2, "LowBatteryMode", notifyText, context);
				}
				else
				{
					CancelNotify(context);
				}					
		}
	} 
	
	public static void CancelNotify(Context con)
	{
		NotificationManager mNotificationManager = (NotificationManager)con.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(1);		
	}
	/**
	 * An ico of 1 selects icon and any other value selects iconred. Tapping the notification
	 * broadcasts an intent to this receiver.
	 */
	public static void ShowNotify(int ico, String title, String details, Context con)
	{		
		NotificationManager mNotificationManager = (NotificationManager)con.getSystemService(Context.NOTIFICATION_SERVICE);
		
		int icon = R.drawable.icon;
        if (ico==1){icon = R.drawable.icon;} 
        else{icon = R.drawable.iconred;}
        
       
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, title, when);  
        Intent notificationIntent = new Intent(con, MyBroadcastReceiver.class);
        PendingIntent contentIntent = PendingIntent.getBroadcast(con, 0, notificationIntent, 0);

        notification.setLatestEventInfo(con, title, details, contentIntent);
        mNotificationManager.notify(1, notification);
	}

    /**
     * Turns the stored index into a percentage with (pref+1)*10, so an index of 2 gives 30.
     */
    private int GetUserBattLevelVsel(SharedPreferences prefs)
    {
    	 int pref = prefs.getInt("Prozent",0);
    	 return (pref+1)*10;
    }
    private int GetUserBattLevelThres(SharedPreferences prefs)
    {
    	 int pref = prefs.getInt("ProzentThres",0);
    	 return (pref+1)*10;
    }
}
