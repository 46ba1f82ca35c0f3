/*
 * On any broadcast, cancels the notification with id 1 through the system NotificationManager.
 */
package com.DraveRix.Inteks.org;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Notifyreciver extends BroadcastReceiver {


	@Override
	public void onReceive(Context context, Intent intent) {
    String ns = Context.NOTIFICATION_SERVICE;
    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
	// Removes only a notification posted with id 1; with none showing, nothing happens.
	mNotificationManager.cancel(1);

	}

}
