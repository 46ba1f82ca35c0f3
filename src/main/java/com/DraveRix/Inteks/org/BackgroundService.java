/*
 * Runs as a sticky Android service that loads a CPU overclock kernel module through root shell
 * commands and reapplies saved clock and voltage settings when start intents ask for it. While the
 * speed display is enabled, it samples the current CPU frequency and shows it in an ongoing
 * notification. Start commands go through handleIntent, which either acts directly or schedules an
 * ApplySettingsTask; that task later schedules checkSaveTask to mark the values saved. Changes to
 * the "undervolting" preferences start, restart or stop the static cpuTimer running SpeedCpuTask.
 * SpeedCpuTask picks an icon using setIconSet's icon set and setSpeedLimits' limits. All
 * notification updates go through ShowSpeedNotify under id 2.
 */
package com.DraveRix.Inteks.org;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class BackgroundService extends Service implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	Context _con;
	Timer timer;
	Timer checkSaveTimer;
	SharedPreferences preferences;
	boolean ginger = false;
	NotificationManager mNotificationManager;
	Notification notification;
	Intent notificationIntent;
	PendingIntent contentIntent;
	BroadcastReceiver mReceiver;
	String over22 = "/data/data/com.DraveRix.Inteks.org/files/overclock22.ko";
	String over21 = "/data/data/com.DraveRix.Inteks.org/files/overclock21.ko";
	String busy = "/data/data/com.DraveRix.Inteks.org/files/busybox";
	int icon1, icon2, icon3, icon4, icon5,icon6, lowerlimit, upperlimit, maxmhz;
	/**
	 * Static, so a running sampler and its interval outlive a single service instance; onDestroy
	 * cancels it and zeroes lastinterval so the next preference change schedules a fresh timer.
	 */
	static Timer cpuTimer;
	static int lastinterval;
	double lasti;
	/**
	 * Running sum and count of frequency samples in MHz; SpeedCpuTask averages and clears them
	 * every fourth sample, and each timer restart clears them too.
	 */
	int summhz=0,countmhz=0;
	/**
	 * Shared read buffer for scaling_cur_freq; only its first seven bytes are filled per sample.
	 */
	byte[] buffer = new byte[20];

	@Override
	public IBinder onBind(Intent arg0) {
		// Started-only service: returning null means clients cannot bind.
		return null;
	}

	@Override
	public void onDestroy() {

		if (cpuTimer != null) {
			cpuTimer.cancel();
			cpuTimer = null;
		}
		summhz=0;countmhz=0;
		lastinterval = 0;
		preferences.unregisterOnSharedPreferenceChangeListener(this);
		unregisterReceiver(mReceiver);
	}
	@Override
	public void onCreate() {
		super.onCreate();

		Log.i("DraveRix", "OnCreate");
		_con = this;
		try {
			/** set preferences storage and enable the speed timer **/
			preferences = getSharedPreferences("undervolting", MODE_PRIVATE);
			// Registered before starttimer is written, so the commit below can reach
			// onSharedPreferenceChanged, which starts the speed timer when SpeedIcon is also on.
			preferences.registerOnSharedPreferenceChangeListener(this);
			SharedPreferences.Editor ed = preferences.edit();
			ed.putInt("starttimer", 1);
			ed.commit();
		} catch (Exception e) {
			Log.e("DraveRix", "set sharedPrefs " + e.getMessage());
		}

		try {/*** Add BroadcastReceiver for screen and battery events ***/
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);

			mReceiver = new MyBroadcastReceiver();
			registerReceiver(mReceiver, filter);
		} catch (Exception e) {
			Log.e("DraveRix", "registerbroardcastreciver " + e.getMessage());
		}
		// Icons and limits must be set before any SpeedCpuTask sample uses them.
		setIconSet();
		setSpeedLimits();
		// A negative icon cancels notification 2, so a fresh service starts without a stale speed
		// notification.
		ShowSpeedNotify(-1, "", "started");		 
	}

	public void ShowSpeedNotify( int icon, String TickerText, String details) {
		if (mNotificationManager == null)
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Any negative icon means remove; the text arguments are then ignored.
		if(icon<0)
			mNotificationManager.cancel(2);
		else {
			if (notificationIntent == null) {
				notificationIntent = new Intent(this, SelectGovernor.class);
				contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			}
			// Created once and then mutated, so each update replaces the same ongoing,
			// non-clearable entry instead of adding another.
			if (notification == null) {
				notification = new Notification(icon, TickerText, System.currentTimeMillis());
				notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
			}
			notification.icon = icon;
			notification.tickerText = TickerText;
			String battInfo = "";
			try {
				int battProz = root.GetBattLevel(notificationIntent);
				String battTemp = root.Cat("/sys/class/power_supply/battery/temp");
				// The first three digits are reformatted as a decimal, e.g. 325 becomes 32.5; a
				// shorter value or a failing read throws, which leaves battInfo empty rather than
				// aborting the update.
				battTemp = battTemp.substring(0, 2) + "." + battTemp.substring(2, 3);
				battInfo = "Batt: " + battProz + "%   " + battTemp + "°C";
			} catch (Exception e) {};
			// details carries only the MHz figure, so callers pass just the number.
			notification.setLatestEventInfo(this, details + "Mhz", battInfo, contentIntent);
			mNotificationManager.notify(2, notification);
		}
	}
	void setSpeedLimits() {
		String f = this.getSharedPreferences("undervolting", MODE_PRIVATE)
				.getString("Mhz3", "1200");
		// A non-numeric Mhz3 throws NumberFormatException here. With the default 1200: maxmhz is
		// 900, upperlimit 792 and lowerlimit 450.
		int fi = Integer.parseInt(f);
		maxmhz = fi - 300;
		upperlimit = (int) (fi * 0.66);
		lowerlimit = 450;
	}
	private void setIconSet() {
		int iconpref = this
				.getSharedPreferences("undervolting", MODE_PRIVATE).getInt(
						"IconStyle", 2);
		// Only style 2 fills all six icons and sets ginger, which switches SpeedCpuTask to the
		// six-step scale; the other styles leave icon4 to icon6 at whatever they held.
		ginger = false;
		if (iconpref == 1) {
			icon1 = R.drawable.icon_dark;
			icon2 = R.drawable.icon_medium;
			icon3 = R.drawable.icon_light;
		} else if (iconpref == 2) {
			icon1 = R.drawable.ico_gin_task_0;
			icon2 = R.drawable.ico_gin_task_1;
			icon3 = R.drawable.ico_gin_task_2;
			icon4 = R.drawable.ico_gin_task_3;
			icon5 = R.drawable.ico_gin_task_4;
			icon6 = R.drawable.ico_gin_task_5;
			ginger = true;
		} else {
			icon1 = R.drawable.icon;
			icon2 = R.drawable.iconyellow;
			icon3 = R.drawable.iconred;
		}
	}

	void handleIntent(Intent intent) {

		try {
			// Each extra is checked independently, so one intent may trigger several actions;
			// these first three are wrapped so a failure is only logged.
			if (intent.getStringExtra("com.DraveRix.Inteks.org.boot") != null) {
				timer = new Timer();
				// After boot the window before values are marked saved is 60 seconds, against 10
				// for applySavedPrefs below.
				timer.schedule(new ApplySettingsTask(60), 1000);
			}
		} catch (Exception e) {
			Log.e("DraveRix", "startbackgroundservice boot " + e.getMessage());
		}
		try {
			if (intent.getStringExtra("com.DraveRix.Inteks.org.sdfix") != null) {
				root.SdCardSpeedFix(true);
			}
		} catch (Exception e) {
			Log.e("DraveRix", "startbackgroundservice sdfix " + e.getMessage());
		}

		try {
			if (intent.getStringExtra("com.DraveRix.Inteks.org.memfix") != null) {
				root.VmMemoryFix(true);
			}
		} catch (Exception e) {
			Log.e("DraveRix", "startbackgroundservice memfix " + e.getMessage());
		}

		if (intent.getStringExtra("loadoverclockmodule") != null) {
			// Runs on the thread that called onStartCommand, before the GUI is asked to re-read
			// its values.
			loadOverClockModule();
			// Refresh GUI
			Intent getcurrent = new Intent(
					"com.DraveRix.Inteks.org.getcurrent");
			getcurrent.putExtra("initvsel", "true");
			sendBroadcast(getcurrent);
		}

		if (intent.getStringExtra("applySavedPrefs") != null) {
			timer = new Timer();
			timer.schedule(new ApplySettingsTask(10), 1000);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		Log.i("DraveRix", "onSharedPreferenceChanged: " + key);
		if (key.equals("starttimer") || key.equals("timerinterval") || key.equals("SpeedIcon")) {
			int starttimer = sharedPreferences.getInt("starttimer", 0);				// 0 = don't show, 1 = show speed
			int timerinterval = preferences.getInt("timerinterval", 4);	
			boolean showIcon=sharedPreferences.getBoolean("SpeedIcon",false);
			try {
				if (starttimer == 1 && showIcon) {
					// Only a change of interval rebuilds the timer; the same interval with the
					// timer already running falls through to the check below and returns.
					if (lastinterval != timerinterval) {
						if (cpuTimer != null) {
							cpuTimer.cancel();
							cpuTimer = null;
							summhz=0;countmhz=0;
						}
						cpuTimer = new Timer();
						lastinterval = timerinterval;
						// The period is a quarter of timerinterval seconds, e.g. 4 gives 1000 ms;
						// since SpeedCpuTask averages four samples, the notification updates once
						// per timerinterval seconds.
						cpuTimer.schedule(new SpeedCpuTask(), 100, (int) ((timerinterval / 4.0) * 1000));
						// Placeholder shown until the first average is ready.
						ShowSpeedNotify( icon1, "", "300");
						return;
					}
				}
				// Past this point the timer exists and either starttimer is 0 or the icon is off,
				// so sampling stops.
				if ((starttimer != 0 && showIcon) || cpuTimer == null) return;
				cpuTimer.cancel();
				cpuTimer = null;
				summhz=0;countmhz=0;
				lastinterval = 0;
				// The notification is removed only when the icon preference is off.
				if(!showIcon)
					ShowSpeedNotify( -1, "", "started");
			} catch (Exception e) {
				Log.e("DraveRix", "starttimer " + e.getMessage());
			}
		} else if (key.equals("IconStyle"))
			setIconSet();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/* intent will be null, if Service was killed and restarted by Android */
		Log.i("DraveRix", "OnStartCommand");
		if (intent != null)
			handleIntent(intent);
		// START_STICKY asks Android to restart the service after it is killed, delivering the null
		// intent handled above.
		return START_STICKY;
	}

	public void extractOverclockModule() {
		Log.i("DraveRix", "Extracting Overclock.ko");

		try {
			// Each file is copied out of the raw resources only when missing, so later calls cost
			// only the existence checks.
			if (!new File(over22).exists()) {
				InputStream ins = getResources().openRawResource(
						R.raw.overclock22);
				// The buffer is sized by available() and filled with a single read.
				byte[] buffer = new byte[ins.available()];
				ins.read(buffer);
				ins.close();
				FileOutputStream fos = openFileOutput("overclock22.ko",
						Context.MODE_PRIVATE);
				fos.write(buffer);
				fos.close();
			}
		} catch (IOException e) {
			Log.e("DraveRix", "Extract Overclock2.2 " + e.getMessage());
			e.printStackTrace();
		}

		try {
			if (!new File(over21).exists()) {
				InputStream ins = getResources().openRawResource(
						R.raw.overclock);
				byte[] buffer = new byte[ins.available()];
				ins.read(buffer);
				ins.close();
				FileOutputStream fos = openFileOutput("overclock21.ko",
						Context.MODE_PRIVATE);
				fos.write(buffer);
				fos.close();
			}
		} catch (IOException e) {
			Log.e("DraveRix", "Extract Overclock2.1 " + e.getMessage());
			e.printStackTrace();
		}
		if (!new File(busy).exists()) {
			try {
				InputStream ins = getResources().openRawResource(R.raw.busybox);
				byte[] buffer = new byte[ins.available()];
				ins.read(buffer);
				ins.close();
				FileOutputStream fos = openFileOutput("busybox",
						Context.MODE_PRIVATE);
				fos.write(buffer);
				fos.close();

				// Made executable because loadOverClockModule runs it for grep and chown.
				root.ShellNoOut("chmod 755 " + busy);
			} catch (IOException e) {
				Log.e("DraveRix", "Extract Busybox " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	public void loadOverClockModule() {

		extractOverclockModule();

		Log.i("DraveRix", "Loading Overclock.ko");
		String modules = root.ShellNoRoot("lsmod");
		// Skips everything when a module named overclock is already listed, so repeated calls do
		// not insert it twice.
		if (!modules.contains("overclock")) {
			String kernelVersion = root.Cat("/proc/version");
			boolean cn22 = false;
			if (kernelVersion.contains("2.6.32.9"))
				cn22 = true;

			String address = "";
			String addr = "";
			if (cn22)
				address = "c004963c";
			else {
				addr = root.Shell(busy
						+ " grep omap2_clk_init_cpufreq_table /proc/kallsyms");
				if (addr.contains("omap2_clk_init_cpufreq_table"))
					address = addr.split(" ")[0];
			}

			Log.i("DraveRix", addr);
			if (address != "") {

				String cmd;
				// Module choice order: one already under /system/modules, then a copy in another
				// app's data directory, then the extracted file matching the kernel check.
				if (new File("/system/modules/overclock.ko").exists())
					cmd = "insmod /system/modules/overclock.ko omap2_clk_init_cpufreq_table_addr=0x"
							+ address;
				else if (new File(
						"/data/data/pt.com.darksun.milestoneoverclock/files/overclock.ko")
						.exists())
					cmd = "insmod /data/data/pt.com.darksun.milestoneoverclock/files/overclock.ko omap2_clk_init_cpufreq_table_addr=0x"
							+ address;
				else {
					if (cn22) 						
						cmd = "insmod "
								+ over22
								+ " omap2_clk_init_cpufreq_table_addr=0x"
								+ address;
					else
						cmd = "insmod "
								+ over21
								+ " omap2_clk_init_cpufreq_table_addr=0x"
								+ address;
				}
				Log.i("DraveRix", cmd);
				root.ShellNoOut(cmd);
				// the app writes these two as its own user; the module's files only through su
				root.ShellNoOut(busy + " chown " + android.os.Process.myUid() + " /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");
				// Makes the cpufreq and /proc/overclock entries readable by all and writable by
				// their owner.
				root.ShellNoOut("chmod 644 /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");
				root.ShellNoOut("chmod 644 /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");
				root.ShellNoOut("chmod 644 /proc/overclock/mpu_opps");
				root.ShellNoOut("chmod 644 /proc/overclock/freq_table");
				root.ShellNoOut("chmod 644 /proc/overclock/max_vsel");
				root.ShellNoOut("chmod 644 /proc/overclock/max_rate");
				// The optional modules are loaded only if present; any failure is ignored.
				try {
					if (new File("/system/lib/modules/slow-work.ko").exists())
						root.ShellNoOut("insmod /system/lib/modules/slow-work.ko");
				} catch (Exception ex) {
				}
				try {
					if (new File("/system/lib/modules/cifs.ko").exists())
						root.ShellNoOut("insmod /system/lib/modules/cifs.ko");
				} catch (Exception ex) {
				} 				
			}
		}
	}

	class ApplySettingsTask extends TimerTask {
		/**
		 * Seconds to wait after applying before checkSaveTask marks the values saved.
		 */
		int saveSec = 0;

		public ApplySettingsTask(int saveSec) {
			this.saveSec = saveSec;
		}

		@Override
		public void run() {

			loadOverClockModule();

			SharedPreferences preferences = getSharedPreferences("undervolting",MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			// valuesSave stays false from here until checkSaveTask runs saveSec seconds later.
			editor.putBoolean("valuesSave", false);
			editor.commit();
			new root(_con, preferences).applySavedPrefs();
			// Builds the ticker and title as Mhz1/Vsel1;Mhz2/Vsel2;Mhz3/Vsel3, with 0 for a
			// missing entry.
			String res = preferences.getString("Mhz1","0")+ "/"+ preferences.getString("Vsel1", "0")+";"
					+preferences.getString("Mhz2","0")+ "/"+ preferences.getString("Vsel2", "0")+";"
					+preferences.getString("Mhz3","0")+ "/"+ preferences.getString("Vsel3", "0");

			Intent intent = new Intent("com.DraveRix.Inteks.org.getcurrent");
			intent.putExtra("refresh", "true");
			// Tells getcurrent listeners to refresh after the new values are applied.
			_con.sendBroadcast(intent);

			ShowSpeedNotify( R.drawable.icon, res, res);
			Log.d("DraveRix", res);


			checkSaveTimer = new Timer();
			checkSaveTimer.schedule(new checkSaveTask(), this.saveSec * 1000);
			// Cancelling the timer field ends this one-shot timer's thread; the field is replaced
			// by each handleIntent call that schedules a task.
			timer.cancel();
		}
	}

	class checkSaveTask extends TimerTask {
		@Override
		public void run() {			
			SharedPreferences prefs=_con.getSharedPreferences("undervolting", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("valuesSave", true);
			editor.commit();
			// Cancelling id 2 also removes any speed notification until the next sample update.
			ShowSpeedNotify(-1, "save", "");
			checkSaveTimer.cancel();
		}
	}

	class SpeedCpuTask extends TimerTask {

		@Override
		public void run() {
			String mhz = "0";
			try {
				FileInputStream ins = new FileInputStream(
						"/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");
				
				// scaling_cur_freq is in kHz, so its first three or four characters give MHz: for
				// 600000 the newline (byte 10) is at index 6 and 3 characters give 600; for
				// 1000000 index 6 is a digit and 4 give 1000.
				ins.read(buffer, 0, 7);
				int l=3;
				if (buffer[6] != 10)
					l=4;
				mhz=new String(buffer,0, l);				
				ins.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A failed read leaves mhz as 0, which still counts toward the average.
			int i = Integer.parseInt(mhz);
			summhz+=i;
			countmhz++;		
			if(countmhz>3)
			{
				int o=summhz/countmhz;
				summhz=0;countmhz=0;
				int ni;
				if (ginger) {
					// Maps 300 to maxmhz+300 MHz onto six steps: with maxmhz 900, an average of
					// 750 gives (6/900)*450 = 3, icon4. Results of 6 or more, and negatives, fall
					// to the default icon6.
					int tempval=(int) ((6/(double)maxmhz)*(o-300));
					switch (tempval)
					{
					case 0:
						ni=icon1;
						break;
					case 1:
						ni=icon2;
						break;
					case 2:
						ni=icon3;
						break;
					case 3:
						ni=icon4;
						break;
					case 4:
						ni=icon5;
						break;
					case 5:
						ni=icon6;
						break;
					default:
						ni=icon6;
					}
				}	else 
				{
					// Three-icon sets: with the default limits, 800 MHz is at least 792 and gives
					// icon3, 600 gives icon2, and 450 or below gives icon1.
					if (o >= upperlimit)
						ni= icon3;
					else if (o > lowerlimit)
						ni=icon2;
					else 
						ni=icon1;
				}
				ShowSpeedNotify(ni, "", ""+o);			
			}
		}
	}

}
