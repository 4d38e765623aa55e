package com.garlalix.defaultapp.dto;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Ids that identify this device and this installation to the content server. Each is made once
 * (a random UUID) and kept in its own preferences file, so wiping the app data keeps them.
 */
public class UniqueID {

    private static final String PREF_FILE_NAME = "UniqueID";
    private static final String DEVICE_ID = "device_id";
    private static final String APP_ID = "app_id";

    /**
     * @return the id of this device (sent as GW_DEVICE_ID and used for the favourites)
     */
    public static synchronized String getGobalUniqueDeviceID(Context context) {
        return getId(context, DEVICE_ID);
    }

    /**
     * @return the id of this installation of the app
     */
    public static synchronized String getGobalUniqueAppID(Context context) {
        return getId(context, APP_ID);
    }

    private static String getId(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        String id = preferences.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(key, id).commit();
        }
        return id;
    }
}
