/*
 * Drives BackgroundService, SelectGovernor and the broadcast receivers as the phone would. Intents
 * go through Phone.run and Phone.send, and time passes with Phone.run(ms). Each check reads the
 * device files, the shell command log or the posted notifications. Preferences are set before the
 * service starts or changed while it runs. Several checks depend on static state such as
 * BackgroundService.cpuTimer and root.UserMaxScalingIndex.
 */
package com.DraveRix.Inteks.org;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;

import host.Phone;

import static host.Phone.read;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ServiceAndReceiversTest extends OnPhone {
	/**
	 * Phone.reset links this path to Robolectric's data folder, so the app's shell commands and
	 * these file checks see the same files.
	 */
	static final String FILES = "/data/data/com.DraveRix.Inteks.org/files/";

	/**
	 * Sets the given extra key when one is passed. The following run delivers the intent to
	 * onStartCommand.
	 */
	void startService(String extra) throws Exception {
		Intent i = new Intent(app, BackgroundService.class);
		if (extra != null)
			i.putExtra(extra, "leer");
		app.startService(i);
		Phone.run(0);
	}

	/**
	 * The run afterwards lets the main looper hand the broadcast to the receivers registered at
	 * run time.
	 */
	void broadcast(Intent i) throws Exception {
		app.sendBroadcast(i);
		Phone.run(0);
	}

	/**
	 * Scale 100 makes level equal to the percent.
	 */
	void battery(int level) throws Exception {
		broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100));
	}

	@Test
	public void loadingTheModuleTakesTheKernelsModuleAndAddress() throws Exception {
		startService("loadoverclockmodule");
		assertEquals(4, read(OC + "mpu_opps").split("\n").length);
		// The command log must show insmod of overclock22.ko with its table address for the
		// default kernel.
		assertTrue(Phone.log().contains("insmod " + FILES + "overclock22.ko omap2_clk_init_cpufreq_table_addr=0xc004963c"));
		// No written control file may stay writable by others, and scaling_governor must end owned
		// by the test process's uid.
		for (String f : new String[] { CPU + "scaling_max_freq", CPU + "scaling_governor", OC + "mpu_opps", OC + "freq_table",
				OC + "max_vsel", OC + "max_rate" })
			assertFalse(f, Files.getPosixFilePermissions(Paths.get(f)).contains(PosixFilePermission.OTHERS_WRITE));
		assertEquals(android.os.Process.myUid(), Files.getAttribute(Paths.get(CPU + "scaling_governor"), "unix:uid"));

		// After unloading and reporting a 2.6.29 kernel, the next load must pick overclock21.ko
		// with its own address and leave an executable busybox.
		root.ShellNoOut("rmmod overclock");
		Phone.write("/proc/version", "Linux version 2.6.29-omap1 (stand-in@phone)");
		startService("loadoverclockmodule");
		assertEquals("300/35;600/50;800/60;1000/70;", root.parseMops(read(OC + "mpu_opps")));
		assertTrue(Phone.log().contains("insmod " + FILES + "overclock21.ko omap2_clk_init_cpufreq_table_addr=0xc003b7d0"));
		assertTrue(new File(FILES + "busybox").canExecute());
	}

	@Test
	public void governorScreenShowsAndSwitchesTheGovernor() throws Exception {
		// The bar shows progress plus 50, so 36 is 86% and 20 is 70%. The file is written when
		// touch tracking stops.
		SelectGovernor gov = (SelectGovernor) Phone.open(new Intent(app, SelectGovernor.class));
		assertFalse(gov.buttonPerfMode.isChecked());
		assertEquals(36, gov.seekThreshold.getProgress());
		assertTrue(gov.seekThreshold.isEnabled());
		gov.seekThreshold.setProgress(20);
		assertEquals("70%", gov.txthreshold.getText().toString());
		gov.onStopTrackingTouch(gov.seekThreshold);
		assertEquals("70", read(CPU + "ondemand/up_threshold"));

		// The toggle switches the governor both ways and disables the bar while performance is on.
		// On reopening, the state is read back from the file.
		gov.buttonPerfMode.performClick();
		assertEquals("performance", read(CPU + "scaling_governor"));
		assertEquals("scaling_governor set to performance", ShadowToast.getTextOfLatestToast());
		assertFalse(gov.seekThreshold.isEnabled());
		gov.buttonPerfMode.performClick();
		assertEquals("ondemand", read(CPU + "scaling_governor"));

		Phone.write(CPU + "scaling_governor", "performance");
		gov = (SelectGovernor) Phone.open(new Intent(app, SelectGovernor.class));
		assertTrue(gov.buttonPerfMode.isChecked());
		assertFalse(gov.seekThreshold.isEnabled());
	}

	@Test
	public void governorScreenCapsAtVsel2AndOffersSettingsRebootsAndClose() throws Exception {
		SelectGovernor gov = (SelectGovernor) Phone.open(new Intent(app, SelectGovernor.class));
		// buttonVsel2 toggles the cap between the second step (600000) and the top (1000000).
		gov.buttonVsel2.performClick();
		assertEquals("600000", read(CPU + "scaling_max_freq"));
		gov.buttonVsel2.performClick();
		assertEquals("1000000", read(CPU + "scaling_max_freq"));
		gov.buttonSett.performClick();
		assertEquals(MaindoThis.class.getName(), nextActivity().getComponent().getClassName());
		assertTrue(gov.isFinishing());

		gov = (SelectGovernor) Phone.open(new Intent(app, SelectGovernor.class));
		// Reboot is logged at once. Ultra's killall system_server comes only after a delay, which
		// the 2.5 s run covers.
		gov.buttonNormalReboot.performClick();
		assertTrue(gov.isFinishing());
		assertEquals("reboot \n", Phone.log());
		gov = (SelectGovernor) Phone.open(new Intent(app, SelectGovernor.class));
		gov.buttonUltra.performClick();
		assertTrue(gov.isFinishing());
		Phone.run(2500);
		assertTrue(Phone.log().endsWith("killall system_server\n"));
		gov = (SelectGovernor) Phone.open(new Intent(app, SelectGovernor.class));
		gov.findViewById(R.id.ButtonGovClose).performClick();
		assertTrue(gov.isFinishing());
	}

	@Test
	public void speedIconShowsTheAverageSpeedInTheChosenStyle() throws Exception {
		// SpeedIcon is switched on only after the service has started, so the service must react
		// to the preference change.
		prefs.edit().putInt("timerinterval", 1).putInt("IconStyle", 0).putString("Mhz3", "800").commit();
		startService(null);
		Phone.write(CPU + "scaling_cur_freq", "800000");
		prefs.edit().putBoolean("SpeedIcon", true).commit();
		Phone.run(1600);
		Notification n = notification(2);
		// At 800000 kHz the title reads 800Mhz and style 0 gives the red icon. Tapping the
		// notification opens SelectGovernor.
		assertEquals("800Mhz", title(n));
		assertEquals("Batt: 100%   31.2°C", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.iconred, n.icon);
		assertEquals(SelectGovernor.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// Each change of speed and style needs a 2.3 s run before the icon follows.
		Phone.write(CPU + "scaling_cur_freq", "400000");
		prefs.edit().putInt("IconStyle", 1).commit();
		Phone.run(2300);
		assertEquals(R.drawable.icon_dark, notification(2).icon);
		prefs.edit().putInt("IconStyle", 2).commit();
		Phone.write(CPU + "scaling_cur_freq", "600000");
		Phone.run(2300);
		assertEquals(R.drawable.ico_gin_task_3, notification(2).icon);

		// Turning SpeedIcon off removes notification 2 and clears cpuTimer without another run.
		prefs.edit().putBoolean("SpeedIcon", false).commit();
		assertNull(notification(2));
		assertNull(BackgroundService.cpuTimer);
	}

	@Test
	public void screenOffLowersTheCapAndPausesTheSpeedIcon() throws Exception {
		prefs.edit().putBoolean("SpeedIcon", true).commit();
		startService(null);
		// Screen-off always stops cpuTimer, but it lowers the cap only when Scaling is on, and
		// then to the lowest step. Screen-on restores the step at UserMaxScalingIndex (2 gives
		// 600000) and restarts the timer.
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertEquals("1000000", read(CPU + "scaling_max_freq"));
		assertNull(BackgroundService.cpuTimer);

		prefs.edit().putBoolean("Scaling", true).commit();
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertEquals("300000", read(CPU + "scaling_max_freq"));
		assertNull(BackgroundService.cpuTimer);
		root.UserMaxScalingIndex = 2;
		broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertEquals("600000", read(CPU + "scaling_max_freq"));
		assertNotNull(BackgroundService.cpuTimer);
	}

	@Test
	public void lowBatteryRaisesTheThresholdAndCapsUntilCharged() throws Exception {
		prefs.edit().putBoolean("BattSetThreshold", true).putBoolean("BattLimitVsel", true).putInt("ProzentThres", 2)
				.putInt("Prozent", 1).putInt("threshold", 80).commit();
		Phone.write(CPU + "scaling_governor", "performance");
		startService(null);
		// At 25% only the threshold rule acts: up_threshold becomes 99 and the governor goes back
		// to ondemand. The vsel2 cap and the red LowBatteryMode notice need 20%.
		battery(25);
		assertEquals("99", read(CPU + "ondemand/up_threshold"));
		assertEquals("ondemand", read(CPU + "scaling_governor"));
		assertEquals("1000000", read(CPU + "scaling_max_freq"));
		assertEquals(R.drawable.icon, notification(1).icon);
		battery(20);
		assertEquals("600000", read(CPU + "scaling_max_freq"));
		Notification n = notification(1);
		assertEquals(R.drawable.iconred, n.icon);
		assertEquals("LowBatteryMode", title(n));
		assertEquals("Batt:20%\nup_threshold set to 99% Limit to VSel2", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the notice leaves it posted.
		Phone.send(shadowOf(n.contentIntent).getSavedIntent());
		assertNotNull(notification(1));

		// At 45% the stored threshold 80 returns, the cap lifts, UserMaxScalingIndex goes back to
		// 0 and the notice is removed.
		battery(45);
		assertEquals("80", read(CPU + "ondemand/up_threshold"));
		assertEquals("1000000", read(CPU + "scaling_max_freq"));
		assertEquals(0, root.UserMaxScalingIndex);
		assertNull(notification(1));
	}

	@Test
	public void bootReappliesTheSavedStepsOnlyOnceSaved() throws Exception {
		prefs.edit().putBoolean("BootApply", true).putBoolean("BootApplySDFix", true).putBoolean("BootApplyMemFix", true)
				.putString("Vsel1", "30").putString("Mhz1", "250").putInt("threshold", 75).commit();
		// While valuesSave is false, boot applies only the SD and memory fixes and does not load
		// the module. Once it is true, boot also reapplies the saved steps and threshold, then
		// sets valuesSave back to false.
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Phone.run(1500);
		assertFalse(new File(OC).exists());
		assertEquals("2560", read("/sys/devices/virtual/bdi/179:0/read_ahead_kb"));
		assertEquals("4096", read("/proc/sys/vm/min_free_kbytes"));

		prefs.edit().putBoolean("valuesSave", true).commit();
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Phone.run(2500);
		assertTrue(read(OC + "mpu_opps").startsWith("1 rate=250000000 vsel=30\n"));
		assertEquals("75", read(CPU + "ondemand/up_threshold"));
		assertFalse(prefs.getBoolean("valuesSave", true));
	}

	@Test
	public void olderIntentReceiverAppliesTheSavedStepsThroughRoot() throws Exception {
		prefs.edit().putString("Vsel1", "30").putString("Mhz1", "250").putString("Vsel2", "45").putString("Mhz2", "600")
				.putBoolean("valuesSave", true).commit();
		startService("loadoverclockmodule");
		// Without BootApply this receiver keeps the loaded steps. With it, saved pairs replace
		// steps 1 and 2, and the notice shows 0/0 for the unset third pair.
		Phone.send(new Intent(app, MyIntentReceiver.class));
		Phone.run(1500);
		assertTrue(read(OC + "mpu_opps").startsWith("1 rate=300000000 vsel=35\n"));

		prefs.edit().putBoolean("BootApply", true).commit();
		Phone.send(new Intent(app, MyIntentReceiver.class));
		Phone.run(2500);
		assertTrue(read(OC + "mpu_opps").startsWith("1 rate=250000000 vsel=30\n2 rate=600000000 vsel=45\n"));
		assertFalse(prefs.getBoolean("valuesSave", true));
		Notification n = notification(1);
		assertEquals("Vsel Applied", title(n));
		assertEquals("250/30;600/45;0/0", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void olderScreenAndNotificationReceiversCapAndClear() throws Exception {
		prefs.edit().putBoolean("Scaling", true).commit();
		// This receiver caps at the second step rather than the lowest, and screen-on restores
		// 1000000.
		Phone.send(new Intent(Intent.ACTION_SCREEN_OFF).setClass(app, ScreenOffreciver.class));
		assertEquals("600000", read(CPU + "scaling_max_freq"));
		Phone.send(new Intent(Intent.ACTION_SCREEN_ON).setClass(app, ScreenOffreciver.class));
		assertEquals("1000000", read(CPU + "scaling_max_freq"));

		// Notifyreciver clears the notice at once. BatteryNotifyRemover clears it only after a
		// delay, which the 5.3 s run covers.
		MyBroadcastReceiver.ShowNotify(1, "LowBatteryMode", "", app);
		Phone.send(new Intent(app, Notifyreciver.class));
		assertNull(notification(1));
		MyBroadcastReceiver.ShowNotify(1, "LowBatteryMode", "", app);
		new BatteryNotifyRemover(app);
		Phone.run(5300);
		assertNull(notification(1));
	}
}
