/*
 * Reads each category's cached article array from FileSystemJsonManager and tops it up from the
 * network when fewer articles are cached than requested. Category ids reach the manager as decimal
 * strings. downloadArticles signals the caller's Handler with CATEGORY_DATA_READY, either at once
 * or after fetched data has been stored.
 */
package com.garlalix.defaultapp.io.gallery;

import android.app.Activity;
import android.os.Handler;

import com.garlalix.defaultapp.manager.FileSystemJsonManager;
import com.garlalix.defaultapp.net.HttpTask;

import org.json.JSONArray;

public class JsonDataProvider {

    private FileSystemJsonManager mJsonManager;
    private Activity mActivity;

    /**
     * The message `what` value sent to the caller's handler on both the ready and fetched paths.
     */
    public static final int CATEGORY_DATA_READY = 501;

    public JsonDataProvider(Activity activity){
        mJsonManager = FileSystemJsonManager.getInstance(activity);
        mActivity = activity;
    }

    public JSONArray getArticles(long category) {
        return mJsonManager.getCategoryBy(String.valueOf(category));
    }

    public void downloadArticles(final long category, int n ,final Handler handler) {
        JSONArray jsonArray = mJsonManager.getCategoryBy(String.valueOf(category));

            // Example: 8 cached and n = 20 asks for 12 more articles starting at offset 8.
            int startN = jsonArray.length();
        if (startN < n){

            HttpTask.HttpCallback callback = new HttpTask.HttpCallback() {
                @Override
                public void callback(int code, HttpTask.HttpResponse response) {
                    // A null response leaves the cache unchanged and sends no message.
                    if(response != null && response.response != null) {
                        mJsonManager.addIncrementalFetchData(String.valueOf(category), response.response);
                        handler.sendEmptyMessage(CATEGORY_DATA_READY);
                            }

                   }
                 };

            // `new Handler()` binds to the calling thread's Looper, so this must run on a thread
            // that has one.
            mJsonManager.incrementalFetchArticles(mActivity, new Handler(), String.valueOf(category),
                    startN, n - startN, callback);
              } else handler.sendEmptyMessage(CATEGORY_DATA_READY);
    }
}
