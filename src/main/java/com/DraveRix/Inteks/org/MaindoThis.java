/*
 * Runs the settings screen for CPU voltage-select (VSel) and frequency steps, the ondemand
 * up-threshold and related boot and battery options, saving every choice to the "undervolting"
 * SharedPreferences file. It starts BackgroundService and sends it intent extras:
 * "loadoverclockmodule" on resume and "applySavedPrefs" on Apply. The per-step VSel/MHz rows are
 * built only when the "getcurrent" broadcast arrives with an "initvsel" extra. While the screen is
 * in the foreground, a timer shows the live CPU frequency twice a second and the receiver
 * refreshes the status text. Menu items and some checkboxes run shell commands through the root
 * helper. A stability test hands off to an external app and reports the elapsed time when the
 * screen resumes.
 */
package com.DraveRix.Inteks.org;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileInputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MaindoThis extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	TextView Current, CurMhz, StabTestResult, ThresholdTxt;
	CheckBox checkApplyAtBoot, checkApplySDFix, checkApplyMemFix,
			CheckSpeedIcon, scaling, checkOnBattLowSetThres,
			checkOnBattLowLimitVsel2;
	Button ApplyButton, QuitButton, StabilityTestButton;
	private Button DefaultsButton;
	private Button ApplyQuitButton;
	IntentFilter getcurrentFilter;
	getcurrentreciver myGetCurrentReciver;
	Timer timer;
	SharedPreferences myPreferences;
	/**
	 * Row widgets indexed from 1 to root.GetVselCount(), with slot 0 never filled; CreateVselLin
	 * creates them, so savePrefs and the Defaults button work only after initVSelControls has
	 * built the rows.
	 */
	EditText[] EditM = new EditText[5];
	EditText[] EditV = new EditText[5];
	ArrayAdapter<CharSequence> prozentVsel2Adapter;
	ArrayAdapter<CharSequence> prozentThresAdapter;
	ArrayAdapter<CharSequence> TestVselAdapter;
	ArrayAdapter<CharSequence> IconIntervalAdapter;
	ArrayAdapter<CharSequence> IconStyleAdapter;
	Spinner prozentVsel2, prozentThres, TestVsels, IconStyle;
	private Spinner IconInterval;
	LinearLayout[] VselFrames = new LinearLayout[5];
	/**
	 * Tick counter for DonationTask; each tick adds 7 and it is never reset.
	 */
	int progress = 0;
	public static String speed;
	NotificationManager mNotificationManager;
	root RT;
	AlertDialog alert;
	ProgressDialog progressDialog;
	Timer donme;
	/**
	 * Start time of a stability test in milliseconds, with 0 meaning no test is pending; being
	 * static, it outlives this activity instance.
	 */
	public static long stabMs = 0;
	SeekBar thresholdBar;

	/**
	 * Opens a store search for the companion package whose installation sets the "donated" flag in
	 * onCreate.
	 */
	private DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			Intent browse = new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://search?q=pname:com.DraveRix2.Inteks.org"));
			startActivity(browse);
		}// end onClick()
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("DraveRix", "Main onCreate");
		myPreferences = getSharedPreferences("undervolting",
				Context.MODE_PRIVATE);
		// Broadcasts matching this action reach getcurrentreciver only between onResume, which
		// registers it, and onPause, which unregisters it.
		getcurrentFilter = new IntentFilter(
				"com.DraveRix.Inteks.org.getcurrent");
		myGetCurrentReciver = new getcurrentreciver();
		setContentView(R.layout.main);
		setupUiControls();

		// Register click listeners
		thresholdBar.setOnSeekBarChangeListener(this);
		QuitButton.setOnClickListener(this);
		ApplyButton.setOnClickListener(this);
		ApplyQuitButton.setOnClickListener(this);
		DefaultsButton.setOnClickListener(this);
		StabilityTestButton.setOnClickListener(this);
		checkApplyAtBoot.setOnClickListener(this);
		checkApplySDFix.setOnClickListener(this);
		checkApplyMemFix.setOnClickListener(this);
		scaling.setOnClickListener(this);
		CheckSpeedIcon.setOnClickListener(this);
		checkOnBattLowSetThres.setOnClickListener(this);
		checkOnBattLowLimitVsel2.setOnClickListener(this);

		prozentVsel2Adapter = new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_spinner_item);
		prozentVsel2Adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		prozentVsel2.setAdapter(prozentVsel2Adapter);

		prozentThresAdapter = new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_spinner_item);
		prozentThresAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		prozentThres.setAdapter(prozentThresAdapter);

		IconIntervalAdapter = new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_spinner_item);
		IconIntervalAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		IconInterval.setAdapter(IconIntervalAdapter);

		// Positions 0 to 58 hold "1 sec" to "59 sec", so the stored "timerinterval" is position +
		// 1 and loading subtracts 1 again.
		for (int i = 1; i < 60; i++)
			IconIntervalAdapter.add(i + " sec");

		IconStyleAdapter = new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_spinner_item);
		IconStyleAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		IconStyle.setAdapter(IconStyleAdapter);

		IconStyleAdapter.add("Color");
		IconStyleAdapter.add("Black");
		IconStyleAdapter.add("Ginger");

		// Adds nine entries, "10%" to "90%", to each battery spinner, so position p stands for (p
		// + 1) * 10 percent; position 0 is 10%.
		for (int i = 10; i < 100; i += 10) {
			prozentVsel2Adapter.add(i + "%");
			prozentThresAdapter.add(i + "%");
		}

		prozentVsel2.setOnItemSelectedListener(SpinnerSelectedListener);
		prozentThres.setOnItemSelectedListener(SpinnerSelectedListener);
		IconStyle.setOnItemSelectedListener(SpinnerSelectedListener);
		IconInterval.setOnItemSelectedListener(SpinnerSelectedListener);
		// Runs after every adapter is filled, because the saved spinner positions only make sense
		// against the entries added above.
		loadPrefsIntoEditBoxes();
		// Start the background Service
		Intent BackgroundServiceIntent = new Intent(this,
				BackgroundService.class);
		startService(BackgroundServiceIntent);
		PackageManager pm = this.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		boolean donated = false;
		// The scan sets donated when an installed package name matches the companion package and
		// stops at the first match.
		for (PackageInfo packageInfo : packages) {
			if (packageInfo.packageName.equals("com.DraveRix2.Inteks.org")) {
				donated = true;
				break;
			}
		}

		// The flag is written on each launch and read straight back, so the prompt below appears
		// whenever the package is absent.
		SharedPreferences.Editor edt = myPreferences.edit();
		edt.putBoolean("donated", donated);
		edt.commit();
		if (!myPreferences.getBoolean("donated", false)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
					.setMessage("Get the donate version from the market?")
					.setCancelable(false)
					.setPositiveButton("Donate", listener)
					.setNegativeButton("No Thanks",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});

			alert = builder.create();
			progressDialog = new ProgressDialog(this);
			progressDialog.setIcon(R.drawable.icon);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog
					.setMessage("Please wait a few seconds or get the donate version from the market...");
			progressDialog.setCancelable(false);

			progressDialog.show();
			donme = new Timer();
			// The first tick comes after 1 s and then one per second; progress reaches 7, 14, 21,
			// 28 and 35, so the dialog swaps to the alert on the fifth tick, about 5 s in.
			donme.schedule(new DonationTask(), 1000, 1000);
		}

	}

	/**
	 * Until loadPrefsIntoEditBoxes sets this flag, spinner selection events write nothing back to
	 * the preferences.
	 */
	boolean prefsLoaded = false;
	private AdapterView.OnItemSelectedListener SpinnerSelectedListener = new AdapterView.OnItemSelectedListener() {

		// Each spinner saves its own key, and all except IconInterval store the raw position.
		public void onItemSelected(AdapterView<?> parent, View v, int pos,
				long row) {
			if (prefsLoaded) {
				SharedPreferences.Editor editor = myPreferences.edit();
				if (parent == prozentVsel2) {
					editor.putInt("Prozent", prozentVsel2
							.getSelectedItemPosition());
					editor.commit();
				} else if (parent == prozentThres) {
					editor.putInt("ProzentThres", prozentThres
							.getSelectedItemPosition());
					editor.commit();
				} else if (parent == IconStyle) {
					int sel = IconStyle.getSelectedItemPosition();
					editor.putInt("IconStyle", sel);
					editor.commit();
				} else if (parent == IconInterval) {
					// Stored as position + 1, so selecting "3 sec" at position 2 saves 3.
					editor.putInt("timerinterval", IconInterval
							.getSelectedItemPosition() + 1);
					editor.commit();
				}
			}
		}

		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	/**
	 * Fallback voltage-select values for VSel1 to VSel4, used when no "Vsel" + i or "DefVsel" + i
	 * preference exists.
	 */
	String[] defVsel = { "", // 0 unused, indexing starts at 1
			"33", "48", "58", "68" };

	/**
	 * Fallback MHz values paired with defVsel by the same 1-based index.
	 */
	String[] defMhz = { "", "300", "600", "800", "1000" };

	/**
	 * Rebuilds the VSel rows and the stability-test spinner from root.GetVselCount(), then fills
	 * the rows from preferences and refreshes the threshold and status text.
	 */
	private void initVSelControls() {
		TestVselAdapter = new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_spinner_item);
		TestVselAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		TestVsels.setAdapter(TestVselAdapter);

		LinearLayout vselFrame = (LinearLayout) findViewById(R.id.LinearLayout01);

		// With no steps reported, the existing layout is kept and the test spinner gets a single
		// "Test" entry.
		if (root.GetVselCount() > 0) {
			vselFrame.removeAllViews();
			for (int io = 1; io < root.GetVselCount() + 1; io++) {
				CreateVselLin(io);
				vselFrame.addView(VselFrames[io]);

				TestVselAdapter.add("Run Stabilitytest VSel" + io);
			}
			// Preselects the last entry, the highest-numbered VSel; with 4 steps that is position
			// 3.
			TestVsels.setSelection(root.GetVselCount() - 1);
		} else {
			TestVselAdapter.add("Test");
		}

		for (int i = 1; i < root.GetVselCount() + 1; i++) {
			String vsel = myPreferences.getString("Vsel" + i, defVsel[i]);
			String mhz = myPreferences.getString("Mhz" + i, defMhz[i]);
			EditV[i].setText(vsel);
			EditM[i].setText(mhz);
		}

		int threshold = myPreferences.getInt("threshold", 86);
		// The bar covers threshold minus 50, so the default 86% becomes progress 36.
		thresholdBar.setProgress(threshold - 50);
		ThresholdTxt.setText(threshold + "%");

		GetCurrent();
	}

	/**
	 * A row reads as the VSel edit, a "VSel<i> @" label, the MHz edit and an "MHz" label.
	 */
	private void CreateVselLin(int i) {
		VselFrames[i] = new LinearLayout(this);
		EditV[i] = CreateVSelEdit();
		EditM[i] = CreateVSelEdit();

		VselFrames[i].addView(EditV[i]);
		VselFrames[i].addView(CreateVselText("VSel" + i + " @"));
		VselFrames[i].addView(EditM[i]);
		VselFrames[i].addView(CreateVselText("MHz"));
	}

	private TextView CreateVselText(String tx) {
		TextView vt = new TextView(this);
		vt.setText(tx);
		vt.setTextSize(18);
		return vt;
	}

	private EditText CreateVSelEdit() {
		EditText edit = new EditText(this);
		edit.setInputType(InputType.TYPE_CLASS_NUMBER);
		edit.setWidth(150);
		return edit;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the timer again; onPause already cancelled it.
		timer.cancel();
	}

	private void setupUiControls() {
		Current = (TextView) findViewById(R.id.TextView07);
		ApplyButton = (Button) findViewById(R.id.Button01);
		QuitButton = (Button) findViewById(R.id.Button02);
		ApplyQuitButton = (Button) findViewById(R.id.ButtonApplyQuit);
		DefaultsButton = (Button) findViewById(R.id.ButtonDefaults);
		CurMhz = (TextView) findViewById(R.id.TextView08);
		StabilityTestButton = (Button) findViewById(R.id.ButtonStabilityTest);
		TestVsels = (Spinner) findViewById(R.id.Spinner01);
		IconStyle = (Spinner) findViewById(R.id.Spinner03);
		IconInterval = (Spinner) findViewById(R.id.SpinnerTimerInterval);
		StabTestResult = (TextView) findViewById(R.id.TextView02);
		CheckSpeedIcon = (CheckBox) findViewById(R.id.CheckSpeedIcon);
		checkApplyAtBoot = (CheckBox) findViewById(R.id.CheckBox01);
		checkApplySDFix = (CheckBox) findViewById(R.id.CheckBoxSDSpeed);
		checkApplyMemFix = (CheckBox) findViewById(R.id.CheckBoxMinMem);
		scaling = (CheckBox) findViewById(R.id.CheckBox02);
		checkOnBattLowSetThres = (CheckBox) findViewById(R.id.checkBoxBattLimitTresh);
		checkOnBattLowLimitVsel2 = (CheckBox) findViewById(R.id.checkBoxBattLimitVsel);
		prozentVsel2 = (Spinner) findViewById(R.id.SpinnerBattVsel);
		prozentThres = (Spinner) findViewById(R.id.SpinnerBattThreshold);
		thresholdBar = (SeekBar) findViewById(R.id.seekBar1);
		ThresholdTxt = (TextView) findViewById(R.id.textView2);
	}

	/**
	 * Copies the saved checkbox and spinner state into the controls; the VSel rows are filled
	 * separately in initVSelControls.
	 */
	private void loadPrefsIntoEditBoxes() {
		checkApplyAtBoot.setChecked(myPreferences.getBoolean("BootApply", false));
		checkApplySDFix.setChecked(myPreferences.getBoolean("BootApplySDFix",
				false));
		checkApplyMemFix.setChecked(myPreferences.getBoolean("BootApplyMemFix",
				false));
		scaling.setChecked(myPreferences.getBoolean("Scaling", false));
		prozentVsel2.setSelection(myPreferences.getInt("Prozent", 0));
		prozentThres.setSelection(myPreferences.getInt("ProzentThres", 0));
		checkOnBattLowSetThres.setChecked(myPreferences.getBoolean(
				"BattSetThreshold", false));
		checkOnBattLowLimitVsel2.setChecked(myPreferences.getBoolean(
				"BattLimitVsel", false));
		CheckSpeedIcon.setChecked(myPreferences.getBoolean("SpeedIcon", false));
		// With no saved value, the style defaults to position 2, "Ginger".
		IconStyle.setSelection(myPreferences.getInt("IconStyle", 2));
		// A default interval of 3 maps to position 2, "3 sec".
		IconInterval.setSelection(myPreferences.getInt("timerinterval", 3) - 1);

		prefsLoaded = true;
	}

	/**
	 * Builds three status lines: the parsed content of /proc/overclock/mpu_opps, the ondemand
	 * up_threshold and the active governor, all read through root.Cat.
	 */
	void GetCurrent() {
		String res = "current:  "
				+ root.parseMops(root.Cat("/proc/overclock/mpu_opps"));
		res += "\nup_threshold:  "
				+ root
						.Cat("/sys/devices/system/cpu/cpu0/cpufreq/ondemand/up_threshold");
		res += "\nscaling_governor:  "
				+ root
						.Cat("/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");
		Current.setText(res);
	}

	/**
	 * Writes each row's text as entered, including empty strings, under "Vsel" + i and "Mhz" + i,
	 * plus the bar's threshold; checkbox and spinner values are saved as they change.
	 */
	private void savePrefs() {
		SharedPreferences.Editor editor = myPreferences.edit();
		for (int i = 1; i < root.GetVselCount() + 1; i++) {
			String vsel = EditV[i].getText().toString();
			String mhz = EditM[i].getText().toString();
			editor.putString("Vsel" + i, vsel);
			editor.putString("Mhz" + i, mhz);
		}
		// Progress 36 is saved as 86, the inverse of the offset used in initVSelControls.
		editor.putInt("threshold", thresholdBar.getProgress() + 50);
		editor.commit();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The timer and receiver are paused together here and started again in onResume.
		timer.cancel();
		this.unregisterReceiver(myGetCurrentReciver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Start main service in case it was shut down for some reason
		Intent serviceIntent = new Intent(this, BackgroundService.class);
		// Tells the service through an extra that only its presence matters.
		serviceIntent.putExtra("loadoverclockmodule", "leer");
		startService(serviceIntent);
		root.SetScaling2Max();

		registerReceiver(myGetCurrentReciver, getcurrentFilter);
		if (stabMs > 0) {
			// Elapsed time is split into whole minutes and seconds; for example, 125000 ms gives d
			// = 125, which shows as 2min 5sec.
			long d = System.currentTimeMillis() - stabMs;
			d /= 1000;
			long m = d / 60;
			long s = d % 60;

			StabTestResult.setText("Stabilitytest runs " + m + "min " + s
					+ "sec");
			root.SetScaling2Max();
			// Clearing stabMs makes the result show only on the first resume after a test starts.
			stabMs = 0;
		}
		// A cancelled Timer cannot schedule again, so each resume creates a new one.
		timer = new Timer();
		timer.schedule(new CpuSpeedDisplayTask(), 500, 500);
		findViewById(R.id.RelativeLayout01).requestFocus();

	}

	/**
	 * An inner class to display the current running cpu speed on main UI
	 * periodically.
	 */

	class CpuSpeedDisplayTask extends TimerTask {
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					FileInputStream in;
					byte[] buffer = new byte[20];
					try {
						in = new FileInputStream(
								"/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");

						// scaling_cur_freq holds kHz; the first 7 bytes are enough to tell 6-digit
						// values from 7-digit ones.
						in.read(buffer, 0, 7);
						// For "600000\n" byte 6 is the newline, so 3 digits give "600"; for
						// "1000000\n" byte 6 is a digit, so 4 digits give "1000".
						int length = buffer[6] == '\n' ? 3 : 4;
						String Speed = new String(buffer, 0, length);
						in.close();
						CurMhz.setText("CPU: " + Speed + "MHz");

					} catch (Exception e) {
						// Any read failure only logs the stack trace, so the label keeps its last
						// value.
						e.printStackTrace();
					}
				}
			});
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.MenueReboot:
			// Runs the reboot command and then falls through to the default handling rather than
			// returning true.
			root.Shell("reboot");
			return super.onOptionsItemSelected(item);
		case R.id.menueDonate:
			Intent browse = new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://search?q=pname:com.DraveRix2.Inteks.org"));
			startActivity(browse);
			return true;
		case R.id.MenueFastReboot:
			root.UltraFastReboot(this);
			return true;
		case R.id.MenueReloadOverclock:
			// Unloads the overclock module with the rmmod command, then rereads the status.
			root.ShellNoOut("rmmod overclock");
			GetCurrent();

			return true;
		case R.id.menueJitOn:
			// The current menu title picks the action: a title containing "enable" switches to
			// JIT, any other title switches to the fast interpreter.
			if (item.getTitle().toString().toLowerCase().contains("enable"))
				root.ShellNoOut("setprop dalvik.vm.execution-mode int:jit");
			else
				root.ShellNoOut("setprop dalvik.vm.execution-mode int:fast");
			// Rereads the property so the title reflects the mode the system now reports.
			CheckDalvikState(item);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Sets the title to the opposite of the current mode, based on whether the property value
	 * contains "jit".
	 */
	public void CheckDalvikState(MenuItem mi) {
		String DalvikMode = root.ShellNoRoot("getprop dalvik.vm.execution-mode");
		if (DalvikMode.toLowerCase().contains("jit"))
			mi.setTitle("Disable Jit");
		else
			mi.setTitle("Enable Jit");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mymenu, menu);
		MenuItem mi = menu.findItem(R.id.menueJitOn);

		CheckDalvikState(mi);
		return true;
	}

	public void runStabilityTest() {
		String packageName = "com.into.stability";
		PackageManager pm = getPackageManager();
		Intent launchIntent = pm.getLaunchIntentForPackage(packageName);

		try {
			// On SDK levels above 7, an installed copy with versionCode below 4 opens the store
			// search instead of launching.
			if (Build.VERSION.SDK_INT > 7) {
				PackageInfo appinfo = pm.getPackageInfo(packageName, 0);
				if (appinfo.versionCode < 4) {
					Intent browse = new Intent(
							Intent.ACTION_VIEW,
							Uri
									.parse("market://search?q=pname:"
											+ packageName));
					startActivity(browse);
					return;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (launchIntent == null) {
			Intent browse = new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://search?q=pname:" + packageName));
			startActivity(browse);
		} else {
			// For an ArrayAdapter the item id equals the position, so the first entry, VSel1,
			// gives 0.
			int MaxVsel = (int) TestVsels.getSelectedItemId();
			// Limit the max frequency to the selected VSel step
			String[] avas = root.Cat(
					"/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_frequencies")
					.split(" ");
			// The index counts from the end of the list; with 4 entries, position 0 writes the
			// last entry and position 3 the first, and a position past the list writes nothing.
			if (MaxVsel < avas.length)
				root.Echo(avas[avas.length - 1 - MaxVsel],
						"/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");

			try {
				startActivity(launchIntent);
			} catch (Exception e) {

			}
			// Recorded even if starting the activity failed, so the next onResume still reports a
			// duration.
			stabMs = System.currentTimeMillis();
		}
	}

	public void onClick(View v) {
		if (v == QuitButton)
			finish();
		else if (v == ApplyButton || v == ApplyQuitButton) {
			savePrefs();
			Intent serviceIntent = new Intent(this, BackgroundService.class);
			serviceIntent.putExtra("applySavedPrefs", "leer");
			startService(serviceIntent);
			if (v == ApplyQuitButton)
				finish();
		} else if (v == DefaultsButton) {
			// Defaults prefer the stored "DefVsel"/"DefMhz" values over the built-in arrays;
			// nothing is saved until Apply.
			for (int i = 1; i < root.GetVselCount() + 1; i++) {
				EditV[i].setText(myPreferences.getString("DefVsel" + i,
						defVsel[i]));
				EditM[i].setText(myPreferences.getString("DefMhz" + i,
						defMhz[i]));
			}
			// Progress 36 shows as the 86% default threshold.
			thresholdBar.setProgress(36);
			checkApplyAtBoot.setChecked(false);
			checkApplySDFix.setChecked(false);
			checkApplyMemFix.setChecked(false);
		} else if (v == StabilityTestButton) {
			runStabilityTest();
		} else if (v == checkApplyAtBoot) {
			SharedPreferences.Editor editor = myPreferences.edit();
			editor.putBoolean("BootApply", checkApplyAtBoot.isChecked());
			editor.commit();
		} else if (v == checkApplyMemFix) {
			SharedPreferences.Editor editor = myPreferences.edit();
			editor.putBoolean("BootApplyMemFix", checkApplyMemFix.isChecked());
			// The memory fix is applied through root as soon as the box changes, before the
			// preference is committed.
			root.VmMemoryFix(checkApplyMemFix.isChecked());
			editor.commit();
		} else if (v == checkApplySDFix) {
			SharedPreferences.Editor editor = myPreferences.edit();
			editor.putBoolean("BootApplySDFix", checkApplySDFix.isChecked());
			// The SD speed fix is applied as soon as the box changes, like the memory fix.
			root.SdCardSpeedFix(checkApplySDFix.isChecked());
			editor.commit();
		} else if (v == scaling) {
			SharedPreferences.Editor editor = myPreferences.edit();
			editor.putBoolean("Scaling", scaling.isChecked());
			editor.commit();
		} else if (v == checkOnBattLowSetThres) {
			SharedPreferences.Editor editor = myPreferences.edit();
			editor.putBoolean("BattSetThreshold", checkOnBattLowSetThres
					.isChecked());
			editor.commit();
		} else if (v == checkOnBattLowLimitVsel2) {
			SharedPreferences.Editor editor = myPreferences.edit();
			editor
					.putBoolean("BattLimitVsel", checkOnBattLowLimitVsel2
							.isChecked());
			editor.commit();
		} else if (v == CheckSpeedIcon) {
			SharedPreferences.Editor editor = myPreferences.edit();
			editor.putBoolean("SpeedIcon", CheckSpeedIcon.isChecked());
			editor.commit();
		}
	}

	class DonationTask extends TimerTask {

		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					progress += 7;
					progressDialog.setProgress(progress);
					// Stops after the tick that pushes progress past 30, hiding the spinner and
					// showing the prompt built in onCreate.
					if (progress > 30) {
						progressDialog.hide();
						alert.show();
						donme.cancel();
					}// end if test

				}// end run()
			});// end runOnUiThread()

		}// end run()

	}// end DonationTask

	public class getcurrentreciver extends BroadcastReceiver {

		/**
		 * One intent can carry both extras; the status refresh runs before the rows are rebuilt.
		 */
		public void onReceive(Context context, Intent intent) {
			// handle the received event
			if (intent.getStringExtra("refresh") != null)
				GetCurrent();

			if (intent.getStringExtra("initvsel") != null) {
				initVSelControls();
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar arg0, int newProgress, boolean arg2) {
		// The shown percentage is the bar progress plus 50; it is stored only when savePrefs runs.
		int thresh = newProgress + 50;
		ThresholdTxt.setText(thresh + "%");

	}// end onProgressChanged(SeekBar arg0, int arg1, boolean arg2)

	@Override
	public void onStartTrackingTouch(SeekBar arg0) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar arg0) {
	}// end onStopTrackingTouch(SeekBar arg0)

}// end MaindoThis
