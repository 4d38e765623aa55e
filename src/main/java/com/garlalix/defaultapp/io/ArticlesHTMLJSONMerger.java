/*
 * Builds the HTML pages for an article list by slicing its JSON records into pages and merging
 * each slice into an article template through TemplateManager, collecting each result as a
 * WebviewDto in mWebviewDtos. createArticlesPages and createArticlesSectionPage start AsyncTasks
 * on BaseApplication.MAIN_THREAD_EXECUTOR. Both run createAndSaveArticlesPages and then hand the
 * list to a MergeListener or a FetchListener. Records come from FileSystemJsonManager for a
 * category, or from FavTaggedJsonManager when the category id is "0", after an optional download
 * of the items named in the URL. The counts, the page counter and the tag flag are instance state
 * rewritten by each build, so builds on one instance share them.
 */
package com.garlalix.defaultapp.io;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.cache.JsonDataCacher;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.manager.BaseManager;
import com.garlalix.defaultapp.manager.DownloadManager;
import com.garlalix.defaultapp.manager.FileSystemJsonManager;
import com.garlalix.defaultapp.manager.MergerManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.model.ModelFactory;
import com.garlalix.workspace.WorkspaceLoginActivity;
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

/**
 * This class is responsible for creating the HTML pages for the articles. It
 * creates one html page/pages for the articles according to the Template
 * data by merging it with the json data.
 *
 */
public class ArticlesHTMLJSONMerger extends BaseManager {

    private static final String TAG = ArticlesHTMLJSONMerger.class
            .getSimpleName();
    /**
     * Held weakly, so every mActivity.get() below returns null once the activity has been
     * collected.
     */
    private WeakReference<Activity> mActivity;

    private TemplateManager mTemplateManager;
    private FileSystemJsonManager mJsonManager;

    private UserSettingManager mUserSettingManager;
    /**
     * Passed to every mergeAndSaveTemplates call and returned by getPortraitPathList; both
     * orientations pass this same list.
     */
    private ArrayList<String> mPortraitFilePaths = new ArrayList<String>();
    private ArrayList<String> mLandScapePaths = new ArrayList<String>();

    /**
     * Cleared at the start of every build and filled with one WebviewDto per page. Listeners
     * receive this list itself, not a copy, so the next build on this instance empties what they
     * were given.
     */
    public List<WebviewDto> mWebviewDtos = new ArrayList<WebviewDto>();
    /**
     * Read from the "total_records" field of the first record; a build whose first record lacks
     * that field keeps the earlier value.
     */
    private int mTotalRecordCount;
    /**
     * Set to the build's record count, then overwritten by mergeAndSaveTemplates with each page's
     * objCount. After merging it holds the last page's objCount, or 0 when no data was found.
     */
    private int mAvailableRecordCount;
    /**
     * Keeps the full record count of the last build that found data; unlike mAvailableRecordCount
     * it is not rewritten per page.
     */
    private int mCurrentlyAvailableRecordCount;
    private MergerManager.FetchListener mFetchListener;
    private MergerManager.MergeListener mMergeListener;
    /**
     * Static, so it is shared by all instances; MergeTask sets it to the category id before each
     * build.
     */
    public static String sPreviousJsonId;

    /**
     * Page counter seeded from currentSize; each paged page takes the counter + 1000 as the number
     * in its id.
     */
    private int mPotraitPageCount;
    /**
     * True when the category id is "0". Records then come from FavTaggedJsonManager and the page
     * type is 8.
     */
    private boolean mIsTagArticles =false;

    /**
     * Gets the shared managers for the activity and gives them this activity; JsonDataCacher and
     * DownloadManager are constructed with it, but the instances are not kept.
     */
    public ArticlesHTMLJSONMerger(Activity activity) {
        mActivity = new WeakReference<Activity>(activity);

        mTemplateManager = TemplateManager.getInstance(activity);
        mTemplateManager.setActivity(activity);
        mJsonManager = FileSystemJsonManager.getInstance(activity);
        new JsonDataCacher(activity);
        new DownloadManager(activity);
        mJsonManager.setActivity(activity);
        mUserSettingManager = UserSettingManager.getInstance(activity);

    }

