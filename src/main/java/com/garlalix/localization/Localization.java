package com.garlalix.localization;

import android.content.Context;

/**
 * Texts shown to the user, by string resource id, in the current language of the device.
 */
public class Localization {

    private final Context mContext;

    Localization(Context context) {
        mContext = context;
    }

    public String getString(int resId) {
        return mContext.getString(resId);
    }

    public String getString(int resId, Object... formatArgs) {
        return mContext.getString(resId, formatArgs);
    }
}
