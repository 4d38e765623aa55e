package com.garlalix.defaultapp.manager;

import android.app.Activity;
import android.os.Handler;

import com.androidquery.util.AQUtility;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * Downloads the ads JSON of the publication, keeps it in the files cache and in sAdJson, which
 * the ad pages are merged with.
 */
public class GarlalixAdsManager extends BaseManager {

    private static final String TAG = GarlalixAdsManager.class.getSimpleName();

    /** ads are in */
    public static final int MSG_GARLALIX_ADS_DOWNLOADED = 6005;
    /** ads are in after a refresh */
    public static final int MSG_GARLALIX_ADS_REFRESH = 6006;

    private static final int ADS_REQUEST_ID = 6005;

    /** the current ads JSON; empty until downloaded or restored */
    public static JSONObject sAdJson = new JSONObject();

    private WeakReference<Activity> mActivity;

    public GarlalixAdsManager(Activity activity) {
        mActivity = new WeakReference<Activity>(activity);
    }

    /**
     * Downloads the ads. The handler then gets 6006 for a refresh, 6005 otherwise; when the
     * download fails the ads held before stay.
     */
    public void downloadGarlalixAdsData(final Handler handler, final boolean isRefresh) {
        final Activity activity = mActivity.get();
        if (activity == null) {
            return;
        }
        final String url = getAdsUrl(activity);
        HttpTask.HttpRequest request = new HttpTask.HttpRequest();
        request.method = 1;
        request.url = url;
        HttpTask.HttpCallback callback = new HttpTask.HttpCallback() {
            @Override
            public void callback(int requestId, HttpTask.HttpResponse response) {
                if (response != null && setAdJson(response.response)) {
                    FileManager.saveFile(FileManager.getGarlalixAdsDirectory(activity),
                            AQUtility.getMD5Hex(url), response.response);
                }
                handler.sendEmptyMessage(isRefresh ? MSG_GARLALIX_ADS_REFRESH : MSG_GARLALIX_ADS_DOWNLOADED);
            }
        };
        HttpTask task = new HttpTask(ADS_REQUEST_ID, callback, Utility.getUserAgent(activity), null, activity);
        task.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, request);
        mAsyncTasks.add(task);
    }

    /**
     * @return the cached ads JSON, null when there is none
     */
    public String getGarlalixAdsData() {
        Activity activity = mActivity.get();
        if (activity == null) {
            return null;
        }
        return FileManager.getGarlalixAdsFile(getAdsUrl(activity), activity);
    }

    /**
     * Reads the cached ads into sAdJson. When there are some and a handler is given, it gets 6005.
     */
    public void restoreFromCache(Handler handler) {
        String json = getGarlalixAdsData();
        if (json != null && setAdJson(json) && handler != null) {
            handler.sendEmptyMessage(MSG_GARLALIX_ADS_DOWNLOADED);
        }
    }

    private boolean setAdJson(String json) {
        try {
            sAdJson = new JSONObject(json);
            return true;
        } catch (JSONException e) {
            Log.d(TAG, "Bad ads JSON: " + e);
            return false;
        }
    }

    private String getAdsUrl(Activity activity) {
        return ConfigurationManager.getBaseAppUrl(activity)
                + activity.getString(R.string.garlalix_ads_url, UrlManager.getInstance(activity).getNetId());
    }
}
