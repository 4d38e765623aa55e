package com.garlalix.defaultapp;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.customview.SlidingPanel;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.io.ArticleHTMLJSONMerger;
import com.garlalix.defaultapp.io.ArticlesHTMLJSONMerger;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.io.TimeStampChecker;
import com.garlalix.defaultapp.manager.CacheManager;
import com.garlalix.defaultapp.manager.DownloadManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.FileSystemJsonManager;
import com.garlalix.defaultapp.manager.GarlalixAdsManager;
import com.garlalix.defaultapp.manager.HomePageManager;
import com.garlalix.defaultapp.manager.MergerManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.AlbumsActivity;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.ui.PagerFragment;
import com.garlalix.defaultapp.ui.custom.SplashChanger;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.model.ModelFactory;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONObject;

/** 
 * Main activity responsible for getting updates of json, loading html template and merging both json and html template and
 *  rendering it in the browser.
 */
@SuppressLint("NewApi")
public class GarlalixCruzActivity extends BaseActivity implements Constants.HandlerConstants, Constants.BundleKeys,
        View.OnClickListener, Constants.JsonFileWritingState, Constants.IntentFilterKeys {

    public static PreferencesManager mPreferencesManager;
    public MergerManager mMergerManager;
    public static boolean mBackPressed;
    public static String mNetID;
    public DownloadManager mDownloadManager;
    public BaseApplication mBaseApplication;
    public String mSourceUrl;

    public RelativeLayout mCatDownloadPrgView;
    private PopupWindow mNetIdPopupWindow;
    public String mCategoriesJsonID;

    private ProgressDialog mNetIDPopupProgressDialog;

    private View mAnchorbtn;

    private SplashChanger mSplashChanger;

    public static SlidingPanel mRootLayout;
    public static boolean mHandleVisibility = true;
    public String mTemplateType = null;

    public boolean mHideToolbar = false;

    public boolean mIsTopToolbarHidden = false;
    public boolean mIsBottomToolbarHidden = false;

    public PagerWebView mTopWebView;
    public PagerWebView mBottomWebView;
    public PagerFragment mPagerFragment;
    public int mTotalPages = -1;
    public boolean isClearWebview = false;

    // Whether or not the activity is first launch or not.
    public static boolean mIsFirstLaunch = true;

    private boolean mIsTemplateLoadedFromSections;
    public static boolean sConsumeEvent = true;

    // Track an instance of deep linking
    public static boolean mIsDeeplinking = false;
    // Set once the workspace apps are downloaded, just before finishing.
    public static boolean mFromWorkspace = false;

    private boolean mShouldAnimate = false;
    public boolean mIsRefreshed = false;

    private String mPageName;
    public PagerWebView mLefteMenu = null;

    // Did we invoke and display the favorites?
    public static boolean sDisplayedFavorites;

    private long mAppLaunchStartTime = 0L;
    private long mAppLaunchEndTime = 0L;

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msgCode) {
            Log.d("ISFinishing", "Is the activity finishing: " + isFinishing());

            if(!isFinishing()){

                Bundle data = msgCode.getData();

                switch (msgCode.what) {

                case 5005:
                    if (mIsDeeplinking && handleDeepLink()) {
                        break;
                    }

                    findViewById(R.id.ws_progress_dialog).setVisibility(View.GONE);

                    if (IS_TABLET)
                        ((Button) findViewById(R.id.ws_refresh_btn_tab)).setEnabled(true);
                    else
                        ((Button) findViewById(R.id.ws_refresh_btn)).setEnabled(true);

                    // As soon as the categories are downloaded close the NetID Popup
                    if (mNetIdPopupWindow != null && mNetIdPopupWindow.isShowing()) {
                        mNetIdPopupWindow.dismiss();
                        mAnchorbtn.setVisibility(View.GONE);
                    }
                    if (mNetIDPopupProgressDialog != null && mNetIDPopupProgressDialog.isShowing()) {
                        mNetIDPopupProgressDialog.dismiss();
                    }

                    // Calculate the app launch time.
                    if (mIsFirstLaunch) {
                        mAppLaunchEndTime = System.currentTimeMillis() - mAppLaunchStartTime;
                        Log.d("APPLAUNCHTIME", "App launched");
                        Log.d("APPLAUNCHTIME", "Time taken to launch the app : " + (int) (mAppLaunchEndTime / 1000) + " seconds");
                        postFirstLaunch();
                    }
                    if (AlbumsActivity.getInstance() != null)
                        mShouldAnimate = false;

                    if (!GarlalixCruzActivity.mBackPressed || GarlalixCruzActivity.mHandleVisibility) {
                        switchFrames(false);
                    }

                    if (mPagerFragment != null) {
                        mPagerFragment.cancelTimers();
                        Utility.displayShortToast(GarlalixCruzActivity.this, "appsurlFinish in the GarlalixCruzeActivity");
                    }

                    if (getResources().getBoolean(R.bool.splash_screen_video_enabled)) {
                        if (mSplashChanger.isVideoCompleted()) {
                            mSplashChanger.hideVideoLayout();
                        }
                    }
                    if (AlbumsActivity.getInstance() != null) {
                        mShouldAnimate = true;
                        AlbumsActivity.getInstance().pushToBackground();
                    }

                    completePullDown();

                    invokeSetContext();
                    mDownloadManager.cacheJsonImages();
                    Utility.dismissAnyOpenAlert();
                    Utility.hideProgressDialog(true);

                    break;

                case 5021:
                    if (mPagerFragment != null) {
                        String url = (String) data.getString("apps_url_download");
                        mPagerFragment.handleAppsUrlDownload(url);
                    }
                    break;

                case 50122: {
                    /*
                     * Returns the cached json of the root category of the fetch
                     * url, or downloads it when the url asks for the server.
                     */
                    String catCallback1 = null;
                    String catid = null;
                    String fetch_url = null;
                    String server = "false";
                    if (data.containsKey("callback")) {
                        catCallback1 = data.getString("callback");
                    }

                    if (data.containsKey("fetch_url")) {
                        fetch_url = data.getString("fetch_url");
                        catid = Utility.getCatIDfromURL(fetch_url);
                        Uri uri = Uri.parse(fetch_url);
                        server = uri.getQueryParameter("server");

                    }

                    if (catid != null) {
                        JSONArray jsonSkeletonArray = ModelFactory.getModelInstance(GarlalixCruzActivity.this).getJSONSkeletonArray();
                        String rootcatId = Utility.getRootCatOfJSONArray(catid,jsonSkeletonArray);
                        if (rootcatId != null) {
                            File jsonDir = FileManager.getJsonDataDirectory(GarlalixCruzActivity.this);
                            File file = new File(jsonDir.getPath() + File.separator + rootcatId);
                            if (isInsideDirectory(jsonDir, file)) {
                                String catJson = FileManager.getJsonFile(file);
                                if (catJson != null) {
                                    String jsonData = getString(R.string.js_deviceinfo_callback, catCallback1, catJson);
                                    mPagerFragment.loadTheUrlInRightPane(jsonData);
                                }
                            }
                        }else if("true".equalsIgnoreCase(server)){
                            if(Utility.isNetworkAvailable(GarlalixCruzActivity.this)) {
                                ModelFactory.getModelInstance(GarlalixCruzActivity.this).downloadSaveSpecifiedCatJsonData(GarlalixCruzActivity.this, rootcatId, mHandler, catCallback1);
                            }
                        }
                    }

                    break;
                }
                case 50123: {

                    String articleCallBack = null;
                    String articleUrl = null;
                    JSONObject jsonObject = null;
                    String articleurlcatid = null;
                    String articleid = null;


                    if (data.containsKey("callback")) {
                        articleCallBack = data.getString("callback");
                    }

                    if (data.containsKey("fetch_url")) {
                        try {
                            articleUrl = data.getString("fetch_url");
                            URL aURL = new URL(articleUrl);
                            String path = aURL.getPath();
                            String[] parameteres = path.split("/");
                            articleid = parameteres[parameteres.length - 1];
                            articleurlcatid = parameteres[parameteres.length - 2];
                            Uri uri = Uri.parse(articleUrl);
                            uri.getQueryParameter("server");

                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }

                    jsonObject = Utility.getArticlData(GarlalixCruzActivity.this, articleurlcatid, articleid);
                    if (jsonObject != null) {
                        String jsonArtilceData = getString(R.string.js_deviceinfo_callback, articleCallBack, jsonObject);
                        mPagerFragment.loadTheUrlInRightPane(jsonArtilceData);
                    }

                    break;
                }
                case 50121: {


                    String skeletonCallback = null;

                    if (data.containsKey("callback")) {
                        skeletonCallback = data.getString("callback");
                    }

                    File file = new File(FileManager.getJsonDataDirectory(GarlalixCruzActivity.this).getPath() + File.separator + "skeleton");

                    String skeletonJson = FileManager.getJsonFile(file);
                    if (skeletonJson != null) {
                        String jsonData = getString(R.string.js_deviceinfo_callback, skeletonCallback, skeletonJson);
                        mPagerFragment.loadTheUrlInRightPane(jsonData);
                    } else {
                        String jsonData = getString(R.string.js_deviceinfo_callback, skeletonCallback, "Data unavailable");
                        mPagerFragment.loadTheUrlInRightPane(jsonData);
                    }
                    break;
                }
                case 50124: {
                    String favcallback = null;
                    if (data.containsKey("callback")) {
                        favcallback = data.getString("callback");
                    }
                    String favJson = FileManager.getFavouritesFile(GarlalixCruzActivity.this);
                    if (favJson != null) {
                        String favJsonData = getString(R.string.js_deviceinfo_callback, favcallback, favJson);
                        mPagerFragment.loadTheUrlInRightPane(favJsonData);

                    } else {
                        String jsonData = getString(R.string.js_deviceinfo_callback, favcallback, "Data unavailable");
                        mPagerFragment.loadTheUrlInRightPane(jsonData);

                    }

                    break;
                }
                case 50125: {
                    String usercallback = null;
                    if (data.containsKey("callback")) {
                        usercallback = data.getString("callback");
                    }

                    String userSettingJson = UserSettingManager.getInstance(GarlalixCruzActivity.this).getUserSettingsJson();
                    if (userSettingJson != null) {
                        String jsonData = getString(R.string.js_deviceinfo_callback, usercallback, userSettingJson);
                        mPagerFragment.loadTheUrlInRightPane(jsonData);

                    } else {
                        String jsonData = getString(R.string.js_deviceinfo_callback, usercallback, "Data unavailable");
                        mPagerFragment.loadTheUrlInRightPane(jsonData);
                    }
                    break;
                }
                case 50127: {
                    String adscallback = null;
                    if (data.containsKey("callback")) {
                        adscallback = data.getString("callback");
                    }
                    String adsJson = new GarlalixAdsManager(GarlalixCruzActivity.this).getGarlalixAdsData();
                    if (adsJson != null) {
                        String adsJsonData = getString(R.string.js_deviceinfo_callback, adscallback, adsJson);
                        mPagerFragment.loadTheUrlInRightPane(adsJsonData);

                    } else {
                        String jsonData = getString(R.string.js_deviceinfo_callback, adscallback, "Data unavailable");
                        mPagerFragment.loadTheUrlInRightPane(jsonData);
                    }
                    break;
                }
                case 50126: {
                    String timeStampCallback = null;
                    if (data.containsKey("callback")) {
                        timeStampCallback = data.getString("callback");
                    }
                    String timeStampJson = TimeStampChecker.instance(GarlalixCruzActivity.this).getUpdatedJsonArray().toString();
                    if (timeStampJson != null) {
                        String jsonData = getString(R.string.js_deviceinfo_callback, timeStampCallback, timeStampJson);
                        mPagerFragment.loadTheUrlInRightPane(jsonData);

                    } else {
                        String jsonData = getString(R.string.js_deviceinfo_callback, timeStampCallback, "Data unavailable");
                        mPagerFragment.loadTheUrlInRightPane(jsonData);
                    }
                    break;
                }
                case 50120: {
                    // if number is greater than local available json
                    // data, it will download only required articles
                    // otherwise it will return articles data from local
                    // json.
                    setCurrentMessageDetails(msgCode);
                    String callback = null;

                    int requestedArticlesFetchSize = -1;
                    String catid = null;
                    if (data.containsKey("articles_fetch_size")) {
                        requestedArticlesFetchSize = data.getInt("articles_fetch_size");
                    }

                    if (data.containsKey("callback")) {
                        callback = data.getString("callback");
                    }

                    if (data.containsKey("catid")) {
                        catid = data.getString("catid");
                    }
                    if (mPagerFragment != null) {
                        if (Utility.isNetworkAvailable(GarlalixCruzActivity.this) && !HttpTask.isBadNetwork) {
                            JSONArray jsonArray = FileSystemJsonManager.getInstance(GarlalixCruzActivity.this).getArticlesJsonArrayByCatID(catid);
                            if (jsonArray.length() >= requestedArticlesFetchSize) {

                                Log.d("ARTICLES_FETCH", "Getting Articles data from cache. Local data lenght :" + jsonArray.length() + "Requested No of articles :" + requestedArticlesFetchSize);

                                String jsonData = getString(R.string.js_deviceinfo_callback, callback, FileSystemJsonManager.getInstance(GarlalixCruzActivity.this).getSpecifiedArticles(jsonArray, requestedArticlesFetchSize));
                                mPagerFragment.loadTheUrlInRightPane(jsonData);
                            } else {
                                Log.d("ARTICLES_FETCH", "Downloading Articles Data Local data lenght :" + jsonArray.length() + "Requested No of articles :" + requestedArticlesFetchSize);
                                requestedArticlesFetchSize = requestedArticlesFetchSize - jsonArray.length();
                                FileSystemJsonManager.getInstance(GarlalixCruzActivity.this).incrementalFetch(GarlalixCruzActivity.this, mHandler, catid, jsonArray.length(), requestedArticlesFetchSize, callback);
                            }
                        } else {
                            showNoNetworkDialogWithRetryAndCancel();
                        }
                    }
                    break;
                }
                case 5012: {
                    setCurrentMessageDetails(msgCode);
                    int fetchSize = -1;

                    if (data.containsKey("fetch_size")) {
                        fetchSize = data.getInt("fetch_size");
                    }

                    boolean noAlert = data.containsKey("noAlert");

                    handleIncrementalFetch(fetchSize, noAlert);

                    break;
                }
                case 205:
                    if (mPagerFragment != null) {
                        Utility.dissmissLoadingDialog();
                        mPagerFragment.addIncrementalData();
                        Utility.saveJsonArray(GarlalixCruzActivity.this, ModelFactory.getModelInstance(GarlalixCruzActivity.this).getJsonArray());
                        if (mMergerManager.mArticleHTMLJSONMerger != null && data.containsKey("catid")) {
                            data.getString("catid");
                        }
                        mPagerFragment.mIncrementalFetchRunning = false;
                        ArticleHTMLJSONMerger.sPreviousJsonId = null;
                    }
                    break;

                case 206:
                    if (mPagerFragment != null) {
                        Utility.dissmissLoadingDialog();
                        if (mPagerFragment.mCurrentPage >= mTotalPages - 1) {
                            Utility.hideProgressDialog(true);
                        }
                        mPagerFragment.mIncrementalFetchRunning = false;
                    }
                    break;

                case 215:
                    if (mPagerFragment != null) {
                        String callback = null;
                        if (data.containsKey("callback")) {
                            callback = data.getString("callback");
                        }
                        String catid = null;
                        if (data.containsKey("catid")) {
                            catid = data.getString("catid");
                        }
                        Utility.saveJsonArray(GarlalixCruzActivity.this, ModelFactory.getModelInstance(GarlalixCruzActivity.this).getJsonArray());
                        JSONArray jsonArray = FileSystemJsonManager.getInstance(GarlalixCruzActivity.this).getArticlesJsonArrayByCatID(catid);
                        String jsonData = getString(R.string.js_deviceinfo_callback, callback, jsonArray);
                        mPagerFragment.loadTheUrlInRightPane(jsonData);
                    }
                    break;

                case 216: {
                    String catCallback = null;
                    String catid = null;
                    if (data.containsKey("callback")) {
                        catCallback = data.getString("callback");
                    }
                    if (data.containsKey("catid")) {
                        catid = data.getString("catid");
                    }
                    File jsonDir = FileManager.getJsonDataDirectory(GarlalixCruzActivity.this);
                    File file = new File(jsonDir.getPath() + File.separator + catid);
                    if (isInsideDirectory(jsonDir, file)) {
                        String catJson = FileManager.getJsonFile(file);
                        if (catJson != null) {
                            String jsonData = getString(R.string.js_deviceinfo_callback, catCallback, catJson);
                            mPagerFragment.loadTheUrlInRightPane(jsonData);
                        }
                    }
                    break;
                }
                case 1122:
                    if (data.containsKey("JSONURL")) {
                        String JSONURL = data.getString("JSONURL");
                        Log.d("CATSTORE", "JSON url: " + JSONURL);

                        if (JSONURL.contains("/categories/")) {
                            PreferencesManager.instance(GarlalixCruzActivity.this).setHomePageUrl(JSONURL);
                            Message msg = new Message();
                            msg.what = 5000;

                            Bundle urlData = Utility.parseUrl(GarlalixCruzActivity.this, JSONURL);
                            extractUrlParamsFromBundle(urlData);

                            Bundle bundle = new Bundle();
                            bundle.putString("json_id", Utility.getCatIDfromURL(JSONURL));
                            bundle.putString("page_name", mPageName);
                            bundle.putString("templateType", mTemplateType);
                            bundle.putString("url_from_webviewHelper", JSONURL);
                            msg.obj = bundle;
                            mHandler.sendMessage(msg);

                        } else {
                            Bundle urlData = Utility.parseUrl(GarlalixCruzActivity.this, JSONURL);
                            mPagerFragment.extractFromBundleFromUrl(urlData);
                            mHideToolbar = mPagerFragment.mHideToolbar;
                            mPagerFragment.processWebviewHelperMsg(data.getString("JSONURL"));
                            PagerFragment.sPreviousCategoryUrl = (data.getString("JSONURL"));
                        }
                    }

                    break;
                case 502:
                    Log.d("REFRESHED", "GarlalixCruzActivity MSG_TIMESTAMP_DOWNLOADED Called " + getSupportFragmentManager().getBackStackEntryCount());
                    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                        Log.d("Restore Cache", "Restoring app from cache");

                        CacheManager cacheManager = new CacheManager();
                        cacheManager.restoreCache(mHandler, null, null, UserSettingManager.getInstance(GarlalixCruzActivity.this), null, null);

                    }
                    sConsumeEvent = false;
                    break;
                case 505:
                    Log.d("REFRESHED", "GarlalixCruzActivity MSG_TIMESTAMP_DOWNLOADED_FOR_REFRESH called");
                    checkForTimestamp();
                    break;
                case 2:
                case 3:
                case 4:
                    if(msgCode.what == 2)
                        Log.d("REFRESHED", "GarlalixCruzActivity TimeStampChecker.TWO called");
                    else if(msgCode.what == 3)
                        Log.d("REFRESHED", "GarlalixCruzActivity TimeStampChecker.THREE called");
                    else if(msgCode.what == 4 )
                        Log.d("REFRESHED", "GarlalixCruzActivity TimeStampChecker.FOUR called");

                    if(!mDownloadManager.mIsPageRendered) {
                        mDownloadManager.selectActivity("" + mDownloadManager.mJsonId);
                        if (msgCode.what==4){
                            TemplateManager.getInstance(GarlalixCruzActivity.this).cacheTemplates(
                                    GarlalixCruzActivity.this, mHandler);
                            ArticlesHTMLJSONMerger.sPreviousJsonId = null;
                            ArticleHTMLJSONMerger.sPreviousJsonId = null;
                        }
                        // When you refresh the app, the existing rendered html template should not be loaded.
                        if(msgCode.what != 2) {

                            mRootLayout.setBackgroundColor(Color.WHITE);
                            mIsRefreshed = false;
                        }
                        clearMergedTemplates();

                        mCategoriesJsonID = TimeStampChecker.instance(GarlalixCruzActivity.this).mCateId;
                    }
                    if(msgCode.what != 2) {
                        completePullDown();
                        initSlidingMenuViews();
                        loadSectionDataFromCache();
                    }
                    break;
                case 506:
                    if (!mPreferencesManager.isJsonImagesCached())
                        showNoNetworkDialogWithRetryAndCancel();
                    else {
                        sConsumeEvent = false;
                    }
                    break;
                case 113:
                    mPreferencesManager.setTemplateCached(true);
                    break;
                case 511:
                    completePullDown();
                    break;
                case 981:
                    mFromWorkspace = true;
                    Log.d("Workspace", "Called MSG_WORKSPACE_APPS_DOWNLOADED");
                    finish();
                    break;

                case 1002:
                    showShareOption();
                    break;

                case 214: {
                    Log.d("PRELOAD", "MSG_CAT_IMAGES_DOWNLOADED got called in GarlalixCruzActivity");
                    FileSystemJsonManager.getInstance(GarlalixCruzActivity.this).mMultiCatsJsonArray = null;
                    updateMergedTemplateData();
                    // json data for category Page.
                    HashMap<String, String> catdata = FileSystemJsonManager.getInstance(GarlalixCruzActivity.this).getDownloadedCatJson();
                    JSONObject catdataObject = new JSONObject(catdata);
                    String categories = "true," + catdataObject.toString();
                    String js = getString(R.string.js_cat_downloaded, categories);
                    Utility.executejavaScript(js, mPagerFragment.getMainWebView(), GarlalixCruzActivity.this);
                    mCatDownloadPrgView.findViewById(R.id.cat_download_progress).setActivated(false);
                    mCatDownloadPrgView.findViewById(R.id.cat_download_progress).setVisibility(View.GONE);
                    mCatDownloadPrgView.setVisibility(View.GONE);
                    FileSystemJsonManager.getInstance(GarlalixCruzActivity.this).mJsonDownloadInProgress = false;
                    break;
                }

                case 218: {

                    Log.d("PRELOAD", "MSG_CAT_IMAGES_DOWNLOADED_FAILED got called in GarlalixCruzActivity");
                    FileSystemJsonManager.getInstance(GarlalixCruzActivity.this).mMultiCatsJsonArray = null;

                    String data2 = getString(R.string.js_cat_downloaded_failed);
                    //Send String back to webview
                    Utility.executejavaScript(data2, mPagerFragment.getMainWebView(), GarlalixCruzActivity.this);
                    mCatDownloadPrgView.findViewById(R.id.cat_download_progress).setActivated(false);
                    mCatDownloadPrgView.findViewById(R.id.cat_download_progress).setVisibility(View.GONE);
                    mCatDownloadPrgView.setVisibility(View.GONE);
                    FileSystemJsonManager.getInstance(GarlalixCruzActivity.this).mJsonDownloadInProgress = false;
                    mDownloadManager.setOrientation();
                    break;
                }

                case 401: {

                    mDownloadManager = new DownloadManager(GarlalixCruzActivity.this, TimeStampChecker.instance(GarlalixCruzActivity.this).getUpdatedJsonArray());
                    Message msg = new Message();
                    Bundle bundle = Utility.parseUrl(GarlalixCruzActivity.this, mPreferencesManager.getHomePageUrl());
                    bundle.putString("url_from_webviewHelper", mPreferencesManager.getHomePageUrl());
                    msg.what = 302;
                    msg.setData(bundle);
                    mDownloadManager.processHomeUrl(msg);


                    HomePageManager.getInstance(GarlalixCruzActivity.this).setHomePageUrlDownloaded(true);

                    // Let in-app billing be initialized as soon as the user
                    // settings are downloaded.
                    UserSettings userSettings = UserSettingManager.getInstance(GarlalixCruzActivity.this).getUserSettings();

                    if (userSettings != null) {
                        if (userSettings.inAppBilling != null) {
                            if (userSettings.inAppBilling.enabled.equalsIgnoreCase("true"))
                                setupInAppBilling();
                        }
                    }
                    mDownloadManager.start(mHandler);
                    mDownloadManager.mIsUserSettingsDownloaded = true;

                    mIsLaunch = false;
                    mDownloadManager.setOrientation();
                    break;
                }

                case 403: {
                    CacheManager cacheManager1 = new CacheManager();
                    cacheManager1.restoreCache(mHandler, null, null, UserSettingManager.getInstance(GarlalixCruzActivity.this), null, null);
                    break;
                }

                case 504:
                    if (!mPreferencesManager.isTemplateCached()) {
                    }
                    break;
                case 5041:
                    mPopUpWindowController.showSections(data.getString("data"));
                    break;

                case 4015:
                    initQRReader();
                    break;

                case 5042:
                    if (mTopWebView != null && mBottomWebView != null) {
                        if (mIsTopToolbarHidden == false && mIsBottomToolbarHidden == false) {
                            mTopWebView.setVisibility(View.GONE);
                            mBottomWebView.setVisibility(View.GONE);
                            mIsTopToolbarHidden = true;
                            mIsBottomToolbarHidden = true;
                        } else if (mIsTopToolbarHidden && mIsBottomToolbarHidden) {
                            mTopWebView.setVisibility(View.VISIBLE);
                            mBottomWebView.setVisibility(View.VISIBLE);
                            mIsTopToolbarHidden = false;
                            mIsBottomToolbarHidden = false;
                        }
                    }
                    break;

                case 5043:
                    if (mTopWebView != null) {
                        if (mIsTopToolbarHidden == false) {
                            mTopWebView.setVisibility(View.GONE);
                            mIsTopToolbarHidden = true;
                        } else if (mIsTopToolbarHidden) {
                            mTopWebView.setVisibility(View.VISIBLE);
                            mIsTopToolbarHidden = false;
                        }
                    }

                    break;

                case 5044:
                    if (mBottomWebView != null) {
                        if (mIsBottomToolbarHidden == false) {
                            mBottomWebView.setVisibility(View.GONE);
                            mIsBottomToolbarHidden = true;
                        } else if (mIsBottomToolbarHidden) {
                            mBottomWebView.setVisibility(View.VISIBLE);
                            mIsBottomToolbarHidden = false;
                        }
                    }
                    break;

                case 5027:
                    if (mPagerFragment.mTotalPages > 0) {
                        if (mPagerFragment.mCurrentPage == mPagerFragment.mTotalPages) { // do nothing
                        } else
                            mPagerFragment.mViewPager.setCurrentItem(mPagerFragment.mCurrentPage + 1, true);
                    }
                    break;

                case 5028:
                    if (mPagerFragment.mTotalPages > 0) {
                        if (mPagerFragment.mCurrentPage == 0) { // do nothing
                        } else
                            mPagerFragment.mViewPager.setCurrentItem(mPagerFragment.mCurrentPage - 1, true);
                    }
                    break;

                case 5014: {
                    data = msgCode.getData();
                    String orignalpopurl = data.getString("pop_over_url");
                    mPopUpWindowController.show(orignalpopurl);
                    break;
                }

                case 5015:
                    if (mPagerFragment != null)
                        mPagerFragment.handlefavorites();
                    break;

                case 7010:
                    handleGetNotifications(data);
                    break;

                case 5019:
                    handleSections(data);
                    break;

                case 5016:
                    if (data.containsKey("DiviceInfoCallbackValue")) {
                        String deviceinfo = data.getString("DiviceInfoCallbackValue");
                        mPagerFragment.handleDeviceInfo(deviceinfo);
                    } else {
                        if (mPagerFragment != null)
                            mPagerFragment.handleDeviceInfo(null);
                    }
                    break;

                case 4004:
                    onBackPressed();
                    break;


                case 5026:
                    if (mPopUpWindowController != null)
                        mPopUpWindowController.dismissPopUp();
                    handleSearch((String) data.getString("search_url"));
                    break;

                case 5018: {
                    data = msgCode.getData();
                    String shareURL = (String) data.getString("share_url");
                    handleShare(shareURL);

                    break;
                }

                case 4011:
                    isClearWebview = true;
                    handleClearWebview();
                    isClearWebview = false;
                    break;

                case 7002:
                    handleGetAllFavTags(data);

                    break;

                case 7003:
                    handleGetFavTagsForItem(data);
                    break;

                case 7006:
                    handleRemoveFavItemFromTag(data);
                    break;

                case 7009:
                    handleRenameFavoriteTag(data);
                    break;

                case 7005:
                    handleDeleteFavTag(data);
                    break;

                case 7001:
                    setCurrentMessageDetails(msgCode);
                    handleAddFavoriteToTags(data);
                    break;

                case 5034:
                    setCurrentMessageDetails(msgCode);
                    handleAddFavorite(data);

                    break;
                case 7007:

                    handleFavItemForTag(data);

                    break;

                case 7011:
                    handleToggleReadStatus(data);
                    break;

                case 5036:
                    setCurrentMessageDetails(msgCode);
                    handleIsFavorite(data);

                    break;

                case 5035:
                    setCurrentMessageDetails(msgCode);
                    handleDeleteFavorite(data);

                    break;

                case 5017:
                    // Getting ready to display favorites.
                    if (mPopUpWindowController != null)
                        mPopUpWindowController.dismissPopUp();

                    sDisplayedFavorites = true;
                    setCurrentMessageDetails(msgCode);

                    handleDisplayFavorite(data);

                    break;

                case 5031: {
                    String IDENTIFIER_ITEM_ID = "itemId";
                    Uri uri = Uri.parse(data.getString("original_url"));
                    String itemId = uri.getQueryParameter(IDENTIFIER_ITEM_ID);
                    if (mPagerFragment != null) {
                        if (TextUtils.isEmpty(itemId))
                            mPagerFragment.removefavorites(true, itemId);
                        else
                            mPagerFragment.removefavorites(false, itemId);
                    }
                    break;
                }

                case 5045: {
                    Bundle redirectionBundle = msgCode.getData();
                    String redirectionUrl = redirectionBundle.getString("redirection_url");
                    handleRedirectionUrl(redirectionUrl);
                    break;
                }

                case 5025:
                    if (data.containsKey("url_from_webviewHelper"))
                        mSourceUrl = (String) data.getString("url_from_webviewHelper");
                    handleHomeUrl();
                    break;

                case 5040: {
                    Utility.hideProgressDialog(true);
                    WebviewDto dto;
                    if (mPagerFragment != null)
                        dto = mPagerFragment.mPreviousWebviewDto;
                    else
                        dto = null;

                    if (getSupportFragmentManager().getBackStackEntryCount() == 1 && mIsTemplateLoadedFromSections) {
                        if (!TextUtils.isEmpty(dto.mergedTemplateData)) {
                            mPagerFragment.getMainWebView().loadDataWithBaseURL(getString(R.string.base_resources_url) + mNetID, dto.mergedTemplateData, "text/html", "UTF-8", null);
                        } else {
                            // Fall back to the first merged template of the home page.
                            HashMap<String, ArrayList<WebviewDto>> allMergedTemplates = mMergerManager.mAllMergedTemplates;
                            ArrayList<WebviewDto> homeTemplates = allMergedTemplates.get(mPreferencesManager.getHomePageUrl());
                            if (homeTemplates == null)
                                homeTemplates = allMergedTemplates.get(null);
                            WebviewDto webviewDto = homeTemplates.get(0);
                            mPagerFragment.getMainWebView().setTag(R.string.json_data, webviewDto);
                            mPagerFragment.getMainWebView().loadDataWithBaseURL(getString(R.string.base_resources_url) + mNetID, webviewDto.mergedTemplateData, "text/html", "UTF-8", null);
                            mPagerFragment.shouldLoadHome = false;
                            PagerFragment.sPreviousCategoryUrl = null;
                        }
                        slide();
                        sConsumeEvent = false;
                        break;
                    }
                    getSupportFragmentManager().popBackStackImmediate();
                    if (getResources().getBoolean(R.bool.enable_workspace_app))
                        finish();
                    sConsumeEvent = false;
                    break;
                }

                case 4010: {
                    HttpTask.myTimeOut = 100;
                    setCurrentMessageDetails(msgCode);
                    String refreshUrl = data.getString("refreshType");
                    Uri.parse(refreshUrl);
                    doType0OrType1Refresh(data);
                    break;
                }

                case 4012:
                    handleUpdate(data);
                    break;

                case 4013:
                    mBaseApplication.getObserver().mNotifyObservers(data);
                    break;

                case 4014:
                    mPagerFragment.handlePdf(data);
                    break;
                case 5037:
                    sendProductInfo(data);
                    break;
                case 5033:
                    startPurchaseFlow(data);
                    break;
                case 5032:
                    sendPurchaseReciepts(data);

                    break;
                case 5030:
                    startInAppBillingPurchaseFlow(data);
                    break;
                case 5029:
                    startInAppBillingInfoFlow(data);

                    break;

                case 5024:
                    callSetHash(data);
                    break;

                case 4021:
                    if (data.containsKey("netid"))
                        handleLanguageChange(data);
                    break;

                case 4008:
                    callTrigger(data);
                    break;

                case 4007:
                    sendEmail(data);
                    break;
                case 4020:
                    mPreferencesManager.setFirstLaunch(true);
                    displayNetidPopup();
                    break;

                case 4001:
                    sConsumeEvent = true;
                    processWebviewHelperMsg(msgCode, null);
                    break;

                case 4003:
                    sConsumeEvent = true;
                    if (mLefteMenu != null)
                        displaySectionDialog(data);
                    break;

                default:
                    break;

                case 5000:

                    launchCategories(msgCode);
                    break;

                case 5001:

                    launchArticles(msgCode);

                    break;

                case 5002:

                    launchArticle(msgCode);

                    break;
            }
            }
        }
    };

    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator))
                base = base + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

}
