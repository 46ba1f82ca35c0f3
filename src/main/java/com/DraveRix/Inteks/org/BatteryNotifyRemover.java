/*
 * Cancels notification id 1 once, five seconds after construction, on a Timer thread that the task
 * itself cancels after running.
 */
package com.DraveRix.Inteks.org;

import android.app.NotificationManager;
import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

public class BatteryNotifyRemover {
	Timer timer;
	Context _con;

	public BatteryNotifyRemover(Context con) {
		_con = con;
		timer = new Timer();
		timer.schedule(new RemindTask(), 5000);
	}

	class RemindTask extends TimerTask {
		public void run() {

			NotificationManager nm = (NotificationManager) _con
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(1);
			timer.cancel();
		}
	}
}
