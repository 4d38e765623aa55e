package com.garlalix.localization;

import android.content.Context;

/**
 * Hands out the app's Localization.
 */
public class LocalizationFactory {

    private static Localization sLocalization;

    /**
     * May be called from an activity before its super.onCreate: only the application context is
     * used.
     */
    public static synchronized Localization getInstance(Context context) {
        if (sLocalization == null) {
            sLocalization = new Localization(context.getApplicationContext());
        }
        return sLocalization;
    }
}
