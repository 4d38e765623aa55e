/*
 * Builds the search-results page. prepareSearchPage records the listener and search URL, then
 * MergerTask fetches JSON results from the URL's "ajax/search/" form. It merges them into the
 * search template with the query parameters and passes the resulting WebviewDto list to the
 * listener. The last URL, response, JSON array and list live on a lazily created singleton that
 * holds the activity weakly. clear() drops that singleton so the next getInstance builds a new
 * one.
 */
package com.garlalix.defaultapp.io.merger.impl;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.manager.BaseManager;
import com.garlalix.defaultapp.manager.DownloadManager;
import com.garlalix.defaultapp.manager.MergerManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Utility;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;

public class SearchHtmlJSONMerger extends BaseManager {

    private WeakReference<Activity> mActivity;
    private JSONArray mJsonArray;
    private ArrayList<WebviewDto> mWebviewDtos = new ArrayList<>();
    private MergerManager.MergeListener mMergeListener;

    private DownloadManager mDownloadManager;
    private String mLastSearchUrl;
    private String mLastSearchResponse;

    /**
     * Shared by every getInstance caller until clear() resets it.
     */
    private static SearchHtmlJSONMerger instance = null;

    public SearchHtmlJSONMerger(Activity activity) {
        this.mActivity = new WeakReference<Activity>(activity);
    }


    /**
     * The activity argument is used only when no instance exists; later calls keep the first
     * activity reference.
     */
    public static SearchHtmlJSONMerger getInstance(Activity activity) {
        if (instance == null) {
            instance = new SearchHtmlJSONMerger(activity);
        }
        return instance;
    }

    /**
     * Before any fetch this returns a new empty array, never null.
     */
    public JSONArray getData(){
        return mJsonArray == null ? new JSONArray() : mJsonArray;
    }

    /**
     * Callers that still hold the old instance keep working on it, but getInstance will not return
     * it again.
     */
    public void clear() {
        mWebviewDtos.clear();
        instance = null;
    }

    /**
     * Clearing first means the listener only ever sees results from this search.
     */
    public void prepareSearchPage(final MergerManager.MergeListener mergeListener, final String url, final Handler handler) {
        mWebviewDtos.clear();
        mMergeListener = mergeListener;
        mLastSearchUrl = url;
        MergerTask mergerTask = new MergerTask();
        mergerTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR);
    }

    /**
     * Returns the same list the task fills and prepareSearchPage clears, not a copy.
     */
    public ArrayList<WebviewDto> getMergedTemplate() {

        return mWebviewDtos;
    }

    /**
     * The search term is the URL-decoded last path segment and overrides any `searchterm` query
     * parameter. Example: path "/ajax/search/red%20shoes" gives "red shoes". String.split drops
     * trailing empty strings, so a path ending in "/" yields the segment before the slash. The
     * DTO's url is the stored search URL, not the ajax URL.
     */
    private WebviewDto getWebviewDto(final URL url, final Template searchTemplate) throws UnsupportedEncodingException {
        WebviewDto webviewDto = new WebviewDto();

        TemplateManager templateManager = TemplateManager.getInstance(mActivity.get());
        String mergedData = templateManager.getMergedData(searchTemplate, mLastSearchResponse);
        Map<String, String> queryMap = Utility.parseUrl(url.getQuery());
        String[] pathSections = url.getPath().split("/");
        String searchName = URLDecoder.decode(pathSections[pathSections.length -1], "UTF-8");
        queryMap.put("searchterm", searchName);
        Gson gson = new Gson();
        String queryParamJson = gson.toJson(queryMap);
        mergedData = templateManager.setOIPParams(queryParamJson, mergedData);
        webviewDto.mergedTemplateData = mergedData;
        webviewDto.jsonData = mLastSearchResponse;
        webviewDto.jsonArray = mJsonArray;
        webviewDto.url = mLastSearchUrl;
        webviewDto.templateName = searchTemplate.name;
        webviewDto.templateType = searchTemplate.type;
        addSearchAnalyticsInfo(webviewDto, mLastSearchUrl);
        return webviewDto;
    }

    /**
     * The analytics term is the text after the last "/" of the stored URL, not decoded.
     */
    protected void addSearchAnalyticsInfo(WebviewDto webviewDto, String url) {
        webviewDto.analyticsInfo.setParam("GarlalixSearchTerm", FilenameUtils.getName(url));
        webviewDto.analyticsInfo.setType("GarlalixSearchDisplay");
    }
    /**
     * Runs the fetch and merge in the background, then hands the list to the listener in
     * onPostExecute.
     */
    class MergerTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            TemplateManager templateManager = TemplateManager.getInstance(mActivity.get());
            Template searchTemplate = templateManager.getSearchTemplate();

            // An empty URL adds no DTO, but the listener is still called with the empty list.
            if (!TextUtils.isEmpty(mLastSearchUrl)) {
                // These defaults are kept when the template does not fetch JSON or the fetch
                // fails.
                mLastSearchResponse = "[]";
                mJsonArray = new JSONArray();

                try {
                    URL url = new URL(mLastSearchUrl.replace("search/", "ajax/search/"));


                    if (searchTemplate.sectionSetting.fetchJson) {
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setConnectTimeout(HttpTask.getTimeout(mActivity.get()));
                        connection.setReadTimeout(HttpTask.getTimeout(mActivity.get()));
                        connection.setRequestMethod("GET");
                        connection.connect();
                        // A non-200 status returns early, so no DTO is built and the listener gets
                        // an empty list.
                        if (connection.getResponseCode() != 200) {
                            return null;
                        }

                        mLastSearchResponse = Utility.convertStreamToString(connection.getInputStream());
                        // A body that is not a JSON array throws here. The raw text is kept in
                        // mLastSearchResponse while mJsonArray stays empty, and no DTO is added.
                        mJsonArray = new JSONArray(mLastSearchResponse);
                    }

                    WebviewDto webviewDto = getWebviewDto(url, searchTemplate);
                    mWebviewDtos.add(webviewDto);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Called after every doInBackground outcome, so the listener is always notified, possibly
         * with an empty list.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // 7: search fragment transaction type
            mMergeListener.onMergeFinished(7, mWebviewDtos);
        }
    }
}
