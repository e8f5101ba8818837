/*
 * Posts a status-bar notification that, when tapped, opens the given activity class. CLEAR_TOP
 * with SINGLE_TOP brings an existing instance of that activity forward rather than stacking a new
 * one, and FLAG_UPDATE_CURRENT replaces the extras of an earlier matching pending intent.
 */
package com.lantevo.payment;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class Obj_Notification {

	public static String notificationToggle = "notificationToggle";
	public static NotificationManager notificationManager;

	public static void generateNotification(final Context context, final Class<?> cls, String title, String message, String idn) {
		
        int icon = R.drawable.ic_launcher;
        
        try {
        	final long when = System.currentTimeMillis();
        	notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        	Notification notification = new Notification(icon, message, when);
        	Intent notificationIntent = new Intent(context, cls);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            final PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            
            // Set the info for the views that show in the notification panel.
            notification.setLatestEventInfo(context, title, message, intent);
            // Auto-cancel removes the notification once tapped; sound and vibration use the device
            // defaults.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            // The id is always 0, so each call replaces the previous notification instead of
            // adding another.
            notificationManager.notify(0, notification);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

	}

}
