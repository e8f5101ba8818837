/*
 * Turns each pushed message into a notification by passing the title, message and idn extras (each
 * null when absent) to Obj_Notification.generateNotification with MainActivity.class.
 */
package com.lantevo.payment;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

    @Override
    protected void onMessage(Context context, Intent intent) {
        Obj_Notification.generateNotification(context, MainActivity.class, intent.getStringExtra("title"),
                intent.getStringExtra("message"), intent.getStringExtra("idn"));
    }
}
