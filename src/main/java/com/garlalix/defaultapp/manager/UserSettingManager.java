package com.garlalix.defaultapp.manager;

import android.app.Activity;
import android.os.Handler;

import com.androidquery.util.AQUtility;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;

/**
 * Downloads the user settings of the publication (the smartphone or the tablet ones), keeps the
 * JSON in the files cache and gives it parsed as UserSettings.
 */
public class UserSettingManager extends BaseManager {

    private static final String TAG = UserSettingManager.class.getSimpleName();

    /** user settings are in */
    public static final int MSG_USER_SETTINGS_DOWNLOADED = 401;
    /** the user settings could not be downloaded */
    public static final int MSG_NO_NETWORK = 504;

    private static final int USER_SETTINGS_REQUEST_ID = 401;

    private static UserSettingManager sInstance;

    private WeakReference<Activity> mActivity;
    private String mUserSettingsJson;
    private UserSettings mUserSettings;

    private UserSettingManager(Activity activity) {
        mActivity = new WeakReference<Activity>(activity);
    }

    /**
     * The instance keeps the activity it was made with, and takes the given one when that is gone.
     */
    public static synchronized UserSettingManager getInstance(Activity activity) {
        if (sInstance == null) {
            sInstance = new UserSettingManager(activity);
        } else if (sInstance.mActivity.get() == null) {
            sInstance.mActivity = new WeakReference<Activity>(activity);
        }
        return sInstance;
    }

    /**
     * Drops the instance; the next getInstance() starts without settings.
     */
    public static synchronized void destroy() {
        if (sInstance != null) {
            sInstance.cleanup();
            sInstance = null;
        }
    }

    /**
     * @return the settings, null until they are downloaded or restored
     */
    public UserSettings getUserSettings() {
        return mUserSettings;
    }

    /**
     * @return the settings JSON as the server sent it, null until they are downloaded or restored
     */
    public String getUserSettingsJson() {
        return mUserSettingsJson;
    }

    /**
     * Downloads the settings. The handler gets 401 when they are in; when the download fails it
     * gets 401 with the settings already held if useCacheOnFailure is set and there are some,
     * otherwise 504.
     *
     * @param isFirstLaunch the app has no cached data yet
     */
    public void downloadUserSettings(final Handler handler, final boolean useCacheOnFailure, boolean isFirstLaunch) {
        final Activity activity = mActivity.get();
        if (activity == null) {
            return;
        }
        final String url = getUserSettingsUrl(activity);
        Log.d(TAG, "Downloading user settings (first launch " + isFirstLaunch + ") from " + url);

        HttpTask.HttpRequest request = new HttpTask.HttpRequest();
        request.method = 1;
        request.url = url;
        HttpTask.HttpCallback callback = new HttpTask.HttpCallback() {
            @Override
            public void callback(int requestId, HttpTask.HttpResponse response) {
                if (response != null && setUserSettingsJson(response.response)) {
                    FileManager.saveFile(FileManager.getUserSettingDirectory(activity),
                            AQUtility.getMD5Hex(url), mUserSettingsJson);
                    handler.sendEmptyMessage(MSG_USER_SETTINGS_DOWNLOADED);
                } else if (useCacheOnFailure && mUserSettings != null) {
                    handler.sendEmptyMessage(MSG_USER_SETTINGS_DOWNLOADED);
                } else {
                    handler.sendEmptyMessage(MSG_NO_NETWORK);
                }
            }
        };
        HttpTask task = new HttpTask(USER_SETTINGS_REQUEST_ID, callback, Utility.getUserAgent(activity), null, activity);
        task.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, request);
        mAsyncTasks.add(task);
    }

    /**
     * Reads the cached settings. When there are some and a handler is given, it gets 401.
     */
    public void restoreFromCache(Handler handler) {
        Activity activity = mActivity.get();
        if (activity == null) {
            return;
        }
        String json = FileManager.getUserSettingsFile(getUserSettingsUrl(activity), activity);
        if (json != null && setUserSettingsJson(json) && handler != null) {
            handler.sendEmptyMessage(MSG_USER_SETTINGS_DOWNLOADED);
        }
    }

    private boolean setUserSettingsJson(String json) {
        try {
            UserSettings userSettings = new Gson().fromJson(json, UserSettings.class);
            if (userSettings == null) {
                return false;
            }
            mUserSettings = userSettings;
            mUserSettingsJson = json;
            return true;
        } catch (Exception e) {
            Log.d(TAG, "Bad user settings: " + e);
            return false;
        }
    }

    private String getUserSettingsUrl(Activity activity) {
        int path = BaseActivity.IS_TABLET ? R.string.user_setting_tablet_url : R.string.user_setting_smartphone_url;
        return ConfigurationManager.getBaseAppUrl(activity)
                + activity.getString(path, UrlManager.getInstance(activity).getNetId());
    }
}
