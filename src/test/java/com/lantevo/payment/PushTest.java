/*
 * Follows a push end to end. An intent with the receive action goes through GCMIntentService, and
 * exactly one notification must be posted with the pushed title and message that opens
 * MainActivity.
 */
package com.lantevo.payment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void aPushedMessageIsNotifiedAndOpensTheApp() {
        // The action must be the receive action, because GCMBaseIntentService drops any other.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", "Top-up done").putExtra("message", "Your balance is 50.00").putExtra("idn", "7");
        // handleIntent runs onHandleIntent on the test thread, so the notification exists by the
        // next line.
        Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();

        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Top-up done", shadowOf(notification).getContentTitle());
        assertEquals("Your balance is 50.00", shadowOf(notification).getContentText());
        // The saved intent of contentIntent is what a tap on the notification would start.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }
}
