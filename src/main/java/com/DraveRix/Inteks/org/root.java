/*
 * Provides static helpers that run shell commands through su or sh, read and write kernel files in
 * /sys and /proc, and work out cpu0 frequency caps. A small instance holds a Context and
 * preferences, used for toasts, notifications and reapplying the saved overclock table.
 * UserMaxScalingIndex is static state shared by SetScaling2Max, SelectGovernor and the battery
 * receiver. Cat returns "" when a read fails and the write helpers drop errors, which is why
 * callers compare against empty strings.
 */
package com.DraveRix.Inteks.org;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class root 
{
	Context con;
	SharedPreferences prefs;

	public root(Context con, SharedPreferences prefs)
	{
		this.con = con;
		this.prefs = prefs;
	}

	public void ShowNotify(String title, String details)
	{
		MyBroadcastReceiver.ShowNotify(1, title, details, con);
	}

	/**
	 * Writes one saved slot i: mpu_opps receives "i <mhz>000000 <vsel>", and freq_table receives
	 * the slot at the reversed index count-i in kHz. For example, i=1, Mhz 300, Vsel 30 and a
	 * count of 5 give "1 300000000 30" and "4 300000". The slot is skipped if either preference is
	 * empty.
	 */
	private void DraveRix(int i) {
		String vsel = prefs.getString("Vsel" + i, "");
		String mhz = prefs.getString("Mhz" + i, "");
		if (!vsel.equals("") && !mhz.equals("")) {
			root.Echo(i + " " + mhz + "000000 " + vsel,
					"/proc/overclock/mpu_opps");
			root.Echo((root.GetVselCount() - i) + " " + mhz + "000",
					"/proc/overclock/freq_table");
		}
	}

	/**
	 * Applies the top slot's limits first, then every slot from 1 to the count, then the saved
	 * threshold, and finally the current frequency cap. GetVselCount re-reads mpu_opps on each
	 * pass of the loop.
	 */
	public void applySavedPrefs() {
		Log.i("DraveRix", "Apply Saved Prefs");
		String max_vsel = prefs.getString("Vsel" + root.GetVselCount(),
				"");
		String max_mhz = prefs.getString("Mhz" + root.GetVselCount(), "");
		if (!max_vsel.equals("")) {
			root.Echo(max_vsel, "/proc/overclock/max_vsel");
			root.Echo(max_mhz + "000", "/proc/overclock/max_rate");
		}
		for (int i = 1; i < root.GetVselCount() + 1; i++) {
			DraveRix(i);
		}
		int threshold = prefs.getInt("threshold", 86);
		root.Echo("" + threshold,"/sys/devices/system/cpu/cpu0/cpufreq/ondemand/up_threshold");
		root.SetScaling2Max();
	}

	public void ShowToast(String Text)
	{		
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(con, Text, duration);
        toast.show();
	}
	/**
	 * A value of 0 means no user cap; any other value is an index into the array from
	 * GetAviableFreq.
	 */
	public static int UserMaxScalingIndex = 0;

	/**
	 * Runs the command in a su shell without reading its output, and returns "" on success or the
	 * exception text on failure.
	 */
	public static String ShellNoOut(String Command)
	{
		String res="";
		try {
			Process process = Runtime.getRuntime().exec("su"); 
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			os.writeBytes(Command+"\n");
			os.flush();
			os.writeBytes("exit\n");
			os.flush();
			process.waitFor();
			process.destroy();
		} catch (Exception e) {
			res = e.toString();
		}
		return res;
	}
	public static String ShellNoRoot(String Command)
	{
		String res="";
		try {
			Process process = Runtime.getRuntime().exec("sh"); 
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			DataInputStream osRes = new DataInputStream(process.getInputStream());
			DataInputStream esRes = new DataInputStream(process.getErrorStream());
			os.writeBytes(Command+"\n");
			os.flush();
			// Polls up to 500 × 10 ms = 5 s for the first output, then collects all output until the
			// shell exits.
			int trys=0;
			while(osRes.available()==0&&esRes.available()==0 && trys<500)
			{
			    SystemClock.sleep(10);
				trys++;
			}
			os.writeBytes("exit\n");
			os.flush();
			String line;
			while ((line = osRes.readLine()) != null) 
			{
				res +=  line+"\n";
			}
			while ((line = esRes.readLine()) != null)
			{
				res +=  line+"\n";
			}				
			process.waitFor();
			process.destroy();
		} catch (Exception e) {
			res = e.toString();
		}
		return res.trim();
	}
	
	public static String Shell(String Command)
	{	
		String res="";
		try {
			Process process = Runtime.getRuntime().exec("su"); 
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			DataInputStream osRes = new DataInputStream(process.getInputStream());
			DataInputStream esRes = new DataInputStream(process.getErrorStream());
			os.writeBytes(Command+"\n");
			os.flush();
			// Waits up to 100 × 100 ms = 10 s for the first output; the rest is read until the
			// shell exits, stdout first and then stderr.
			int trys=0;
			while(osRes.available()==0 && esRes.available()==0 && trys<100)
			{
				Thread.sleep(100);
				trys++;
			}
			os.writeBytes("exit\n");
			os.flush();
			String line;
			while ((line = osRes.readLine()) != null) 
			{
				res +=  line+"\n";
			}
			while ((line = esRes.readLine()) != null)
			{
				res +=  line+"\n";
			}				
			process.waitFor();
			process.destroy();
		} catch (Exception e) {
			res = e.toString();
		}
		return res.trim();
	}
	public static void EchoNoRoot(String value, String filename) {
		try {
			FileWriter fos = new FileWriter(filename); 
			fos.write(value); 
			fos.close();
		} catch (Exception e) {}
	}
	public static void Echo(String value, String filename) {
		try {			
			// The value and filename are placed unquoted into the shell line, and the result
			// returned by ShellNoOut is discarded.
			ShellNoOut("echo "+value+" > "+filename);
		} catch (Exception e) {}
	}
	public static String Cat(String filename) {
		try {
			String res="";
			FileInputStream ins = new FileInputStream(filename);
			int size = ins.available();
			// Files in /sys often report 0 bytes available, so a 1024-byte buffer is used instead;
			// reading continues until EOF and the result is trimmed.
			if (size ==0){size=1024;}
			byte[] buffer = new byte[size];
			int eof;
			while (true) 
			{
				eof = ins.read(buffer);
				if(eof <0){break;}
				res+=new String(buffer, 0, eof);
			}
			ins.close();
			return res.trim();
		} catch (FileNotFoundException e1) 
		{
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	// frequencies in reversed order, index 0 stays unused
	static String[] GetAviableFreq()
	{
		// If the file holds "300000 600000 800000", the result is [null, "800000", "600000",
		// "300000"]; an empty file gives [null, ""].
		String[] avas = root.Cat("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_frequencies").split(" ");
		String[] result = new String[avas.length+1];
		int a=0;
		for(int i=avas.length;i>0;i--)
		{
			result[i]=avas[a];
			a++;
		}
		return result;
	}
	public static String SetScaling2Max() 
	{
		String[] AviableFreq = GetAviableFreq();
		int MaxFreq = AviableFreq.length-1;
		String f="";
		
		// A user index is used only when it lies strictly between 0 and the last index; otherwise
		// the last entry is used, and an empty entry means nothing is written.
		if(UserMaxScalingIndex>0 && UserMaxScalingIndex<MaxFreq)
		{
			f=AviableFreq[UserMaxScalingIndex];
		}
		else
		{
			f=AviableFreq[MaxFreq];
		}	
		if(f.equals("")){return "";}
		root.EchoNoRoot(f, "/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");
		return f;
	}
	public static String SetScaling2Low() 
	{
		String[] AviableFreq = GetAviableFreq();		
		// Index 1 holds the last frequency listed in the file.
		String f=AviableFreq[1];
		root.EchoNoRoot(f, "/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");
		return f;
	}

	public static int GetVselCount()
	{ 
		String c[] = root.Cat("/proc/overclock/mpu_opps").split("\n");
		// Counts the lines of mpu_opps, and a file with at most one line counts as 0 slots.
		if(c.length>1){return c.length;}
		else{return 0;}
	}
	
	public static String parseMops(String Mops)
	{
		String result="";
		String[] lines = Mops.split("\n");
		for(String block:lines)
		{
			String[] blocks = block.split(" ");
			for(String b:blocks)
			{
				// A "rate=" token loses its first five and last six characters, so "rate=600000000
				// vsel=56" becomes "600/56;".
				if(b.contains("rate=")){result+=(b.substring(5, b.length()-6))+"/";}
				if(b.startsWith("vsel=")){result+=(b.substring(5));}
			}
			result +=";";
		}
		return result;
	}
	

	public static int GetBattLevel(Intent in)
	{
		int result=100;
		String battProz = root.Cat("/sys/class/power_supply/battery/charge_counter");
		try
		{
			// charge_counter is read as a percentage and increased by 1; if it cannot be parsed,
			// the intent is used instead, where a charger gives 100 and level 45 of scale 100
			// gives 45.
			result = Integer.parseInt(battProz)+1;
		}
		catch(Exception e)
		{		
			int plugged= in.getIntExtra("plugged", -1);
			if(plugged>0){return 100;}
			int rawlevel = in.getIntExtra("level", -1);
		    int scale = in.getIntExtra("scale", -1);
		    int level = 100;
		    if (rawlevel >= 0 && scale > 0) {
		        level = rawlevel * 100 / scale;
		    }
		    result = level;
		}  
		return result;
	}	
	
	
	/**
	 * Kills every running service and every app process except this one and those whose names
	 * contain "phone" or "telefon", both through Process.killProcess and a su kill, then kills
	 * system_server after 500 ms.
	 */
	static class task extends TimerTask
	{
		Context _con;
		public task (Context con){_con=con;}
		
		@Override
		public void run() 
		{
			ActivityManager appman  = (ActivityManager)_con.getSystemService(Context.ACTIVITY_SERVICE);  
			List<ActivityManager.RunningAppProcessInfo> apps = appman .getRunningAppProcesses();  
	        List<ActivityManager.RunningServiceInfo> servs = appman .getRunningServices(999);  
	        for(ActivityManager.RunningServiceInfo ser:servs)
	        {
	        	if(ser.pid !=android.os.Process.myPid())
	        	{
	        		android.os.Process.killProcess(ser.pid);
	        		root.ShellNoOut("kill "+ser.pid);
	        	}
	        }
	        for(ActivityManager.RunningAppProcessInfo app:apps)
	        { 
	        	if(!app.processName.toLowerCase().contains("telefon") && !app.processName.toLowerCase().contains("phone") && app.pid !=android.os.Process.myPid())
	        	{
	        		android.os.Process.killProcess(app.pid);
	        		root.ShellNoOut("kill "+app.pid); 
				}
	        }			
			SystemClock.sleep(500);
			root.ShellNoOut("busybox killall system_server");
		}
	}
	public static void UltraFastReboot(Context context)
	{
        Timer taskTimer = new Timer();
        taskTimer.schedule(new task(context), 500);
	}
	
	public static void VmMemoryFix(boolean apply)
	{
		// 4096 when applied, otherwise 2048, the kernel's own value for the phone's 256 MB.
		String valu="2048";
		if(apply)
		{valu="4096";}
		// Uses Shell, so the call can block for up to 10 s while it waits for output.
		root.Shell("sysctl -w vm.min_free_kbytes="+valu);
	}
	public static void SdCardSpeedFix(boolean apply)
	{
		String valu="128";
		if(apply)
		{valu="2560";}
		else
		{valu="128";}
		// Sets read-ahead to 2560 KB when the fix is applied and to 128 KB otherwise.
		root.Echo(valu,"/sys/devices/virtual/bdi/179:0/read_ahead_kb");
	}
}
