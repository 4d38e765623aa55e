/*
 * Keeps the app's category and article JSON in memory as a lazily created singleton. It downloads
 * that JSON from the server, merges it into a tree of category objects, writes it to the file and
 * temp caches, and restores it from them. A download runs from one of the download, refresh or
 * fetch methods through downloadData, which starts an HttpTask whose failure params can restore
 * the cache or retry. The callback then merges the response, stores it on the model from
 * ModelFactory, and reports through a Handler message or the DownloadListener. After a full
 * download, startPreloadImages and cacheCategoriesData give the selected categories to a
 * JsonDataCacher for image caching. The methods share mJsonArray, the skeleton array, the static
 * preload id list and the weak activity reference, so getInstance must first be called with a live
 * Activity.
 */
package com.garlalix.defaultapp.manager;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.cache.JsonDataCacher;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.io.FavoriteHtmlJsonManager;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.io.TimeStampChecker;
import com.garlalix.defaultapp.json.dto.SwipeCategoryInfo;
import com.garlalix.defaultapp.manager.DownloadManager.DownloadListener;
import com.garlalix.defaultapp.net.HttpFailureParams;
import com.garlalix.defaultapp.net.HttpFailureParams.HttpFailureCallback;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.net.HttpTask.HttpCallback;
import com.garlalix.defaultapp.net.HttpTask.HttpRequest;
import com.garlalix.defaultapp.net.HttpTask.HttpResponse;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.json.dto.JsonDownloadParams;
import com.garlalix.model.ModelConnector;
import com.garlalix.model.ModelFactory;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that also implements ModelConnector, so its getters and setters for the JSON array,
 * skeleton and response object serve as the model interface. Category objects carry a "cid", a
 * "subcats" array of child categories, and their articles under a key equal to their own cid
 * string.
 */
public class FileSystemJsonManager extends BaseManager implements ModelConnector {

    /**
     * The single instance, built on the first getInstance call. destroy and cleanup set it back to
     * null, so the next getInstance builds a fresh manager bound to whatever activity is passed
     * then.
     */
    private static FileSystemJsonManager sJsonManager;

    /**
     * Top-level category objects, merged by cid on each full download and replaced as a whole by
     * restoreFromCache. Most lookups search this array or the model's array through
     * getJsonDataForMerging or getJsonObjectForId.
     */
    private JSONArray mJsonArray;

    /**
     * String form of mJsonArray, refreshed only through setJsonString. Direct assignments to
     * mJsonArray in handleJsonResponse and restoreFromCache leave it as it was.
     */
    private String mJsonString;

    /**
     * Last full download response parsed as an object, holding the "skeleton" array and the "json"
     * category data.
     */
    private JSONObject mJsonObject;

    /**
     * Skeleton array whose entries carry a "cid". restoreFromCache uses their order to sort the
     * cached category files, and restoreCats uses it to find a root category for each id.
     */
    private JSONArray mJSONSkeletonArray;

    private JsonDataCacher mJsonDataCacher;

    /**
     * Replaced with a new cacher on each startCachingImages run and cleared in cleanup.
     */
    private JsonDataCacher mCatJsonDataCacher;

    /**
     * Source of the net id placed in every request URL. The two refresh methods replace it with
     * the instance for the activity they are given.
     */
    private UrlManager mUrlManager;

    private static final String TAG = FileSystemJsonManager.class.getSimpleName();

    public static final String JSON = "json";

    public static final String CAT_ID = "catid";

    public static final String JSONURL = "JSONURL";

    public static final String ITEM_ID_KEY = "item_id";

    public static final String SUBCATS = "subcats";

    public static final String CID = "cid";

    /**
     * Same text as DOWNLOAD_ALL_JSONS; the two are separate names for the string "-1".
     */
    public static final String MINUS_ONE = "-1";

    public static final String AVAILABLE_RECORDS = "available_records";

    public static final String TOTAL_RECORDS = "total_records";

    /**
     * Category value meaning every category. On a first download saveJsonData wipes the JSON data
     * directory when it sees this value, and it is also the key used for the two download
     * timestamps.
     */
    public static final String DOWNLOAD_ALL_JSONS = "-1";

    /**
     * Used both as the response key holding the skeleton and as the file name of the skeleton
     * inside the JSON data directory.
     */
    public static final String SKELETON = "skeleton";

    private JsonDataCacher mSkeletonJsonDataCacher;

    public static final int INCREMENTAL_FETCH_OFFSET = 20;

    /**
     * Last page parsed by addIncrementalFetchData; it is replaced on every page, even when merging
     * that page fails.
     */
    public JSONArray mIncrementallyFetchedJson;

    /**
     * Request type given to HttpTask for full and skeleton downloads. The MSG_ codes below are the
     * Message.what values this class sends to caller handlers, so a new code must not reuse an
     * existing value.
     */
    public static final int JSON_DATA_DOWNLOAD_REQUEST_ID = 200;

    public static final int JSON_OBJECT_DOWNLOAD_REQUEST = 201;

    public static final int MSG_JSON_OBJECT_DOWNLOADED = 202;

    public static final int MSG_JSON_ARRAY_DOWNLOADED = 203;

    public static final int MSG_INCREMENTAL_FETCH_SUCCESS = 205;

    /**
     * Used as the HttpTask type for article page fetches, not as a message this class sends.
     */
    public static final int MSG_INCREMENTAL_FETCH = 204;

    public static final int MSG_INCREMENTAL_FETCH_FAILED = 206;

    public static final int MSG_JSON_ARRAY_RESTORED = 207;

    public static final int MSG_ALL_JSON_IMAGES_CACHED = 208;

    public static final int MSG_REFRESH_CAT_SUCCESS = 209;

    public static final int MSG_REFRESH_CAT_SUCCESS_FOR_REFRESH = 212;

    public static final int MSG_REFRESH_CAT_FAILED = 210;

    /**
     * Used as the HttpTask type by both refresh methods, not as a message this class sends.
     */
    public static final int MSG_REFRESH_CATEGORY = 211;

    public static final int MSG_CATSTORE_CAT_DOWNLOADED = 1122;

    public static final int MSG_CAT_DOWNLOADED = 213;

    public static final int MSG_CAT_IMAGES_DOWNLOADED = 214;

    public static final int JSON_DATA_CAT_DOWNLOAD_REQUEST_ID = 217;

    public static final int MSG_CAT_IMAGES_DOWNLOADED_FAILED = 218;

    /**
     * Set to true by restoreFromCache even when some cached files fail to parse.
     */
    private boolean mIsJsonArrayDownloaded;

    public static final int MSG_CAT_FETCH_SUCCESS = 216;
    public static final int MSG_ARTICLE_FETCH_SUCCESS = 215;

    /**
     * Category ids chosen for image preloading, read by startPreloadImages. startJsonDownload and
     * cacheJsonImages replace it with the user settings list, and restoreCats replaces it with a
     * fixed-size list built from preferences, so adding to it after restoreCats throws.
     */
    public static List<String> mAllDownloadCatIds = new ArrayList<>();

    // This member is used to store the merged category info for example cat and
    // its subcats data together.
    public JSONArray mMultiCatsJsonArray = null;

    // this is flag used to ensure JSON downlaod process should be perform only
    // once.
    public boolean mJsonDownloadInProgress = false;

    /**
     * When set, notifyJsonObjectDownloaded calls this listener instead of sending the handler
     * message, and the refresh methods also report to it. setDownloadListener only fills it while
     * it is null.
     */
    public DownloadListener mDownloadListner;

    /**
     * Set by cacheCategoriesData and cleared nowhere in this class. Until a caller calls
     * setCachingInProgress(false), startPreloadImages skips caching and cacheJsonImages returns
     * early.
     */
    private boolean mCachingInProgress = false;

    private boolean swipePagePreparing = false;

    /**
     * Cursor for getCategoryJsonData. It starts at index 5, so that method never returns the first
     * five categories, and it only moves forward for the life of the instance.
     */
    private int mCategoriesJsonCount = 5;

    public boolean isJsonArrayDownloaded() {
        return mIsJsonArrayDownloaded;
    }

    public void setJsonArrayDownloaded(boolean jsonArrayDownloaded) {
        mIsJsonArrayDownloaded = jsonArrayDownloaded;
    }

    /**
     * Weak reference, so the activity can be collected. Most methods call get() without a null
     * check, and downloadData reassigns it to every activity it is given.
     */
    public WeakReference<Activity> mActivity;

    /**
     * Maps each preloaded category id to the JSON text of its category object. It is cleared and
     * rebuilt on every startPreloadImages call.
     */
    HashMap<String, String> mCatJsonMap = new HashMap<>();

    /**
     * Synchronized, so concurrent first calls build one instance. The activity only matters on the
     * first call; later calls ignore it, and setActivity rebinds the reference.
     */
    public static synchronized FileSystemJsonManager getInstance ( Activity activity ) {
        if ( null == sJsonManager ) {
            sJsonManager = new FileSystemJsonManager ( activity );
        }
        return sJsonManager;
    }

    /**
     * Drops the singleton reference only; unlike cleanup it leaves the cachers and the model
     * arrays as they are.
     */
    public static void destroy () {
        sJsonManager = null;
    }

    public void setActivity ( Activity act ) {
        mActivity = new WeakReference<> ( act );
    }

    /**
     * Captures the UrlManager for the activity at creation. Callers reach it only through
     * getInstance.
     */
    private FileSystemJsonManager ( Activity activity ) {
        this.mActivity = new WeakReference<> ( activity );
        mUrlManager = UrlManager.getInstance ( mActivity.get () );
    }

    /**
     * Clears the three JSON cachers and the model's category and skeleton arrays, then drops the
     * singleton. References already held to this object keep working on its remaining fields.
     */
    @Override
    public void cleanup () {
        super.cleanup ();
        if ( mJsonDataCacher != null ) {
            mJsonDataCacher.clear ();
        }
        if ( mCatJsonDataCacher != null ) {
            mCatJsonDataCacher.clear ();
        }
        if ( mSkeletonJsonDataCacher != null ) {
            mSkeletonJsonDataCacher.clear ();
        }
        if ( ModelFactory.getModelInstance ( mActivity.get () ) != null ) {
            ModelFactory.getModelInstance ( mActivity.get () ).setJsonArray ( null );
            ModelFactory.getModelInstance ( mActivity.get () ).setJSONSkeletonArray ( null );
        }
        sJsonManager = null;
    }

