package com.garlalix.defaultapp.io;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import com.androidquery.util.AQUtility;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.MergerManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.manager.UrlManager;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the user's favourites (a JSON array of article objects with "item_id"), caches them in the
 * Favourites folder under md5(base url + favourite_json_url) and builds the favourites page
 * (template type 5).
 */
public class FavoriteHtmlJsonManager {

    private static final String TAG = FavoriteHtmlJsonManager.class.getSimpleName();
    private static final String ITEM_ID = "item_id";
    /** Template type of the favourites page. */
    private static final int FAVORITES_TYPE = 5;

    private static FavoriteHtmlJsonManager sFavoriteHtmlJsonManager;

    private WeakReference<Activity> mActivity;
    private JSONArray mJsonData;
    private String mSourceUrl;
    private MergerManager.MergeListener mMergeListener;
    private HttpTask mFavoritesTask;

    private FavoriteHtmlJsonManager(Activity activity) {
        mActivity = new WeakReference<Activity>(activity);
    }

    /**
     * The first instance is filled from the favourites cache when one exists.
     */
    public static FavoriteHtmlJsonManager getInstance(Activity activity) {
        if (sFavoriteHtmlJsonManager == null) {
            sFavoriteHtmlJsonManager = new FavoriteHtmlJsonManager(activity);
            sFavoriteHtmlJsonManager.restoreFromCache();
        } else if (activity != null) {
            sFavoriteHtmlJsonManager.mActivity = new WeakReference<Activity>(activity);
        }
        return sFavoriteHtmlJsonManager;
    }

    public JSONArray getmJsonData() {
        return mJsonData;
    }

    public void setmJsonData(JSONArray jsonData) {
        mJsonData = jsonData;
    }

    /**
     * The favourites URL on the content server; its md5 is also the cache file name.
     */
    private String getFavoriteUrl() {
        Activity activity = mActivity.get();
        return ConfigurationManager.getBaseAppUrl(activity)
                + activity.getString(R.string.favourite_json_url,
                UrlManager.getInstance(activity).getNetId(), GarlalixCruzActivity.uniqueId);
    }

    public boolean isFavoriteCacheExists() {
        File favFile = new File(FileManager.getFavouritesDirectory(mActivity.get()),
                AQUtility.getMD5Hex(getFavoriteUrl()));
        return favFile.exists();
    }

