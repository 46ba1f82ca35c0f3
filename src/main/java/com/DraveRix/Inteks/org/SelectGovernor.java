/*
 * Lets the user switch cpu0 between the performance and ondemand governors, set the ondemand
 * up_threshold with a seek bar offset by 50, toggle the frequency cap at index 2, and trigger
 * reboots. onResume fills the controls from sysfs and from the shared root.UserMaxScalingIndex,
 * because that index can also be changed by the battery receiver. Each listener writes its change
 * to the kernel at once through root, and the navigation and reboot buttons close the screen
 * afterwards.
 */
package com.DraveRix.Inteks.org;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

public class SelectGovernor extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	ToggleButton buttonPerfMode;
	Button buttonSett;
	Button buttonUltra; 	Button buttonNormalReboot;
	ToggleButton buttonVsel2;
	SeekBar seekThreshold; 
	TextView txthreshold;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.governorselect); 
		
		buttonPerfMode = (ToggleButton)findViewById(R.id.toggleButtonPerf); 
		buttonSett = (Button)findViewById(R.id.ButtonSett); 
		buttonUltra = (Button)findViewById(R.id.ButtonUltra);  		buttonNormalReboot = (Button)findViewById(R.id.ButtonNormalReboot); 
		buttonVsel2 = (ToggleButton)findViewById(R.id.ToggleButtonVsel2); 
		seekThreshold = (SeekBar)findViewById(R.id.seekBarGetThres);
		txthreshold = (TextView)findViewById(R.id.TextViewThreshold);
		buttonClose = (Button)findViewById(R.id.ButtonGovClose);
		
		seekThreshold.setOnSeekBarChangeListener(this); 
		buttonPerfMode.setOnClickListener(this);
		buttonSett.setOnClickListener(this);
		buttonUltra.setOnClickListener(this);  		buttonNormalReboot.setOnClickListener(this);
		buttonVsel2.setOnClickListener(this);
		buttonClose.setOnClickListener(this);
	}
	private Button buttonClose;
	
	@Override
	protected void onResume() {
		super.onResume(); 
		// The toggle mirrors the shared index, so it shows limits that the battery receiver set
		// while this screen was hidden.
		buttonVsel2.setChecked(root.UserMaxScalingIndex== 2);
		
		String Gov=root.Cat("/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");
		if(Gov.contains("ondemand"))
		{
			buttonPerfMode.setChecked(false);
			String Thres = root.Cat("/sys/devices/system/cpu/cpu0/cpufreq/ondemand/up_threshold");
			if(!Thres.equals(""))
			{
				int t = Integer.parseInt(Thres);
				// Seek bar progress stores the threshold minus 50, so a file value of 86 gives a
				// progress of 36.
				seekThreshold.setProgress(t-50);
				seekThreshold.setEnabled(true);
			}
		}else
		{
			buttonPerfMode.setChecked(true);
			// The threshold bar is disabled for any governor other than ondemand, because
			// up_threshold only exists under ondemand.
			seekThreshold.setEnabled(false);
		}
	}

	@Override
	public void onClick(View v) {

		if(v == buttonPerfMode) {
			
			if(buttonPerfMode.isChecked())
			{
				String Gov = "performance";
				// The governor is written straight to the file with FileWriter rather than through
				// su, and any write error is silently dropped.
				root.EchoNoRoot(Gov, "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(this, "scaling_governor set to " + Gov, duration);
                toast.show();
                seekThreshold.setEnabled(false);                
			}
			else
			{
				String Gov = "ondemand";
				root.EchoNoRoot(Gov, "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(this, "scaling_governor set to " + Gov, duration);
                toast.show();
                seekThreshold.setEnabled(true);
			}
		}
		else if (v==buttonVsel2)
		{
			if(buttonVsel2.isChecked())
			{
				// Index 2 caps the frequency at that entry, while 0 means no user cap, so
				// SetScaling2Max falls back to the last, highest index.
				root.UserMaxScalingIndex = 2;
				root.SetScaling2Max();
			}
			else
			{
				root.UserMaxScalingIndex = 0;				
				root.SetScaling2Max();
			}			
		}
		else if (v==buttonSett)
		{
			Intent intent = new Intent(this, MaindoThis.class);
			startActivity(intent);
			finish();
		}		else if (v==buttonUltra)
		{
			// UltraFastReboot only schedules its work 500 ms later on a Timer thread, so the
			// screen can finish first.
			root.UltraFastReboot(this);
			finish();
		}		else if (v==buttonNormalReboot)
		{			root.ShellNoOut("reboot");
			finish();
		}
		else if (v==buttonClose)
		{
			finish();
		}
	}
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// The label shows progress plus 50, so a progress of 36 reads as 86%.
		txthreshold.setText(((progress+50)+"%"));
		
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The value is written only when the user releases the bar, which avoids starting a su
		// shell for every step. It is not stored in the "threshold" preference, so the battery
		// receiver may later overwrite it with the saved value.
		int threshold = seekBar.getProgress()+50;
		root.Echo(""+threshold, "/sys/devices/system/cpu/cpu0/cpufreq/ondemand/up_threshold");
	}
	

}