    /**
     * Replaces only this merger's own reference; the managers set up in the constructor keep the
     * activity they were given.
     */
    public void setActivity(Activity activity) {
        mActivity = new WeakReference<Activity>(activity);
    }

    public ArrayList<String> getPortraitPathList() {
        return mPortraitFilePaths;
    }

    public ArrayList<String> getLandScapePathList() {
        return mLandScapePaths;
    }

    /**
     * set total record count
     */
    private void setTotalRecordCount(int count) {
        this.mTotalRecordCount = count;
    }

    /**
     * @return the total number of article records
     */
    public int getTotalRecordCount() {
        return mTotalRecordCount;
    }

    /**
     * set available record count
     */
    public void setAvailableRecordCount(int count) {
        this.mAvailableRecordCount = count;
    }

    /**
     * @return the available article count
     */
    public int getAvailableRecordCount() {
        return mAvailableRecordCount;
    }

    /**
     * Creates the pages for all the articles
     */
    public void createArticlesPages(String catJsonId, String articleJsonId,
            MergerManager.MergeListener listener, int currentOffset, int currentSize,
            String pageName,String sourceUrl) {
        // The progress dialog is skipped when either workspace flag is set.
        if (!WorkspaceLoginActivity.mFromWSLogin
                && !GarlalixCruzActivity.mFromWorkspace) {
            Utility.displayProgressDailog(mActivity.get());
        }
        mMergeListener = listener;

        // Any id but "0" is a category and is merged at once. Id "0" means tag articles. With an
        // "items" query parameter those items are downloaded first and the merge starts from the
        // download callback. Without it the merge runs at once and reads the tag's item ids.
        // catJsonId must not be null here.
        if (!catJsonId.equals("0")) {
            mIsTagArticles = false;
            callMergeTask(catJsonId, articleJsonId, currentOffset,
                    currentSize, pageName, sourceUrl);
        } else {
            mIsTagArticles = true;
            String parameter = Uri.parse(sourceUrl).getQueryParameter("items");
            if (parameter != null){
                downloadFavTagItems(catJsonId, articleJsonId, currentOffset, currentSize,
                    pageName, sourceUrl,parameter);
            } else {
                callMergeTask(catJsonId, articleJsonId, currentOffset, currentSize, pageName, sourceUrl);
            }
        }
    }

