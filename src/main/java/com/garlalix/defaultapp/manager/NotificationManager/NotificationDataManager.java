/*
 * When the user settings enable notification storage, this manager polls a server on a timer for
 * the notification list and passes valid responses to NotificationManager. It also answers web
 * view requests by running a JavaScript callback that receives the stored list. One instance is
 * kept statically, with a weak reference to the activity it was built with, and later getInstance
 * arguments are ignored until cleanup clears it. startFetchingNotifications starts polling once,
 * and cancelTimer or cleanup stop it. Each public operation except cancelTimer and cleanup does
 * nothing unless the storage flag was set at construction.
 */
package com.garlalix.defaultapp.manager.NotificationManager;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.manager.BaseManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.util.Utility;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDataManager extends BaseManager {

    public static final String RESET_COUNTER = "resetCounter";
    private static NotificationDataManager mNotificationDataManager;
    private WeakReference<Activity> mActivity;
    private Timer mTimer = null;
    private boolean isNotificationStoreRequired;

    /**
     * Runs on the Timer's background thread, and each run starts one download. A TimerTask can be
     * scheduled only once, and cancelTimer sets this field to null.
     */
    TimerTask mTimerTask = new TimerTask() {
        @Override
        public void run() {
            downloadNotifications();
        }
    };

    private NotificationDataManager(Activity activity) {
        mActivity = new WeakReference<Activity>(activity);
        // The flag is read once, here, so later changes to user settings do not reach an existing
        // instance. If the settings manager or its settings are null, the flag stays false.
        if (UserSettingManager.getInstance(activity) != null &&
                UserSettingManager.getInstance(activity).getUserSettings() != null &&
                UserSettingManager.getInstance(activity).getUserSettings().NotificationStoreRequired) {
            isNotificationStoreRequired = true;
        }
    }

    /**
     * Synchronized so that concurrent first calls build a single instance. Once the instance
     * exists, the activity passed in is ignored.
     */
    public synchronized static NotificationDataManager getInstance(Activity activity) {
        if (mNotificationDataManager == null) {
            mNotificationDataManager = new NotificationDataManager(activity);
        }

        return mNotificationDataManager;
    }

    public void getNotifications(Bundle mBundle) {
        if (isNotificationStoreRequired) {
            // The bundle must carry a String map under "NOTIFICATION_MAP" with a "callback" entry.
            // A missing resetCounter entry parses as false, because Boolean.parseBoolean(null)
            // returns false.
            Map<String, String> notificationMap = (Map<String, String>) mBundle.getSerializable("NOTIFICATION_MAP");
            String callback = notificationMap.get("callback");
            boolean resetCounter = Boolean.parseBoolean(notificationMap.get(RESET_COUNTER));
            WebView webView = (WebView) mBundle.getSerializable("webview_type");
            JSONArray notifArray = NotificationManager.getInstance(mActivity.get()).getAllNotification();
            // The counter is reset only when stored data exists.
            if (resetCounter && notifArray != null) {
                NotificationManager.getInstance(mActivity.get()).resetCounter();
            }
            // With nothing stored, the callback receives the literal "[]" instead of a list.
            String js = mActivity.get().getString(R.string.js_otmpl_callback, callback, notifArray == null ? "[]" : notifArray.toString());
            Utility.executejavaScript(js, webView, mActivity.get());
        }
    }

    public void toggleReadStatus(Bundle mBundle) {
        if (isNotificationStoreRequired) {
            Map<String, String> notificationMap = (Map<String, String>) mBundle.getSerializable("NOTIFICATION_MAP");
            String notificationId = notificationMap.get(NotificationManager.NOTIFICATION_ID);
            NotificationManager.getInstance(mActivity.get()).toggleReadStatus(notificationId);
        }
    }

    public void startFetchingNotifications() {
        // The mTimer check makes repeated calls do nothing while polling is already running.
        if (isNotificationStoreRequired && mTimer == null) {
            mTimer = new Timer();
            long notificationStartTime = 0;
            // If notifications are already saved, the first poll waits one minute; on a first run
            // it fires at once (delay 0). The period, in milliseconds, comes from the
            // NotificationServiceCallInterval user setting.
            if(NotificationManager.getInstance(mActivity.get()).isNotificationDataExist()){
                notificationStartTime = 60000; //1 minute in milliseconds
            }
            mTimer.scheduleAtFixedRate(mTimerTask, notificationStartTime,
                    UserSettingManager.getInstance(mActivity.get()).getUserSettings().NotificationServiceCallInterval);
        }
    }

    public void downloadNotifications() {
        if (isNotificationStoreRequired) {
            HttpTask.HttpCallback callback = getNotificationDownloadCallback();
            HttpTask.HttpRequest request = new HttpTask.HttpRequest();
            request.method = 1;
            try {
                // If form encoding throws, the stack trace is printed and the request is still
                // sent, without a body.
                request.url = mActivity.get().getString(R.string.getnotification_url, GarlalixCruzActivity.mNetID);
                List<NameValuePair> values = new ArrayList<NameValuePair>(1);
                values.add(new BasicNameValuePair("deviceIds", GarlalixCruzActivity.uniqueId));
                request.entity = new UrlEncodedFormEntity(values);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            HttpTask notificationTask = new HttpTask(-1, callback, Utility.getUserAgent(mActivity.get()), null,
                    mActivity.get(), false);
            // Runs on the shared thread-pool executor, and the task is recorded in the inherited
            // mAsyncTasks list.
            notificationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
            mAsyncTasks.add(notificationTask);
        }

    }

    private HttpTask.HttpCallback getNotificationDownloadCallback() {
        HttpTask.HttpCallback callback = new HttpTask.HttpCallback() {

            @Override
            public void callback(int actionId, HttpTask.HttpResponse res) {
                // A body that parses as a JSON object containing "status" is treated as an error
                // and dropped. Anything else goes to updateAllNotification, including a JSON
                // array, which throws in the JSONObject constructor and so keeps validResponse
                // true.
                if (res != null) {
                    boolean validResponse = true;
                    try {
                        JSONObject resJson = new JSONObject(res.response);
                        if (resJson.has("status")) {
                            validResponse = false;
                        }
                    } catch (JSONException e) {
                    }
                    if (validResponse) {
                        NotificationManager.getInstance(mActivity.get()).updateAllNotification(res.response);
                    }
                }
            }
        };
        return callback;
    }

    public void cancelTimer(){
        // Both fields are set to null, so a later startFetchingNotifications sees mTimer as null
        // and creates a new Timer.
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    public void loadBadgeCount() {
        if (isNotificationStoreRequired) {
            NotificationManager.getInstance(mActivity.get()).updateNotificationBadgesOnViews();
        }
    }

    @Override
    public void cleanup() {
        // Clearing the static instance last means the next getInstance builds a fresh manager.
        // That manager re-reads the storage flag and binds the activity passed at that time.
        cancelTimer();
        super.cleanup();
        mNotificationDataManager = null;
    }
}
