/*
 * Exercises MaindoThis, the settings screen opened from the launcher, against the device files,
 * the preferences and Robolectric's package manager. It checks how saved settings and the loaded
 * step table fill the rows, how Apply writes the table in the background and marks it saved later,
 * and how boxes, spinners and menu items store values or act on the device. Installed packages and
 * launcher entries are registered before the screen opens, because its checks read them.
 */
package com.DraveRix.Inteks.org;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;

import host.Phone;

import static host.Phone.read;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SettingsScreenTest extends OnPhone {
	MaindoThis screen;

	/**
	 * The launcher intent must resolve to MaindoThis for this cast to hold.
	 */
	void open() throws Exception {
		screen = (MaindoThis) Phone.launch();
	}

	void install(String name, int version) {
		PackageInfo p = new PackageInfo();
		p.packageName = name;
		p.versionCode = version;
		shadowOf(app.getPackageManager()).installPackage(p);
	}

	@Test
	public void openingLoadsTheSettingsAndShowsOneRowPerStep() throws Exception {
		// IconStyle 1 shows as Black, timerinterval 5 as "5 sec" and ProzentThres 2 as 30%.
		// Threshold 90 becomes bar progress 40.
		prefs.edit().putBoolean("BootApply", true).putInt("IconStyle", 1).putInt("timerinterval", 5)
				.putInt("ProzentThres", 2).putString("Vsel2", "45").putInt("threshold", 90).commit();
		open();
		assertTrue(screen.checkApplyAtBoot.isChecked());
		assertFalse(screen.checkApplySDFix.isChecked());
		assertEquals("Black", screen.IconStyle.getSelectedItem());
		assertEquals("5 sec", ((Spinner) screen.findViewById(R.id.SpinnerTimerInterval)).getSelectedItem());
		assertEquals("30%", screen.prozentThres.getSelectedItem());
		// One row per loaded step, numbered from 1. A stored Vsel2 of 45 overrides row 2's vsel,
		// while its Mhz still comes from the table.
		assertEquals(4, ((LinearLayout) screen.findViewById(R.id.LinearLayout01)).getChildCount());
		assertEquals("45", screen.EditV[2].getText().toString());
		assertEquals("600", screen.EditM[2].getText().toString());
		assertEquals("68", screen.EditV[4].getText().toString());
		assertEquals("Run Stabilitytest VSel4", screen.TestVsels.getSelectedItem());
		assertEquals(40, screen.thresholdBar.getProgress());
		assertEquals("90%", screen.ThresholdTxt.getText().toString());
		assertEquals("current:  300/35;600/50;800/60;1000/70;\nup_threshold:  86\nscaling_governor:  ondemand",
				screen.Current.getText().toString());
	}

	@Test
	public void openingWhereInsmodRefusesShowsNoRows() throws Exception {
		// With this kernel version no module loads, so no rows appear and the spinner offers only
		// "Test".
		Phone.write("/proc/version", "Linux version 3.0.8");
		open();
		assertEquals(0, ((LinearLayout) screen.findViewById(R.id.LinearLayout01)).getChildCount());
		assertEquals(1, screen.TestVsels.getCount());
		assertEquals("Test", screen.TestVsels.getSelectedItem());
	}

	@Test
	public void cpuLineFollowsTheCurrentSpeed() throws Exception {
		open();
		Phone.write(CPU + "scaling_cur_freq", "1000000");
		Phone.run(1100);
		assertEquals("CPU: 1000MHz", screen.CurMhz.getText().toString());
	}

	@Test
	public void donationPromptWaitsThenOffersTheMarket() throws Exception {
		open();
		// A progress dialog shows first. About 6 s later the donate question replaces it, and its
		// positive button opens a market search.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		Phone.run(6000);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertFalse(ask instanceof ProgressDialog);
		assertTrue(ask.isShowing());
		assertEquals("Get the donate version from the market?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.run(0);
		assertEquals("market://search?q=pname:com.DraveRix2.Inteks.org", nextActivity().getDataString());
	}

	@Test
	public void noDonationPromptWithTheDonateVersion() throws Exception {
		install("com.DraveRix2.Inteks.org", 1);
		open();
		Phone.run(1200);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void applyWritesTheStepsSkipsEmptiedRowsAndIsSavedTenSecondsLater() throws Exception {
		open();
		// The cap is lowered first to show that Apply raises it back to the top step.
		Phone.write(CPU + "scaling_max_freq", "300000");
		screen.EditV[2].setText("52");
		screen.EditM[2].setText("650");
		// Emptying row 3's Mhz skips that row, so step 3 keeps 800/60 while row 2 becomes 650/52.
		screen.EditM[3].setText("");
		screen.thresholdBar.setProgress(40);
		screen.ApplyButton.performClick();
		// Preferences are stored at once, and progress 40 is saved as 90. The device files change
		// only during the 2.5 s wait.
		assertEquals("52", prefs.getString("Vsel2", null));
		assertEquals(90, prefs.getInt("threshold", 0));
		Phone.run(2500);
		assertEquals("1 rate=300000000 vsel=33\n2 rate=650000000 vsel=52\n3 rate=800000000 vsel=60\n4 rate=1000000000 vsel=68",
				read(OC + "mpu_opps"));
		// The frequency list is rewritten high to low, and max_vsel and max_rate follow the top
		// step.
		assertEquals("1000000 800000 650000 300000", read(CPU + "scaling_available_frequencies"));
		assertEquals("68", read(OC + "max_vsel"));
		assertEquals("1000000", read(OC + "max_rate"));
		assertEquals("90", read(CPU + "ondemand/up_threshold"));
		assertEquals("1000000", read(CPU + "scaling_max_freq"));
		assertTrue(screen.Current.getText().toString().startsWith("current:  300/33;650/52;800/60;1000/68;"));
		assertEquals("300/33;650/52;/58Mhz", title(notification(2)));
		assertFalse(prefs.getBoolean("valuesSave", true));
		// valuesSave turns true only after the further 10 s, by which time notification 2 is also
		// gone.
		Phone.run(10000);
		assertTrue(prefs.getBoolean("valuesSave", false));
		assertNull(notification(2));
	}

	@Test
	public void applyAndQuitAppliesAndCloses() throws Exception {
		open();
		screen.EditV[4].setText("70");
		// The screen finishes at once, while the steps still reach the files in the background.
		screen.findViewById(R.id.ButtonApplyQuit).performClick();
		assertTrue(screen.isFinishing());
		Phone.run(2500);
		assertEquals("70", read(OC + "max_vsel"));
		assertTrue(read(OC + "mpu_opps").endsWith("4 rate=1000000000 vsel=70"));
	}

	@Test
	public void defaultsRefillTheRowsWithoutStoring() throws Exception {
		prefs.edit().putString("DefVsel1", "30").putString("DefMhz1", "250").putBoolean("BootApply", true)
				.putBoolean("BootApplySDFix", true).commit();
		open();
		screen.EditV[2].setText("99");
		screen.thresholdBar.setProgress(10);
		// Defaults takes rows from DefVsel/DefMhz when set (row 1 becomes 30/250) and puts row 2
		// back to 48. It resets the bar to 86% and unticks the boxes but stores nothing.
		screen.findViewById(R.id.ButtonDefaults).performClick();
		assertEquals("30", screen.EditV[1].getText().toString());
		assertEquals("250", screen.EditM[1].getText().toString());
		assertEquals("48", screen.EditV[2].getText().toString());
		assertEquals("86%", screen.ThresholdTxt.getText().toString());
		assertFalse(screen.checkApplyAtBoot.isChecked() || screen.checkApplySDFix.isChecked() || screen.checkApplyMemFix.isChecked());
		assertTrue(prefs.getBoolean("BootApply", false));
		assertFalse(prefs.contains("Vsel2"));
	}

	@Test
	public void boxesAndSpinnersStoreTheirSettings() throws Exception {
		open();
		// One click per box stores true. The SD and memory boxes also write the device values at
		// once, and a second click restores 128 and 2048.
		for (int id : new int[] { R.id.CheckBox01, R.id.CheckBox02, R.id.CheckSpeedIcon, R.id.checkBoxBattLimitTresh,
				R.id.checkBoxBattLimitVsel, R.id.CheckBoxSDSpeed, R.id.CheckBoxMinMem })
			screen.findViewById(id).performClick();
		for (String key : new String[] { "BootApply", "Scaling", "SpeedIcon", "BattSetThreshold", "BattLimitVsel",
				"BootApplySDFix", "BootApplyMemFix" })
			assertTrue(key, prefs.getBoolean(key, false));
		assertEquals("2560", read("/sys/devices/virtual/bdi/179:0/read_ahead_kb"));
		assertEquals("4096", read("/proc/sys/vm/min_free_kbytes"));
		screen.checkApplySDFix.performClick();
		assertEquals("128", read("/sys/devices/virtual/bdi/179:0/read_ahead_kb"));
		assertFalse(prefs.getBoolean("BootApplySDFix", true));
		screen.checkApplyMemFix.performClick();
		assertEquals("2048", read("/proc/sys/vm/min_free_kbytes"));

		// Each spinner stores its position, except the timer interval, where position 0 is stored
		// as 1.
		screen.prozentVsel2.setSelection(3);
		screen.prozentThres.setSelection(4);
		screen.IconStyle.setSelection(0);
		((Spinner) screen.findViewById(R.id.SpinnerTimerInterval)).setSelection(0);
		Phone.run(100);
		assertEquals(3, prefs.getInt("Prozent", 0));
		assertEquals(4, prefs.getInt("ProzentThres", 0));
		assertEquals(0, prefs.getInt("IconStyle", 2));
		assertEquals(1, prefs.getInt("timerinterval", 0));
	}

	@Test
	public void stabilityTestWantsVersionFourOfTheTestApp() throws Exception {
		open();
		// With no stability app, or with versionCode below 4, the button opens the market search
		// instead.
		screen.StabilityTestButton.performClick();
		assertEquals("market://search?q=pname:com.into.stability", nextActivity().getDataString());
		install("com.into.stability", 3);
		screen.StabilityTestButton.performClick();
		assertEquals("market://search?q=pname:com.into.stability", nextActivity().getDataString());
	}

	@Test
	public void stabilityTestCapsAtTheChosenStepAndReportsItsTime() throws Exception {
		install("com.into.stability", 4);
		// A launcher entry is registered so the screen can resolve and start the stability app.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.into.stability");
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.into.stability";
		ri.activityInfo.name = "com.into.stability.Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(main, ri);
		open();
		screen.TestVsels.setSelection(1);
		screen.StabilityTestButton.performClick();
		assertEquals("600000", read(CPU + "scaling_max_freq"));
		assertEquals("com.into.stability", nextActivity().getComponent().getPackageName());
		// Moving the static start time back 125000 ms makes the next resume report 2min 5sec,
		// reload the steps and lift the cap to 1000000.
		MaindoThis.stabMs -= 125000;
		screen.onPause();
		screen.onResume();
		Phone.run(0);
		assertEquals("Stabilitytest runs 2min 5sec", screen.StabTestResult.getText().toString());
		assertTrue(screen.Current.getText().toString().startsWith("current:  300/35;"));
		assertEquals("1000000", read(CPU + "scaling_max_freq"));
	}

	@Test
	public void menuRebootsReloadsDonatesAndSwitchesJit() throws Exception {
		ActivityManager.RunningAppProcessInfo phone = new ActivityManager.RunningAppProcessInfo("com.android.phone", 101, null);
		ActivityManager.RunningAppProcessInfo browser = new ActivityManager.RunningAppProcessInfo("com.android.browser", 102, null);
		// Only pid 102 (not com.android.phone) may be killed by the fast reboot.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(phone, browser));
		open();
		Menu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		assertEquals("Enable Jit", menu.findItem(R.id.menueJitOn).getTitle());
		screen.onOptionsItemSelected(menu.findItem(R.id.menueJitOn));
		// The part after the last '=' in the props file must be int:jit. The menu title flips
		// between Enable and Disable.
		assertEquals("int:jit", Phone.read("/data/local/standin/props").replaceAll("(?s).*=", ""));
		assertEquals("Disable Jit", menu.findItem(R.id.menueJitOn).getTitle());
		screen.onOptionsItemSelected(menu.findItem(R.id.menueJitOn));
		assertEquals("Enable Jit", menu.findItem(R.id.menueJitOn).getTitle());

		// Reload unloads the module, so Current shows an empty step list.
		screen.onOptionsItemSelected(menu.findItem(R.id.MenueReloadOverclock));
		assertFalse(new java.io.File(OC).exists());
		assertEquals("current:  ;\nup_threshold:  86\nscaling_governor:  ondemand", screen.Current.getText().toString());
		screen.onOptionsItemSelected(menu.findItem(R.id.menueDonate));
		assertEquals("market://search?q=pname:com.DraveRix2.Inteks.org", nextActivity().getDataString());

		// After its delay, fast reboot logs in order: rmmod, kill 102, then killall system_server.
		screen.onOptionsItemSelected(menu.findItem(R.id.MenueFastReboot));
		Phone.run(2500);
		assertTrue(ShadowProcess.wasKilled(102));
		assertFalse(ShadowProcess.wasKilled(101));
		assertTrue(Phone.log().endsWith("rmmod overclock\nkill 102\nkillall system_server\n"));
		screen.onOptionsItemSelected(menu.findItem(R.id.MenueReboot));
		assertTrue(Phone.log().endsWith("reboot \n"));
	}

	@Test
	public void quitClosesTheScreen() throws Exception {
		open();
		screen.findViewById(R.id.Button02).performClick();
		assertTrue(screen.isFinishing());
	}
}
