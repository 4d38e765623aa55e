package com.garlalix.defaultapp.manager;

import android.content.Context;

import com.garlalix.android.lib.R;

/**
 * Server URLs of the app. They come from the string resources base_url, base_resources_url and
 * base_pns_url; a workspace app sets its own with the setters.
 */
public class ConfigurationManager {

    private static String sBaseAppUrl;
    private static String sBaseResourcesUrl;
    private static String sBasePNSUrl;

    /**
     * @return the prefix of every content server path, ending with "/"
     */
    public static String getBaseAppUrl(Context context) {
        if (sBaseAppUrl == null) {
            return context.getString(R.string.base_url);
        }
        return sBaseAppUrl;
    }

    public static void setBaseAppUrl(String baseAppUrl) {
        sBaseAppUrl = baseAppUrl;
    }

    public static void setBaseResourcesUrl(String baseResourcesUrl) {
        sBaseResourcesUrl = baseResourcesUrl;
    }

    public static void setBasePNSUrl(String basePNSUrl) {
        sBasePNSUrl = basePNSUrl;
    }
}
