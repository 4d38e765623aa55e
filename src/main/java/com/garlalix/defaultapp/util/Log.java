package com.garlalix.defaultapp.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.garlalix.android.lib.BuildConfig;

/**
 * Project logger with the shape of android.util.Log. It writes only in a debug build: the
 * library's BuildConfig.DEBUG until setBuildConfig(Context) reads the app's debuggable flag.
 */
public class Log {

    private static boolean sDebug = BuildConfig.DEBUG;

    /**
     * Called first thing at launch: logging follows the debuggable flag of the running app.
     */
    public static void setBuildConfig(Context context) {
        sDebug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void d(String tag, String msg) {
        if (sDebug) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (sDebug) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (sDebug) {
            android.util.Log.v(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (sDebug) {
            android.util.Log.e(tag, msg);
        }
    }
}
