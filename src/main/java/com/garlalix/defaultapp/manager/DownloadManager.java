/*
 * Downloads, restores from cache, and incrementally refreshes an app's user settings, templates,
 * JSON data, per-category JSON and ads, then decides which page type to launch. start() and
 * refresh() handle app launch, startForRefresh() and totalRefresh() handle pull-down refreshes,
 * and both read tab codes from a timestamp array or a comma list. Each asynchronous step reports
 * back as a message to mHandler, whose switch picks the next step from shared boolean flags,
 * progress counters and a queue of category ids. Launch messages and status codes go to an
 * activity handler, so setHandler(), start() or startForRefresh() must run before any results
 * arrive. The activity is held weakly, and casts assume it is the host activity class.
 */
package com.garlalix.defaultapp.manager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.dto.RefreshParams;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.gcm.InitGCM;
import com.garlalix.defaultapp.io.FavoriteHtmlJsonManager;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.io.TimeStampChecker;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.localization.Localization;
import com.garlalix.localization.LocalizationFactory;
import com.garlalix.model.ModelFactory;
import com.garlalix.workspace.WorkspaceLoginActivity;
import com.google.android.gcm.GCMRegistrar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager implements Constants.BundleKeys {

    public static final String ADS_STRING = "{adStr}";
    private static final String TAG = DownloadManager.class.getSimpleName();

    private static final String LANDSCAPE = "landscape";
    private static final String PORTRAIT = "portrait";



    /**
     * Message codes posted to mHandler to chain refresh steps. MSG_REFRESH_JSON follows a JSON
     * refresh. MSG_REFRESH_TEMPLATE is posted when template progress equals its maximum.
     * MSG_REFRESH_CATID_COMPLETE is posted when category progress reaches its maximum.
     * MSG_REFRESH_GARLALIX_ADS starts an ads-only refresh.
     */
    public static final int MSG_REFRESH_JSON = 3001;
    public static final int MSG_REFRESH_CATID = 3002;
    public static final int MSG_REFRESH_TEMPLATE = 3003;
    public static final int MSG_REFRESH_CATID_COMPLETE = 3004;
    public static final int MSG_REFRESH_GARLALIX_ADS = 3005;

    public static final String TEMPLATE_REPLACEMENT = "{jsonStr}";
    public static final String OIP_PARAM = "oIP.params = {}";

    public static final String SELECTED_ARTICLE_ID = "article_id";

    public static final String SELECTED_PAGE_NAME = "page_name";
    public static final String SELECTED_JSON_ID = "json_id";
    /**
     * Page details parsed from the home page URL bundle by populateDetailsFromUrl() and
     * processHomeUrlDownloadMessage(). mJsonId stays 0 until a "jsonId" entry is present, and it
     * is sent as a string in every launch message.
     */
    public String mArticleJsonID;
    public int mJsonId;

    public String mHomePageUrl;
    public String mPageName;
    public String mTemplateType;

    private static final String REFRESH_LOG_TAG = "REFRESH";

    private static final String TOOL_BAR_TOP = "top";
    private static final String TOOL_BAR_BOTTOM = "bottom";

    /**
     * Set in selectActivity() by checkIfToolBarAvailable(), from the toolbar templates, just
     * before a page is launched.
     */
    public boolean mIsTopToolbarAvailable;
    public boolean mIsBottomToolbarAvailable;


    //Variables for Incremental Script download for refresh or update
    public ArrayList<String> mUpdatedCategoryIdList = new ArrayList<String>();
    /**
     * Launch-time update flags, set per tab by refresh() and consumed by downloadTheUpdated() and
     * the handler. The ...ForRefresh flags below are the pull-down counterparts, set by
     * refreshForType() and totalRefresh(). The ads refresh flag is shared by both paths.
     */
    private boolean mTemplateUpdated = false;
    private boolean mJsonUpdated = false;
    private boolean mCategoryIdUpdated = false;
    /**
     * Starts true so displayPage() is not held back when no category is pending. refresh() and
     * startCategoryIdRefresh() set it false, and isAllCatDownloadFinished() or a completed
     * category refresh set it back to true.
     */
    private boolean mIsCategoryUpdatedFinished = true;
    public boolean mJsonUpdatedForrefresh = false;
    public boolean mCategoryIdUpdatedForRefresh = false;
    public boolean mTemplateUpdatedForRefresh = false;
    public boolean mGarlalixAdsUpdatedForRefresh = false;

    private boolean mIsTemplateCached = false;
    /**
     * Running sum of the category counts reported by the tab 5 listeners. Nothing here resets it,
     * so refreshForType() bases mMaxProgressCategoryId on it. Example: progress 2 plus two newly
     * queued ids gives a target of 4.
     */
    private int mCIDProgress;
    private ArrayList<String> mCategoryUpdationList = new ArrayList<String>();
    /**
     * Static, so shared by every instance. startTemplateRefresh() uses sMaxTemplateCount to
     * restore a template maximum that selectActivity() zeroed. mTemplateProgress is compared with
     * mMaxProgressTemplate by the template listeners. destroy() resets both to 0.
     */
    public static int sMaxTemplateCount = 0;
    public static int mTemplateProgress = 0;
    public int mMaxProgressTemplate = 0;
    private int mMaxProgressJsonData = 0;
    private int mMaxProgressCategoryId = 0;
    public boolean mIsUserSettingsDownloaded = false;
    /**
     * Lets only one bad-network alert be open at a time. While it is set, displayPage() does
     * nothing. The retry and cancel handlers clear it.
     */
    private boolean showBadNetworkDialog = false;
    /**
     * Set by totalRefresh(). On BAD_NETWORK it chooses the total-refresh alert, and that alert's
     * cancel button restores the backup only while the flag is set.
     */
    public boolean isTotalRefresh = false;
    private UserSettingManager mUserSettingManager;
    /**
     * Package-private and fetched in init(). After a restore it is cleared and fetched again, so
     * later merges use a fresh instance.
     */
    MergerManager mMergerManager;

    /**
     * A flag for setting wether the templates are loaded from cache or not
     */
    private boolean mIsTemplateResourceCached = false;

    /**
     * Chooses what MSG_USER_SETTINGS_DOWNLOADED does next. APP_INSTALL downloads all templates,
     * APP_LAUNCH starts a template update, and PULL_REFRESH starts a template refresh.
     * deleteBaseDirectory() sets it back to APP_INSTALL.
     */
    private mDownloadTemplateEnum mDownloadTemplateFlag = mDownloadTemplateEnum.APP_INSTALL;

    /**
     * HandlerObject to handle all MSGs.
     */
    private Handler mHandler = new Handler() {
        // Central dispatcher for every asynchronous result; its no-argument Handler is bound to
        // the Looper of the thread that builds this object. Each case either records progress or
        // starts the next download, so the order of the cases is less important than the flags
        // they test and clear.
        @Override
        public void handleMessage(Message msg) {

            // Once the weakly held activity has been collected, every message is dropped and any
            // download chain in progress stops quietly.
            if(mActivity == null || mActivity.get() == null){
                return ;
            }

            TemplateManager templateManager = TemplateManager.getInstance(mActivity.get());

            switch (msg.what) {
                case TemplateManager.MSG_TEMPLATES_CACHED:
                    // Marks templates as cached, both in preferences and here, and sets
                    // HttpTask.waitTimerInterval to 500.
                    PreferencesManager.instance(mActivity.get()).setTemplateCached(true);
                    mIsTemplateCached = true;
                    HttpTask.waitTimerInterval = 500;
                    break;
                // displayPage() also posts this code once user settings, the JSON array and all
                // templates are ready. selectActivity() then launches the page, and its
                // mIsPageRendered guard keeps repeated posts from launching twice.
                case FileSystemJsonManager.MSG_ALL_JSON_IMAGES_CACHED:
                    Log.d(TAG, "FileSystemJsonManager.MSG_ALL_JSON_IMAGES_CACHED");
                    selectActivity("" + mJsonId);
                    break;
                case 114:
                    displayPage();
                    break;

                case TemplateManager.MSG_ALL_TEMPLATES_DOWNLOADED:
                    // Handled only once, because mIsAllTemplatesDownload is reset only in
                    // destroy(). The favourites page is built when favourite templates exist, the
                    // template timestamp (tab "4") is saved, and onTemplateDataDownloaded() picks
                    // the JSON or category step before the readiness check in displayPage().
                    if (!mIsAllTemplatesDownload) {
                        Log.d("REFRESHED","MSG_ALL_TEMPLATES_DOWNLOADED got called in DownloadManager");
                        if(templateManager.mFavouriteTemplate.size()>0){
                            downloadFavorites();
                        }
                        mIsAllTemplatesDownload = true;
                        templateManager.mIsAllTemplatesDownloaded = true;
                        TimeStampChecker.instance(mActivity.get()).saveTimestamp("4", "-1");
                        onTemplateDataDownloaded();
                        displayPage();
                    }
                    break;

                // Marks the reported category in the timestamp array. When every tab 5 entry is
                // marked, the page is shown, provided all templates have downloaded as well.
                case FileSystemJsonManager.MSG_REFRESH_CAT_SUCCESS:
                    String catId = (String) msg.obj;
                    boolean flag = isAllCatDownloadFinished(catId);
                    if (flag) {
                        if (mCategoryIdUpdated) {
                            mCategoryIdUpdated = false;
                        }
                        onAllCategoriesRefreshed();

                    }

                    break;

                case FileSystemJsonManager.MSG_REFRESH_CAT_SUCCESS_FOR_REFRESH:
                    // The activity must be a GarlalixCruzActivity or the cast throws. The return
                    // value of the call below is ignored; it is made for its marking side effect.
                    catId = (String) msg.obj;
                    ((GarlalixCruzActivity) mActivity.get()).callRefreshForCatUpdation(catId);
                    isAllCatDownloadFinished(catId);
                    break;

                // If a category update is pending, the first queued id starts now. refresh()
                // always adds an id whenever it sets mCategoryIdUpdated, so get(0) has an element.
                // Then the JSON array is flagged as downloaded and displayPage() is re-evaluated.
                case FileSystemJsonManager.MSG_JSON_OBJECT_DOWNLOADED:

                    GarlalixCruzActivity.mIsQuitToLaunchRefresh = false;
                    Log.d("PRELOAD", "MSG_JSON_OBJECT_DOWNLOADED got called in DownloadManger");
                    if (mCategoryIdUpdated) {
                        startCategoryIdUpdation(mUpdatedCategoryIdList.get(0));
                    }

                    if (mJsonUpdated) {
                        mJsonUpdated = false;
                    }
                    onJsonArrayDownloaded();
                    onJsonObjectDownloaded(msg);
                    break;

                case FileSystemJsonManager.MSG_JSON_ARRAY_RESTORED:
                    onJsonArrayDownloaded();
                    break;
                // Ads arriving only adds to readiness. displayPage() decides whether the page can
                // be shown.
                case GarlalixAdsManager.MSG_GARLALIX_ADS_DOWNLOADED:
                    mAdJsonDownloaded = true;
                    displayPage();
                    break;
                // Saves the ads timestamp (tab "2"). If no template, JSON or category update is
                // pending and nothing is rendered yet, it notifies the activity handler, renders,
                // and breaks out early. Otherwise it clears the ads flag and calls
                // downloadTheUpdated() again. Because ads no longer come first, that call moves on
                // to the next pending kind, or to selectActivity(), which only hides the dialog
                // when a page is already rendered.
                case GarlalixAdsManager.MSG_GARLALIX_ADS_REFRESH:
                    TimeStampChecker.instance(mActivity.get()).saveTimestamp("2", "-1");

                    if (!mTemplateUpdated && !mJsonUpdated && !mCategoryIdUpdated) {
                        mGenwicruzActivityHandler.sendEmptyMessage(2);
                        if (!mIsPageRendered) {
                            selectActivity("" + mJsonId);
                            break;
                        }
                    }

                    mGarlalixAdsUpdatedForRefresh = false;
                    mAdJsonDownloaded = true;
                    Log.d(TAG, "GarlalixAdsManager.MSG_GARLALIX_ADS_REFRESH");
                    downloadTheUpdated();
                    break;

                // An empty stored URL means there is nothing to parse, so only an error alert is
                // shown and the chain stops here.
                case HomePageManager.MSG_HOME_PAGE_URL_STORED:
                    String url = PreferencesManager.instance(mActivity.get()).getHomePageUrl();
                    if(!TextUtils.isEmpty(url)){
                        mHomePageManager.handleResponse(url,mHandler);

                    }else {
                        Utility.displayAlert(mActivity.get(), "", mActivity.get().getString(R.string.error_title), android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                    break;
                // Both cases mark the home page URL as downloaded, which
                // onTemplateDataDownloaded() needs. This one also copies the bundle fields and
                // re-checks displayPage(). The parsed variant below only copies the fields.
                case 301:
                    mHomePageManager.setHomePageUrlDownloaded(true);
                    processHomeUrlDownloadMessage(msg);
                    break;
                case HomePageManager.MSG_HOME_PAGE_URL_PARSED:
                    mHomePageManager.setHomePageUrlDownloaded(true);
                    processHomeUrl(msg);
                    break;
                // Runs after every user settings download. The mode flag decides whether templates
                // are installed, updated or refreshed. Push registration is then turned on or off
                // from the settings, and the orientation is applied. In-app billing setup is
                // checked only in the APP_INSTALL mode.
                case UserSettingManager.MSG_USER_SETTINGS_DOWNLOADED:
                    Log.d("DM Handler", "Downloading templates");
                    mIsUserSettingsDownloaded = true;

                    if (mDownloadTemplateFlag == mDownloadTemplateEnum.APP_INSTALL) {
                        UserSettings userSettings = UserSettingManager.getInstance(mActivity.get()).getUserSettings();

                        if (userSettings != null && userSettings.inAppBilling != null && userSettings.inAppBilling.enabled.equalsIgnoreCase("true")) {
                            ((GarlalixCruzActivity) mActivity.get()).setupInAppBilling();
                        }
                        templateManager.downloadAllTemplates(mHandler,false);
                    } else if (mDownloadTemplateFlag == mDownloadTemplateEnum.APP_LAUNCH) {
                        Utility.displayProgressDailogForRefresh(mActivity.get(), mRefreshParam, mUpdatemsg, mRefreshXCoordinate, mRefreshYcoordinate);
                        startTemplateUpdation();
                    } else if (mDownloadTemplateFlag == mDownloadTemplateEnum.PULL_REFRESH) {
                        startTemplateRefresh();
                    }
                    // Read from the field manager, not from the local settings in the branch
                    // above. Push is enabled only when the value is "true" (any case). Otherwise
                    // an existing GCM server registration is removed.
                    UserSettings userSettings = mUserSettingManager.getUserSettings();
                    if (userSettings != null && userSettings.isPushNotificationEnabled.equalsIgnoreCase("true")) {
                        Log.d("GARLALIX_PUSH", "Push Notification Enabled");
                        InitGCM.init(mActivity.get());
                    } else {
                        Log.d("GARLALIX_PUSH", "Push Notification Disabled");

                        if (GCMRegistrar.isRegisteredOnServer(mActivity.get())) {
                            GCMRegistrar.unregister(mActivity.get());
                        }
                    }
                    setOrientation();
                    break;
                // Ignored once the JSON images are cached. Otherwise the ads download is cleaned
                // up and one alert is chosen. A launch with no cached templates gets the refresh
                // alert, or the pull-down alert during a pull-down. A cached-template launch or a
                // total refresh gets the total-refresh alert, whose cancel only dismisses unless
                // isTotalRefresh is set.
                case TimeStampChecker.BAD_NETWORK:
                    if (!PreferencesManager.instance(mActivity.get()).isJsonImagesCached()) {

                        mGarlalixAdsManager.cleanup();
                        if (!showBadNetworkDialog) {
                            if (!mIsTemplateCached && !isTotalRefresh) {
                                if (!GarlalixCruzActivity.mIsPullDownRefresh) {
                                    showBadNetworkDialog = true;
                                    showRetryAndCancelForRefresh();
                                } else {
                                    showBadNetworkDialog = true;
                                    showRetryAndCacelForPulldownRefresh();
                                }
                            } else {
                                showBadNetworkDialog = true;
                                showRetryAndCacelForTotalRefresh();
                            }
                        }
                    }
                    break;
                // After a JSON refresh the remaining kinds are chained in order: templates (by
                // downloading user settings in PULL_REFRESH mode, whose handler starts
                // startTemplateRefresh()), then ads, and finally a re-render with the activity
                // handler told code 3.
                case MSG_REFRESH_JSON: {

                    if (mTemplateUpdatedForRefresh) {
                        Log.d("REFRESHED", "There is an update for appSettings on Pull down refresh. So appSettings is refreshed");
                        if (mActivity != null && mActivity.get() != null) {
                            mDownloadTemplateFlag = mDownloadTemplateEnum.PULL_REFRESH;
                            mUserSettingManager.downloadUserSettings(mHandler, false, false);
                        }
                    } else if (mGarlalixAdsUpdatedForRefresh) {
                        mGarlalixAdsUpdatedForRefresh = false;
                        mGarlalixAdsManager.downloadGarlalixAdsData(mHandler,true);
                    } else {
                        mIsPageRendered = false;
                        mGenwicruzActivityHandler.sendEmptyMessage(3);
                        selectActivity("" + mJsonId);
                    }
                    break;
                }

                // After the category target is reached, ads take priority, then a template change
                // (re-render after code 4). With neither, an unrendered page is rendered, while a
                // rendered one reloads the main web view's URL into the right-hand web view.
                case MSG_REFRESH_CATID_COMPLETE: {


                    if (mGarlalixAdsUpdatedForRefresh) {

                        mGarlalixAdsUpdatedForRefresh = false;
                        mGarlalixAdsManager.downloadGarlalixAdsData(mHandler,true);

                    }else if (mTemplateUpdatedForRefresh) {
                        mGenwicruzActivityHandler.sendEmptyMessage(4);
                        selectActivity("" + mJsonId);
                    } else {
                        if (!mIsPageRendered) {
                            selectActivity("" + mJsonId);
                        } else {
                            if (mActivity.get() != null) {
                                GarlalixCruzActivity garlalixCruzActivity = (GarlalixCruzActivity) mActivity.get();
                                PagerWebView pagerWebViewLeft = garlalixCruzActivity.mPagerFragment.getMainWebView();
                                if(pagerWebViewLeft!=null){
                                    WebviewDto dataLeft = (WebviewDto) pagerWebViewLeft.getTag(R.string.json_data);
                                    garlalixCruzActivity.mPagerFragment.loadHomePageurlInRightWebview(dataLeft.url);
                                }
                            }
                        }
                    }

                    break;
                }

                // Templates are marked cached before the next step. Categories still pending
                // without a JSON refresh are refreshed next, then ads; otherwise the page is
                // re-rendered after code 4 is sent to the activity handler.
                case MSG_REFRESH_TEMPLATE: {
                    PreferencesManager.instance(mActivity.get()).setTemplateCached(true);

                    if (!mJsonUpdatedForrefresh && mCategoryIdUpdatedForRefresh) {

                        startCategoryIdRefresh();

                    } else if(mGarlalixAdsUpdatedForRefresh) {

                        mGarlalixAdsUpdatedForRefresh = false;
                        mGarlalixAdsManager.downloadGarlalixAdsData(mHandler,true);
                    }
                    else {
                        mGenwicruzActivityHandler.sendEmptyMessage(4);
                        selectActivity("" + mJsonId);
                    }
                    break;
                }

                case MSG_REFRESH_GARLALIX_ADS:{

                    mGarlalixAdsManager.downloadGarlalixAdsData(mHandler,true);
                    break;
                }

                // Forwarded unchanged to the activity handler.
                case 5040:
                    mGenwicruzActivityHandler.sendEmptyMessage(5040);
                    break;
            }
        }

        // Builds the favourites page through MergerManager only when no favourites cache exists
        // yet, passing mHandler along.
        private void downloadFavorites() {
            if(!FavoriteHtmlJsonManager.getInstance(mActivity.get()).isFavoriteCacheExists()) {
                mMergerManager.createFavoritePage(new MergerManager.MergeListener() {
                    @Override
                    public void onMergeFinished(int type, List<WebviewDto> htmlbuilder) {

                    }

                    @Override
                    public void onMergeFaild(String error) {

                    }
                }, true, null, mHandler);
            }
        }

        // Retry empties the category queue before refreshForType(null) re-reads the timestamp
        // array, because refreshForType() appends ids and the old ones would otherwise be queued
        // twice. Cancel restores the backup.
        private void showRetryAndCacelForPulldownRefresh() {
            Utility.displayAlert(mActivity.get(), mLocalization.getString(R.string.connection_error), mLocalization.getString(R.string.connection_error_msg), R.string.retry, android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    showBadNetworkDialog = false;
                    mUpdatedCategoryIdList.clear();
                    refreshForType(null);
                }
            }, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    restoreBackUp();
                }
            });
        }

        // Resets the alert guard and the pull-down flag, has the activity restore its cache
        // backup, and clears and re-fetches MergerManager before the activity's restore starts.
        private void restoreBackUp() {
            showBadNetworkDialog = false;
            ((GarlalixCruzActivity) mActivity.get()).restoreCacheBackup();
            GarlalixCruzActivity.mIsPullDownRefresh = false;
            if (mMergerManager != null) {
                mMergerManager.clear();
                mMergerManager = MergerManager.getInstance(mActivity.get());
            }
            ((GarlalixCruzActivity) mActivity.get()).startRestore();
        }

        // Without cached template resources the alert offers retry only. With them it also offers
        // cancel, which restores the backup. Retry wipes the base directory and restarts the full
        // download.
        private void showRetryAndCancelForRefresh() {
            if(!mIsTemplateResourceCached) {
                Utility.displayAlert(mActivity.get(), R.string.connection_error, R.string.connection_error_msg, R.string.retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        deleteBaseDirectory();
                        dialog.dismiss();
                        downloadApplicationData(false);

                    }
                });
            }else{
                Utility.displayAlert(mActivity.get(), mLocalization.getString(R.string.connection_error), mLocalization.getString(R.string.connection_error_msg), R.string.retry, android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        deleteBaseDirectory();
                        dialog.dismiss();
                        downloadApplicationData(false);

                    }
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        restoreBackUp();
                    }
                });
            }
        }

        // Resetting the mode to APP_INSTALL makes the next user settings message download every
        // template from scratch, which matches the wiped directory.
        private void deleteBaseDirectory() {
            showBadNetworkDialog = false;
            FileManager.deleteBaseDirectory(mActivity.get());
            mDownloadTemplateFlag = mDownloadTemplateEnum.APP_INSTALL;
        }

        // Retry always wipes and redownloads everything. Cancel restores the backup only during a
        // total refresh, clearing isTotalRefresh and the pull-down flag on the way.
        private void showRetryAndCacelForTotalRefresh() {
            Utility.displayAlert(mActivity.get(), mLocalization.getString(R.string.connection_error), mLocalization.getString(R.string.connection_error_msg), R.string.retry, android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    deleteBaseDirectory();
                    dialog.dismiss();
                    downloadApplicationData(false);

                }
            }, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    showBadNetworkDialog = false;
                    if (isTotalRefresh) {
                        ((GarlalixCruzActivity) mActivity.get()).restoreCacheBackup();
                        isTotalRefresh = false;
                        GarlalixCruzActivity.mIsPullDownRefresh = false;
                        if (mMergerManager != null) {
                            mMergerManager.clear();
                            mMergerManager = MergerManager.getInstance(mActivity.get());
                        }
                        ((GarlalixCruzActivity) mActivity.get()).startRestore();

                    }
                }
            });
        }
    };


    /**
     * Weak so this manager does not keep a finished activity alive. Every use must handle get()
     * returning null.
     */
    private WeakReference<Activity> mActivity;

    /**
     * Timestamp entries, each a JSON object with an int "tab" and, for categories, a
     * "category_id". isAllCatDownloadFinished() adds a "cat_downloaded" mark to these objects in
     * place.
     */
    private JSONArray mUpdatedJsonArray;


    private boolean mIsLoadingStarted;

    private HomePageManager mHomePageManager;
    private GarlalixAdsManager mGarlalixAdsManager;
    public boolean mIsJsonArrayDownloaded = false;
    public boolean mIsAllTemplatesDownload=false;

    public boolean mAdJsonDownloaded = false;

    private boolean mIsHomePageUrlDownloadRequest = false;
    private boolean mIsSectionUrlDownloadRequest = false;

    /**
     * Page loading progress message
     */
    private String mUpdatemsg = new String();
    /**
     * Screen position of the refresh progress dialog. They stay 0 until set by the setters or by
     * refresh parameters other than "-1".
     */
    private int mRefreshXCoordinate;
    private int mRefreshYcoordinate;
    private RefreshParams mRefreshParam;
    /**
     * Receives the launch messages and numeric status codes (for example 2, 3, 4 and 504). Several
     * paths send to it without a null check, so it must be set first.
     */
    private Handler mGenwicruzActivityHandler;

    /**
     * Keeps selectActivity() from launching the page more than once per cycle. Refresh paths reset
     * it to false before re-rendering.
     */
    public boolean mIsPageRendered = false;

    public interface FileDeleteListneter{
        void onDelete();
    }

    private CacheManager mCacheManager;

    private TimeStampChecker mTimeStampChecker;
    private UserSettingManager mUserSettingsManager;
    private Localization mLocalization;

    /**
     * Constructor.
     *
     * @param activity - The Current Activity.
     *
     */
    public DownloadManager(Activity activity) {
        // init() reads the activity through the weak reference straight away, so the activity
        // passed in must be non-null.
        mActivity = new WeakReference<Activity>(activity);
        init();
    }

    /**
     * Constructor.
     *
     * @param activity - The Current Activity.
     * @param updatedJsonArray - JsonArray from timestamp
     */
    public DownloadManager(Activity activity, JSONArray updatedJsonArray) {
        // postInit() may drop category entries when a full JSON update is listed; a null array
        // leaves mUpdatedJsonArray null.
        mActivity = new WeakReference<Activity>(activity);
        init();
        if (updatedJsonArray != null) {
            mUpdatedJsonArray = postInit(updatedJsonArray);
        }

    }

    /**
     * Sets the GenwicruzActivity handler
     *
     * @param handler The handler
     */
    public void setHandler(Handler handler) {

        mGenwicruzActivityHandler = handler;
    }

    /**
     * Filters the array through postInit(), unlike steUpdatedJsonArray() below, which stores it
     * unchanged.
     */
    public void setTimestampArry(JSONArray updatedJsonArray) {

        mUpdatedJsonArray = postInit(updatedJsonArray);

    }

    public void steUpdatedJsonArray(JSONArray updatedJsonArray) {

        mUpdatedJsonArray = updatedJsonArray;
    }

    /**
     * Initializes all
     */
    private void init() {

        // The ads manager is created per instance, while the other managers come from
        // getInstance(). init() runs only from the constructors, where mMergerManager is still
        // null, so it is always fetched here.
        mGarlalixAdsManager = new GarlalixAdsManager(mActivity.get());
        mTimeStampChecker = TimeStampChecker.instance(mActivity.get());
        mUserSettingManager = UserSettingManager.getInstance(mActivity.get());
        mHomePageManager = HomePageManager.getInstance(mActivity.get());

        if (mMergerManager == null) {
            mMergerManager = MergerManager.getInstance(mActivity.get());
        }
        mLocalization = LocalizationFactory.getInstance(mActivity.get());

    }

    /**
     * This method sets the orientation of the Garlalix Cruz Activity Support for :
     * Landscape/Portrait/Both For When the orientation is both the control is
     * given to system
     */
    public void setOrientation() {
        // Does nothing until user settings exist. The overload below applies the stored
        // orientation.
        if (mUserSettingManager.getUserSettings() != null) {
            String supportedOrientation = mUserSettingManager.getUserSettings().orientation;
            setOrientation(supportedOrientation);
        }

    }

    public void setOrientation(String supportedOrientation) {

        // With auto-rotate on, "landscape" or "portrait" (any case) selects the matching sensor
        // orientation, and an empty string allows full sensor rotation. The request changes only
        // when the current one differs, and any other value leaves it as is. With auto-rotate off,
        // the orientation is locked.
        if (Utility.isDeviceAutoRotateEnabled(mActivity.get())) {
            int currentOrientationFlag = ((GarlalixCruzActivity) mActivity.get()).getRequestedOrientation();
            if (supportedOrientation.equalsIgnoreCase(LANDSCAPE) && currentOrientationFlag != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                // Support landscape
                ((GarlalixCruzActivity) mActivity.get()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else if (supportedOrientation.equalsIgnoreCase(PORTRAIT) && currentOrientationFlag != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                // Support portrait
                ((GarlalixCruzActivity) mActivity.get()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else if (supportedOrientation.equals("") && currentOrientationFlag != ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR) {
                // Support landscape and portrait
                ((GarlalixCruzActivity) mActivity.get()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            }
        } else {
            ((GarlalixCruzActivity) mActivity.get()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
    }

    /**
     * Starts the download operation of templates..
     *
     * @param handler The handler
     */
    public void start(Handler handler) {
        // Three launch cases. The first has updates, cache and network: parts with no update are
        // restored from cache and refresh() fetches the rest. The second has no cache of either
        // kind and downloads everything, or sends 504 when offline. The third restores everything
        // from cache. Example: entries for tabs 3 and 5 restore ads and templates, skip the JSON
        // restore, and call refresh().
        mGenwicruzActivityHandler = handler;

        try {
            if (mUpdatedJsonArray != null && mUpdatedJsonArray.length() > 0
                    && FileManager.isCacheDataExist(mActivity.get()) && Utility.isNetworkAvailable(mActivity.get())) {

                boolean jsonUpdated = false;
                boolean templateUpdated = false;
                boolean categoryUpdated = false;
                boolean adsUpdated = false;
                int updatedCategoryCount = 0;

                for (int i = 0; i < mUpdatedJsonArray.length(); i++) {

                    final JSONObject jsonarray_obj = mUpdatedJsonArray.getJSONObject(i);

                    // Unknown tab values are ignored. An entry without "tab" throws JSONException,
                    // which ends the whole method at the catch below.
                    if (jsonarray_obj.getInt("tab") == 3) {

                        jsonUpdated = true;
                        Log.d("Relaunch","json updated");
                    }else if (jsonarray_obj.getInt("tab") == 4) {

                        templateUpdated = true;
                        Log.d("Relaunch","Template  updated");

                    }else if (jsonarray_obj.getInt("tab") == 5) {
                        Log.d("Relaunch","Category  updated");
                        categoryUpdated = true;
                        updatedCategoryCount = updatedCategoryCount + 1;
                    }else if (jsonarray_obj.getInt("tab") == 2) {
                        Log.d("Relaunch","Ads  updated");
                        adsUpdated = true;
                    }
                }

                //if three or more categories are updated, the whole json is refreshed
                if(updatedCategoryCount >= 3){
                    jsonUpdated = true;
                }

                // Each CacheManager call is given only the manager for one part, so only that part
                // is restored; the others are passed as null.
                if (!adsUpdated) {
                    CacheManager cacheManager = new CacheManager();
                    cacheManager.restoreCache(mHandler, null, null,
                            null, null,
                            mGarlalixAdsManager);
                }

                if (!jsonUpdated) {
                    mCacheManager = new CacheManager();
                    mCacheManager.restoreCache(mHandler, null, FileSystemJsonManager.getInstance(mActivity.get()),
                            null, null,
                            null);
                }

                if(!templateUpdated){
                    // Cleared before the restore; MSG_TEMPLATES_CACHED sets it true again in
                    // mHandler.
                    PreferencesManager.instance(mActivity.get()).setTemplateCached(false);
                    mCacheManager = new CacheManager();
                    mCacheManager.restoreCache(mHandler, TemplateManager.getInstance(mActivity.get()),
                            null, null, null,
                            null);
                }

                if(jsonUpdated || templateUpdated || categoryUpdated || adsUpdated){

                    refresh();
                }

            }else if (!FileManager.isCacheDataExist(mActivity.get()) && !FileManager
                    .isCatCacheDataExist(mActivity
                    .get())) {

                // Neither cache exists here, so a first full download is the only option; offline,
                // the activity handler is told 504.
                if (Utility.isNetworkAvailable(mActivity.get())) {
                    downloadApplicationData(false);
                } else {
                    mGenwicruzActivityHandler.sendEmptyMessage(504);
                }
            } else {
                // Reached when a cache exists but there is nothing to update, no network, or no
                // timestamp array. The template cache state is kept for the bad-network alert.
                mIsTemplateResourceCached = PreferencesManager.instance(mActivity.get()).isTemplateCached();
                restoreFromCache();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Refreshs the download operation.
     *
     * @param handler - The handler
     * @param refreshparam Refresh parameters: the resources to be refreshed
     * (Tab == ? JSON==3 , Template == 4 , CATEGORY==5, Ads == 2), optionally
     * message, X-Coordinates and Y-Coordinate
     */

    public void startForRefresh(Handler handler, RefreshParams refreshparam) {
        mRefreshParam = refreshparam;
        mGenwicruzActivityHandler = handler;

        try{
            if(mUpdatedJsonArray != null){
                Log.d("REFRESHED","From startForRefresh mUpdatedJsonArray length :"+mUpdatedJsonArray.length());
            }else{
                Log.d("REFRESHED","From startForRefresh mUpdatedJsonArray is null");
            }
            boolean jsonUpdated = false;
            boolean templateUpdated = false;
            boolean categoryUpdated = false;
            boolean adsUpdated = false;
            String[] type = null;

            if (refreshparam != null) {

                if (refreshparam.tab != null) {
                    type = refreshparam.tab.split(",");
                    for (int i = 0; i < type.length; i++) {
                        //keep only the last character of each entry

                        type[i] = "" + type[i].charAt(type[i].length() - 1);
                    }

                }
                // Each tab entry was reduced to its last character. Example: "3, 5" becomes "3"
                // and "5", and "12" becomes "2", so only single-digit codes survive. An empty
                // entry such as in "3,,5" makes charAt(-1) throw, and the catch below ends the
                // refresh.
                mUpdatemsg = refreshparam.msg;

                // "-1" keeps the previous coordinate. A non-numeric value throws
                // NumberFormatException, which the catch below absorbs.
                if (!refreshparam.x.equals("-1")) {
                    mRefreshXCoordinate = Integer.parseInt(refreshparam.x);
                }

                if (!refreshparam.y.equals("-1")) {
                    mRefreshYcoordinate = Integer.parseInt(refreshparam.y);
                }

            }
            // An explicit tab list drives the refresh even without a timestamp array or network
            // check. A list with no known codes starts nothing and sends no completion message.
            if(type != null){
                for (int i = 0; i < type.length; i++) {

                    if (Integer.parseInt(type[i]) == 3) {

                        jsonUpdated = true;
                        Log.d("REFRESH","jsonUpdated");
                    }else if (Integer.parseInt(type[i]) == 4) {


                        templateUpdated = true;
                        Log.d("REFRESH","templateUpdated");

                    }else if (Integer.parseInt(type[i]) == 5) {

                        categoryUpdated = true;
                        Log.d("REFRESH","categoryUpdated");

                    }else if (Integer.parseInt(type[i]) == 2) {

                        adsUpdated = true;
                        Log.d("REFRESH","asUpdated");
                    }
                }

                if(jsonUpdated || templateUpdated || categoryUpdated || adsUpdated){

                    refreshForType(type);

                }

            }else if (mUpdatedJsonArray != null && mUpdatedJsonArray.length() > 0
                    && FileManager.isCacheDataExist(mActivity.get()) && Utility.isNetworkAvailable(mActivity.get())) {

                // Without a tab list, updates come from the timestamp array, which needs cache and
                // network. With neither route the pull-down finishes at once and the dialog is
                // hidden.
                for (int i = 0; i < mUpdatedJsonArray.length(); i++) {

                    final JSONObject jsonarray_obj = mUpdatedJsonArray.getJSONObject(i);
                    if (jsonarray_obj.getInt("tab") == 3) {

                        jsonUpdated = true;
                        Log.d("REFRESH","jsonUpdated");
                    }else if (jsonarray_obj.getInt("tab") == 4) {

                        templateUpdated = true;
                        Log.d("REFRESH","templateUpdated");
                    }else if (jsonarray_obj.getInt("tab") == 5) {

                        categoryUpdated = true;
                        Log.d("REFRESH","categoryUpdated");
                    }else if (jsonarray_obj.getInt("tab") == 2) {

                        adsUpdated = true;
                        Log.d("REFRESH","asUpdated");
                    }
                }
                if(jsonUpdated || templateUpdated || categoryUpdated || adsUpdated){

                    refreshForType(type);
                }

            }else{

                handler.sendEmptyMessage(TimeStampChecker.COMPLETE_PULL_DOWN);
                Utility.hideProgressDialog(true);
            }
        }catch (Exception e){
            e.printStackTrace();
        }




    }


    /**
     * Forces the JSON, template and ads refresh flags, so the JSON branch below always runs. The
     * template refresh then follows from MSG_REFRESH_JSON by downloading user settings. The
     * template maximum is counted from the files on disk only when it is still 0.
     */
    public void totalRefresh(RefreshParams refreshparam) {
        mRefreshParam = refreshparam;
        isTotalRefresh = true;
        mMergerManager.clear();
        setUpdatemsg(refreshparam.msg);
        mUpdatemsg = refreshparam.msg;
        mIsPageRendered = false;
        mJsonUpdatedForrefresh = true;
        mTemplateUpdatedForRefresh = true;
        mGarlalixAdsUpdatedForRefresh = true;
        GarlalixCruzActivity.mIsFirstLaunch = true;

        if (mMaxProgressTemplate == 0) {
            mMaxProgressTemplate = FileManager.getFileCountForTemplates(mActivity.get());
        }

        Utility.displayProgressDailogForRefresh(mActivity.get(), mRefreshParam, mUpdatemsg, mRefreshXCoordinate, mRefreshYcoordinate);
        if (mJsonUpdatedForrefresh) {
            Log.d("REFRESHED", "In totalRefresh for Json refresh");
            startJsonRefresh();
        }else if(mTemplateUpdatedForRefresh){

            startTemplateRefresh();
        }

    }

    /**
     * Pull-down counterpart of refresh(): sets the ...ForRefresh flags and progress targets from
     * the tab list or the timestamp array, then starts exactly one download. The rest are chained
     * by mHandler's MSG_REFRESH_* cases.
     */
    private void refreshForType(String[] type) {
        try {
            Log.d("REFRESHED", "refreshForType() is called");
            // With a type list, case 5 below still reads mUpdatedJsonArray (nothing when none is
            // stored), and it reads "category_id" from every entry whatever its tab. Ids that are
            // missing, empty or "0" are skipped.
            if ((mUpdatedJsonArray != null && mUpdatedJsonArray.length() > 0) || (type != null)) {

                // Clears the home page manager's state before the pieces are downloaded again.
                mHomePageManager.cleanup();
                // Categories queued below are counted from the progress so far, so one that never
                // finished (a failed refresh) does not keep the completion out of reach.
                mMaxProgressCategoryId = mCIDProgress;

                if(type != null){

                    // Targets add to their current values instead of replacing them. Example: with
                    // 12 JSON data files and a previous target of 12, a new tab 3 makes the target
                    // 24.
                    for (int i = 0; i < type.length; i++) {

                        switch(Integer.parseInt(type[i])){
                            case 3:
                                mJsonUpdatedForrefresh = true;
                                mMaxProgressJsonData = FileManager.getFileCountForJsonData(mActivity.get())+ mMaxProgressJsonData;
                                break;
                            case 4:
                                mTemplateUpdatedForRefresh = true;
                                mDownloadTemplateFlag = mDownloadTemplateEnum.PULL_REFRESH;
                                Log.d(mActivity.get().getPackageName(), "Intemplate refresh");
                                mMaxProgressTemplate = FileManager.getFileCountForTemplates(mActivity.get())+ mMaxProgressTemplate;
                                break;
                            case 5:
                                for (int j = 0; mUpdatedJsonArray != null && j < mUpdatedJsonArray.length(); j++) {
                                    String catid = mUpdatedJsonArray.getJSONObject(j).optString("category_id");
                                    if (!TextUtils.isEmpty(catid) && !(catid.equalsIgnoreCase("0"))) {
                                        mUpdatedCategoryIdList.add(catid);
                                        mCategoryIdUpdatedForRefresh = true;
                                        mMaxProgressCategoryId++;
                                    }
                                }
                                break;
                            case 2:
                                mGarlalixAdsUpdatedForRefresh = true;
                                break;
                        }
                    }

                }else{
                    // On this path a tab 5 entry without "category_id" makes getString throw, and
                    // the JSONException ends the refresh.
                    for (int i = 0; i < mUpdatedJsonArray.length(); i++) {
                        final JSONObject jsonarray_obj = mUpdatedJsonArray.getJSONObject(i);
                        Log.d("REFRESHED", "refreshForType() Tab no. " + jsonarray_obj.getInt("tab"));

                        switch(jsonarray_obj.getInt("tab")){
                            case 3:
                                mJsonUpdatedForrefresh = true;
                                mMaxProgressJsonData = FileManager.getFileCountForJsonData(mActivity.get())+ mMaxProgressJsonData;
                                break;
                            case 4:
                                mTemplateUpdatedForRefresh = true;
                                mDownloadTemplateFlag = mDownloadTemplateEnum.PULL_REFRESH;
                                Log.d(mActivity.get().getPackageName(), "Intemplate refresh");
                                mMaxProgressTemplate = FileManager.getFileCountForTemplates(mActivity.get())+ mMaxProgressTemplate;
                                break;
                            case 5:
                                String catid = jsonarray_obj.getString("category_id");
                                if (!TextUtils.isEmpty(catid) && !(catid.equalsIgnoreCase("0"))) {
                                    mUpdatedCategoryIdList.add(catid);
                                    mCategoryIdUpdatedForRefresh = true;
                                    mMaxProgressCategoryId++;
                                }
                                break;
                            case 2:
                                mGarlalixAdsUpdatedForRefresh = true;
                                break;
                        }
                    }
                }





                // Three or more queued ids, old leftovers included, switch to one full JSON
                // refresh instead of category-by-category. Example: two new ids plus one left from
                // a failed refresh make three.
                if (mCategoryIdUpdatedForRefresh && mUpdatedCategoryIdList.size() >= 3) {
                    mCategoryIdUpdatedForRefresh = false;
                    mJsonUpdatedForrefresh = true;
                }

                // Priority is JSON, then templates (via a user settings download), then
                // categories, then ads. The JSON and category paths mark the images uncached so
                // cacheJsonImages() will run again.
                if (mJsonUpdatedForrefresh) {
                    displayUpdateMessage();
                    PreferencesManager.instance(mActivity.get()).setJsonImagesCached(false);

                    startJsonRefresh();

                }else  if (mTemplateUpdatedForRefresh) {

                    displayUpdateMessage();

                    Log.d("REFRESHED", "There is an update for appSettings on Pull down refresh. So appSettings is refreshed");
                    if (mActivity != null && mActivity.get() != null) {
                        mDownloadTemplateFlag = mDownloadTemplateEnum.PULL_REFRESH;
                        mUserSettingManager.downloadUserSettings(mHandler, false, false);
                    }
                }  else if (!mJsonUpdatedForrefresh && mCategoryIdUpdatedForRefresh) {
                    displayUpdateMessage();
                    PreferencesManager.instance(mActivity.get()).setJsonImagesCached(false);
                    startCategoryIdRefresh();
                }
                else if (mGarlalixAdsUpdatedForRefresh) {
                    displayUpdateMessage();
                    mHandler.sendEmptyMessage(MSG_REFRESH_GARLALIX_ADS);
                } 
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to the plain progress dialog when no refresh message is set.
     */
    private void displayUpdateMessage() {
        if (mUpdatemsg != null)
            Utility.displayProgressDailogForRefresh(mActivity.get(), mRefreshParam, mUpdatemsg, mRefreshXCoordinate, mRefreshYcoordinate);
        else {
            Utility.displayProgressDailog(mActivity.get());
        }
    }

    /**
     * With an empty queue nothing starts and no message is posted, so the refresh chain stops
     * here. Otherwise temporary data is deleted, the refresh listener is attached, and only the
     * head of the queue is requested; later ids are started by the listener.
     */
    private void startCategoryIdRefresh() {
        Log.d("REFRESHED","startCategoryIdRefresh() is called");
        if (mUpdatedCategoryIdList.size() > 0) {

            Utility.displayProgressDailogForRefresh(mActivity.get(), mRefreshParam, mUpdatemsg, mRefreshXCoordinate, mRefreshYcoordinate);
            FileManager.deleteTempData(mActivity.get());

            FileSystemJsonManager.getInstance(mActivity.get()).setDownloadListener(getDownloadListenerForRefresh(5));

            FileSystemJsonManager.getInstance(mActivity.get()).refreshCategoryUponRefresh(mActivity.get(), mHandler, mUpdatedCategoryIdList.get(0));
            mCategoryIdUpdated = false;
            mIsCategoryUpdatedFinished = false;
            mJsonUpdated = false;
            mIsJsonArrayDownloaded = false;
            mIsPageRendered = false;
        }

    }

    /**
     * The model's arrays are cleared first so nothing reads stale JSON while the new download
     * runs. The refresh listener posts MSG_REFRESH_JSON when tab 3 reports back.
     */
    private void startJsonRefresh() {
        Log.d("REFRESHED","startJsonRefresh() is called");
        ModelFactory.getModelInstance(mActivity.get()).setJsonArray(null);
        ModelFactory.getModelInstance(mActivity.get()).setJSONSkeletonArray(null);
        ModelFactory.getModelInstance(mActivity.get()).setJsonObject(null);

        FileSystemJsonManager.getInstance(mActivity.get()).setDownloadListener(getDownloadListenerForRefresh(3));
        FileSystemJsonManager.getInstance(mActivity.get()).startJsonDownload(mHandler);
    }

    /**
     * The switch uses the tab type reported by the download manager.
     */
    private DownloadListener getDownloadListenerForRefresh(final int tab) {
        final DownloadListener downloadListener = new DownloadListener() {
            @Override
            public void onDownload(int tabtype, int cateCount,String catid) {
                Log.d("REFRESHED", "In getDownloadListenerForRefresh for Tab :"+tabtype);
                switch (tabtype) {
                    // Tab 3 only hands on to mHandler. Tab 4 fires only when progress equals the
                    // target exactly, so a count that overshoots never triggers
                    // MSG_REFRESH_TEMPLATE.
                    case 3:
                        mJsonUpdatedForrefresh = true;
                        mHandler.sendEmptyMessage(MSG_REFRESH_JSON);
                        break;
                    case 4:
                        if (mTemplateProgress == mMaxProgressTemplate) {
                            mHandler.sendEmptyMessage(MSG_REFRESH_TEMPLATE);
                        } else {
                            Log.d("PROGRESS", "" + mTemplateProgress);
                        }

                        break;

                    // Moves each finished id out of the queue. Example: progress 2 and target 4
                    // with ids "7" and "9" queued. "7" reports 1, making 3, so "9" starts. "9"
                    // reports 1, making 4, so its root category's JSON is saved as an incremental
                    // file and MSG_REFRESH_CATID_COMPLETE is posted.
                    case 5:
                        mCIDProgress = mCIDProgress + cateCount;
                        mCategoryUpdationList.add(catid);
                        mUpdatedCategoryIdList.remove(catid);

                        if (mCIDProgress >= mMaxProgressCategoryId) {
                            String categoryid = Utility.getRootCatOfJSONArray(catid, ModelFactory.getModelInstance(mActivity.get()).getJSONSkeletonArray());
                            FileManager.saveJsonIncrementalDataFile(FileSystemJsonManager.getInstance(mActivity.get()).getCategoryJSONByCatID(ModelFactory.getModelInstance(mActivity.get()).getJsonArray(), categoryid).toString(), mActivity.get(), categoryid);

                            mIsJsonArrayDownloaded = true;

                            mIsCategoryUpdatedFinished = true;
                            mJsonUpdated = true;
                            mHandler.sendEmptyMessage(MSG_REFRESH_CATID_COMPLETE);

                        } else {

                            // The for-break just takes the first remaining id.
                            // isAllCatDownloadFinished(null) returns true when there is no
                            // timestamp array, and then no next id starts.
                            if (!isAllCatDownloadFinished(null)) {
                                for (String cid : mUpdatedCategoryIdList) {
                                    startCategoryIdUpdation(cid);
                                    break;
                                }
                            }
                            Log.d("PROGRESS", "" + mCIDProgress);

                        }

                        break;

                    default:
                        break;
                }

            }

            @Override
            public void onCompleteofTemplateDownload() {

            }
        };

        return downloadListener;
    }

    /**
     * Keeps the static and instance template maximums in step in both directions. Example:
     * selectActivity() zeroed mMaxProgressTemplate but sMaxTemplateCount holds 15, so the target
     * goes back to 15 before the download.
     */
    private void startTemplateRefresh() {
        TemplateManager.getInstance(mActivity.get());

        mIsPageRendered = false;

        if (sMaxTemplateCount == 0) {
            sMaxTemplateCount = mMaxProgressTemplate;
        }

        if (mMaxProgressTemplate == 0) {
            mMaxProgressTemplate = sMaxTemplateCount;
        }

        TemplateManager templateManager = TemplateManager.getInstance(mActivity.get());
        templateManager.setDownloadListener(getDownloadListenerForRefresh(4));
        templateManager.downloadAllTemplates(mHandler, true);

    }

    /**
     * Starts the download operation.
     */
    public void refresh() {

        // Launch-time pass over the timestamp array. It sets the update flags and progress
        // targets, then lets downloadTheUpdated() start the first download. The home page manager
        // is cleaned up and fetched again before the downloads.
        try{

            Log.d("REFRESHED","refresh() is called");
            if (mUpdatedJsonArray != null && mUpdatedJsonArray.length() > 0) {

                mHomePageManager.cleanup();
                mHomePageManager = HomePageManager.getInstance(mActivity.get());

                for (int i = 0; i < mUpdatedJsonArray.length(); i++) {

                    final JSONObject jsonarray_obj = mUpdatedJsonArray.getJSONObject(i);
                    Log.d("REFRESHED", "refresh() Tab no. " + jsonarray_obj.getInt("tab"));

                    switch(jsonarray_obj.getInt("tab")){
                        case 3:
                            mJsonUpdated = true;
                            mMaxProgressJsonData = FileManager.getFileCountForJsonData(mActivity.get()) + mMaxProgressJsonData;
                            break;
                        case 4:
                            mTemplateUpdated = true;
                            Log.d(mActivity.get().getPackageName(), "Intemplate refresh");
                            mMaxProgressTemplate = FileManager.getFileCountForTemplates(mActivity.get()) + mMaxProgressTemplate;
                            break;
                        // Unlike the tab-list path of refreshForType(), a missing "category_id"
                        // here throws and aborts the whole refresh through the catch.
                        case 5:
                            String catid = jsonarray_obj.getString("category_id");
                            if (!TextUtils.isEmpty(catid) && !(catid.equalsIgnoreCase("0"))) {
                                mUpdatedCategoryIdList.add(catid);
                                mCategoryIdUpdated = true;
                                mIsCategoryUpdatedFinished = false;
                                mMaxProgressCategoryId = mMaxProgressCategoryId + 1;
                            }
                            break;
                        case 2:
                            mGarlalixAdsUpdatedForRefresh = true;
                            break;
                    }
                }

                mIsTemplateResourceCached = PreferencesManager.instance(mActivity.get()).isTemplateCached();

                // Same three-or-more rule as the pull-down path, so many category updates become
                // one full JSON download.
                if (mCategoryIdUpdated && mUpdatedCategoryIdList.size() >= 3) {
                    mCategoryIdUpdated = false;
                    mJsonUpdated = true;
                }

                Log.d(TAG, "refresh()");
                downloadTheUpdated();


            }
        }catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * One step per call, in the priority ads, templates (user settings download in APP_LAUNCH
     * mode), JSON, then categories. With nothing pending the page is selected. The ads branch
     * re-enters here from MSG_GARLALIX_ADS_REFRESH after clearing its flag.
     */
    private void downloadTheUpdated() {
        Log.d(TAG, "downloadTheUpdated()");
        if (mGarlalixAdsUpdatedForRefresh) {

            mGarlalixAdsManager.downloadGarlalixAdsData(mHandler,true);
        } else if(mTemplateUpdated){
            Log.d("REFRESHED", "There is an update for appSettings on App launch. So appSettings is refreshed");
            if (mActivity != null && mActivity.get() != null) {
                mDownloadTemplateFlag = mDownloadTemplateEnum.APP_LAUNCH;
                mUserSettingManager.downloadUserSettings(mHandler, false, false);
            }
        }else if (mJsonUpdated) {
            startJsonUpdation();
            Utility.displayProgressDailogForRefresh(mActivity.get(), mRefreshParam, mUpdatemsg, mRefreshXCoordinate, mRefreshYcoordinate);
            createUpadteDialog(mActivity.get().getString(R.string.updating_jsondata_title), mMaxProgressJsonData);
        } else if (!mJsonUpdated && mCategoryIdUpdated) {
            startCategoryIdUpdation(mUpdatedCategoryIdList.get(0));
            Utility.displayProgressDailogForRefresh(mActivity.get(), mRefreshParam, mUpdatemsg, mRefreshXCoordinate, mRefreshYcoordinate);
            createUpadteDialog(mActivity.get().getString(R.string.updating_json_category), mMaxProgressCategoryId);

        } else {
            selectActivity(Integer.toString(mJsonId));
        }
    }


    /**
     * The listener's tab 4 branch only logs progress.
     */
    private void startTemplateUpdation() {

        mIsPageRendered = false;
        Log.d("REFRESHED", "startTemplateUpdation() is called");
        TemplateManager.getInstance(mActivity.get());
        TemplateManager templateManager = TemplateManager.getInstance(mActivity.get());
        templateManager.setDownloadListener(getDownloadListener(4));
        templateManager.downloadAllTemplates(mHandler, true);

    }

    /**
     * The flag is cleared right after the download starts, so MSG_JSON_OBJECT_DOWNLOADED and
     * onTemplateDataDownloaded() do not start it a second time.
     */
    private void startJsonUpdation() {
        Log.d("REFRESHED", "startJsonUpdation() is called");
        FileSystemJsonManager.getInstance(mActivity.get()).setDownloadListener(getDownloadListener(3));
        FileSystemJsonManager.getInstance(mActivity.get()).startJsonDownload(mHandler);
        mJsonUpdated = false;
    }

    /**
     * Clearing mCategoryIdUpdated keeps the handler and onTemplateDataDownloaded() from starting
     * the queue again; further ids are started by the listener.
     */
    private void startCategoryIdUpdation(String catid) {
        Log.d("REFRESHED","startCategoryIdUpdation() is called");
        FileSystemJsonManager.getInstance(mActivity.get()).setDownloadListener(getDownloadListener(5));
        FileSystemJsonManager.getInstance(mActivity.get()).refreshCategory(mActivity.get(), mHandler, catid);
        mCategoryIdUpdated = false;
    }


    private FileDeleteListneter getFileDeleteListneter(){
        FileDeleteListneter deleteListneter = new FileDeleteListneter() {
            @Override
            public void onDelete() {


            }
        };
        return deleteListneter;
    }
    /**
     * Launch-time listener. Unlike the refresh listener, it posts no completion message; tab 3
     * marks the array downloaded and re-checks displayPage().
     */
    private DownloadListener getDownloadListener(int type) {
        final DownloadListener downloadListener = new DownloadListener() {
            @Override
            public void onDownload(int tabtype, int cateCount ,String catid) {
                Log.d("REFRESHED", "In getDownloadListener for Tab :"+tabtype);
                switch (tabtype) {
                    case 3:
                        // Detaches the listener from FileSystemJsonManager after the first tab 3
                        // report.
                        FileSystemJsonManager.getInstance(mActivity.get()).mDownloadListner = null;
                        onJsonArrayDownloaded();
                        break;
                    case 4:
                        if (mTemplateProgress < mMaxProgressTemplate) {
                            Log.d("PROGRESS", "" + mTemplateProgress);
                        }
                        break;

                    // Each finished category has its timestamp saved under tab "5". When the
                    // target is reached, the root category's JSON is written as an incremental
                    // file; otherwise the next queued id starts.
                    case 5:
                        mCIDProgress = mCIDProgress + cateCount;
                        mUpdatedCategoryIdList.remove(catid);
                        TimeStampChecker.instance(mActivity.get()).saveTimestamp("5", catid);
                        if (mCIDProgress >= mMaxProgressCategoryId) {
                            String categoryid = Utility.getRootCatOfJSONArray(catid, ModelFactory.getModelInstance(mActivity.get()).getJSONSkeletonArray());
                            FileManager.saveJsonIncrementalDataFile(FileSystemJsonManager.getInstance(mActivity.get()).getCategoryJSONByCatID(ModelFactory.getModelInstance(mActivity.get()).getJsonArray(), categoryid).toString(), mActivity.get(), categoryid);
                        } else {
                            Log.d("PROGRESS", "" + mCIDProgress);
                            if (!isAllCatDownloadFinished(null)) {
                                for (String cid : mUpdatedCategoryIdList) {
                                    startCategoryIdUpdation(cid);
                                    break;
                                }
                            }
                        }
                        break;

                    default:
                        break;
                }

            }

            @Override
            public void onCompleteofTemplateDownload() {

            }
        };

        return downloadListener;
    }

    private void createUpadteDialog(String title, int maxLimit) {


    }

    /**
     * Marks the given category as downloaded and checks whether all updated
     * categories have been downloaded.
     */

    private boolean isAllCatDownloadFinished(String categoryID) {
        boolean result = false;
        try {
            // With no timestamp array, every category counts as finished and the flag is set. The
            // mark stays on the array's objects, so calls add up. Example: tab 5 entries "7" and
            // "9". A call with "7" returns false while "9" is unmarked; a later call with "9"
            // returns true and sets mIsCategoryUpdatedFinished.
            if (mUpdatedJsonArray != null && mUpdatedJsonArray.length() > 0) {

                if (categoryID != null) {
                    for (int i = 0; i < mUpdatedJsonArray.length(); i++) {

                        final JSONObject jsonarray_obj = mUpdatedJsonArray.getJSONObject(i);
                        if (jsonarray_obj.getString("category_id").equals(
                                categoryID)) {
                            jsonarray_obj.put("cat_downloaded", true);
                        }

                    }
                }

                for (int i = 0; i < mUpdatedJsonArray.length(); i++) {

                    final JSONObject jsonarray_obj = mUpdatedJsonArray.getJSONObject(i);
                    if (jsonarray_obj.getInt("tab") == 5) {

                        if (!jsonarray_obj.has("cat_downloaded")) {
                            return result;
                        }
                    }
                }
            }
            mIsCategoryUpdatedFinished = true;
            result = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;

    }

    /**
     * When any entry has tab 3, it returns a new array without the tab 5 entries, holding the same
     * objects. Example: tabs [3,5,4] give [3,4]. Without tab 3 the input array is returned itself.
     * A null input gives null, and a JSONException also gives null.
     */
    private JSONArray postInit(JSONArray timestampArray) {
        JSONArray resultantUpdatedJsonArray = timestampArray;
        try {

            if (timestampArray != null) {
                for (int i = 0; i < timestampArray.length(); i++) {

                    final JSONObject jsonarray_obj = timestampArray.getJSONObject(i);
                    if (jsonarray_obj.getInt("tab") == 3) {
                        JSONArray jsonArray = new JSONArray();
                        for (int k = 0; k < timestampArray.length(); k++) {
                            JSONObject jsonObject = timestampArray.getJSONObject(k);
                            if (jsonObject.getInt("tab") != 5) {
                                jsonArray.put(jsonObject);
                            }
                        }

                        return jsonArray;

                    }
                }
            } else {
                return resultantUpdatedJsonArray;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return resultantUpdatedJsonArray;
    }

    /**
     * Shows the progress dialog, then restores templates, JSON, user settings, the home page and
     * ads together. Their results come back to mHandler like fresh downloads.
     */
    private void restoreFromCache() {
	    
	    if(mActivity == null || mActivity.get() == null){
            return ;
        }
	    
        Utility.displayProgressDailog(mActivity.get());

        //Start restoring templates here.
        mCacheManager = new CacheManager();
        mCacheManager.restoreCache(mHandler, TemplateManager.getInstance(mActivity.get()),
                FileSystemJsonManager.getInstance(mActivity.get()), mUserSettingManager, mHomePageManager,
                mGarlalixAdsManager);
    }

    public void downloadApplicationData(boolean isFirstLaunch) {

        //Downloads the user settings; ads and timestamp downloads follow once they arrive
        if(mActivity == null || mActivity.get() == null){
            return ;
        }

        // The progress dialog is not shown when arriving from the workspace login or workspace
        // flow.
        if(!WorkspaceLoginActivity.mFromWSLogin && !GarlalixCruzActivity.mFromWorkspace) {
            Utility.displayProgressDailog(mActivity.get());
        }


        // Bridge handler for the user settings download. No network opens the bad-network alert.
        // Any code other than 301 is forwarded to mHandler and then also starts the ads and
        // timestamp downloads.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {

                if (msg.what == UserSettingManager.MSG_NO_NETWORK) {
                    showBadNetworkDialog();
                } else if (msg.what != 301) {
                    mHandler.sendEmptyMessage(msg.what);

                    mGarlalixAdsManager.downloadGarlalixAdsData(mHandler,false);
                    mTimeStampChecker.downloadTimstamp(mHandler, false, false, null, null);
                }
                
            }

        };

        if(Utility.isNetworkAvailable(mActivity.get())) {
            mUserSettingManager.downloadUserSettings(handler, false, isFirstLaunch);
        }else {
            // Offline, the no-network message is delayed 500 ms instead of attempting the
            // download.
            handler.sendEmptyMessageDelayed(UserSettingManager.MSG_NO_NETWORK,500L);
        }

    }

    private void showBadNetworkDialog() {

        // Retry restarts the whole download with isFirstLaunch true.
        Utility.displayBadNetworkAlert(mActivity.get(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                downloadApplicationData(true);
            }
        }, true);
    }

    private void processHomeUrlDownloadMessage(Message msg) {
        Bundle datainfo = msg.getData();
        mPageName = datainfo.getString("pageName");
        mTemplateType = datainfo.getString("templateType");
        // Integer.valueOf throws NumberFormatException on a non-numeric id, and nothing catches it
        // in the handler.
        if (datainfo.getString("jsonId") != null) {
            mJsonId = Integer.valueOf(datainfo.getString("jsonId"));
        }
        mArticleJsonID = datainfo.getString("article_jsonId");
        mHomePageUrl = datainfo.getString("url_from_webviewHelper");
        displayPage();
    }

    /**
     * Copies the page fields only; unlike processHomeUrlDownloadMessage() it does not re-check
     * displayPage().
     */
    public void processHomeUrl(Message msg) {
        Bundle data = msg.getData();
        populateDetailsFromUrl(data);
    }

    private void populateDetailsFromUrl(Bundle datainfo) {
        mPageName = datainfo.getString("pageName");
        mTemplateType = datainfo.getString("templateType");
        if (datainfo.getString("jsonId") != null) {
            mJsonId = Integer.valueOf(datainfo.getString("jsonId"));
        }
        mArticleJsonID = datainfo.getString("article_jsonId");
        mHomePageUrl = datainfo.getString("url_from_webviewHelper");
    }

    private void onJsonArrayDownloaded() {
        mIsJsonArrayDownloaded = true;
        displayPage();
    }

    private void onJsonObjectDownloaded(final Message message) {
        mIsJsonArrayDownloaded = true;
    }


    /**
     * Selects the page to be shown from the home page url and sends the
     * necessary data to the GarlalixCruzActivity handler.
     * @param jsonId - The Json id of the article or category.
     */
    public void selectActivity(String jsonId) {

        // Sets mIsPageRendered before any work, so a re-entrant call does nothing but hide the
        // progress dialog. A page is chosen only once the JSON array has been downloaded.
        Log.d(TAG, "select Activity");
        if(!mIsPageRendered && mIsJsonArrayDownloaded) {
            mIsPageRendered = true;
            try {
                saveTempData();
                ((GarlalixCruzActivity) mActivity.get()).clearNavigationStack();

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (((GarlalixCruzActivity) mActivity.get()).mPagerFragment != null
                    && ((GarlalixCruzActivity) mActivity.get()).mPagerFragment.getMainWebView() != null) {
                WebviewDto data = (WebviewDto) ((GarlalixCruzActivity) mActivity.get()).mPagerFragment.getMainWebView().getTag(R.string.json_data);
            }
            // The template type comes from the stored URL text, overriding the parsed value.
            // "articles" is checked before "article", so a URL containing "articles" is not taken
            // as a single article.
            String currUrl = PreferencesManager.instance(mActivity.get()).getHomePageUrl();
            Bundle datainfo = Utility.parseUrl(mActivity.get(), currUrl);
            populateDetailsFromUrl(datainfo);
            if (currUrl.contains("categories")) {
                mTemplateType = "categories";
            } else if (currUrl.contains("articles")) {
                mTemplateType = "articles";
            } else if (currUrl.contains("article")) {
                mTemplateType = "article";
            }

            // Zeroes the template counters; startTemplateRefresh() restores the target from
            // sMaxTemplateCount.
            mTemplateProgress = 0;
            mMaxProgressTemplate = 0;

            mIsTopToolbarAvailable = checkIfToolBarAvailable(TOOL_BAR_TOP);
            mIsBottomToolbarAvailable = checkIfToolBarAvailable(TOOL_BAR_BOTTOM);
            // A recycled activity is not sent a category launch. The article cases take the passed
            // jsonId, while every launch message itself carries mJsonId.
            if ("categories".equalsIgnoreCase(mTemplateType)  && !Utility.isActivityRecycled(mActivity)) {
                startCategoriesActivity();
            } else if ("articles"
                    .equalsIgnoreCase(mTemplateType)) {
                Log.d("STARTCATE","starting from ARTICLES");
                Bundle bundle = new Bundle();
                if (jsonId != null) {
                    bundle.putString("jsonId", jsonId);
                }
                startArticlesActivity(bundle);
            } else if ("article"
                    .equalsIgnoreCase(mTemplateType)) {
                Bundle bundle = new Bundle();
                if (jsonId != null) {
                    bundle.putString("jsonId", jsonId);
                }
                bundle.putString("article_jsonId", mArticleJsonID);
                startArticleActivity(bundle, currUrl);
            }
        }else{
            Utility.hideProgressDialog(true);
        }

        // Runs on every call, rendered or not: temporary data files are saved and the toolbars are
        // refreshed.
        FileManager.saveTempDataFiles(mActivity.get());
        ((GarlalixCruzActivity) mActivity.get()).refreshToolBars();
    }

    /**
     * Restores the temp data when the latest timestamp reports no updates.
     */
    private void saveTempData() {

        // Runs only when the latest timestamp reports no updated entries. Then JSON and templates
        // are brought back from the temporary copy and the temporary directory is deleted.
        if (TimeStampChecker.instance(mActivity.get()).hasLatestTimestamp()
                && TimeStampChecker.instance(mActivity.get()).getUpdatedJsonArray().length() == 0) {

            FileSystemJsonManager.getInstance(mActivity.get()).restoreFromTemp();
            TemplateManager.getInstance(mActivity.get()).restoreFromTemp();
            FileManager.deleteTempDataDirectory(mActivity.get());
        }
    }

    /**
     * Falls back to the stored home URL. The details travel as a Bundle in msg.obj, not in
     * setData(), so the receiver must read obj.
     */
    private void startCategoriesActivity() {

        //For Categories getting home url
        if(TextUtils.isEmpty(mHomePageUrl)){
            mHomePageUrl = PreferencesManager.instance(mActivity.get()).getHomePageUrl();
        }

        Message message = new Message();
        message.what = Constants.HandlerConstants.LAUNCH_CATEGORY;
        Bundle bd = new Bundle();
        bd.putString(SELECTED_JSON_ID, "" + mJsonId);
        bd.putString(SELECTED_PAGE_NAME, mPageName);
        bd.putString("templateType", mTemplateType);
        bd.putString("url_from_webviewHelper", mHomePageUrl);
        message.obj = bd;
        mGenwicruzActivityHandler.sendMessage(message);
    }


    private void startArticlesActivity(Bundle bundle) {

        //for Articles getting home url
        if (TextUtils.isEmpty(mHomePageUrl)) {
            mHomePageUrl = PreferencesManager.instance(mActivity.get()).getHomePageUrl();
        }

        Message message = new Message();
        message.what = Constants.HandlerConstants.LAUNCH_ARTICLES;
        Bundle data = new Bundle();
        data.putString(SELECTED_JSON_ID, "" + mJsonId);
        data.putString(SELECTED_PAGE_NAME, mPageName);
        data.putString("templateType", mTemplateType);
        data.putString("url_from_webviewHelper", mHomePageUrl);
        message.obj = data;
        mGenwicruzActivityHandler.sendMessage(message);
    }

    /**
     * Uses the URL passed in rather than mHomePageUrl, and adds the article JSON id from the given
     * bundle.
     */
    private void startArticleActivity(Bundle bd, String url) {

        Message message = new Message();
        message.what = Constants.HandlerConstants.LAUNCH_ARTICLE;
        Bundle data = new Bundle();
        data.putString(SELECTED_JSON_ID, "" + mJsonId);
        data.putString(SELECTED_PAGE_NAME, mPageName);
        data.putString("templateType", mTemplateType);
        data.putString("url_from_webviewHelper", url);
        data.putString("article_jsonId",
                bd.getString("article_jsonId"));
        message.obj = data;
        mGenwicruzActivityHandler.sendMessage(message);
    }

    /**
     * Runs only while the preference says the images are not cached; JSON and category refreshes
     * reset that preference to false.
     */
    public void cacheJsonImages() {
        if (!PreferencesManager.instance(mActivity.get()).isJsonImagesCached() && mActivity != null && mActivity.get() != null) {
            FileSystemJsonManager.getInstance(mActivity.get()).cacheJsonImages(mActivity.get(), mHandler);
        }
    }

    /**
     * Continues the launch chain after all templates arrive. It starts a JSON download, else the
     * first queued category. Otherwise it shows the page once the JSON array and home URL are
     * downloaded and every category is marked finished.
     */
    private void onTemplateDataDownloaded() {

        if (mJsonUpdated) {
            startJsonUpdation();
            Utility.displayProgressDailogForRefresh(mActivity.get(), mRefreshParam, mUpdatemsg, mRefreshXCoordinate, mRefreshYcoordinate);
            createUpadteDialog(mActivity.get().getString(R.string.updating_jsondata_title), mMaxProgressJsonData);

        } else if (mCategoryIdUpdated) {
            startCategoryIdUpdation(mUpdatedCategoryIdList.get(0));
            Utility.displayProgressDailogForRefresh(mActivity.get(), mRefreshParam, mUpdatemsg, mRefreshXCoordinate, mRefreshYcoordinate);
            createUpadteDialog(mActivity.get().getString(R.string.updating_jsondata_title), mMaxProgressCategoryId);

        } else if ((FileSystemJsonManager.getInstance(mActivity.get()).isJsonArrayDownloaded()) && (mHomePageManager.isHomePageUrlDownloaded()) && !mIsLoadingStarted && isAllCatDownloadFinished(null)) {

            if (mJsonUpdated) {
                startJsonUpdation();
            } else if (mCategoryIdUpdated) {
                startCategoryIdUpdation(mUpdatedCategoryIdList.get(0));
            }else {
                displayPage();
            }
        }

    }

    /**
     * The page is shown only if templates are done too; otherwise MSG_ALL_TEMPLATES_DOWNLOADED
     * shows it later.
     */
    private void onAllCategoriesRefreshed() {

        if (TemplateManager.getInstance(mActivity.get()).isAllTemplatesDownloaded()) {
            displayPage();
        }
    }

    /**
     * Needs user settings plus one of: categories finished, a JSON update pending, or the array
     * downloaded. It posts only when the array and all templates are downloaded outside a
     * pull-down, since refresh paths call selectActivity() directly. Example: settings and JSON
     * ready but templates pending post nothing until MSG_ALL_TEMPLATES_DOWNLOADED.
     */
    private void displayPage() {
        if (!showBadNetworkDialog ) {

            if (mIsUserSettingsDownloaded && (mIsCategoryUpdatedFinished
                    || mJsonUpdated || mIsJsonArrayDownloaded)) {

                mUserSettingsManager = UserSettingManager.getInstance(mActivity.get());


                if(mActivity == null || mActivity.get() == null){
                    return ;
                }

                if(mIsJsonArrayDownloaded && !GarlalixCruzActivity.mIsPullDownRefresh && mIsAllTemplatesDownload){
                    mHandler.sendEmptyMessage(FileSystemJsonManager.MSG_ALL_JSON_IMAGES_CACHED);
                }

            }

        }
    }

    /**
     * Walks the toolbar templates in insertion order, skipping those without toolbar settings, and
     * uses the tablet or smartphone settings depending on the device. It returns true at the first
     * match with exactly this position and display "block" (any case).
     */
    private boolean checkIfToolBarAvailable(String position) {

        LinkedHashMap<String, Template> toolbaarData = TemplateManager.getInstance(mActivity.get()).getToolbarTemplates();
        Set<Map.Entry<String, Template>> hashMapEntries = toolbaarData.entrySet();
        Iterator<Map.Entry<String, Template>> templateIterator = hashMapEntries.iterator();
        while (templateIterator.hasNext()) {
            Map.Entry<String, Template> entry = templateIterator.next();
            Template template = entry.getValue();
            if (template.toolbarSetting == null) {
                continue;
            }

            if (BaseActivity.IS_TABLET) {
                if (template.toolbarSetting.tablet.position.equals(position)
                        && template.toolbarSetting.tablet.display.equalsIgnoreCase("block")) {

                    return true;
                }
            } else {
                if (template.toolbarSetting.smartphone.position.equals(position)
                        && template.toolbarSetting.smartphone.display.equalsIgnoreCase("block")) {
                    return true;
                }
            }

        }
        return false;
    }


    /**
     * Resource cleanup.
     */
    public void destroy() {
        // Cleans up every manager and removes all pending messages and callbacks from mHandler, so
        // no queued step runs afterwards. The static template counters are reset for every
        // instance, and the category queue is emptied.
        Log.d("REFRESHED", "Resetting objects of DownloadManager");
        if (TemplateManager.getInstance(mActivity.get()) != null) {
            TemplateManager.getInstance(mActivity.get()).cleanup();
        }
        if (FileSystemJsonManager.getInstance(mActivity.get()) != null) {
            FileSystemJsonManager.getInstance(mActivity.get()).cleanup();
        }
        if (mHomePageManager != null) {
            mHomePageManager.cleanup();
        }
        if (mCacheManager != null) {
            mCacheManager.cleanup();
        }
        if (mMergerManager != null) {
            mMergerManager.cleanup();
        }
        if(mUserSettingManager != null) {
            mUserSettingManager.cleanup();
        }

        if (mHandler != null) {
            Log.d("REFRESHED", "Resetting objects of DownloadManager");
            mHandler.removeCallbacksAndMessages(null);
        }

        mTemplateProgress = 0;
        sMaxTemplateCount = 0;
        mIsAllTemplatesDownload = false;
        mUpdatedCategoryIdList.clear();
    }

    /**
     * Reads "articles_tmpl" from the first timestamp entry. An empty array or a missing key throws
     * JSONException, so null is returned.
     */
    public String getTemplateName() {
        try {
            if (mUpdatedJsonArray != null) {

                Log.d("test", "object : " + mUpdatedJsonArray.toString());
                JSONObject object = (JSONObject) mUpdatedJsonArray.get(0);
                Log.d("test", "object : " + object);
                Log.d("test", "object string: " + object.toString());
                String templateName = ((JSONObject) mUpdatedJsonArray.get(0)).getString("articles_tmpl");
                Log.d("test", "url : " + templateName);
                return templateName;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getUpdatemsg() {
        return mUpdatemsg;
    }

    public void setUpdatemsg(String mUpdatemsg) {
        this.mUpdatemsg = mUpdatemsg;
    }

    /**
     * catsize is the amount a tab 5 report adds to mCIDProgress, and catid is the finished
     * category, which is removed from the queue.
     */
    public interface DownloadListener {

        void onDownload(int tabType, int catsize ,String catid);

        void onCompleteofTemplateDownload();
    }

    /**
     * Position for the refresh progress dialog; startForRefresh() may overwrite it from the
     * refresh parameters.
     */
    public void setRefreshXCoordinate(int mRefreshXCoordinate) {
        this.mRefreshXCoordinate = mRefreshXCoordinate;
    }

    public void setRefreshYCoordinate(int mRefreshYcoordinate) {
        this.mRefreshYcoordinate = mRefreshYcoordinate;
    }

     /**
      * Modes read by the MSG_USER_SETTINGS_DOWNLOADED case to decide which template download
      * follows.
      */
     enum mDownloadTemplateEnum {
        APP_INSTALL,APP_LAUNCH,PULL_REFRESH
    }
}
