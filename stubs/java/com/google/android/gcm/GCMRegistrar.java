/*
 * Stand-in for the GCM client helper GCMRegistrar (com.google.android.gcm), which no registry
 * serves. No push server is reached here: register records nothing, the registration id stays
 * empty and the device is never registered on the app server.
 */
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

    private GCMRegistrar() {
    }

    public static void register(Context context, String... senderIds) {
    }

    public static void unregister(Context context) {
    }

    public static String getRegistrationId(Context context) {
        return "";
    }

    public static boolean isRegisteredOnServer(Context context) {
        return false;
    }

    public static void onDestroy(Context context) {
    }
}