    // below method used to get JSONObject data from JSONArray by matching JSON
    // keys
    public JSONObject getJsonDataForMerging ( JSONArray jsonArray, String key, boolean shouldIterateSubCats ) {
        if ( jsonArray != null ) {
            int length = jsonArray.length ();
            try {

                if ( length > 0 ) {
                    JSONObject tempJsonObject = null;
                    // key "0" returns the first object of the downloaded data.
                    if ( key.equalsIgnoreCase ( "0" ) ) {
                        // Key "0" returns the first object of the model's array, not of the
                        // jsonArray argument, and skips the cid match.
                        tempJsonObject = (JSONObject) ModelFactory.getModelInstance ( mActivity.get () ).getJsonArray ().get ( 0 );
                        return tempJsonObject;
                    }

                    for ( int i = 0; i < length; i++ ) {
                        tempJsonObject = (JSONObject) jsonArray.get ( i );
                        String catID = tempJsonObject.get ( CID ).toString ();
                        if ( key.equalsIgnoreCase ( catID ) ) {
                            return tempJsonObject;
                        }
                        else if ( shouldIterateSubCats ) {
                            if ( tempJsonObject.getJSONArray ( SUBCATS ) != null
                                            && tempJsonObject.getJSONArray ( SUBCATS ).length () > 0 ) {
                                // The recursive call's result is returned only when non-null, so a
                                // miss in one branch lets the loop go on to the next sibling.
                                tempJsonObject = getJsonDataForMerging (
                                                tempJsonObject.getJSONArray ( SUBCATS ), key, shouldIterateSubCats );
                                if ( tempJsonObject != null ) {
                                    return tempJsonObject;
                                }
                            }
                        }
                    }
                }
            }
            catch ( JSONException e ) {
                e.printStackTrace ();
            }
        }
        return null;
    }

    // method used to save new json array into existing json data
    public void putJsonArray ( JSONArray newJSONArray, JSONArray jsonArray, String jsonKey ) {
        if ( jsonArray != null && jsonArray.length () > 0 ) {
            try {
                for ( int i = 0; i < jsonArray.length (); i++ ) {
                    JSONObject tempJsonObject = (JSONObject) jsonArray.get ( i );
                    int catID = tempJsonObject.getInt ( CID );
                    if ( catID == Integer.valueOf ( jsonKey ) ) {
                        for ( int j = 0; j < newJSONArray.length (); j++ ) {
                            tempJsonObject.getJSONArray ( jsonKey ).put ( newJSONArray.getJSONObject ( j ) );
                        }
                    }
                    else {
                        JSONArray subJsonArray = tempJsonObject.getJSONArray ( SUBCATS );
                        putJsonObjectForId ( newJSONArray, subJsonArray, jsonKey );
                    }
                }
            }
            catch ( JSONException e ) {
                e.printStackTrace ();
            }
        }
    }

    /**
     * Searches only the top level of jsonArray and returns the first object whose integer cid
     * equals jsonId, or null. An element that fails to read is logged and skipped.
     */
    public JSONObject getJsonObjectForId ( JSONArray jsonArray, int jsonId ) {
        for ( int i = 0; i < jsonArray.length (); i++ ) {
            try {
                JSONObject tempJsonObject = (JSONObject) jsonArray.get ( i );
                int catID = tempJsonObject.getInt ( CID );
                if ( catID == jsonId ) {
                    return tempJsonObject;
                }
            }
            catch ( JSONException e ) {
                e.printStackTrace ();
            }
        }
        return null;
    }

    /**
     * Searches one level of jsonArray and stops at the first cid match. An element without a cid
     * is logged and the scan moves on.
     */
    void putJsonObjectForId ( JSONArray newJSONArray, JSONArray jsonArray, String jsonKey ) {
        for ( int i = 0; i < jsonArray.length (); i++ ) {
            try {
                JSONObject tempJsonObject = (JSONObject) jsonArray.get ( i );
                int catID = tempJsonObject.getInt ( CID );
                if ( catID == Integer.valueOf ( jsonKey ) ) {
                    // append the new articles to the matching category's
                    // jsonKey array
                    for ( int j = 0; j < newJSONArray.length (); j++ ) {
                        tempJsonObject.getJSONArray ( jsonKey ).put ( newJSONArray.getJSONObject ( j ) );
                    }
                    break;
                }
            }
            catch ( JSONException e ) {
                e.printStackTrace ();
            }
        }
    }

    private void fetchJsonData () {
        AsyncTask<Void, Void, String> fatcTask = new AsyncTask<Void, Void, String> () {

            @Override
            protected String doInBackground ( Void... params ) {
                restoreFromCache ( null );
                return null;
            }

            protected void onPostExecute ( String result ) {
                super.onPostExecute ( result );
            }
        };
        mAsyncTasks.add ( fatcTask );
    }

    // This method returns position of the iterated article
    public int getArticlePosition ( int catId, String articleId ) {
        try {
            JSONArray jsonArray = null;

            JSONObject tempJsonObject;

            boolean shouldIterateSubCat = true;
            tempJsonObject = getJsonDataForMerging ( ModelFactory.getModelInstance ( mActivity.get () ).getJsonArray (),
                            catId + "", shouldIterateSubCat );
            if ( tempJsonObject != null ) {
                jsonArray = tempJsonObject.getJSONArray ( tempJsonObject.getInt ( CID ) + "" );
                return getArticlePositionFromArray ( articleId, jsonArray );
            }
        }
        catch ( JSONException e ) {
            e.printStackTrace ();
        }
        return -1;
    }

    /**
     * Returns the position of the article with the given item id in the array,
     * or -1 if it is not found.
     */
    public int getArticlePositionFromArray ( String articleId, JSONArray jsonArray ) {
        try {
            if ( jsonArray != null && jsonArray.length () > 0 ) {
                for ( int i = 0; i < jsonArray.length (); i++ ) {
                    JSONObject tempJsonObject = (JSONObject) jsonArray.get ( i );
                    if ( tempJsonObject != null ) {
                        // getString throws on an item without "item_id", and the outer catch then
                        // returns -1 even if a later item would match.
                        String id = tempJsonObject.getString ( ITEM_ID_KEY );
                        if ( id != null && id.equalsIgnoreCase ( articleId ) ) {
                            return i;
                        }
                    }
                }
            }
        }
        catch ( Exception e ) {
            e.printStackTrace ();
        }
        // article not found
        return -1;
    }

    /**
     * Searches the favorites list held by FavoriteHtmlJsonManager with a case-sensitive match.
     * When nothing matches it returns 0, the same value as a match at the first position.
     */
    public int getfavoriteArticlePosition ( String articleId ) {
        JSONArray jsonArray = FavoriteHtmlJsonManager.getInstance ( mActivity.get () ).getmJsonData ();

        for ( int i = 0; i < jsonArray.length (); i++ ) {
            try {
                if ( ( (JSONObject) jsonArray.get ( i ) ).getString ( ITEM_ID_KEY ).equals ( articleId ) ) {
                    return i;
                }
            }
            catch ( JSONException e ) {
                e.printStackTrace ();
            }
        }
        return 0;
    }

    /**
     * Wraps the page fetch with a callback that first merges the page into mJsonArray and then
     * tells the handler. A non-null callback string selects MSG_ARTICLE_FETCH_SUCCESS and travels
     * in the bundle; otherwise MSG_INCREMENTAL_FETCH_SUCCESS is sent. Both carry the category id
     * under CAT_ID, and a null response or body sends MSG_INCREMENTAL_FETCH_FAILED.
     */
    public void incrementalFetch ( final Activity activity, final Handler handler, final String jsonId,
                    final int mOffset, final int mNextOffset, final String callback ) {

        HttpCallback httpCallback = new HttpCallback () {

            @Override
            public void callback ( int id, HttpResponse response ) {

                if ( response != null && response.response != null ) {
                    addIncrementalFetchData ( jsonId, response.response );
                    Message message = new Message ();
                    Bundle bundle = new Bundle ();
                    if ( callback != null ) {
                        message.what = MSG_ARTICLE_FETCH_SUCCESS;
                        bundle.putString ( "callback", callback );
                    }
                    else {
                        message.what = MSG_INCREMENTAL_FETCH_SUCCESS;
                    }
                    bundle.putString ( CAT_ID, jsonId );
                    message.setData ( bundle );
                    handler.sendMessage ( message );
                }
                else {
                    handler.sendEmptyMessage ( MSG_INCREMENTAL_FETCH_FAILED );
                }
            }
        };
        incrementalFetchArticles ( activity, handler, jsonId, mOffset, mNextOffset, httpCallback );
    }

    public void incrementalFetchArticles ( final Activity activity, final Handler handler, final String jsonId,
                    final int mOffset, final int mNextOffset, HttpCallback httpCallback ) {
        incrementalFetchArticles ( activity, handler, jsonId, mOffset, mNextOffset, httpCallback, false );
    }

    /**
     * Builds the page URL by filling the more-articles path with the net id, category id, start
     * offset and next offset, then downloads it. No JsonDownloadParams is passed, so downloadData
     * builds the default failure handling with cache restore and retry.
     */
    public void incrementalFetchArticles ( final Activity activity, final Handler handler, final String jsonId,
                    final int mOffset, final int mNextOffset, HttpCallback httpCallback, boolean invokeHttpWaitCallback ) {

        String baseUrl = ConfigurationManager.getBaseAppUrl ( activity );
        String url = baseUrl
                        + activity.getString ( R.string.get_more_articles_path, mUrlManager.getNetId (), jsonId,
                                        mOffset,
                                        mNextOffset );
        downloadData ( activity, handler, null, url, MSG_INCREMENTAL_FETCH, httpCallback, invokeHttpWaitCallback );

    }