    /**
     * Reads the cached favourites into memory; leaves them as they are when there is no cache.
     */
    public void restoreFromCache() {
        if (mActivity.get() == null || !isFavoriteCacheExists()) {
            return;
        }
        String data = FileManager.getFavouritesFile(mActivity.get());
        if (data != null) {
            try {
                mJsonData = new JSONArray(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the favourites held in memory to the cache file.
     */
    public void saveFavJsondata() {
        if (mJsonData != null) {
            FileManager.cacheFavouritesFile(getFavoriteUrl(), mJsonData.toString(), mActivity.get());
        }
    }

    public boolean isFavoriteExists(String itemId) {
        int length = mJsonData == null ? 0 : mJsonData.length();
        for (int i = 0; i < length; i++) {
            try {
                if (mJsonData.getJSONObject(i).getString(ITEM_ID).equalsIgnoreCase(itemId)) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * The request that downloads the user's favourites.
     */
    public HttpTask.HttpRequest ConstructFavoriteReqUrl() {
        HttpTask.HttpRequest request = new HttpTask.HttpRequest();
        request.url = getFavoriteUrl();
        request.method = 1;
        return request;
    }

    /**
     * Keeps the downloaded favourites and caches them. Throws when the response is missing or is
     * not a JSON array.
     */
    public void persistFavorites(HttpTask.HttpResponse response) throws JSONException {
        mJsonData = new JSONArray(response.response);
        saveFavJsondata();
    }

    /**
     * With isStoreFavCall the favourites are only downloaded and cached, after which a pending
     * "is_fav", "del_fav" or "add_fav" request from the bundle is answered from the new cache.
     * Otherwise the favourites page is merged (downloading the favourites first when there is no
     * cache) and handed to the listener as page type 5.
     */
    public void constructFavoritesTemplate(MergerManager.MergeListener listener, final boolean isStoreFavCall,
                                           final Bundle bundle, Handler handler) {
        if (!isStoreFavCall) {
            mMergeListener = listener;
            mSourceUrl = bundle == null ? null : bundle.getString("url_from_webviewHelper");
            if (isFavoriteCacheExists()) {
                if (mJsonData == null) {
                    restoreFromCache();
                }
                mergeFavoritesPage();
                return;
            }
        }
        downloadFavorites(new HttpTask.HttpCallback() {
            @Override
            public void callback(int requestId, HttpTask.HttpResponse response) {
                mFavoritesTask = null;
                try {
                    persistFavorites(response);
                } catch (Exception e) {
                    Log.d(TAG, "Favorites download failed");
                    e.printStackTrace();
                }
                if (isStoreFavCall) {
                    answerPendingRequest(bundle);
                } else {
                    mergeFavoritesPage();
                }
            }
        }, handler);
    }

    /**
     * Downloads the favourites again and hands the merged page to the fetch listener.
     */
    public void refreshFavorites(final MergerManager.FetchListener fetchListener) {
        downloadFavorites(new HttpTask.HttpCallback() {
            @Override
            public void callback(int requestId, HttpTask.HttpResponse response) {
                mFavoritesTask = null;
                try {
                    persistFavorites(response);
                    List<WebviewDto> dtos = createFavoritesPage();
                    fetchListener.onFetch(dtos.size(), dtos);
                } catch (Exception e) {
                    e.printStackTrace();
                    fetchListener.onFetch(0, "Favorites could not be refreshed");
                }
            }
        }, null);
    }

    public void onDestroy() {
        if (mFavoritesTask != null) {
            mFavoritesTask.cancel(true);
            mFavoritesTask = null;
        }
        mMergeListener = null;
    }

    private void downloadFavorites(HttpTask.HttpCallback callback, Handler handler) {
        Activity activity = mActivity.get();
        mFavoritesTask = new HttpTask(0, callback, Utility.getUserAgent(activity), handler, activity);
        mFavoritesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ConstructFavoriteReqUrl());
    }

    /**
     * Answers the favourite request that waited for the favourites cache (see
     * GarlalixCruzActivity.createMessageObject).
     */
    private void answerPendingRequest(Bundle bundle) {
        if (bundle == null || !bundle.containsKey("option")
                || !(mActivity.get() instanceof GarlalixCruzActivity)) {
            return;
        }
        GarlalixCruzActivity activity = (GarlalixCruzActivity) mActivity.get();
        String option = bundle.getString("option");
        String itemId = bundle.getString(ITEM_ID);
        String callback = bundle.getString("callback");
        WebView webView = (WebView) bundle.getSerializable("webview_type");
        if ("is_fav".equals(option)) {
            activity.updateIsFavFromCache(itemId, callback, webView);
        } else if ("del_fav".equals(option)) {
            activity.updateDelFavoriteToCache(itemId, callback, webView);
        } else if ("add_fav".equals(option)) {
            activity.updateAddFavoriteToCache(itemId, callback, webView);
        }
    }

    private void mergeFavoritesPage() {
        new AsyncTask<Void, Void, List<WebviewDto>>() {
            @Override
            protected List<WebviewDto> doInBackground(Void... params) {
                return createFavoritesPage();
            }

            @Override
            protected void onPostExecute(List<WebviewDto> dtos) {
                if (mMergeListener == null) {
                    return;
                }
                if (dtos.isEmpty()) {
                    mMergeListener.onMergeFaild("No favorites template");
                } else {
                    mMergeListener.onMergeFinished(FAVORITES_TYPE, dtos);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Merges the favourites into the favourites template named by the page URL's "pageName".
     * The list is empty when there is no such template.
     */
    private List<WebviewDto> createFavoritesPage() {
        List<WebviewDto> dtos = new ArrayList<WebviewDto>();
        String pageName = null;
        String queryParamJson = null;
        if (mSourceUrl != null) {
            pageName = Uri.parse(mSourceUrl).getQueryParameter("pageName");
            try {
                queryParamJson = new Gson().toJson(Utility.parseUrl(new URL(mSourceUrl).getQuery()));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        TemplateManager templateManager = TemplateManager.getInstance(mActivity.get());
        Template template = templateManager.getTemplateBy(FAVORITES_TYPE, pageName);
        if (template == null) {
            return dtos;
        }
        JSONArray jsonArray = mJsonData == null ? new JSONArray() : mJsonData;
        String mergedData = templateManager.getMergedData(template, jsonArray.toString());
        WebviewDto webviewDto = new WebviewDto();
        webviewDto.mergedTemplateData = templateManager.setOIPParams(queryParamJson, mergedData);
        webviewDto.jsonData = jsonArray.toString();
        webviewDto.jsonArray = jsonArray;
        webviewDto.templateName = template.name;
        webviewDto.templateType = FAVORITES_TYPE;
        webviewDto.url = mSourceUrl;
        webviewDto.sourceUrl = mSourceUrl;
        dtos.add(webviewDto);
        return dtos;
    }
}
