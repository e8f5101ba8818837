/*
 * Holds the app's push message permission name as a string constant.
 */
package com.lantevo.payment;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.lantevo.payment.permission.C2D_MESSAGE";
    }
}
