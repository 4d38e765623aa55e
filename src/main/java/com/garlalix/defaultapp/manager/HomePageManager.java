package com.garlalix.defaultapp.manager;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.util.Utility;

import java.lang.ref.WeakReference;

/**
 * Turns the home page URL (from the timestamp answer, kept by PreferencesManager) into the page
 * to open first, and remembers whether it is known.
 */
public class HomePageManager extends BaseManager {

    /** read the stored home page URL */
    public static final int MSG_HOME_PAGE_URL_STORED = 300;
    /** the home page URL is parsed; the data bundle holds the page */
    public static final int MSG_HOME_PAGE_URL_PARSED = 302;

    private static HomePageManager sInstance;

    private WeakReference<Activity> mActivity;
    private boolean mIsHomePageUrlDownloaded;

    private HomePageManager(Activity activity) {
        mActivity = new WeakReference<Activity>(activity);
    }

    /**
     * The instance keeps the activity it was made with, and takes the given one when that is gone.
     */
    public static synchronized HomePageManager getInstance(Activity activity) {
        if (sInstance == null) {
            sInstance = new HomePageManager(activity);
        } else if (sInstance.mActivity.get() == null) {
            sInstance.mActivity = new WeakReference<Activity>(activity);
        }
        return sInstance;
    }

    /**
     * Sends 302 to the handler with the page of the URL in the data bundle: jsonId,
     * article_jsonId, templateType, pageName (as Utility.parseUrl gives them) and
     * url_from_webviewHelper (the URL itself).
     */
    public void handleResponse(String url, Handler handler) {
        Activity activity = mActivity.get();
        if (activity == null) {
            return;
        }
        Bundle bundle = Utility.parseUrl(activity, url);
        bundle.putString("url_from_webviewHelper", url);
        Message message = new Message();
        message.what = MSG_HOME_PAGE_URL_PARSED;
        message.setData(bundle);
        handler.sendMessage(message);
    }

    public boolean isHomePageUrlDownloaded() {
        return mIsHomePageUrlDownloaded;
    }

    public void setHomePageUrlDownloaded(boolean isHomePageUrlDownloaded) {
        mIsHomePageUrlDownloaded = isHomePageUrlDownloaded;
    }

    /**
     * When a home page URL is stored and a handler is given, it gets 300 (read the stored URL).
     */
    public void restoreFromCache(Handler handler) {
        Activity activity = mActivity.get();
        if (activity != null && handler != null
                && !TextUtils.isEmpty(PreferencesManager.instance(activity).getHomePageUrl())) {
            handler.sendEmptyMessage(MSG_HOME_PAGE_URL_STORED);
        }
    }
}
