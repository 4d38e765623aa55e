/*
 * Keeps notifications as one JSON document saved through FileManager, with three keys: the
 * notification list (newest first), the list of read ids, and the count of new items shown as a
 * badge. The document is cached in mJsonData, loaded from the file on demand, and written back
 * whole after each change. Notifications arrive singly through storeNotification or as a full list
 * through updateAllNotification. After such changes, updateNotificationBadgesOnViews passes the
 * count to the main activity's web views as JavaScript callbacks. The instance and the activity
 * are static, so all callers share one cache.
 */
package com.garlalix.defaultapp.manager.NotificationManager;

import android.app.Activity;
import android.content.Context;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.util.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationManager {

    public static final String APS = "aps";
    public static final String ALERT = "alert";
    public static final String MESSAGE = "message";
    public static final String NOTIFICATION_CALLBACK = "notificationCallback";

    public static final String READ_NOTIFICATION_ARRAY = "readNotifArray";
    public static final String READ = "read";
    public static final String NEW_NOTIFICATION_COUNT = "newNotifCount";
    public static final String NOTIFICATION_ARRAY = "notifArray";
    public static final String NOTIFICATION_ID = "id";

    private static NotificationManager mNotificationManager = null;
    private static Activity mActivity;
    private JSONObject mJsonData;

    private NotificationManager(Activity activity) {
        mActivity = activity;
    }

    private NotificationManager(){}

    public static NotificationManager getInstance(Activity activity) {
        // A new instance is made when none exists, or when a different activity of the main
        // activity type is passed. Other activity types reuse the current instance and activity.
        // Replacing the instance discards the cached mJsonData, so the next read reloads it from
        // the file.
        if (mNotificationManager == null || (mActivity != activity && activity instanceof GarlalixCruzActivity)) {
            mNotificationManager = new NotificationManager(activity);
        }
        return mNotificationManager;
    }

    /**
     * Does not set mActivity; methods that use it get whatever activity an earlier
     * getInstance(activity) stored.
     */
    public static NotificationManager getInstance() {
        if (mNotificationManager == null) {
            mNotificationManager = new NotificationManager();
        }
        return mNotificationManager;
    }

    public void storeNotification(JSONObject payload, Context context) {
        try {
            JSONObject notificationData = new JSONObject();
            JSONArray notifArray = new JSONArray();
            // Reads the file again here, ignoring mJsonData. With no file, it starts from a
            // skeleton with empty lists and a count of 0.
            if(FileManager.isNotificationDataExists(context)){
                notificationData = new JSONObject(FileManager.getNotificationData(context));
            } else {
                notificationData.put(READ_NOTIFICATION_ARRAY, new JSONArray());
                notificationData.put(NEW_NOTIFICATION_COUNT, 0);
                notificationData.put(NOTIFICATION_ARRAY, new JSONArray());
            }
            // A duplicate id, compared as a string, leaves everything unchanged: no save and no
            // badge update. A payload without "id" or "message" throws JSONException, whose trace
            // is printed, and nothing is stored.
            if(!isNotificationAlreadyAdded(notificationData.getJSONArray(NOTIFICATION_ARRAY), payload.getString(NOTIFICATION_ID))) {
                // The new item is put first and the old ones are copied after it, so the list
                // stays newest-first. For example, old ids [5,4] plus new id 6 give [6,5,4], and
                // the count rises by 1.
                notifArray.put(makeApsObject(payload));
                JSONArray oldNotifArray = notificationData.getJSONArray(NOTIFICATION_ARRAY);
                for(int i = 0; i < oldNotifArray.length(); i++){
                    notifArray.put(oldNotifArray.getJSONObject(i));
                }
                notificationData.put(NEW_NOTIFICATION_COUNT, notificationData.getInt(NEW_NOTIFICATION_COUNT) + 1);
                notificationData.put(NOTIFICATION_ARRAY, notifArray);
                mJsonData = notificationData;
                FileManager.saveNotificationData(mJsonData.toString(), context);
                updateNotificationBadgesOnViews();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes the payload in place: {"id":7,"message":"Hi"} becomes {"id":7,"aps":{"alert":"Hi"}}.
     */
    private JSONObject makeApsObject(JSONObject payload) throws JSONException {
        JSONObject alertObject = new JSONObject();
        alertObject.put(ALERT, payload.get(MESSAGE));
        payload.put(APS, alertObject);
        payload.remove(MESSAGE);
        return payload;
    }

    public void toggleReadStatus(String notificationId) {
        try {
        // Acts only on data already cached and does not load the file itself, so a toggle before
        // any load does nothing.
        if(mJsonData != null) {
            JSONArray readNotifArray = mJsonData.getJSONArray(READ_NOTIFICATION_ARRAY);
            boolean notificationIdFound = false;
            // Ids are compared as strings. An id that is present is removed (unread again), and
            // one that is absent is appended (read).
            for (int i = 0; i < readNotifArray.length(); i++) {
                if (readNotifArray.get(i).toString().equals(notificationId)) {
                    notificationIdFound = true;
                    readNotifArray.remove(i);
                    break;
                }
            }
            if (!notificationIdFound) {
                readNotifArray.put(notificationId);
            }
            FileManager.saveNotificationData(mJsonData.toString(), mActivity);
        }
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    public void resetCounter() {
        try {
            // Loads the file if nothing is cached; with no cache and no file, nothing is saved.
            if(mJsonData == null && FileManager.isNotificationDataExists(mActivity)) {
                mJsonData = new JSONObject(FileManager.getNotificationData(mActivity));
            }
            if(mJsonData != null) {
                mJsonData.put(NEW_NOTIFICATION_COUNT, 0);
                FileManager.saveNotificationData(mJsonData.toString(), mActivity);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void updateNotificationBadgesOnViews(){
        // The two lists are filled in step, so index i pairs a setting with its web view. Each
        // optional view is added only together with its setting.
        if(mActivity instanceof GarlalixCruzActivity) {
            setNotificationData();
            ArrayList<PagerWebView> webviews = new ArrayList<PagerWebView>();
            JSONArray settingArray = new JSONArray();
            if (TemplateManager.getInstance(mActivity).getSectionTemplate() != null) {
                settingArray.put(TemplateManager.getInstance(mActivity).getSectionTemplate().sectionSetting.jsonObject);
                webviews.add(((GarlalixCruzActivity) mActivity).mLefteMenu);
            }
            if (((GarlalixCruzActivity) mActivity).mTopWebviewController.getToolbarSetting() != null) {
                settingArray.put(((GarlalixCruzActivity) mActivity).mTopWebviewController.getToolbarSetting().jsonObject);
                webviews.add(((GarlalixCruzActivity) mActivity).mTopWebView);
            }
            if (((GarlalixCruzActivity) mActivity).mBottomWebviewController.getToolbarSetting() != null) {
                settingArray.put(((GarlalixCruzActivity) mActivity).mBottomWebviewController.getToolbarSetting().jsonObject);
                webviews.add(((GarlalixCruzActivity) mActivity).mBottomWebView);
            }
            int type = ((GarlalixCruzActivity) mActivity).mPagerFragment.getCurDto().templateType;
            String name = ((GarlalixCruzActivity) mActivity).mPagerFragment.getCurDto().templateName;
            Template template = TemplateManager.getInstance(mActivity).getTemplateBy(type, name);
            // The current page's slot is always filled. A null template yields a null entry, which
            // optJSONObject below returns as null and the loop skips.
            settingArray.put(template == null ? null : template.sectionSetting.jsonObject);
            webviews.add(((GarlalixCruzActivity) mActivity).mPagerFragment.getMainWebView());
            for (int i = 0; i < settingArray.length(); i++) {
                try {
                    JSONObject jsonTemplate = settingArray.optJSONObject(i);
                    if (jsonTemplate != null && jsonTemplate.has(NotificationManager.NOTIFICATION_CALLBACK)) {
                        // The callback receives the new-item count. Errors are caught per view, so
                        // one failing view does not stop the rest, including the exception thrown
                        // when mJsonData is still null.
                        String js = mActivity.getString(R.string.js_otmpl_callback, jsonTemplate.get(NotificationManager.NOTIFICATION_CALLBACK), mJsonData.getInt(NEW_NOTIFICATION_COUNT));
                        Utility.executejavaScript(js, webviews.get(i), mActivity);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public JSONArray getAllNotification() {
        JSONArray notificationArray = null;
        try {
            if(mJsonData == null && FileManager.isNotificationDataExists(mActivity)) {
                mJsonData = new JSONObject(FileManager.getNotificationData(mActivity));
            }
            if (mJsonData == null) {
                notificationArray = null;
            } else {
                // The read flags are written into the cached objects, so the caller gets the cache
                // itself, and the flags become part of the next save.
                notificationArray = mJsonData.getJSONArray(NOTIFICATION_ARRAY);
                ArrayList<String> readNotifArray = getReadNotificationList();
                for (int i = 0; i < notificationArray.length(); i++) {
                    if (readNotifArray.contains(notificationArray.getJSONObject(i).opt(NOTIFICATION_ID).toString())) {
                        notificationArray.getJSONObject(i).put(READ, true);
                    } else {
                        notificationArray.getJSONObject(i).put(READ, false);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return notificationArray;
    }

    /**
     * Ids are turned into strings so that numeric and text ids compare by their text.
     */
    private ArrayList<String> getReadNotificationList() throws JSONException {
        JSONArray readNotifArray = mJsonData.getJSONArray(READ_NOTIFICATION_ARRAY);
        ArrayList<String> readNotifList = new ArrayList<String>();
        for(int i = 0; i <readNotifArray.length(); i++){
            readNotifList.add(readNotifArray.get(i).toString());
        }
        return readNotifList;
    }

    public void updateAllNotification(String notificationsJson) {
        try {
            // The response must be a JSON array; otherwise the exception is printed and nothing
            // changes.
            JSONArray newNotifArray = new JSONArray(notificationsJson);
            setNotificationData();
            int currentNotifCount = 0;
            int newBadgeCount = 0;
            // On the first download the whole list is stored with a count of 0. Both counts then
            // stay 0, so the badges are not refreshed.
            if(mJsonData == null) {
                mJsonData = new JSONObject();
                mJsonData.put(READ_NOTIFICATION_ARRAY, new JSONArray());
                mJsonData.put(NEW_NOTIFICATION_COUNT, 0);
                mJsonData.put(NOTIFICATION_ARRAY,newNotifArray);
            } else {
                currentNotifCount = mJsonData.getInt(NEW_NOTIFICATION_COUNT);
                newBadgeCount = getNewBadgeCount(newNotifArray);
                mJsonData.put(NEW_NOTIFICATION_COUNT, newBadgeCount);
                // The list is replaced wholesale, while the read-id list is kept.
                mJsonData.remove(NOTIFICATION_ARRAY);
                mJsonData.put(NOTIFICATION_ARRAY, newNotifArray);
            }
            FileManager.saveNotificationData(mJsonData.toString(), mActivity);
            // Badge views are refreshed only when the count changed.
            if(currentNotifCount != newBadgeCount) {
                updateNotificationBadgesOnViews();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Below 100 items, the count moves by the change in length: count 2 with old 10 and new 13
     * gives 5, and fewer items than before lowers it. With exactly 100 items, or when the new list
     * is no longer than the old, the count grows by the position of the old first id in the new
     * list: count 1 with that id at index 3 gives 4. If the id is not found, the count becomes the
     * new length. Otherwise the count is unchanged.
     */
    private int getNewBadgeCount(JSONArray newNotifArray) throws JSONException {
        int newBadgeCount, maxNotifLimit = 100;
        newBadgeCount = mJsonData.getInt(NEW_NOTIFICATION_COUNT);
        JSONArray oldNotifArray = mJsonData.getJSONArray(NOTIFICATION_ARRAY);
        if (newNotifArray.length() < maxNotifLimit) {
            newBadgeCount = newBadgeCount + newNotifArray.length() - oldNotifArray.length();
        } else if (newNotifArray.length() == maxNotifLimit || newNotifArray.length() <= oldNotifArray.length()) {
            // An empty old list uses -1 as the id to search for.
            int topNotificationId = oldNotifArray.length() == 0 ? -1 : oldNotifArray.getJSONObject(0).getInt(NOTIFICATION_ID);
            int count = -1;
            for (int i = 0; i < newNotifArray.length(); i++) {
                if (newNotifArray.getJSONObject(i).get(NOTIFICATION_ID).equals(topNotificationId)) {
                    count = i;
                    break;
                }
            }
            if (count == -1) {
                newBadgeCount = newNotifArray.length();
            } else {
                newBadgeCount = newBadgeCount + count;
            }
        }
        return newBadgeCount;
    }

    public void setNotificationData() {
        // Loads only when nothing is cached; a parse failure leaves the cache null.
        if(mJsonData == null && FileManager.isNotificationDataExists(mActivity)) {
            try {
                mJsonData = new JSONObject(FileManager.getNotificationData(mActivity));
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isNotificationDataExist() {
        // Checks the file, not the cache.
        return FileManager.isNotificationDataExists(mActivity);
    }

    public boolean isNotificationAlreadyAdded(JSONArray notificationArray, String notificationId) {
        // Ids are compared as strings. Entries whose id cannot be read print their trace and are
        // skipped.
        for (int i = 0; i < notificationArray.length(); i++) {
            try {
                if (notificationId.equals(notificationArray.getJSONObject(i).get(NOTIFICATION_ID).toString())) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
