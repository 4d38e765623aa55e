/*
 * Builds category pages for a web view by merging the model's category JSON into an HTML template
 * and collecting each result as a WebviewDto in mWebviewDtos. createCatPages and
 * createCateorySectionPage each start an AsyncTask on BaseApplication.MAIN_THREAD_EXECUTOR that
 * calls createAndSaveCategoriesPages. That method picks the template and either slices the JSON
 * array into fixed-size pages or merges a single page. The tasks hand mWebviewDtos to their
 * listener in onPostExecute. Orientation and listeners live in fields that must be set before the
 * task runs, and every build clears the one shared result list.
 */
package com.garlalix.defaultapp.io;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.garlalix.defaultapp.cache.JsonDataCacher;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.manager.BaseManager;
import com.garlalix.defaultapp.manager.FileSystemJsonManager;
import com.garlalix.defaultapp.manager.MergerManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.model.ModelFactory;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatHTMLJSONMerger extends BaseManager {

    /**
     * Handed to the merge methods as pathList and exposed by the getters below; the portrait list
     * is used when mOrientation is 0, the landscape list otherwise.
     */
    private ArrayList<String> mPortraitFilePaths = new ArrayList<String>();
    private ArrayList<String> mLandScapePaths = new ArrayList<String>();

    /**
     * Set by calculatePageCount only for the orientation being built, so the other count keeps its
     * previous value.
     */
    private int mLandScapePageCount;
    private int mPotraitPageCount;

    private TemplateManager mTemplateManager;
    private FileSystemJsonManager mJsonManager;

    private JsonDataCacher mJsonDataCacher;

    /**
     * Results of the latest build; emptied at the start of createAndSaveCategoriesPages and by
     * clear(), then passed to the listeners.
     */
    public List<WebviewDto> mWebviewDtos = new ArrayList<WebviewDto>();

    private String mCatId;

    private Template mTemplate;

    /**
     * Held weakly so the merger does not keep the activity alive; get() is called again on each
     * model access.
     */
    private WeakReference<Activity> mActivity;

    private String mMergedTemplate;

    /**
     * Calls setActivity on the shared TemplateManager and FileSystemJsonManager instances each
     * time a merger is constructed.
     */
    public CatHTMLJSONMerger(Activity activity) {
        mActivity = new WeakReference<Activity>(activity);
        mTemplateManager = TemplateManager.getInstance(activity);
        mTemplateManager.setActivity(activity);
        mJsonManager = FileSystemJsonManager.getInstance(activity);
        mJsonDataCacher = new JsonDataCacher(activity);

        mJsonManager.setActivity(activity);
    }

    public ArrayList<String> getPortraitPathList() {
        return mPortraitFilePaths;
    }

    public ArrayList<String> getLandScapePathList() {
        return mLandScapePaths;
    }

    private MergerManager.FetchListener mFetchListener;

    private int mOrientation;

    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
        }
    };

    private MergerManager.MergeListener mMergeListener;

    /**
     * An empty page name falls back to the default "categories" page. The task reads mOrientation
     * and mMergeListener when it runs, so a second call before the first finishes replaces both
     * for the earlier task too.
     */
    public void createCatPages(String tmplatePageName, int orientation, MergerManager.MergeListener listener, String jsonId, String url) {
        if (TextUtils.isEmpty(tmplatePageName)) {
            tmplatePageName = mTemplateManager.getDefalutPageName("categories");
        }
        mOrientation = orientation;
        mMergeListener = listener;
        MergeTask task = new MergeTask();
        task.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, tmplatePageName, jsonId, url);
        mAsyncTasks.add(task);
    }

    private void createAndSaveCategoriesPages(String tmplatePageName, String jsonId, String url) {
        mWebviewDtos.clear();
        mCatId = jsonId;
        // Stored in a field because calculatePageCount and both merge methods read its setting,
        // name and type.
        mTemplate = mTemplateManager.getTemplateBy("categories", tmplatePageName);

        // orientation 0 is portrait, 1 is landscape
        if (mTemplate.setting != null && mTemplate.setting.isPaging) {
            if (mOrientation == 0) {
                mPotraitPageCount = calculatePageCount(0);
                mergeAndSaveTemplates(mPotraitPageCount, "", mTemplate.setting.portraitObjCount, mPortraitFilePaths, url);
            } else {
                mLandScapePageCount = calculatePageCount(1);
                mergeAndSaveTemplates(mLandScapePageCount, "", mTemplate.setting.landScapeObjCount, mLandScapePaths, url);
            }
        } else {
            if (mOrientation == 0) {
                // Without paging the whole category set becomes one page.
                mergeAndSaveTemplate("", mPortraitFilePaths, jsonId, url);
            } else {
                mergeAndSaveTemplate("", mLandScapePaths, jsonId, url);
            }
        }
    }

    /**
     * Builds one WebviewDto and adds nothing if the model has no JSON array. The URL's query
     * string is parsed into a map and serialised by Gson for setOIPParams; a malformed URL leaves
     * queryParamJson null, and the merge still goes on.
     */
    private void mergeAndSaveTemplate(String fileExt, ArrayList<String> pathList, String jsonId, String url) {

        Log.d("PRELOAD", "mergeAndSaveTemplate() got called");

        // get the OIP params
        String queryParamJson = null;

        try {
            URL oURL = new URL(url);
            Map<String, String> myMap = Utility.parseUrl(oURL.getQuery());
            Gson gson = new Gson();
            queryParamJson = gson.toJson(myMap);
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (ModelFactory.getModelInstance(mActivity.get()).getJsonArray() != null) {

            String jsonData;

            // An empty id or "0" selects the full category list: a URL with cached=true uses the
            // model's JSON string as is, any other URL uses the skeleton merge. A non-numeric id
            // makes parseInt throw NumberFormatException, which the calling task catches, and no
            // page is built.
            if (TextUtils.isEmpty(jsonId) || Integer.parseInt(jsonId) == 0) {
                boolean getCached = Uri.parse(url).getBooleanQueryParameter("cached", false);

                if (getCached) {
                    jsonData = ModelFactory.getModelInstance(mActivity.get()).getJsonString();

                } else {
                    JSONArray catJSONArray = ModelFactory.getModelInstance(mActivity.get()).getJsonArray();
                    jsonData = getMergedSkeleton(catJSONArray).toString();
                }
            } else {
                JSONArray jsonArr = ModelFactory.getModelInstance(mActivity.get()).getJsonArray();
                // For a specific id, the manager extracts the data for that category from the full
                // array.
                JSONObject jsonObj = mJsonManager.getJsonDataForMerging(jsonArr, jsonId, true);

                jsonData = jsonObj.toString();
            }

            String mergeData = mTemplateManager.getMergedData(mTemplate, jsonData);

            mergeData = mTemplateManager.setOIPParams(queryParamJson, mergeData);

            WebviewDto webviewDto = new WebviewDto();
            webviewDto.mergedTemplateData = mergeData;
            webviewDto.jsonData = jsonData;
            webviewDto.jsonArray = ModelFactory.getModelInstance(mActivity.get()).getJsonArray();
            webviewDto.templateName = mTemplate.name;
            webviewDto.templateType = mTemplate.type;
            webviewDto.url = url;

            // The category title is always passed as an empty string here.
            addAnalyticsParamsForCategoriesPage(webviewDto, jsonId, "");

            mWebviewDtos.add(webviewDto);
        }
    }

    private void addAnalyticsParamsForCategoriesPage(WebviewDto dto, String catId, String catTitle) {
        dto.analyticsInfo.setParam("GarlalixEventCategoryId",
                catId);
        dto.analyticsInfo.setParam("GarlalixEventCategoryTitle",
                catTitle);
        dto.analyticsInfo.setType("GarlalixCategoryDisplay");

    }

    /**
     * Copies the model's skeleton by re-parsing its string, so the model's array is not modified.
     * Each skeleton entry is replaced by the raw entry with the same "cid", and entries without a
     * match keep their skeleton content. Example: skeleton [{cid:1},{cid:2}] and raw
     * [{cid:2,name:"A"}] give [{cid:1},{cid:2,name:"A"}]. Any JSONException, such as a missing
     * cid, makes the result null.
     */
    public JSONArray getMergedSkeleton(JSONArray jsonArr) {
        JSONArray mergedJsonSkeleton = null;
        try {
            mergedJsonSkeleton = new JSONArray(ModelFactory.getModelInstance(mActivity.get()).getJSONSkeletonArray().toString());
            for (int i = 0; i < mergedJsonSkeleton.length(); i++) {
                for (int j = 0; j < jsonArr.length(); j++) {
                    JSONObject merged_cat_obj = (JSONObject) mergedJsonSkeleton.get(i);
                    JSONObject raw_cat_obj = (JSONObject) jsonArr.get(j);
                    if (merged_cat_obj.getInt("cid") == raw_cat_obj.getInt("cid")) {
                        mergedJsonSkeleton.put(i, raw_cat_obj);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mergedJsonSkeleton = null;
        }

        return mergedJsonSkeleton;
    }

    /**
     * Builds one WebviewDto per page from consecutive slices of the model's array. A malformed URL
     * throws before any page is built. A JSON error stops the loop, but pages already built stay
     * in mWebviewDtos.
     */
    private void mergeAndSaveTemplates(int noOfPages, String fileExt, int objCount, ArrayList<String> pathList, String url) {

        // The file cache is restored first when Utility.shouldCacheImages accepts the stored home
        // page URL.
        if (Utility.shouldCacheImages(PreferencesManager.instance(mActivity.get()).getHomePageUrl())) {
            FileSystemJsonManager.getInstance(mActivity.get()).restoreFromCache(null);
        }

        // get the OIP params
        try {
            URL oURL = new URL(url);
            Map<String, String> myMap = Utility.parseUrl(oURL.getQuery());
            Gson gson = new Gson();
            String queryParamJson = gson.toJson(myMap);

            JSONArray jsonArray = ModelFactory.getModelInstance(mActivity.get()).getJsonArray();
            // Example: 10 objects with objCount 4 give 3 pages holding indices 0–3, 4–7 and 8–9.
            for (int j = 0; j < noOfPages; j++) {
                JSONArray mergedJsonArray = new JSONArray();
                // Page j takes its own slice, stopping at the array's end.
                for (int i = j * objCount; i < jsonArray.length() && i < (j + 1) * objCount; i++) {
                    mergedJsonArray.put(jsonArray.get(i));
                }
                String jsonString = mergedJsonArray.toString();
                String mergeData = mTemplateManager.getMergedData(mTemplate, jsonString);
                mergeData = mTemplateManager.setOIPParams(queryParamJson, mergeData);
                // WebviewDto Object
                WebviewDto webviewDto = new WebviewDto();
                webviewDto.mergedTemplateData = mergeData;
                webviewDto.jsonData = jsonString;
                webviewDto.jsonArray = mergedJsonArray;
                webviewDto.templateName = mTemplate.name;
                webviewDto.templateType = mTemplate.type;
                webviewDto.url = url;

                mWebviewDtos.add(webviewDto);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * get the page count based on the orientation
     */
    private int calculatePageCount(int orientation) {
        // Rounds up: 10 objects at 4 per page is 10/4 = 2 with remainder 2, so 3 pages. The size
        // comes from mJsonManager, while the slicing reads the model's array. A per-page count of
        // 0 throws ArithmeticException, which the calling task's catch absorbs.
        int jsonArraySize = mJsonManager.getJsonArraySize();
        int numberOfObjPerPage = 0;
        if (orientation == 0) {
            numberOfObjPerPage = mTemplate.setting.portraitObjCount;
        } else {
            numberOfObjPerPage = mTemplate.setting.landScapeObjCount;
        }

        int pagecount = jsonArraySize / numberOfObjPerPage;

        int remainder = jsonArraySize % numberOfObjPerPage;
        if (remainder > 0) {
            pagecount++;
        }
        return pagecount;
    }

    /**
     * cleanup() comes from BaseManager; the result list is emptied afterwards.
     */
    public void clear() {
        cleanup();
        mWebviewDtos.clear();
    }

    /**
     * Exceptions are swallowed without logging, and onPostExecute still reports the list, possibly
     * empty.
     */
    private class FetchTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            try {
                createAndSaveCategoriesPages(params[0], params[1], params[2]);
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread. Unlike MergeTask, it reports even when cancelled or when no
            // page was built.
            mFetchListener.onFetch(3, mWebviewDtos);
            super.onPostExecute(result);
        }
    }

    /**
     * Passes pageName, catJsonId and url in the order createAndSaveCategoriesPages expects.
     * Orientation is whatever mOrientation last held, 0 (portrait) if createCatPages was never
     * called.
     */
    public void createCateorySectionPage(String catJsonId, MergerManager.FetchListener fetchListener, int offset, int curruntSize, String pageName, String url) {
        mFetchListener = fetchListener;
        FetchTask task = new FetchTask();
        task.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, pageName, catJsonId, url);
        this.mAsyncTasks.add(task);
    }

    /**
     * Logs any failure and returns null; the outcome is judged only by mWebviewDtos.
     */
    class MergeTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                createAndSaveCategoriesPages(params[0], params[1], params[2]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The listener is called only when the task was not cancelled and at least one page
            // was produced; otherwise the caller gets no callback.
            if (!isCancelled() && mWebviewDtos.size() > 0) {
                mMergeListener.onMergeFinished(3, mWebviewDtos);
            }
        }
    }

}