    private void callMergeTask(String catJsonId, String articleJsonId,
            int currentOffset, int currentSize, String pageName, String sourceUrl) {
        // Each call makes a new task, since an AsyncTask can run only once. The task is tracked in
        // the inherited mAsyncTasks list.
        MergeTask mergeTask = new MergeTask(currentOffset, currentSize,
                pageName, sourceUrl);
        mergeTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR,
                catJsonId, articleJsonId);
        mAsyncTasks.add(mergeTask);
    }

    private void downloadFavTagItems(final String catJsonId, final String articleJsonId, final int currentOffset, final int currentSize,
            final String pageName, final String sourceUrl,final String parameter) {
        HttpTask.HttpCallback callback = getFavoriteItemDownloadCallback( catJsonId,  articleJsonId,  currentOffset,  currentSize,
                 pageName,  sourceUrl,  parameter);
        // The merge is started only from the callback built above, not after this call returns.
        FavTaggedJsonManager.getInstance(mActivity.get()).downloadFavTagItems(parameter, callback);
    }

    private HttpTask.HttpCallback getFavoriteItemDownloadCallback(final String catJsonId, final String articleJsonId,
            final int currentOffset, final int currentSize, final String pageName,
            final String sourceUrl, final String parameter) {
        return new HttpTask.HttpCallback() {

            @Override
            public void callback(int key, HttpTask.HttpResponse response) {

                // On a null response or an unparsable body the merge runs with no items, so the
                // merge listener is still called for this request.
                JSONArray jsonDataArray = new JSONArray();
                if (response != null ){
                    try {
                        jsonDataArray = new JSONArray(response.response);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                // Stores the downloaded records under the tag id before merging;
                // createAndSaveArticlesPages then reads them back through getData.
                FavTaggedJsonManager.getInstance(mActivity.get())
                .updateFavJsonData(articleJsonId, jsonDataArray);
                callMergeTask(catJsonId, articleJsonId, currentOffset, currentSize, pageName, sourceUrl);
            }
        };
    }

    /**
     * Creates the merged template data for the articles pages
     */
    private void createAndSaveArticlesPages(String catJsonId,String articleJsonId,
            int currentOffset, int currentSize, String pageName,final String sourceUrl) {

        // Cleared first so that an earlier build's pages do not reach this build's listener.
        mWebviewDtos.clear();

        // The source URL's query parameters become a JSON string for setOIPParams. A malformed URL
        // leaves it null, and the build goes on.
        String queryParamJson = null;
        try {
            Map<String, String> queryParams = Utility.parseUrl(new URL(sourceUrl)
                    .getQuery());
            Gson gson = new Gson();
            queryParamJson = gson.toJson(queryParams);
        } catch (MalformedURLException e2) {
            e2.printStackTrace();
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
        }

        try {
            JSONObject jsonObjectForMerging;

            boolean shouldIterateSubCat = true;

            JSONArray jsonArrayForMergingTemplate = new JSONArray();

            // For a category the records are the array stored under the key named by its "cid"
            // value. A null lookup leaves the empty array, which leads to the no-data branch.
            if (!mIsTagArticles) {
                jsonObjectForMerging = mJsonManager.getJsonDataForMerging(ModelFactory.getModelInstance(mActivity.get()).getJsonArray(), 
                        catJsonId, shouldIterateSubCat);
                if (jsonObjectForMerging != null) {
                    jsonArrayForMergingTemplate = jsonObjectForMerging.getJSONArray(jsonObjectForMerging.get("cid").toString());
                }
            } else {
                Uri uri = Uri.parse(sourceUrl);
                // With "items" the records are the ones just downloaded. Otherwise the tag's item
                // ids select records from the stored favourites data, and updateFavJsonData
                // returns the array to merge.
                if (uri.getQueryParameter("items") != null) {
                    jsonArrayForMergingTemplate = FavTaggedJsonManager.getInstance(mActivity.get()).getData();
                } else {
                    JSONArray itemIds = FavTaggedJsonManager.getInstance(mActivity.get()).getItemIdsForTag(articleJsonId);
                    FavTaggedJsonManager.getInstance(mActivity.get()).setFavoriteTagDataForItemIds(itemIds);
                    jsonArrayForMergingTemplate = FavTaggedJsonManager.getInstance(mActivity.get()).getData();
                    jsonArrayForMergingTemplate = FavTaggedJsonManager.getInstance(mActivity.get()).updateFavJsonData(articleJsonId, jsonArrayForMergingTemplate);
                }
            }

            // Seeds the page counter, so a later load with a larger currentSize continues the page
            // numbering.
            mPotraitPageCount = currentSize;

            // To merge all data of the articles
            if (jsonArrayForMergingTemplate != null && jsonArrayForMergingTemplate.length() > 0) {
                setAvailableRecordCount(jsonArrayForMergingTemplate.length());
                setCurrentlyAvailableRecordCount(jsonArrayForMergingTemplate.length());
                // Only the first record is checked for the server's total count.
                if (jsonArrayForMergingTemplate.getJSONObject(0).has(
                        "total_records")) {
                    setTotalRecordCount(jsonArrayForMergingTemplate
                            .getJSONObject(0).getInt("total_records"));
                }

                // The loop has no increment. i advances by the per-page object count in the paging
                // branch, and the non-paging branch returns after one page. A pass that does not
                // advance (no template, or a page count of 0) ends the loop.
                for (int i = currentOffset; i < jsonArrayForMergingTemplate
                        .length();) {
                    int pageStart = i;
                    Template templateforArticle = null;

                    // A given page name picks the template directly. Otherwise getZerothTemplate
                    // chooses a template name from the category id and the records, so catJsonId
                    // must parse as an integer here.
                    if (!TextUtils.isEmpty(pageName)) {
                        templateforArticle = mTemplateManager
                                .getTemplateBy(
                                        "articles",
                                        pageName);
                    } else {

                        String tmple_name = mJsonManager.getZerothTemplate(
                                Integer.valueOf(catJsonId),
                                "articles",
                                jsonArrayForMergingTemplate, null);
                        Log.d("tmple_name", tmple_name);
                        templateforArticle = mTemplateManager
                                .getTemplateBy(
                                        "articles",
                                        tmple_name);
                    }

                    if (templateforArticle != null) {

                        // Without paging, one page is built from offset 0 with objCount records,
                        // whatever currentOffset was. Its id ends in length + 1000, so 7 records
                        // of category "12" give "12_1007". The return skips the loop's end check.
                        if (templateforArticle.setting.isPaging == false) {
                            if (mActivity.get().getResources()
                                    .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                mergeAndSaveTemplates(sourceUrl,templateforArticle,
                                        jsonArrayForMergingTemplate,
                                        catJsonId + "_"
                                                + (jsonArrayForMergingTemplate
                                                        .length() + 1000), 0,
                                        templateforArticle.setting.objCount,
                                        mPortraitFilePaths, queryParamJson);
                            } else {
                                mergeAndSaveTemplates(sourceUrl,templateforArticle,
                                        jsonArrayForMergingTemplate,
                                        catJsonId + "_"
                                                + (jsonArrayForMergingTemplate
                                                        .length() + 1000), 0,
                                        templateforArticle.setting.objCount,
                                        mPortraitFilePaths, queryParamJson);
                            }
                            return;
                        } else {
                            // Paging: each pass merges landScapeObjCount or portraitObjCount
                            // records starting at i, chosen by the current orientation, and moves
                            // i past them. With category "12", currentSize 0, 12 records and 5 per
                            // page, the ids are "12_1000" (records 0–4), "12_1001" (5–9) and
                            // "12_1002" (10–11), and i ends at 15.
                            int pageNo;
                            if (mActivity.get().getResources()
                                    .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                Log.d(TAG,
                                        "*****Article Template******"
                                                + templateforArticle.setting.landScapeObjCount);

                                pageNo = mPotraitPageCount + 1000;
                                mergeAndSaveTemplates(
                                        sourceUrl,
                                        templateforArticle,
                                        jsonArrayForMergingTemplate,
                                        catJsonId + "_" + pageNo,
                                        i,
                                        templateforArticle.setting.landScapeObjCount,
                                        mPortraitFilePaths, queryParamJson);
                                i = i
                                        + templateforArticle.setting.landScapeObjCount;
                                mPotraitPageCount = mPotraitPageCount + 1;

                            } else {
                                Log.d(TAG,
                                        "*****Article Template******"
                                                + templateforArticle.setting.portraitObjCount);
                                pageNo = mPotraitPageCount + 1000;
                                mergeAndSaveTemplates(sourceUrl, templateforArticle,
                                        jsonArrayForMergingTemplate, catJsonId
                                                + "_" + pageNo, i,
                                        templateforArticle.setting.portraitObjCount,
                                        mPortraitFilePaths, queryParamJson);
                                i = i
                                        + templateforArticle.setting.portraitObjCount;
                                mPotraitPageCount = mPotraitPageCount + 1;
                            }
                        }
                    }
                    if (i == pageStart) {
                        break;
                    }

                }
            } else {

                // With no data and no page name, the configured no-content template is used if one
                // is set. The stored count is set to 0 first, so an earlier build's count does not
                // stand for this one.
                setAvailableRecordCount(0);
                if (mAvailableRecordCount == 0
                        && TextUtils.isEmpty(pageName)) {
                    if (!TextUtils.isEmpty((mUserSettingManager
                            .getUserSettings().noContentTemplate))) {
                        pageName = mUserSettingManager.getUserSettings().noContentTemplate;
                    }
                }

                // When no template is found, no DTO is added and the listener receives an empty
                // list.
                Template templateforArticle = mTemplateManager.getTemplateBy("articles", pageName);

                if (templateforArticle != null) {
                    
                    // The no-data page merges "[]" into the template. Its type is 2 for a category
                    // and 8 for tag articles.
                    WebviewDto dto = new WebviewDto();

                    try {
                        // The array here is empty or null, so the analytics call can set at most
                        // the event type. Any other exception is also caught so the page is still
                        // built.
                        addAnalyticsParamsForArticlesPage(dto,
                                jsonArrayForMergingTemplate);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String jsonData = "[]";

                    String mergedData = mTemplateManager.getMergedData(
                            templateforArticle, jsonData);

                    mergedData = mTemplateManager.setOIPParams(queryParamJson,
                            mergedData);

                    dto.mergedTemplateData = mergedData;
                    dto.jsonData = jsonData;
                    dto.jsonArray = new JSONArray();
                    dto.url = sourceUrl;
                    dto.templateName = pageName;
                    if (!mIsTagArticles) {
                        dto.templateType = 2;
                    } else {
                        dto.templateType = 8;
                    }
                    mWebviewDtos.add(dto);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the category id, the category title and the book name from the first record into the
     * analytics params when they are present; for tag articles it also adds the item ids. An empty
     * array makes getJSONObject(0) throw a JSONException, which is caught here, so only the event
     * type is set. The type is set in every case after the try.
     */
    private void addAnalyticsParamsForArticlesPage(WebviewDto dto,
            JSONArray templateJsonArray, String sourceUrl) {
        String parameter;
        try {
            JSONObject jsonObject = templateJsonArray.getJSONObject(0);
            if (jsonObject.has("category_id")) {
                dto.analyticsInfo.setParam("GarlalixEventCategoryId",
                        jsonObject.getString("category_id"));
            }
            if (jsonObject.has("category_title")) {
                dto.analyticsInfo.setParam("GarlalixEventCategoryTitle",
                        jsonObject.getString("category_title"));
            }
            if (jsonObject.has("book_name")) {
                dto.analyticsInfo.setParam("GarlalixEventBookNames",
                        jsonObject.getString("book_name"));
            }
            // sourceUrl is null only through the two-argument overload, which the no-data branch
            // calls. There the array is empty or null, so the lookup above throws before this
            // line.
            if (mIsTagArticles) {
                parameter  = getBookArticleIds(sourceUrl,
                        templateJsonArray);
                dto.analyticsInfo.setParam("GarlalixEventItemIds",
                        parameter != null ? parameter : "");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!mIsTagArticles) {
            dto.analyticsInfo
                    .setType("GarlalixArticlesDisplay");
        } else {
            dto.analyticsInfo
                    .setType("GarlalixBookView");
        }
    }

    /**
     * Passes null as the source URL. The three-argument form reads it only for tag articles with a
     * non-empty array.
     */
    private void addAnalyticsParamsForArticlesPage(WebviewDto dto,
            JSONArray templateJsonArray) {
        addAnalyticsParamsForArticlesPage(dto, templateJsonArray, null);
    }

    /**
     * Uses the URL's "items" value as it is. Otherwise it joins each record's "item_id" with
     * commas and drops the trailing comma, so ids 4 and 9 give "4,9". A record without "item_id"
     * throws a JSONException to the caller.
     */
    private String getBookArticleIds(String sourceUrl, JSONArray mergedTemplateJsonArray)
            throws JSONException {
        String articleIds = "";
        Uri uri = Uri.parse(sourceUrl);
        if (uri.getQueryParameter("items") != null){
            articleIds = uri.getQueryParameter("items");
        } else {
            for (int i = 0; i < mergedTemplateJsonArray.length(); i++) {
                JSONObject jsonObject = mergedTemplateJsonArray.getJSONObject(i);
                Object object = jsonObject.get("item_id");
                articleIds = articleIds + object + ",";
            }
            if (articleIds.endsWith(",")) {
                articleIds = articleIds.substring(0,
                        articleIds.length() - 1);
            }
        }
        return articleIds;
    }

    /**
     * Builds one page by copying up to objCount records from offSet and stopping at the array's
     * end. For example, 12 records from offset 10 with objCount 5 give records 10 and 11. jsonData
     * holds only that slice, while dto.jsonArray gets the whole array.
     */
    private void mergeAndSaveTemplates(String sourceUrl,Template articlesTemplate,JSONArray jsonArrayForMergingTemplate,
            String jsonId,int offSet,int objCount,ArrayList<String> filePathList, String oipParamsJson) {

        try {

            // Overwrites the available count with this page's objCount, not with the number of
            // records actually copied.
            setAvailableRecordCount(objCount);

            JSONArray mergedTemplateJsonArray = new JSONArray();

            for (int i = offSet, j=0; i < jsonArrayForMergingTemplate.length() && j<objCount; i=i+1,j=j+1) {
                mergedTemplateJsonArray.put(jsonArrayForMergingTemplate.get(i));
            }

            
            // The pattern matches "<br" plus any two characters and ">", so "<br />" becomes
            // "<br>"; a plain "<br>" has no two characters in between and is left alone.
            String jsonData = mergedTemplateJsonArray.toString().replaceAll(
                    "<br..>", "<br>");
            String mergedData = mTemplateManager.getMergedData(articlesTemplate,
                    jsonData);

            mergedData = mTemplateManager.setOIPParams(oipParamsJson, mergedData);

            WebviewDto dto = new WebviewDto();
            addAnalyticsParamsForArticlesPage(dto, mergedTemplateJsonArray, sourceUrl);
            dto.mergedTemplateData = mergedData;
            dto.jsonData = jsonData;
            dto.jsonArray = jsonArrayForMergingTemplate;
            dto.templateName = articlesTemplate.name;
            if (!mIsTagArticles) {
                // Category pages take the template's own type; tag pages are always type 8.
                dto.templateType = articlesTemplate.type;
            } else {
                dto.templateType = 8;
            }
            dto.url = sourceUrl;
            mWebviewDtos.add(dto);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to the inherited cleanup.
     */
    public void clear() {
        cleanup();
    }

    /**
     * Runs a build with offset 0, page count 0 and a null article id. The params are read as the
     * category id, the page name and the source URL, in that order.
     */
    private class FetchTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            createAndSaveArticlesPages(params[0], null, 0, 0, params[1],
                    params[2]);
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            // Unlike MergeTask, this calls the listener even when the task was cancelled.
            mFetchListener.onFetch(2, mWebviewDtos);
            super.onPostExecute(result);
        }
    }

    public void createArticlesSectionPage(String jsonID,
            MergerManager.FetchListener listener, int currentOffset, int currentSize,String articlesPage,String url, String articleJsonId) {

        mFetchListener = listener;
        // A section page is a category's page, whatever an earlier build on this merger was.
        mIsTagArticles = false;

        // The execute arguments fill params in the order that FetchTask reads them.
        FetchTask fetchTask = new FetchTask();
        fetchTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR,
                jsonID,articlesPage, url, articleJsonId);
        mAsyncTasks.add(fetchTask);
    }

    public int getCurrentlyAvailableRecordCount() {
        return mCurrentlyAvailableRecordCount;
    }

    public void setCurrentlyAvailableRecordCount(
            int currentlyAvailableRecordCount) {
        this.mCurrentlyAvailableRecordCount = currentlyAvailableRecordCount;
    }

    /**
     * Carries one build's offset, size, page name and URL. Its execute params are the category id
     * and the article id.
     */
    class MergeTask extends AsyncTask<String, Void, String> {
        private int mArticleOffset;
        private int mCurrentSize;
        private String mPageName;
        private String mSoureUrl;

        public MergeTask(int articleOffset, int size, String pageName,String soureUrl) {
            mArticleOffset = articleOffset;
            mCurrentSize = size;
            this.mPageName = pageName;
            this.mSoureUrl = soureUrl;
        }

        @Override
        protected String doInBackground(String... params) {
            String jsonId = params[0];
            String articleJsonId = params[1];

            // Set before the build starts, so it is updated even when the build finds no data.
            sPreviousJsonId = jsonId;

            createAndSaveArticlesPages(jsonId,articleJsonId, mArticleOffset, mCurrentSize,
                    mPageName,this.mSoureUrl);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            // A cancelled task does not call the listener, although the DTO list may already have
            // been filled.
            if(!isCancelled()){
                mMergeListener.onMergeFinished(2, mWebviewDtos);
            }

        }
    }

}
