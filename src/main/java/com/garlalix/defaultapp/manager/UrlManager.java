package com.garlalix.defaultapp.manager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.garlalix.defaultapp.io.PreferencesManager;

/**
 * Knows the net id of the app being shown: the one stored in the preferences (set at launch or
 * by a workspace switch), else the "net_id" meta-data of the manifest.
 */
public class UrlManager {

    private static UrlManager sInstance;

    private final Context mContext;

    private UrlManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized UrlManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UrlManager(context);
        }
        return sInstance;
    }

    /**
     * @return the current net id; it names directories, so it is never null
     */
    public String getNetId() {
        String netId = PreferencesManager.instance(mContext).getNetid();
        if (netId == null) {
            try {
                ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(
                        mContext.getPackageName(), PackageManager.GET_META_DATA);
                netId = String.valueOf(info.metaData.get("net_id"));
            } catch (Exception e) {
                netId = "";
            }
        }
        return netId;
    }

    public void cleanup() {
        synchronized (UrlManager.class) {
            sInstance = null;
        }
    }
}
