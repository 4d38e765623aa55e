/*
 * Walks category and skeleton JSON recursively to gather image URLs, then downloads the missing
 * ones on a background AsyncTask to the local paths FileManager gives. Progress goes to a progress
 * bar and, optionally, to a JavaScript callback in the main web view. startJsonDataCache starts
 * the run, clear() cancels it, and extractAllImages deletes the same files. The activity is held
 * weakly: a run ends early once it is gone. mCacheTask holds the running task and is reset when
 * the task finishes.
 */
package com.garlalix.defaultapp.cache;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ProgressBar;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.FileSystemJsonManager;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.json.dto.JsonDownloadParams;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Caches the images that category and skeleton JSON refer to (image URLs as values, or wrapped
 * as ~~url~~ inside text) as SplashData/md5(url), so pages can show them offline.
 */
public class JsonDataCacher {

    private static final String TAG = "PRELOAD";
    private static final Pattern IMAGE_PATTERN = Pattern.compile(Constants.PatternType.IMAGE_SPLITTER);
    private static final Pattern IMAGE_URL = Pattern.compile("(?i)^https?://\\S+\\.(jpe?g|png|gif|webp|bmp)(\\?\\S*)?$");

    /**
     * Held weakly so a running task does not keep a closed activity alive; doInBackground stops
     * once it is gone.
     */
    private WeakReference<Activity> mActivity;
    private CacheTask mCacheTask;

    public JsonDataCacher(Activity activity) {
        mActivity = new WeakReference<Activity>(activity);
    }

    /**
     * Stops a caching run that is still going.
     */
    public void clear() {
        if (mCacheTask != null) {
            mCacheTask.cancel(true);
            mCacheTask = null;
        }
    }

