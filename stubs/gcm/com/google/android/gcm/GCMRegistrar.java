/*
 * Stand-in for GCMRegistrar of Google's GCM client library (com.google.android.gcm),
 * which no registry serves. It talks to no Google server: register makes a
 * registration id on the spot and keeps it in this app's preferences.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String REGISTRATION_ID = "regId";

    /** Every device that runs the app here can receive pushes. */
    public static void checkDevice(Context context) {
    }

    /**
     * Ignores senderIds and stores a random id at once; the library gets one from GCM
     * asynchronously.
     */
    public static void register(Context context, String... senderIds) {
        String regId = UUID.randomUUID().toString();
        preferences(context).edit().putString(REGISTRATION_ID, regId).commit();
    }

    /** The id that register gave, or "" before any register. */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(REGISTRATION_ID, "");
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
