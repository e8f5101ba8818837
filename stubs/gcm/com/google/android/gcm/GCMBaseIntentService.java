/*
 * Stand-in for GCMBaseIntentService of Google's GCM client library
 * (com.google.android.gcm), which no registry serves: an IntentService that
 * hands each pushed message (action com.google.android.c2dm.intent.RECEIVE)
 * to onMessage.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        // Only pushed messages are handled here; the GCM library also dispatches registration
        // results.
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(getApplicationContext(), intent);
        }
    }

    protected abstract void onMessage(Context context, Intent intent);
}