    /**
     * This method return all categories and its subcats list.
     * 
     * @param catID
     * @return
     * @throws Exception
     */
    public List<JSONObject> getMergerdJsonArray ( String catID ) throws Exception {

        List<JSONObject> jsonArray = new ArrayList<> ();
        JSONObject jsonObj = getJsonObjectForId ( ModelFactory.getModelInstance ( mActivity.get () ).getJsonArray (),
                        Integer.parseInt ( catID ) );

        mergeJsonArray ( catID, jsonArray, jsonObj );

        return jsonArray;
    }


    /**
     * Pre-order walk: a category's own articles are appended before each subcat's, one subcat
     * after another. For example, cat 5 with [a,b] and a subcat 7 with [c] gives [a,b,c]. A
     * category missing its own article key or "subcats" throws out to the caller.
     */
    private List<JSONObject> mergeJsonArray(String catID, List<JSONObject> jsonArray, JSONObject jsonObj) throws Exception {
        if (jsonObj != null) {

            JSONArray tempArray = jsonObj.getJSONArray(catID);
            Utility.appendToJsonArray(jsonArray, tempArray, null, null);

            for (int i = 0; i < jsonObj.getJSONArray(SUBCATS).length(); i++) {
                JSONObject subCatsJsonObject = jsonObj.getJSONArray(SUBCATS).optJSONObject(i);
                if (subCatsJsonObject != null) {
                    mergeJsonArray(subCatsJsonObject.optString(CID), jsonArray, subCatsJsonObject);
                }
            }
        }

        return jsonArray;
    }
    /**
     * Top-level lookup only. It returns null when the category is absent or lacks an array under
     * its id; a non-numeric id throws NumberFormatException.
     */
    public JSONArray getArticlesJsonArrayByCatID(String catID) {
        JSONArray artclesArray = null;
        try {
            JSONObject jsonObj = getJsonObjectForId(ModelFactory.getModelInstance(mActivity.get()).getJsonArray(), Integer.parseInt(catID));

            if (jsonObj != null) {
                artclesArray = jsonObj.getJSONArray(catID);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return artclesArray;
    }
    
    /**
     * Copies the first lastArticle objects into a new array. Reading past the end throws
     * JSONException, which ends the copy, so asking for 30 from a 12-item array returns all 12.
     */
    public JSONArray getSpecifiedArticles ( JSONArray jsonArray, int lastArticle ) {

        JSONArray articlesJsonArray = new JSONArray ();

        for ( int i = 0; i < lastArticle; i++ ) {
            try {
                articlesJsonArray.put ( jsonArray.getJSONObject ( i ) );
            }
            catch ( JSONException e ) {
                e.printStackTrace ();
                break;
            }
        }
        return articlesJsonArray;
    }

    /**
     * Works on mJsonArray, not the model's array, and any exception, including a null mJsonArray,
     * is logged and the page dropped. A top-level object holding jsonId as a key gets the new
     * articles appended directly. Otherwise putJsonArray searches the top level and one level of
     * subcats by cid.
     */
    public void addIncrementalFetchData ( String jsonId, String jsonArray ) {
        try {
            // find the top level category holding the jsonId articles
            int jsonObjectPosition = -1;
            for ( int i = 0; i < mJsonArray.length (); i++ ) {
                if ( ( (JSONObject) mJsonArray.get ( i ) ).has ( jsonId ) ) {
                    jsonObjectPosition = i;
                    break;
                }
            }

            mIncrementallyFetchedJson = new JSONArray ( jsonArray );

            if ( jsonObjectPosition == -1 ) {
                putJsonArray ( mIncrementallyFetchedJson, mJsonArray, jsonId );
            }

            else {
                for ( int j = 0; j < mIncrementallyFetchedJson.length (); j++ ) {
                    ( (JSONObject) mJsonArray.get ( jsonObjectPosition ) ).getJSONArray ( jsonId ).put (
                                    mIncrementallyFetchedJson.getJSONObject ( j ) );
                }
            }
        }
        catch ( Exception e ) {
            e.printStackTrace ();
        }
    }

    /**
     * Every network request in this class goes through here. A null activity ends the call without
     * any message or callback. Failure params from jsonDownloadParams win; otherwise a set with
     * cache restore and retry is built for this exact request. The task runs on the shared
     * AsyncTask pool and is recorded in mAsyncTasks.
     */
    private void downloadData ( final Activity activity, final Handler handler,
                    final JsonDownloadParams jsonDownloadParams, String urlString, final int type,
                    final HttpCallback httpCallback, boolean invokeHttpWaitCallback ) {

        mActivity = new WeakReference<> ( activity );
        if ( null == mActivity || null == mActivity.get () ) {
            return;
        }

        HttpRequest request = new HttpRequest ();
        request.url = urlString;
        request.method = 1;


        HttpTask httpTask = new HttpTask ( type, httpCallback, Utility.getUserAgent ( mActivity.get () ), handler,
                        mActivity.get (),
                        invokeHttpWaitCallback );
        if ( null != jsonDownloadParams && null != jsonDownloadParams.getFailureParams () ) {
            httpTask.setFailureParams ( jsonDownloadParams.getFailureParams () );
        }
        else {
            httpTask.setFailureParams (
                            getJsonDownloadFailureParams ( activity, handler, jsonDownloadParams, urlString, type,
                                            httpCallback, invokeHttpWaitCallback ) );
        }
        httpTask.executeOnExecutor ( AsyncTask.THREAD_POOL_EXECUTOR, request );
        mAsyncTasks.add ( httpTask );

    }

    /**
     * Builds the failure handling for one request. The wait callback restores the JSON from the
     * file cache, rebuilds the active template if one is stored, and sends MSG_JSON_ARRAY_RESTORED
     * to the handler. The retry callback repeats downloadData with the same arguments, so each
     * retry builds its own failure params again unless the caller supplied them.
     */
    private HttpFailureParams getJsonDownloadFailureParams ( final Activity activity, final Handler handler,
                    final JsonDownloadParams jsonDownloadParams, final String urlString, final int type,
                    final HttpCallback httpCallback, final boolean invokeHttpWaitCallback ) {

        HttpFailureParams jsonDownloadFailureParams = new HttpFailureParams ();

        boolean jsonCacheExist = FileManager.isCatCacheDataExist ( mActivity.get () );

        // Cancel on wait timeout only when cached category data exists.
        jsonDownloadFailureParams.setCancelOnWaitTimeout ( jsonCacheExist );

        HttpFailureCallback waitCallback = new HttpFailureCallback () {

            @Override
            public void callback ( HttpResponse response, long waitDuration ) {
                // Passes a null handler so restoreFromCache sends nothing; this callback sends the
                // single restored message only after the templates are rebuilt.
                restoreFromCache ( null );
                String activeTemplate = FileManager.getTemplateFile ( TemplateManager.ACTIVE_TEMPLATE, mActivity.get () );
                if ( !TextUtils.isEmpty ( activeTemplate ) ) {
                    try {
                        TemplateManager.getInstance ( mActivity.get () )
                                        .constructTemplates ( activeTemplate );
                    }
                    catch ( Exception e ) {
                        e.printStackTrace ();
                    }
                }
                handler.sendEmptyMessage ( MSG_JSON_ARRAY_RESTORED );
            }
        };
        jsonDownloadFailureParams.setWaitCallback ( waitCallback );

        HttpFailureCallback retryCallback = new HttpFailureCallback () {
            @Override
            public void callback ( HttpResponse response, long waitDuration ) {
                downloadData ( activity, handler, jsonDownloadParams, urlString, type, httpCallback,
                                invokeHttpWaitCallback );
            };
        };
        jsonDownloadFailureParams.setRetryCallback ( retryCallback );

        return jsonDownloadFailureParams;
    }

    private void downloadData ( final Activity activity, final Handler handler,
                    final JsonDownloadParams jsonDownloadParams, String urlString, int type,
                    final HttpCallback httpCallback ) {
        downloadData ( activity, handler, jsonDownloadParams, urlString, type, httpCallback, false );
    }

    /**
     * The callback parses the body and reads "json" as an array, or wraps a single object. A
     * background task writes that array to a cache file named after the first element's cid, then
     * sends MSG_CAT_FETCH_SUCCESS with the callback string and the cid. It does not merge into
     * mJsonArray. If the body is not a JSON object, nothing is sent.
     */
    private HttpCallback jsonCatDownlodCallback ( final Handler handler, final String callback ) {

        HttpCallback httpCallback = new HttpCallback () {
            // Fields of the anonymous callback, so the background task can fill cid and
            // onPostExecute can read it. cid stays null when the array is empty or its first
            // element has no cid.
            String cid = null;

            JSONArray tempArray = new JSONArray ();

            @Override
            public void callback ( int id, HttpResponse response ) {
                if ( response != null && response.response != null ) {

                    JSONObject tempJsonObject;
                    try {
                        tempJsonObject = new JSONObject ( response.response );
                        try {
                            tempArray = tempJsonObject.getJSONArray ( JSON );
                        }
                        catch ( JSONException e1 ) {
                            // A single object under "json" is wrapped, so both response shapes are
                            // saved the same way.
                            tempArray.put ( tempJsonObject.get ( JSON ) );
                        }

                        new AsyncTask<Void, Void, Void> () {

                            @Override
                            protected Void doInBackground ( Void... params ) {
                                try {
                                    if ( tempArray != null && tempArray.length () != 0 ) {
                                        JSONObject jsonObject = (JSONObject) tempArray.get ( 0 );
                                        cid = Integer.toString ( jsonObject.getInt ( CID ) );
                                        FileManager.saveJsonIncrementalDataFile ( tempArray.toString (),
                                                        mActivity.get (), cid );
                                    }
                                }
                                catch ( JSONException e ) {
                                    e.printStackTrace ();
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute ( Void result ) {
                                if ( handler != null ) {
                                    Message message = new Message ();
                                    message.what = FileSystemJsonManager.MSG_CAT_FETCH_SUCCESS;
                                    Bundle bundle = new Bundle ();
                                    bundle.putString ( "callback", callback );
                                    bundle.putString ( FileSystemJsonManager.CAT_ID, cid );
                                    message.setData ( bundle );
                                    handler.sendMessage ( message );
                                }
                            }
                        }.executeOnExecutor ( AsyncTask.THREAD_POOL_EXECUTOR );
                    }
                    catch ( JSONException e1 ) {
                        e1.printStackTrace ();
                    }
                }
            }
        };
        return httpCallback;
    }

    /**
     * Reloads user settings from cache, then downloads the home category parsed from the home page
     * URL, asking for image caching when the home URL calls for it. contentOnLaunch decides the
     * scope: null or "none"/"latest" fetches the home category, any other string fetches all
     * categories, and a list also fetches each listed non-home category separately. With list
     * ["3","7"] and home "3", category 7 gets its own request. Any other type starts nothing, and
     * any exception is logged and starts nothing.
     */
    public void startJsonDownload ( Handler handler ) {
        Log.d ( "REFRESHED", "startJsonDownload() is called" );
        try {
            UserSettingManager.getInstance ( mActivity.get () ).restoreFromCache ( null );
            UserSettings userSettings = UserSettingManager.getInstance ( mActivity.get () ).getUserSettings ();
            String homeCategory = Utility.getCatIDfromURL ( PreferencesManager.instance ( mActivity.get () )
                            .getHomePageUrl () );
            boolean cacheImages = Utility.shouldCacheImages ( PreferencesManager.instance ( mActivity.get () )
                            .getHomePageUrl () );
            JsonDownloadParams jsonDownloadParams = new JsonDownloadParams ( homeCategory, null,
                            MSG_JSON_OBJECT_DOWNLOADED, cacheImages );
            // A non-empty preloadImages list marks this a multi-category download and becomes the
            // id list that startPreloadImages reads later.
            if ( userSettings.preloadImages != null && userSettings.preloadImages.size () > 0 ) {
                jsonDownloadParams.setMultiCatDownload ( true );
                mAllDownloadCatIds = userSettings.preloadImages;
            }

            if ( userSettings.contentOnLaunch == null ) {
                ModelFactory.getModelInstance ( mActivity.get () ).downloadSaveJsonData ( mActivity.get (), handler,
                                jsonDownloadParams );
            }
            else if ( userSettings.contentOnLaunch instanceof String ) {
                String contentOnLaunch = (String) userSettings.contentOnLaunch;
                // any value other than "none" or "latest" downloads all categories
                if ( !contentOnLaunch.equalsIgnoreCase ( "none" ) && !contentOnLaunch.equalsIgnoreCase ( "latest" ) ) {
                    ModelFactory.getModelInstance ( mActivity.get () ).downloadSaveJsonData ( mActivity.get (),
                                    handler, jsonDownloadParams.setCategory ( DOWNLOAD_ALL_JSONS ) );
                }
                else {
                    ModelFactory.getModelInstance ( mActivity.get () ).downloadSaveJsonData ( mActivity.get (),
                                    handler, jsonDownloadParams );
                }
            }
            else if ( userSettings.contentOnLaunch instanceof ArrayList ) {
                ArrayList<String> contentOnLaunchCats = (ArrayList<String>) userSettings.contentOnLaunch;
                ModelFactory.getModelInstance ( mActivity.get () ).downloadSaveJsonData ( mActivity.get (), handler,
                                jsonDownloadParams );
                // download the remaining launch categories separately
                for ( int i = 0; i < contentOnLaunchCats.size (); i++ ) {
                    if ( !homeCategory.equalsIgnoreCase ( contentOnLaunchCats.get ( i ) ) ) {
                        ModelFactory.getModelInstance ( mActivity.get () ).downloadSaveSpecifiedCatJsonData (
                                        mActivity.get (), contentOnLaunchCats.get ( i ), null, null );
                    }
                }
            }
        }
        catch ( Exception e ) {
            e.printStackTrace ();
        }
    }

    /**
     * Chooses the URL from the params. A category with no explicit article size uses
     * settings.fetch as the count after offset 0. An explicit size uses that count. With neither,
     * the plain category URL is used, and a null category requests only the skeleton. For category
     * "12" and fetch 30 the format argument is "12/0/30" when the separator is "/". Preview mode
     * appends "?preview=true". The category is parsed with parseInt, so a non-numeric value
     * throws.
     */
    @Override
    public void downloadSaveJsonData ( Activity activity, Handler handler, JsonDownloadParams jsonDownloadParams ) {
        boolean isPreviewModeOn = Utility.isPreviewMode ( activity );
        String queryParams = isPreviewModeOn ? "?preview=true" : "";
        String urlString;
        String baseUrl = ConfigurationManager.getBaseAppUrl ( activity );
        UserSettings settings = UserSettingManager.getInstance ( mActivity.get () ).getUserSettings ();

        if ( null != jsonDownloadParams.getCategory () ) {
            if ( settings != null && settings.fetch != null && jsonDownloadParams.getFetchArticleSize () == -1 ) {
                urlString = baseUrl
                                + mActivity.get ().getString ( R.string.json_object_url, mUrlManager.getNetId (), Integer
                                                .parseInt ( jsonDownloadParams.getCategory () )
                                                + File.separator
                                                // Offset value i.e 0 in below url
                                                + 0 + File.separator + settings.fetch ) + queryParams;
            }
            else if ( jsonDownloadParams.getFetchArticleSize () != -1 ) {
                // use the requested number of articles
                urlString = baseUrl
                                + mActivity.get ().getString ( R.string.json_object_url, mUrlManager.getNetId (), Integer
                                                .parseInt ( jsonDownloadParams.getCategory () )
                                                + File.separator
                                                // Offset value i.e 0 in below
                                                // url
                                                + 0
                                                + File.separator
                                                + jsonDownloadParams.getFetchArticleSize () ) + queryParams;
            }
            else {
                urlString = baseUrl
                                + mActivity.get ().getString ( R.string.json_object_url, mUrlManager.getNetId (), Integer
                                                .parseInt ( jsonDownloadParams.getCategory () ) )
                                + queryParams;
            }
        }
        else {
            // only skeleton request
            urlString = baseUrl + mActivity.get ().getString ( R.string.json_skeleton_url, mUrlManager.getNetId () )
                            + queryParams;
        }
        downloadData ( activity, handler, jsonDownloadParams, urlString, JSON_DATA_DOWNLOAD_REQUEST_ID,
                        jsonObjectDownlodCallback ( handler, jsonDownloadParams ) );
    }

    @Override
    public void downloadSaveSpecifiedCatJsonData ( Activity activity, String jsonId, Handler handler, String callback ) {
        boolean isPreviewModeOn = Utility.isPreviewMode ( activity );
        String queryParams = isPreviewModeOn ? "?preview=true" : "";
        String urlString;
        String baseUrl = ConfigurationManager.getBaseAppUrl ( activity );
        urlString = baseUrl
                        + mActivity.get ().getString ( R.string.json_object_url, mUrlManager.getNetId (),
                                        Integer.parseInt ( jsonId ) ) + queryParams;

        downloadData ( activity, null, null, urlString, JSON_DATA_CAT_DOWNLOAD_REQUEST_ID,
                        jsonCatDownlodCallback ( handler, callback ) );
    }

    /**
     * The callback drops the response, with no message, when it or its body is null or the
     * activity is gone or finishing.
     */
    private HttpCallback jsonObjectDownlodCallback ( final Handler handler, final JsonDownloadParams jsonDownloadParams ) {
        HttpCallback callback = new HttpCallback () {

            @Override
            public void callback ( int id, HttpResponse response ) {

                if ( null == response || null == response.response || null == mActivity.get ()
                                || mActivity.get ().isFinishing () ) {
                    return;
                }

                handleJsonResponse ( response, jsonDownloadParams, handler );
            }
        };

        return callback;
    }

    /**
     * Parses on a new thread. A response object with "skeleton" has its "json" categories, as an
     * array or a single object, merged into mJsonArray by cid. A response that fails that parse is
     * read as a bare skeleton array instead. The merged arrays are set on the model and saved,
     * then on the UI thread the code either starts image preloading, when the params ask for the
     * progress bar, or reports the download directly.
     */
    private void handleJsonResponse ( final HttpResponse response, final JsonDownloadParams jsonDownloadParams,
                    final Handler handler ) {

        new Thread ( new Runnable () {

            @Override
            public void run () {

                try {
                    mJsonArray = mJsonArray != null ? mJsonArray : new JSONArray ();

                    JSONArray jsonArray = null;
                    try {
                        mJsonObject = new JSONObject ( response.response );
                        mJSONSkeletonArray = mJsonObject.getJSONArray ( SKELETON );

                        try {
                            jsonArray = mJsonObject.getJSONArray ( JSON );

                        }
                        catch ( JSONException e1 ) {
                            jsonArray = new JSONArray ();
                            jsonArray.put ( mJsonObject.get ( JSON ) );

                        }
                        if ( null != mJsonArray ) {
                            for ( int i = 0; i < jsonArray.length (); ++i ) {
                                checkToAddCategory ( jsonArray.getJSONObject ( i ) );
                            }
                        }

                    }
                    catch ( JSONException e1 ) {
                        // response holds only the skeleton array
                        mJSONSkeletonArray = new JSONArray ( response.response );

                    }

                    ModelFactory.getModelInstance ( mActivity.get () ).setJsonArray ( mJsonArray );
                    ModelFactory.getModelInstance ( mActivity.get () ).setJSONSkeletonArray ( mJSONSkeletonArray );
                    saveJsonData ( jsonDownloadParams );
                }
                catch ( JSONException e ) {
                    e.printStackTrace ();
                }

                // Runs even when parsing failed, so the caller still gets its completion path,
                // though the arrays may be unchanged.
                mActivity.get ().runOnUiThread ( new Runnable () {

                    @Override
                    public void run () {
                        if ( jsonDownloadParams.isDisplayProgressBar () ) {
                            try {
                                startPreloadImages ( handler, jsonDownloadParams );
                            }
                            catch ( JSONException e ) {
                                e.printStackTrace ();
                            }
                        }
                        else {
                            notifyJsonObjectDownloaded ( handler, jsonDownloadParams );
                        }
                    }
                } );
            }
        } ).start ();
    }

    /**
     * Replaces the first entry whose cid text matches, so cid 5 and cid "5" count as equal.
     * Otherwise it appends. An entry that cannot be read ends the scan, and the object is then
     * appended.
     */
    private void checkToAddCategory ( JSONObject jsonObject ) {
        boolean isCategoryFound = false;
        try {

            for ( int i = 0; i < mJsonArray.length (); i++ ) {
                if ( jsonObject.get ( CID ).toString ()
                                .equals ( mJsonArray.getJSONObject ( i ).get ( CID ).toString () ) ) {
                    mJsonArray.put ( i, jsonObject );
                    isCategoryFound = true;
                    break;
                }
            }
        }

        catch ( Exception e ) {
            e.printStackTrace ();
        }

        if ( !isCategoryFound ) {
            mJsonArray.put ( jsonObject );
        }

    }

    /**
     * On a first download, meaning no category cache exists, it writes the skeleton file, all
     * category files and the temp copies, after wiping the data directory for an all-category
     * download. Once a cache exists, it refreshes the temp copies and writes only the requested
     * category's object. For a null category, getCategoryJSONByCatID returns an empty array
     * because its parse failure is caught.
     */
    private void saveJsonData ( JsonDownloadParams jsonDownloadParams ) {
        if ( !FileManager.isCatCacheDataExist ( mActivity.get () ) ) {
            if ( DOWNLOAD_ALL_JSONS.equals ( jsonDownloadParams.getCategory () ) ) {
                FileManager.deleteJsonData ( mActivity.get () );
            }
            FileManager.saveJsonIncrementalDataFile ( mJSONSkeletonArray.toString (), mActivity.get (), SKELETON );
            Utility.saveJsonArray ( mActivity.get (), mJsonArray );
            FileManager.saveJsonDataToTemp ( mJSONSkeletonArray.toString (), mJsonArray.toString (), mActivity.get () );
        }

        else {
            FileManager.saveJsonDataToTemp ( mJSONSkeletonArray.toString (), mJsonArray.toString (), mActivity.get () );
            Utility.saveCategoryJsonArray ( mActivity.get (),
                            getCategoryJSONByCatID ( mJsonArray, jsonDownloadParams.getCategory () ),
                            jsonDownloadParams.getCategory () );
        }

        // Record the download timestamps
        TimeStampChecker.instance ( mActivity.get () ).saveTimestamp ( "3", DOWNLOAD_ALL_JSONS );
        TimeStampChecker.instance ( mActivity.get () ).saveTimestamp ( "5", DOWNLOAD_ALL_JSONS );

    }

    /**
     * Marks caching in progress, then caches off the calling thread. The no-argument Handler binds
     * to the calling thread's Looper, so this must run on a thread that has one;
     * startPreloadImages reaches it from the UI thread after a download. In background mode the
     * images-done message does not notify, because startCachingImages has already sent it. A
     * caching failure is forwarded to the caller's handler.
     */
    private void cacheCategoriesData ( final Handler handler, final JsonDownloadParams jsonDownloadParams,
                    final JSONArray jsonArray ) {
        setCachingInProgress ( true );
        final Handler cachingHandler = new Handler () {

            public void handleMessage ( android.os.Message msg ) {

                if ( msg.what == MSG_CAT_IMAGES_DOWNLOADED ) {
                    if ( !jsonDownloadParams.isBackgroundImageCaching () ) {
                        notifyJsonObjectDownloaded ( handler, jsonDownloadParams );
                    }
                }
                else if ( msg.what == MSG_CAT_IMAGES_DOWNLOADED_FAILED ) {
                    handler.sendEmptyMessage ( msg.what );
                }
            };
        };

        new AsyncTask<Void, Void, Void> () {

            @Override
            protected Void doInBackground ( Void... params ) {
                Log.d ( "APPLAUNCHTIME", "JSON Downloaded" );

                if ( jsonDownloadParams.isCacheImages () ) {
                    startCachingImages ( jsonArray, cachingHandler, jsonDownloadParams );
                }
                else {
                    // When images are not wanted, completion is reported at once from this
                    // background thread.
                    notifyJsonObjectDownloaded ( handler, jsonDownloadParams );
                }
                return null;
            }

            @Override
            protected void onPostExecute ( Void result ) {
                Log.d ( "JSON Caching", "Caching complete" );
            }
        }.executeOnExecutor ( AsyncTask.THREAD_POOL_EXECUTOR );
    }

    /**
     * Rebuilds the preload id list from the comma list in preferences, trimming spaces, so "12,
     * 15" gives ["12","15"]. Each id that has a root in the model's skeleton gets its backup file
     * copied into the JSON data directory when the backup directory exists. Each id without a root
     * is removed from the downloaded list instead.
     */
    private void restoreCats () {
        mAllDownloadCatIds = new ArrayList<> ();
        String catsArrayString = PreferencesManager.instance ( mActivity.get () ).getAllCatsDownloaded ();
        if ( catsArrayString != null && !TextUtils.isEmpty ( catsArrayString ) ) {
            mAllDownloadCatIds = Arrays.asList ( catsArrayString.split ( "\\s*,\\s*" ) );
        }

        if ( mAllDownloadCatIds != null && mAllDownloadCatIds.size () > 0 ) {
            for ( int i = 0; i < mAllDownloadCatIds.size (); i++ ) {
                String rootCat = Utility.getRootCatOfJSONArray ( mAllDownloadCatIds.get ( i ),
                                ModelFactory.getModelInstance ( mActivity.get () ).getJSONSkeletonArray () );
                if ( rootCat != null ) {
                    if ( FileManager.getBackupJsonDataDirectory ( mActivity.get () ) != null &&
                                    FileManager.getBackupJsonDataDirectory ( mActivity.get () ).exists () ) {
                        File srcDir = new File ( FileManager.getBackupJsonDataDirectory ( mActivity.get () ).getPath () +
                                        File.separator + mAllDownloadCatIds.get ( i ) );
                        File destDir = new File (
                                        FileManager.getJsonDataDirectory ( mActivity.get () ).getPath () +
                                                        File.separator + mAllDownloadCatIds.get ( i ) );
                        try {
                            FileUtils.copyFile ( srcDir, destDir );
                        }
                        catch ( IOException e ) {
                            e.printStackTrace ();
                        }
                    }
                }
                else {
                    Utility.removeDowloadedCat ( mActivity.get (), mAllDownloadCatIds.get ( i ) );
                }
            }
        }
    }

    /**
     * Sets the orientation through a new DownloadManager first. With a listener set, only the
     * listener is told. Otherwise the handler gets the params' message code, with the category as
     * obj and the params' URL under JSONURL.
     */
    private void notifyJsonObjectDownloaded ( Handler handler, JsonDownloadParams jsonDownloadParams ) {

        DownloadManager downloadManager = new DownloadManager ( mActivity.get () );
        downloadManager.setOrientation ();
        if ( mDownloadListner != null ) {
            // notify the listener that the download completed
            mDownloadListner.onDownload ( 3, 0, null );
        }
        else {
            // preparing message to send to handler for complete JSON object
            // download and its caching got completed.
            Message msg = new Message ();
            msg.what = jsonDownloadParams.getMessage ();
            msg.obj = jsonDownloadParams.getCategory ();
            Bundle data = new Bundle ();
            data.putString ( JSONURL, jsonDownloadParams.getUrl () );
            msg.setData ( data );
            handler.sendMessage ( msg );
        }
    }

    /**
     * Returns up to jsonCount further categories as JSON text and moves the shared cursor past
     * them. With 12 categories and the cursor at 5, a call for 4 returns indices 5 to 8 and leaves
     * the cursor at 9; once it reaches 12, each call returns "[]".
     */
    public String getCategoryJsonData ( int jsonCount ) {
        JSONArray tempJsonArray = new JSONArray ();
        try {
            for ( int i = 0; i < jsonCount; i++ ) {

                if ( mCategoriesJsonCount < mJsonArray.length () ) {
                    tempJsonArray.put ( mJsonArray.get ( mCategoriesJsonCount ) );
                    mCategoriesJsonCount++;
                }
                else {
                    break;
                }

            }
        }
        catch ( JSONException e ) {
            e.printStackTrace ();
        }

        return tempJsonArray.toString ();
    }

    public int getJsonArraySize () {
        return mJsonArray.length ();
    }

    /**
     * Finds the top-level object holding catID as a key and writes that articles array to the temp
     * store on every call before returning it. It returns null when no object holds the key.
     */
    public JSONArray getCategoryBy ( String catID ) {
        try {
            for ( int i = 0; i < mJsonArray.length (); i++ ) {
                JSONObject jsonObject = (JSONObject) mJsonArray.get ( i );
                if ( jsonObject.has ( catID ) ) {
                    FileManager.saveDataToTemp ( catID, jsonObject.getJSONArray ( catID ).toString (), mActivity.get () );
                    return jsonObject.getJSONArray ( catID );
                }
            }
        }
        catch ( JSONException e ) {
            e.printStackTrace ();
        }
        return null;
    }

    /**
     * Returns a one-element array holding the category with that id at any depth, or an empty
     * array. On a subcat hit the subtree search runs a second time to take its result. Any
     * exception, including a non-numeric id, ends the search with what was found so far, which is
     * empty.
     */
    public JSONArray getCategoryJSONByCatID ( JSONArray jsonArray, String catID ) {
        JSONArray secondLevelFinalJSONArray = new JSONArray ();

        try {
            for ( int i = 0; i < jsonArray.length (); i++ ) {
                JSONObject jsonObject = (JSONObject) jsonArray.get ( i );
                int secondLevelID = jsonObject.getInt ( CID );
                if ( secondLevelID == Integer.parseInt ( catID ) ) {
                    JSONObject firstLevelJsonObject = (JSONObject) jsonArray.get ( i );
                    secondLevelFinalJSONArray = secondLevelFinalJSONArray.put ( firstLevelJsonObject );
                    break;
                }

                else {
                    if ( jsonObject.optJSONArray ( SUBCATS ) != null ) {
                        if ( getCategoryJSONByCatID ( jsonObject.optJSONArray ( SUBCATS ), catID ).length () > 0 ) {
                            secondLevelFinalJSONArray = getCategoryJSONByCatID ( jsonObject.optJSONArray ( SUBCATS ),
                                            catID );
                            break;
                        }
                    }
                }
            }
        }
        catch ( Exception e ) {
            e.printStackTrace ();
        }
        return secondLevelFinalJSONArray;
    }

    /**
     * Depth-first check by integer cid. An exception on any element, such as a missing cid or a
     * non-numeric id, ends the check with false even if a later element would match.
     */
    public boolean isCatExist ( JSONArray jsonArray, String catID ) {
        try {
            for ( int i = 0; i < jsonArray.length (); i++ ) {
                JSONObject jsonObject = (JSONObject) jsonArray.get ( i );
                int secondLevelID = jsonObject.getInt ( CID );
                if ( ( secondLevelID == Integer.parseInt ( catID ) ) ||
                                ( jsonObject.optJSONArray ( SUBCATS ) != null &&
                                                isCatExist ( jsonObject.optJSONArray ( SUBCATS ), catID ) ) ) {
                    return true;
                }

            }
        }
        catch ( Exception e ) {
            e.printStackTrace ();
        }

        return false;
    }

    /**
     * Replaces mJsonArray with the first element of each cached category file and reloads the
     * skeleton from its own file. Files are ordered by each name's index in the skeleton's cid
     * list. Names not in that list, including "skeleton", get -1 and sort first in listing order,
     * because the sort is stable. With cids [7,3] and files "3","skeleton","7", the order is
     * skeleton, 7, 3. An unreadable skeleton leaves the listing order.
     */
    public void restoreFromCache ( Handler handler ) {
        Object tempObject;

        File jsonFile = FileManager.getJsonDataDirectory ( mActivity.get () );
        File files[] = jsonFile.listFiles ();
        // File.listFiles gives no guaranteed order: the files are put in the skeleton's order
        final List<String> order = new ArrayList<> ();
        try {
            JSONArray skeleton = new JSONArray ( FileManager.getJsonFile ( new File ( jsonFile, SKELETON ) ) );
            for ( int i = 0; i < skeleton.length (); i++ ) {
                order.add ( skeleton.getJSONObject ( i ).optString ( CID ) );
            }
        }
        catch ( Exception e ) {
            e.printStackTrace ();
        }
        Arrays.sort ( files, new Comparator<File> () {
            @Override
            public int compare ( File a, File b ) {
                // Index differences stay small because they are bounded by the list size, so the
                // subtraction cannot overflow.
                return order.indexOf ( a.getName () ) - order.indexOf ( b.getName () );
            }
        } );

        JSONArray tempArray = new JSONArray ();
        // Every file except "skeleton" holds an array whose first element is a category object.
        // Files that fail to parse are skipped, and the array is still marked downloaded.
        for ( int i = 0; i < files.length; i++ ) {
            try {
                if ( files[ i ].getName ().equalsIgnoreCase ( SKELETON ) ) {
                    mJSONSkeletonArray = new JSONArray ( FileManager.getJsonFile ( files[ i ] ) );
                    ModelFactory.getModelInstance ( mActivity.get () ).setJSONSkeletonArray ( mJSONSkeletonArray );
                }
                else {
                    tempObject = new JSONArray ( FileManager.getJsonFile ( files[ i ] ) ).get ( 0 );
                    tempArray.put ( tempObject );
                }

            }
            catch ( JSONException e ) {
                e.printStackTrace ();
            }
        }
        mJsonArray = tempArray;
        ModelFactory.getModelInstance ( mActivity.get () ).setJsonArray ( mJsonArray );

        // Marked even if some files failed to parse, so the flag only means a restore ran.
        setJsonArrayDownloaded ( true );

        if ( handler != null ) {
            handler.sendEmptyMessage ( MSG_JSON_ARRAY_RESTORED );

        }
    }

    /**
     * This method downloads all json images. Before caching checks for is
     * caching already in progress
     * 
     * @param activity
     * @param handler
     */
    public void cacheJsonImages ( Activity activity, Handler handler ) {

        if ( null == mActivity || null == mActivity.get () ) {
            mActivity = new WeakReference<> ( activity );
        }

        if ( !Utility.isNetworkAvailable ( activity ) ) {
            return;
        }

        if ( isCachingInProgress () ) {
            return;
        }
        if ( PreferencesManager.instance ( activity ).isJsonImagesCached () ) {
            // json images already cached
            return;
        }
        else {

            UserSettings userSettingsModel = UserSettingManager.getInstance ( mActivity.get () ).getUserSettings ();
            if ( userSettingsModel.preloadImages != null && userSettingsModel.preloadImages.size () > 0 ) {
                JsonDownloadParams jsonDownloadParams = new JsonDownloadParams ( DOWNLOAD_ALL_JSONS, null,
                                MSG_JSON_OBJECT_DOWNLOADED, true ).setMultiCatDownload ( true );
                mAllDownloadCatIds = userSettingsModel.preloadImages;
                try {
                    startPreloadImages ( handler, jsonDownloadParams );
                }
                catch ( JSONException e ) {
                    e.printStackTrace ();
                }
            }
        }

    }

    /**
     * Requests the category's latest articles. On a body, addCategory replaces that category's
     * article array, the handler gets MSG_REFRESH_CAT_SUCCESS with the id as obj, and the listener
     * is told. A null response or body sends MSG_REFRESH_CAT_FAILED.
     */
    public void refreshCategory ( final Activity activity, final Handler handler, final String jsonId ) {

        Log.d ( "REFRESHED", "refreshCategory() got called" );
        mUrlManager = UrlManager.getInstance ( activity );

        String urlString;
        String baseUrl = ConfigurationManager.getBaseAppUrl ( activity );
        urlString = baseUrl
                        + activity.getString ( R.string.refresh_cat_url, mUrlManager.getNetId (), jsonId );

        HttpCallback callback = new HttpCallback () {

            @Override
            public void callback ( int id, HttpResponse response ) {
                if ( response != null && response.response != null ) {
                    addCategory ( jsonId, response.response );
                    Message message = new Message ();
                    message.obj = jsonId;
                    message.what = MSG_REFRESH_CAT_SUCCESS;
                    handler.sendMessage ( message );

                    if ( mDownloadListner != null ) {
                        mDownloadListner.onDownload ( 5, 1, jsonId );
                    }
                }
                else {
                    handler.sendEmptyMessage ( MSG_REFRESH_CAT_FAILED );
                }
            }
        };
        downloadData ( activity, handler, null, urlString, MSG_REFRESH_CATEGORY, callback );

    }

    /**
     * This method used to refresh the category with latest articles. This
     * method will save the category timestamp and cache the article images
     * after downloading latest articles.
     * 
     * @param activity
     * @param handler
     * @param jsonId
     */
    public void refreshCategoryUponRefresh ( final Activity activity, final Handler handler, final String jsonId ) {
        Log.d ( "REFRESHED", "refreshCategoryUponRefresh() got called" );
        mUrlManager = UrlManager.getInstance ( activity );
        String urlString;
        String baseUrl = ConfigurationManager.getBaseAppUrl ( activity );
        urlString = baseUrl
                        + activity.getString ( R.string.refresh_cat_url, mUrlManager.getNetId (), jsonId );

        HttpCallback callback = new HttpCallback () {

            @Override
            public void callback ( int id, HttpResponse response ) {
                if ( response != null && response.response != null ) {
                    addCategory ( jsonId, response.response );
                    // add timeStamp
                    TimeStampChecker.instance ( mActivity.get () ).saveTimestamp ( "5", jsonId );

                    Message message = new Message ();
                    message.obj = jsonId;
                    message.what = MSG_REFRESH_CAT_SUCCESS_FOR_REFRESH;
                    handler.sendMessage ( message );

                    if ( mDownloadListner != null ) {
                        mDownloadListner.onDownload ( 5, 1, jsonId );
                    }

                    // Runs after the success message; it does nothing when preferences already
                    // mark the images cached or caching is still in progress.
                    cacheJsonImages ( activity, handler );
                }
                else {
                    handler.sendEmptyMessage ( MSG_REFRESH_CAT_FAILED );
                }
            }
        };

        downloadData ( activity, handler, null, urlString, MSG_REFRESH_CATEGORY, callback );

    }

    /**
     * Restores the model's array from the file cache first if it is empty. It then finds the
     * category anywhere in the tree and replaces, rather than appends to, its article array under
     * key. When the category is not found, the parsed response is dropped.
     */
    private void addCategory ( String key, String json ) {
        Log.d ( "REFRESHED", "addCategory() got called" );

        try {
            if ( ModelFactory.getModelInstance ( mActivity.get () ).getJsonArray () == null ) {
                restoreFromCache ( null );
            }

            JSONObject jsonDataForModifyingCategory = getJsonDataForMerging (
                            ModelFactory.getModelInstance ( mActivity.get () ).getJsonArray (), key, true );
            // here jsonString will come from the server in JSON format
            JSONArray jsonArray = new JSONArray ( json );

            if ( jsonDataForModifyingCategory != null ) {
                jsonDataForModifyingCategory.put ( key, jsonArray );
            }
        }
        catch ( JSONException e ) {
            e.printStackTrace ();
        }
    }

    /**
     * The first listener wins; later calls are ignored while one is set, and nothing in this class
     * clears it.
     */
    public void setDownloadListener ( DownloadListener catListener ) {
        if ( mDownloadListner == null ) {
            mDownloadListner = catListener;
        }
    }

    /**
     * Reads the template name from the first article of the category. "articles" selects
     * articles_tmpl, "article" selects article_tmpl, and any other view type gives null. When no
     * array is passed, the category is found in the model's tree and used only if its cid equals
     * jsonId. A jsonId of -1 or a missing template key returns null.
     */
    public String getZerothTemplate ( int jsonId, String typeOfView, JSONArray jsonArray, String articleID ) {
        JSONObject tempJsonObject = null;
        String templateName = null;

        if ( jsonId == -1 ) {
            return templateName;
        }

        try {

            if ( jsonArray == null ) {
                boolean shouldIterateSubCat = true;
                tempJsonObject = getJsonDataForMerging (
                                ModelFactory.getModelInstance ( mActivity.get () ).getJsonArray (), jsonId + "",
                                shouldIterateSubCat );
                if ( tempJsonObject != null ) {
                    // means the Category with given cid is found in current
                    // JSON

                    if ( tempJsonObject.getInt ( CID ) == jsonId ) {
                        jsonArray = tempJsonObject.getJSONArray ( jsonId + "" );
                    }
                }
            }

            if ( jsonArray != null && jsonArray.length () > 0 ) {
                tempJsonObject = jsonArray.optJSONObject ( 0 );

                if ( tempJsonObject != null ) {
                    if ( typeOfView.equalsIgnoreCase ( "articles" ) ) {
                        templateName = tempJsonObject.getString ( "articles_tmpl" );
                    }
                    else if ( typeOfView.equalsIgnoreCase ( "article" ) ) {
                        templateName = tempJsonObject.getString ( "article_tmpl" );
                    }
                }
            }
        }
        catch ( JSONException e ) {

            e.printStackTrace ();
        }

        return templateName;

    }

    public String getArticleTemplateName ( JSONObject jsobObject ) throws JSONException {
        return jsobObject.getString ( "article_tmpl" );
    }

    /**
     * Looks up only when jsonArray is null; a caller-supplied array is not read and null is
     * returned. The category is searched in mJsonArray, and an out-of-range position throws
     * JSONException, which gives null.
     */
    public String getTemplateName ( int jsonID, String typeOfView, JSONArray jsonArray, int currentItemPosition ) {
        JSONObject tempJsonObject;
        String templateName = null;

        if ( jsonID == -1 ) {
            return templateName;
        }

        if ( jsonArray == null ) {
            boolean shouldIterateSubCat = true;
            try {
                tempJsonObject = getJsonDataForMerging ( mJsonArray, jsonID + "", shouldIterateSubCat );
                if ( tempJsonObject != null ) {
                    // means the Category with given cid is found in current
                    // JSON
                    int cid = tempJsonObject.getInt ( CID );
                    if ( cid == jsonID ) {
                        jsonArray = tempJsonObject.getJSONArray ( jsonID + "" );
                    }

                    JSONObject jsonObject = (JSONObject) jsonArray.get ( currentItemPosition );

                    templateName = (String) jsonObject.get ( "article_tmpl" );

                }
            }
            catch ( JSONException e ) {
                e.printStackTrace ();
            }
        }

        return templateName;
    }

    public String getArticleIDFromPosition ( int CurrentItemPosition, int jsonID ) {
        JSONArray jsonArray;
        JSONObject tempJsonObject;
        String articleID = "";

        boolean shouldIterateSubCat = true;
        try {
            // This searches mJsonArray, not the model array. It returns "" when the category is not
            // found or the lookup throws JSONException.
            tempJsonObject = getJsonDataForMerging ( mJsonArray, jsonID + "", shouldIterateSubCat );
            jsonArray = tempJsonObject == null ? null : tempJsonObject.getJSONArray ( tempJsonObject.getInt ( CID ) + "" );

            if ( jsonArray != null && jsonArray.length () > 0 ) {
                // A position past the end throws JSONException, so the caller gets "".
                JSONObject jsonObject = (JSONObject) jsonArray.get ( CurrentItemPosition );
                articleID = jsonObject.getString ( ITEM_ID_KEY );
            }
        }
        catch ( JSONException e ) {
            e.printStackTrace ();
        }

        return articleID;

    }

    /**
     * Deletes the temp data, then runs cleanup, which also drops the singleton.
     */
    @Override
    public void deleteAll () {
        FileManager.deleteTempData ( mActivity.get () );
        cleanup ();

    }

    @Override
    public JSONArray getJsonArray () {
        return mJsonArray;
    }

    /**
     * Keeps mJsonString in step with the array assigned here.
     */
    @Override
    public void setJsonArray ( JSONArray jsonArray ) {
        this.mJsonArray = jsonArray;
        setJsonString ( mJsonArray );
    }

    @Override
    public String getJsonString () {
        return mJsonString;
    }

    /**
     * Stores the array's text, or null for a null array.
     */
    @Override
    public void setJsonString ( JSONArray jsonString ) {

        if ( jsonString != null ) {
            this.mJsonString = jsonString.toString ();
        }
        else {
            this.mJsonString = null;
        }
    }

    @Override
    public JSONArray getJSONSkeletonArray () {
        return mJSONSkeletonArray;
    }

    @Override
    public void setJSONSkeletonArray ( JSONArray jsonArray ) {
        this.mJSONSkeletonArray = jsonArray;
    }

    @Override
    public JSONObject getJsonObject () {
        return mJsonObject;
    }

    @Override
    public void setJsonObject ( JSONObject jsonObject ) {
        this.mJsonObject = jsonObject;

    }

    public boolean isSwipePagePreparing () {
        return swipePagePreparing;
    }

    public void setSwipePagePreparing ( boolean swipePagePreparing ) {
        this.swipePagePreparing = swipePagePreparing;
    }

    /**
     * The caching runnable sets a static flag on GarlalixCruzActivity. When there are categories,
     * it caches them with a new cacher that reports to cachingHandler. With none, it restores the
     * saved categories, signals completion unless in background mode, and starts a cacher with no
     * data or handler. Background mode signals completion at once and runs the runnable after 3
     * seconds on a one-thread scheduled executor; otherwise another static flag is set and it runs
     * on the UI thread.
     */
    private void startCachingImages ( final JSONArray jsonArray, final Handler cachingHandler,
                    final JsonDownloadParams downloadParams ) {

        Runnable imageCacher = new Runnable () {

            @Override
            public void run () {

                GarlalixCruzActivity.mInvokeCatDownloadCallback = true;

                boolean displayProgressBar = downloadParams.isDisplayProgressBar ();
                if ( jsonArray != null && jsonArray.length () > 0 ) {
                    mCatJsonDataCacher = new JsonDataCacher ( mActivity.get () );
                    mCatJsonDataCacher.startJsonDataCache ( jsonArray, mJSONSkeletonArray, cachingHandler, downloadParams.setDisplayProgressBar ( displayProgressBar ), false );
                }
                else {
                    restoreCats ();
                    if ( !downloadParams.isBackgroundImageCaching () ) {
                        cachingHandler.sendEmptyMessage ( MSG_CAT_IMAGES_DOWNLOADED );
                    }
                    mCatJsonDataCacher = new JsonDataCacher ( mActivity.get () );
                    {
                        mCatJsonDataCacher.startJsonDataCache ( null, mJSONSkeletonArray, null, downloadParams, true );
                    }
                }
            }
        };

        if ( downloadParams.isBackgroundImageCaching () ) {
            cachingHandler.sendEmptyMessage ( MSG_CAT_IMAGES_DOWNLOADED );
            try {
                ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor ( 1 );
                Thread cacherThread = new Thread ( imageCacher );
                cacherThread.setPriority ( Thread.MIN_PRIORITY );
                executor.schedule ( cacherThread, 3, TimeUnit.SECONDS );
            }
            catch ( Exception e ) {
            }
        }
        else {
            GarlalixCruzActivity.sConsumeEvent = true;
            mActivity.get ().runOnUiThread ( imageCacher );
        }
    }

    public boolean isCachingInProgress () {
        return mCachingInProgress;
    }

    public void setCachingInProgress ( boolean cachingInProgress ) {
        this.mCachingInProgress = cachingInProgress;
    }

    /**
     * Collects the object of each preload id found anywhere in mJsonArray and fills mCatJsonMap
     * with its text. The id "skeleton" only sets a flag. An id that is not found ends the call
     * with no message unless background caching is on, where it is skipped. For ids
     * ["12","skeleton","99"] with 99 missing, background mode caches [cat 12]. Caching starts only
     * when something was found and none is running; otherwise completion is reported directly.
     */
    public void startPreloadImages ( Handler handler, JsonDownloadParams jsonDownloadParams ) throws JSONException {

        final JSONArray downloadCatJsonArray = new JSONArray ();
        boolean isSkeleton = false;
        mCatJsonMap.clear ();
        for ( int i = 0; i < mAllDownloadCatIds.size (); i++ ) {
            if ( mJsonArray != null && isCatExist ( mJsonArray, mAllDownloadCatIds.get ( i ) ) ) {
                downloadCatJsonArray.put ( getCategoryJSONByCatID ( mJsonArray, mAllDownloadCatIds.get ( i ) ).get ( 0 ) );
                mCatJsonMap.put ( mAllDownloadCatIds.get ( i ),
                                getCategoryJSONByCatID ( mJsonArray, mAllDownloadCatIds.get ( i ) ).get ( 0 ).toString () );
            }
            else if ( SKELETON.equalsIgnoreCase ( mAllDownloadCatIds.get ( i ) ) ) {
                isSkeleton = true;
            }
            else {
                if ( !jsonDownloadParams.isBackgroundImageCaching () ) {
                    return;
                }
            }
        }

        if ( ( downloadCatJsonArray.length () > 0 || isSkeleton ) && !isCachingInProgress () ) {

            cacheCategoriesData ( handler, jsonDownloadParams, downloadCatJsonArray );
        }
        else {
            notifyJsonObjectDownloaded ( handler, jsonDownloadParams );
        }

    }

    /**
     * Returns the live map itself, which the next startPreloadImages clears and refills.
     */
    public HashMap<String, String> getDownloadedCatJson () {
        return mCatJsonMap;
    }

    /**
     * Appends the flattened articles of each category into the caller's list. One map is passed to
     * every append call, so the duplicate filter state spans all categories. A failing category is
     * logged and skipped. The list is sorted only when a sorting key is set.
     */
    public void getSwipeArticlesFor ( SwipeCategoryInfo swipeCategoriesInfo, List<JSONObject> jsonArray )
                    throws Exception {
        Map<String, Boolean> setofItemIds = new HashMap<> ();
        for ( int i = 0; i < swipeCategoriesInfo.categoryIdArray.size (); i++ ) {
            try {
                List<JSONObject> catJsonArray = getMergerdJsonArray ( swipeCategoriesInfo.categoryIdArray.get ( i ) );
                if ( catJsonArray != null && catJsonArray.size () > 0 ) {
                    Utility.appendToJsonArray ( jsonArray, catJsonArray, swipeCategoriesInfo.duplicateFilterKey,
                                    setofItemIds );
                }
            }
            catch ( Exception e ) {
                e.printStackTrace ();
            }

        }
        if ( swipeCategoriesInfo.sortingKey != null ) {
            sortJSONArticles ( jsonArray, swipeCategoriesInfo );
        }

    }

    /**
     * Collections.sort is stable, so articles that compare equal keep their merged order.
     */
    private void sortJSONArticles ( List<JSONObject> jsonArray, SwipeCategoryInfo swipeCategoriesInfo ) {
        Collections.sort ( jsonArray,
                        new SortingComparator ( swipeCategoriesInfo.sortingKey, swipeCategoriesInfo.sortingKeyType,
                                        swipeCategoriesInfo.sortingOrder ) );
    }

    /**
     * Orders articles by the text of one key. Only the "string" type, or a null type, is compared;
     * any other type returns 0, so the stable sort leaves the merged order untouched.
     */
    private class SortingComparator implements Comparator<JSONObject> {

        /**
         * An int -1 used to flip the order; inside this class it hides the outer String constant
         * of the same name.
         */
        public static final int MINUS_ONE = -1;

        private String mKey;

        private String mType;

        private String mOrder;

        SortingComparator ( String key, String type, String order ) {
            mKey = key;
            mType = type;
            mOrder = order;
        }

        /**
         * optString gives "" for a missing key, so those articles come first in ascending order.
         * The comparison is by character, so "10" sorts before "9". "desc" in any case negates the
         * result.
         */
        private int compareString ( JSONObject object1, JSONObject object2 ) {
            String content1 = object1.optString ( mKey );
            String content2 = object2.optString ( mKey );
            int order = 1;
            if ( mOrder.equalsIgnoreCase ( "desc" ) ) {
                order = MINUS_ONE;
            }
            return content1.compareTo ( content2 ) * order;
        }

        @Override
        public int compare ( JSONObject object1, JSONObject object2 ) {
            if ( mType == null || mType.equalsIgnoreCase ( "string" ) ) {
                return compareString ( object1, object2 );
            }
            else {
                // Not implementedyet
                return 0;
            }
        }
    }

    /**
     * Rebuilds the file cache from the temp copies. A temp array becomes mJsonArray through
     * setJsonArray, the JSON data directory is wiped, and the category files are rewritten. A temp
     * skeleton replaces mJSONSkeletonArray and its file, without being set on the model. Any
     * exception logs both raw strings and leaves whatever steps already ran.
     */
    public void restoreFromTemp () {
        String jsonArrayString = null;
        String jsonSkeletonString = null;
        try {
            jsonArrayString = FileManager.getTempJsonData ( mActivity.get () );
            jsonSkeletonString = FileManager.getTempJsonSkeleton ( mActivity.get () );
            if ( jsonArrayString != null ) {
                Log.d ( getClass ().getSimpleName (), "Restoring json data from Temp to JsonData folder" );
                setJsonArray ( new JSONArray ( jsonArrayString ) );
                FileManager.deleteJsonData ( mActivity.get () );
                Utility.saveJsonArray ( mActivity.get (), mJsonArray );
            }
            if ( jsonSkeletonString != null ) {
                Log.d ( getClass ().getSimpleName (), "Restoring skeleton data from Temp to JsonData folder" );
                mJSONSkeletonArray = new JSONArray ( jsonSkeletonString );
                FileManager.saveJsonIncrementalDataFile ( mJSONSkeletonArray.toString (), mActivity.get (), SKELETON );
            }
        }
        catch ( Exception e ) {
            Log.d ( getClass ().getSimpleName () + " Restore", "Exception during restoring json" );
            Log.d ( getClass ().getSimpleName () + " Restore", "Json data is: " + jsonArrayString );
            Log.d ( getClass ().getSimpleName () + " Restore", "Skeleton data is: " + jsonSkeletonString );
            e.printStackTrace ();
        }
    }

    /**
     * Takes the category id from the callback URL and reads two query parameters. "deleteImages"
     * defaults to true, and any value other than "true", in any case, turns it off; "callback"
     * holds the script callback name. A malformed URL leaves deleteImages true and callback null.
     * When images are deleted, removal waits for the deletion callback and happens only if the
     * category file exists; otherwise nothing is removed and no callback runs.
     */
    public void archiveCategory ( final Activity activity, String callbackUrl ) {
        final String catId = Utility.getCatIDfromURL ( callbackUrl );
        boolean deleteImages = true;
        String callback = null;
        Map<String, String> queryParams = new HashMap<> ();
        try {
            URL url = new URL ( callbackUrl );
            queryParams = Utility.parseUrl ( url.getQuery () );
            if ( queryParams.containsKey ( "deleteImages" ) ) {
                deleteImages = Boolean.parseBoolean ( queryParams.get ( "deleteImages" ) );
            }
            else {
                deleteImages = true;
            }
        }
        catch ( MalformedURLException e ) {
            e.printStackTrace ();
        }
        catch ( UnsupportedEncodingException e ) {
            e.printStackTrace ();
        }
        callback = queryParams.get ( "callback" );
        final String finalCallback = callback;
        if ( deleteImages ) {
            JSONArray jsonArray = null;
            File jsonFile = new File ( FileManager.getJsonDataDirectory ( activity ).getPath () + File.separator
                            + catId );
            try {
                if ( jsonFile.exists () ) {
                    jsonArray = new JSONArray ( FileManager.getJsonFile ( jsonFile ) );
                    JsonDataCacher jsonCacher = new JsonDataCacher ( mActivity.get () );
                    jsonCacher.extractAllImages ( jsonArray, new IImageDeletion () {

                        @Override
                        public void onImageDeletionComplete () {
                            removeCategory ( activity, catId, finalCallback );
                        }
                    } );
                }
            }
            catch ( JSONException e ) {
                e.printStackTrace ();
            }
        }
        else {
            removeCategory ( activity, catId, finalCallback );
        }

    }

    /**
     * activity must be a GarlalixCruzActivity. The archive callback always reports "true".
     */
    private void removeCategory ( Activity activity, String catId, String callback ) {
        // Removes the stored JSON before the downloaded-list entry, and only then runs the script
        // callback.
        deleteCategoryJson ( activity, catId );
        Utility.removeDowloadedCat ( activity, catId );
        ( (GarlalixCruzActivity) activity ).callArchiveCallback ( activity.getString ( R.string.js_cat_archive_callback,
                        callback, "true" ) );
    }

    /**
     * Removes only a top-level category with that cid from the temp copy and from mJsonArray,
     * refreshing mJsonString, then deletes the category file. The temp copy is rewritten with a
     * null skeleton argument. Subcategories with that id are left in place.
     */
    private void deleteCategoryJson ( Activity activity, String catId ) {
        String jsonArrayString = FileManager.getTempJsonData ( mActivity.get () );
        if ( jsonArrayString != null ) {
            try {
                JSONArray jsonArray = new JSONArray ( jsonArrayString );
                for ( int i = 0; i < jsonArray.length (); i++ ) {
                    JSONObject jsonObject = (JSONObject) jsonArray.get ( i );
                    int secondLevelID = jsonObject.getInt ( CID );
                    if ( secondLevelID == Integer.parseInt ( catId ) ) {
                        jsonArray.remove ( i );
                        break;
                    }
                }
                FileManager.saveJsonDataToTemp ( null, jsonArray.toString (), activity );
            }
            catch ( JSONException e ) {
                e.printStackTrace ();
            }
        }

        try {
            for ( int i = 0; i < mJsonArray.length (); i++ ) {
                JSONObject jsonObject = (JSONObject) ( mJsonArray.get ( i ) );
                int secondLevelID = jsonObject.getInt ( CID );
                if ( secondLevelID == Integer.parseInt ( catId ) ) {
                    mJsonArray.remove ( i );
                    break;
                }
            }
            setJsonString ( mJsonArray );
        }
        catch ( JSONException e ) {
            e.printStackTrace ();
        }

        // delete the category json file
        File jsonFile = new File ( FileManager.getJsonDataDirectory ( activity ).getPath () + File.separator + catId );
        if ( jsonFile.exists () ) {
            jsonFile.delete ();
        }
    }

    /**
     * Removes the first top-level entry whose cid text matches the object's, then refreshes
     * mJsonString. An unreadable entry ends the scan.
     */
    private void checkToDeleteCategory ( JSONObject jsonObject ) {
        try {

            for ( int i = 0; i < mJsonArray.length (); i++ ) {
                if ( jsonObject.get ( CID ).toString ()
                                .equals ( mJsonArray.getJSONObject ( i ).get ( CID ).toString () ) ) {
                    mJsonArray.remove ( i );
                    break;
                }
            }
            setJsonString ( mJsonArray );
        }

        catch ( Exception e ) {
            e.printStackTrace ();
        }

    }

    /**
     * Called by JsonDataCacher.extractAllImages once a category's images are deleted;
     * archiveCategory uses it to remove the category only after that point.
     */
    public interface IImageDeletion {
        public void onImageDeletionComplete ();
    }

}