    /**
     * Downloads the images of the skeleton and, unless skeletonOnly, of the categories. When done
     * it marks the JSON images as cached (if all arrived), ends FileSystemJsonManager's caching
     * state and sends 214 (or 218 when an image failed) to the handler, when one is given.
     */
    public void startJsonDataCache(JSONArray categories, JSONArray skeleton, Handler handler,
                                   JsonDownloadParams downloadParams, boolean skeletonOnly) {
        // The set drops URLs that appear in both arrays and keeps insertion order, so skeleton
        // images download before category images.
        Set<String> urls = new LinkedHashSet<String>();
        collectImageUrls(skeleton, urls);
        if (!skeletonOnly) {
            collectImageUrls(categories, urls);
        }
        Log.d(TAG, "Caching " + urls.size() + " json images");
        mCacheTask = new CacheTask(urls, handler, downloadParams);
        // The thread pool executor lets this run beside other AsyncTasks instead of waiting on the
        // serial default executor.
        mCacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Deletes the cached images of the category JSON, then tells the listener.
     */
    public void extractAllImages(JSONArray categoryJson, FileSystemJsonManager.IImageDeletion imageDeletion) {
        Set<String> urls = new LinkedHashSet<String>();
        collectImageUrls(categoryJson, urls);
        Activity activity = mActivity.get();
        for (String url : urls) {
            String path = FileManager.getLocalPathInSplashData(activity, url);
            // URLs with no local path are skipped.
            if (path != null) {
                FileManager.deletAssetFile(activity, path);
            }
        }
        // Called synchronously, even when nothing was deleted.
        imageDeletion.onImageDeletionComplete();
    }

    /**
     * Only array elements and object values are visited, never keys; numbers, booleans and
     * JSONObject.NULL are ignored. One string can add both its whole value and each wrapped URL
     * inside it.
     */
    private static void collectImageUrls(Object json, Set<String> urls) {
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            for (int i = 0; i < array.length(); i++) {
                collectImageUrls(array.opt(i), urls);
            }
        } else if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                collectImageUrls(object.opt(keys.next()), urls);
            }
        } else if (json instanceof String) {
            String value = ((String) json).trim();
            if (IMAGE_URL.matcher(value).matches()) {
                urls.add(value);
            }
            Matcher matcher = IMAGE_PATTERN.matcher(value);
            while (matcher.find()) {
                String url = matcher.group().replace("~~", "").trim();
                if (!TextUtils.isEmpty(url)) {
                    urls.add(url);
                }
            }
        }
    }

    private class CacheTask extends AsyncTask<Void, Integer, Boolean> {

        private final Set<String> mUrls;
        private final Handler mHandler;
        private final JsonDownloadParams mDownloadParams;

        CacheTask(Set<String> urls, Handler handler, JsonDownloadParams downloadParams) {
            mUrls = urls;
            mHandler = handler;
            mDownloadParams = downloadParams;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Activity activity = mActivity.get();
            boolean allCached = true;
            int done = 0;
            for (String url : mUrls) {
                // Checked before each URL, so a cancel takes effect between downloads rather than
                // during one.
                if (isCancelled() || activity == null) {
                    return false;
                }
                String path = FileManager.getLocalPathInSplashData(activity, url);
                // A file already on disk counts as cached without a download; a URL with no local
                // path is neither downloaded nor counted as failed.
                if (path != null && !new File(path).exists() && !download(activity, url, path)) {
                    allCached = false;
                }
                done++;
                // Integer percentage: after 3 of 8 URLs this is 37. With no URLs the loop never
                // runs, so there is no division by zero and the result is true.
                publishProgress(done * 100 / mUrls.size());
            }
            return allCached;
        }

        private boolean download(Activity activity, String url, String path) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(mDownloadParams.getConnectTimeout());
                connection.setReadTimeout(mDownloadParams.getReadTimeOut());
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                FileManager.saveAssetFile(activity, connection.getInputStream(), path);
                // Success is judged by the file existing after the save.
                return new File(path).exists();
            } catch (Exception e) {
                Log.d(TAG, "Image not cached: " + url);
                // The partial file is removed because existence alone marks an image as cached;
                // otherwise a broken file would never be fetched again.
                FileManager.deletAssetFile(activity, path);
                return false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            Activity activity = mActivity.get();
            // Progress is shown only when the activity is a GarlalixCruzActivity.
            if (!(activity instanceof GarlalixCruzActivity)) {
                return;
            }
            if (mDownloadParams.isDisplayProgressBar()) {
                ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.cat_download_progress);
                if (progressBar != null) {
                    progressBar.setProgress(values[0]);
                }
            }
            String progressCallback = mDownloadParams.getProgressCallback();
            GarlalixCruzActivity cruzActivity = (GarlalixCruzActivity) activity;
            if (!TextUtils.isEmpty(progressCallback) && cruzActivity.mPagerFragment != null) {
                // The string resource is formatted with the callback name and the percentage, then
                // run in the pager's main web view.
                String js = activity.getString(R.string.js_download_progress_callback, progressCallback, values[0]);
                Utility.executejavaScript(js, cruzActivity.mPagerFragment.getMainWebView(), activity);
            }
        }

        @Override
        protected void onPostExecute(Boolean allCached) {
            Activity activity = mActivity.get();
            // Cleared before the early return so a later clear() does not cancel a task that has
            // already finished.
            mCacheTask = null;
            if (activity == null) {
                return;
            }
            if (allCached) {
                // The flag is only ever set here, never reset; a run with a failed image leaves
                // its earlier value as it was.
                PreferencesManager.instance(activity).setJsonImagesCached(true);
            }
            FileSystemJsonManager.getInstance(activity).setCachingInProgress(false);
            if (mHandler != null) {
                mHandler.sendEmptyMessage(allCached ? FileSystemJsonManager.MSG_CAT_IMAGES_DOWNLOADED
                        : FileSystemJsonManager.MSG_CAT_IMAGES_DOWNLOADED_FAILED);
            }
        }

        @Override
        protected void onCancelled(Boolean result) {
            Activity activity = mActivity.get();
            if (activity != null) {
                FileSystemJsonManager.getInstance(activity).setCachingInProgress(false);
            }
        }
    }
}
