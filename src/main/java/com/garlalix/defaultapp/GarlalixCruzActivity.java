/*
 * Hosts the app's page navigation. Each merged page lives in a PagerFragment inside its own
 * FrameLayout, tagged with the page's source URL, and its back stack entry carries the same URL as
 * its name. Web views, downloaders and helpers post numeric codes to the main-thread mHandler,
 * which routes them to code for merging, cached JSON callbacks, favorites, refreshes, billing,
 * sections and deep links. A merge listener calls display, which builds the fragment and its
 * frame. switchFrames then animates, and setPostAnimateProperties pops or prunes entries and
 * frames. Much of the shared state is static, and onDestroy resets it through clean.
 */
package com.garlalix.defaultapp;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.androidquery.util.AQUtility;
import com.garlalix.ads.InterstitialAd;
import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.analytics.dto.AnalyticsInfo;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.animation.fragment.Transition;
import com.garlalix.defaultapp.animation.fragment.TransitionFactory;
import com.garlalix.defaultapp.animation.fragment.TransitionListener;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.customview.SlidingPanel;
import com.garlalix.defaultapp.dto.MergeProperty;
import com.garlalix.defaultapp.dto.RefreshParams;
import com.garlalix.defaultapp.dto.SectionSetting;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.ToolbarSetting;
import com.garlalix.defaultapp.dto.UniqueID;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.dto.WorkspaceApps;
import com.garlalix.defaultapp.gcm.InitGCM;
import com.garlalix.defaultapp.io.ArticleHTMLJSONMerger;
import com.garlalix.defaultapp.io.ArticlesHTMLJSONMerger;
import com.garlalix.defaultapp.io.FavTaggedJsonManager;
import com.garlalix.defaultapp.io.FavoriteHtmlJsonManager;
import com.garlalix.defaultapp.io.JavaScriptInterface;
import com.garlalix.defaultapp.io.ObserverCallback;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.io.SectionHTMLJSONMerger;
import com.garlalix.defaultapp.io.TimeStampChecker;
import com.garlalix.defaultapp.io.WebViewChromeHelper;
import com.garlalix.defaultapp.io.WebViewHelper;
import com.garlalix.defaultapp.json.dto.SwipeCategoryInfo;
import com.garlalix.defaultapp.manager.CacheManager;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.manager.DownloadManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.FileSystemJsonManager;
import com.garlalix.defaultapp.manager.GarlalixAdsManager;
import com.garlalix.defaultapp.manager.HomePageManager;
import com.garlalix.defaultapp.manager.MergerManager;
import com.garlalix.defaultapp.manager.NotificationManager.NotificationDataManager;
import com.garlalix.defaultapp.manager.SectionTemplateController;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.manager.UrlManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.net.HttpFailureParams;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.settings.activity.SettingsActivity;
import com.garlalix.defaultapp.ui.AlbumsActivity;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.ui.PagerFragment;
import com.garlalix.defaultapp.ui.PopUpWindowController;
import com.garlalix.defaultapp.ui.ShareHelper;
import com.garlalix.defaultapp.ui.custom.SplashChanger;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Decompress;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.gps.GarlalixLocationService;
import com.garlalix.localization.Localization;
import com.garlalix.localization.LocalizationFactory;
import com.garlalix.model.ModelFactory;
import com.garlalix.workspace.AppsListActivity;
import com.garlalix.workspace.FlipAnimation;
import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main activity of the app. Declares the constants, static state, and
 * instance fields used by the activity's navigation, webview, billing, and
 * section handling.
 */
@SuppressLint("NewApi")
public class GarlalixCruzActivity extends BaseActivity implements Constants.HandlerConstants, Constants.BundleKeys, View.OnClickListener, Constants.JsonFileWritingState, Constants.IntentFilterKeys {
	private static final String ARTICLE_JSON = "article_json";
	private static final String CATEGORY_ID = "category_id";
	private static final String TOOL_BAR = "toolbar";

	private static final String SUBSCRIBE = "subscribe";

	private static final String SKUID = "skuId";

	private static final String JSON = "json";
	
	private static final String MIME_TYPE = "text/html";

	private static final String EVENT = "event";

	private static final String SHARE_MENU = "shareMenu";

	private static final String SHOW_SHARE = "showShare";

	/**
	 * REG_SETTING and CUSTOM_ARTICLE_LIST hold the same strings that handleUpdate reads as the
	 * "registerSettings" extra and checkForSwipeCategories reads as a key of the page context.
	 * Changing one side alone breaks that lookup.
	 */
	public static final String REG_SETTING = "registerSettings";
	public static final String CUSTOM_ARTICLE_LIST = "customArticleListCallback";
	
    /**
     * Name of the boolean extra checked in onNewIntent. When it is true and no timestamp download
     * is pending, a timestamp download starts so content is refreshed after a push message.
     */
    public static final String PUSH_MESSAGE_ID = "PUSH_MESSAGE";

	/** The Constant GET_SHARE_MESSAGE. */
	private static final int GET_SHARE_MESSAGE = 1002;

	/** The Constant REQUEST_CODE. */
	public static final int REQUEST_CODE = 1001;

	/**
	 * Same value as the purchaseState that getOwnedItemReceipt treats as owned; that method
	 * compares against the literal 0.
	 */
	static final int IS_PURCHASED = 0;

	/**
	 * Matches the literal 10001 that both purchase launchers pass to IabHelper as request code.
	 * The result therefore returns to onActivityResult with this code and is handed to
	 * mHelper.handleActivityResult.
	 */
	static final int RC_REQUEST = 10001;

	static final int UNKNOWN = -1;

	private static final String TAG = GarlalixCruzActivity.class.getSimpleName();
	
	/**
	 * Net id of the running app, copied from preferences in startServerCalls. It is appended to
	 * the base resources URL whenever merged HTML is loaded, and it forms a path segment in the
	 * favorite add and delete URLs.
	 */
	public static String mNetID;
	
	/**
	 * Static because the handler, inner tasks and dialogs all reach it. onCreate assigns it after
	 * the relaunch check, so a relaunching instance returns before it is set.
	 */
	public static PreferencesManager mPreferencesManager;

	/**
	 * Guards setupInAppBilling so the billing helper is created at most once. It is set before the
	 * settings checks and only clean resets it, so a disabled configuration is not checked again
	 * while the activity lives.
	 */
	public static boolean sIsInAppBillingSetUp;

	/**
	 * Device id from UniqueID, filled in onCreate and used as the last path segment of favorite
	 * add and delete requests.
	 */
	public static String uniqueId = null;

	public static int mDeviceWidth = 0;

	/**
	 * Smartphone workspace menu drawer. It stays null unless configureSmartphoneWorkspaceMenu ran,
	 * which is why onPause checks it for null before closing it.
	 */
	public static SlidingDrawer mSlidingDrawer = null;

	/**
	 * Tablet workspace popover. Its visibility follows mIsTabPopOverVisible, which the ws_tab_menu
	 * button toggles in onClick and which onPause and the popover buttons clear.
	 */
	public static LinearLayout mWSTabMenuPopover = null;

	/**
	 * Set true by replaceFrame and postFirstLaunch and false by switchFrames. Message 5005
	 * switches frames unless a back press is pending and this flag is already false.
	 */
	public static boolean mHandleVisibility = true;

	public static boolean mShouldDisplayDialog = true;

	public static boolean mShowDialog = true;
	public static boolean mInvokeCatDownloadCallback = false;
	/**
	 * Cleared by checkToRemoveLastFragment when it marks the previous fragment for removal.
	 */
	public static boolean mUrlFromToolbar = false;
	/**
	 * True from launch until postFirstLaunch runs on the first 5005 message; clean,
	 * clearNavigationStack and a deep-link onNewIntent set it again. While true, launch time is
	 * measured, an empty back stack does not finish the activity, hideToolbars(false) leaves the
	 * toolbars alone and onResume sends no foreground callback.
	 */
	public static boolean mIsFirstLaunch = true;

	/**
	 * Default display, read in initViews and used by displayNetidPopup to size its popup to the
	 * screen.
	 */
	public static Display mDisplay = null;

	/**
	 * Busy flag shared by the navigation code. It is set true when a navigation, refresh or
	 * favorite request starts and false when that work ends or fails. While it is true, the
	 * auto-rotate observer does not reapply the orientation and onResume sends no foreground
	 * callback to the page.
	 */
	public static boolean sConsumeEvent = true;

	public static boolean mIsQuitToLaunchRefresh = false;

	/**
	 * Set by the tablet workspace refresh button and cleared by handleFragments once the new page
	 * is attached. While it is set, a failed timestamp download shows the bad network alert with
	 * retry instead of restoring the cache.
	 */
	public static boolean mIsPullDownRefresh = false;

	/**
	 * Set by checkForDeeplink when the launching intent carries a URI. It is cleared after
	 * handleDeepLink succeeds, on home, on back and in clean. While set, message 5005 hands
	 * control to handleDeepLink and processWebviewHelperMsg takes its deep link branch.
	 */
	public static boolean mIsDeeplinking = false;

	/**
	 * The deep link rewritten as an http URL by checkForDeeplink. handleDeepLink checks whether it
	 * starts with the base app URL to choose between internal navigation and an external link.
	 */
	public static String mDeeplinkingURL = null;

	/**
	 * Set true by message 981 just before finish, so finish plays the fade transition. When set,
	 * initViews takes the workspace branch and onCreate skips the preview_mode write.
	 */
	public static boolean mFromWorkspace = false;

	public static boolean mIsTabPopOverVisible = false;

	/**
	 * Records which section style, "1" or "2", displaySectionDialog last opened.
	 */
	public static String sectionStyle = "1";
	
	/** The root layout. */
	public static SlidingPanel mRootLayout;
	/** The root layout. */
	public static RelativeLayout mRootLayoutMainView;

	protected static final String SECTION = "Section";

	/**
	 * display moves mCurrentFrame here before pointing mCurrentFrame at the new frame; a backward
	 * switch moves the outgoing frame here instead. The pair is what the transition animates as
	 * its in and out views.
	 */
	public FrameLayout mPreviousFrame;
	
	/**
	 * Time the document viewer was opened. openPDFIntent sets it with mDocumentUrl, and both are
	 * reported when request code 3 returns.
	 */
	private Date mDocumentOpenTime;
	
	private Localization mLocalization;
	
	/** The current frame. */
	public FrameLayout mCurrentFrame;
	
	/** The pager fragment. */
	public PagerFragment mPagerFragment;
	
	/** The m base application. */
	public BaseApplication mBaseApplication;
	
	/** The base frame layout. */
	public FrameLayout mBaseFrameLayout;
	
	/** The top web view. */
	public PagerWebView mTopWebView;
	
	/** The bottom web view. */
	public PagerWebView mBottomWebView;
	
	/**
	 * Saved by setCurrentMessageDetails together with currentHandlerMsgID, so the network retry
	 * paths can replay the same request: handleFavoriteFlow for the favorite codes, and
	 * handleOkResponse or showNoNetworkDialogWithRetry for refresh code 4010.
	 */
	private Bundle currentHandlerMsgBundle;
	
	private int currentHandlerMsgID;

	public static final String CLEAR_STACK = "clearStack";
	public static final String CRASH_ERROR_MESSAGE = "An unexpected error occurred. Please inform your technical team and try again later.";
	public static final String OPTION = "option";
	public static final String ITEM_ID = "item_id";
	public static final String ITEM = "item";
	public static final String CALLBACK = "callback";
	public static final String RESULT = "result";
	public static final String NET_ID = "net_id";
	public static boolean sBackUpCreated;

	/** The template type. */
	public String mTemplateType = null;

	/**
	 * Template name derived from the template type by
	 * TemplateManager.getTemplateNameByTemplateType, updated on every merge result and every
	 * display.
	 */
	private String mTemplateName;

	/** The m hide toolbar. */
	public boolean mHideToolbar = false;
	
	/** The m is top toolbar hidden. */
	public boolean mIsTopToolbarHidden = false;
	
	/**
	 * Tracks the bottom toolbar the way mIsTopToolbarHidden tracks the top one. Message 5042
	 * toggles both toolbars only when these two flags agree.
	 */
	public boolean mIsBottomToolbarHidden = false;
	
	

	/**
	 * Page count of the last displayed merge result, set in createFragment and passed to the
	 * fragment as "total_pages". Message 206 hides the progress dialog once the current page index
	 * reaches mTotalPages - 1, for example page 9 of 10.
	 */
	public int mTotalPages = -1;
	
	

	public static final String ANIMATION_LEFTTORIGHT = "0";

	public static final String ANIMATION_RIGHTTOLEFT = "1";

	public static final String ANIMATION_TOPTOBOTTOM = "2";

	public static final String ANIMATION_BOTTOMTOTOP = "3";

	/** The m view. */
	private View mNetIdPopUpView;

	/** The m anchorbtn. */
	private View mAnchorbtn;

	/** The m net id popup window. */
	private PopupWindow mNetIdPopupWindow;

	/** The m net id popup progress dialog. */
	private ProgressDialog mNetIDPopupProgressDialog;
	
	/**
	 * Starts true. The first forward switch that finds exactly one back stack entry makes the
	 * current frame visible and clears it, so the splash gives way to the first page only once.
	 */
	public boolean mIsSplashDialogShowing = true;

	public static final String SECTION_TYPE = "sections";

	/**
	 * Section menu styles compared with the value of Utility.extractSectionStyleForMenu. Both open
	 * the sliding drawer, while any other style shows the section through
	 * SectionTemplateController. postFirstLaunch builds the sliding menu only for SECTION_SLIDE.
	 */
	public static final String SECTION_SLIDE = "1";
	public static final String SECTION_POPUP = "2";
	
	/**
	 * sDisplayedSearch is recomputed in processWebviewHelperMsg from whether the current page has
	 * template type 7. sDisplayedFavorites is set when favorites are requested and cleared on
	 * every back stack change.
	 */
	public static boolean sDisplayedSearch;
	public static boolean sDisplayedFavorites;

	/**
	 * Message 4011 raises this only around its call to handleClearWebview, which reloads the main
	 * web view only while the flag is true.
	 */
	public boolean isClearWebview = false;

	/**
	 * Read from the "video_redirect" and "Video_URL" bundle keys in processWebviewHelperMsg.
	 * handleVideoRedirect consumes the pair once, clearing the flag before it hands the URL to the
	 * web view helper.
	 */
	private boolean mHandleVideoRedirect;

	/**
	 * Billing helper created in setupInAppBilling. Until then it is null, and onActivityResult
	 * passes results to it only when it exists. clean disposes it and clears the field.
	 */
	IabHelper mHelper;

	/**
	 * Product ids from user settings. They bound the inventory query and the loop that builds
	 * mSkuDetailsInfo.
	 */
	List<String> mSkuIds;

	/**
	 * JS callback name of the last purchase receipts request.
	 */
	String mReceiptsCallback;

	/**
	 * One JSON object per product. It is rebuilt on each successful inventory query and extended
	 * by each completed purchase. getSKUPurchaseType, getOwnedItemReceipt and the product info
	 * messages all read it, so until the first query finishes they see an empty array.
	 */
	JSONArray mSkuDetailsInfo = new JSONArray();

	/**
	 * SKU of the purchase being launched. Both launch methods read it, after startPurchaseFlow or
	 * startInAppBillingPurchaseFlow has set it.
	 */
	String mSkuIdForItem = null;

	private String mInAppRequestInfoCallback = null;

	/**
	 * JS callback that receives the purchase result in mPurchaseFinishedListener. Each new
	 * purchase request overwrites it.
	 */
	private String mInAppProcessPurchaseCallback = null;

	/**
	 * Starting page for the article pager. processWebviewHelperMsg computes it from the article's
	 * position in its category or in the favorites, and createFragment passes it to the fragment
	 * as "article_id".
	 */
	public int mSelectedPage;

	/** DownloadManager instance. **/
	public DownloadManager mDownloadManager;

	/**
	 * When greater than zero and AlbumsActivity is gone, handleBackPressed pops every entry from
	 * this index upward in one step, then resets it to 0.
	 */
	public int mGalleryInitialBackStackCount;

	/**
	 * URL of the page being built. It becomes the back stack entry name, the tag of the page's
	 * frame and the key under which its merged templates are stored, so those three stay tied
	 * together through this value.
	 */
	public String mSourceUrl;

	private String mDisplayNetIDVal = null;

	/**
	 * Section menu web view bound in initSlidingMenuViews. Its R.string.json_data tag holds the
	 * Date the drawer was opened, which addSectionsNavigationAnalytics reads and then clears.
	 */
	public PagerWebView mLefteMenu = null;

	// WallPaper imagedrawables
	BitmapDrawable mWorkspaceSplashPortrait = null;
	/**
	 * Splash drawables for the workspace or the downloaded splash. Either one may be null when its
	 * file is missing, and setSplashBackground then falls back to R.drawable.nosplash.
	 */
	BitmapDrawable mWorkspaceSplashLandscape = null;

	/**
	 * URL of the last page setContext processed. setContext does its work only when the page URL
	 * differs, so repeated context calls for one page run once. clearNavigationStack resets it to
	 * null.
	 */
	private String lastContextUrl = null;

	private boolean mClearBackStack;

	/**
	 * Page name of the page being built. It is read from bundles and, when absent, derived from
	 * the category by getZerothTemplate.
	 */
	private String mPageName;

	/**
	 * Created on the first reportPageView from user settings and reused afterwards, so its
	 * counters carry across pages.
	 */
	private InterstitialAd interstitialAd;

	private AnalyticsInfo analyticsInfo;

	/**
	 * The "analytics" map of the last page context. It is kept so reportLastViewAnalytics can
	 * report the last view with the same custom events.
	 */
	private Map<String, Map<String, String>> customEvent;

	/**
	 * Query parameters of the current deep link, built by getDeeplinkParam.
	 * addDeeplinkParamsInAnalytics merges them into one page's analytics and then clears them.
	 */
	private Map<String, String> mDeeplinkParams;
	/**
	 * Starts as an empty instance and is replaced by the query of the refresh URL in
	 * doType0OrType1Refresh. It is passed to the download manager for partial and total refreshes.
	 */
	private RefreshParams mRefreshParams = new RefreshParams();

	/**
	 * Built on the first animation from the default transition in user settings and reused
	 * afterwards.
	 */
	private Transition defaultTransition;

	/**
	 * Set by onBackPressed and handleBackPressed. The back stack listener copies template fields
	 * from the fragment once and clears it, and message 5005 uses it to skip the forward switch
	 * after a back press.
	 */
	public static boolean mBackPressed;

	/**
	 * Name of the back stack entry a backward switch returns past; null means the previous entry.
	 * getTargetStackEntry and the inclusive pop in setPostAnimateProperties both read it.
	 */
	private String mTargetTag;

	/**
	 * Last touch coordinates, recorded by onTouchEvent for logging.
	 */
	private float x, y, sXpos, sYpos;
	private Button btn1, btn2;

	/**
	 * Marks a favorite request in flight. setCurrentMessageDetails sets it and the favorite HTTP
	 * callbacks clear it. While it is set, showNoNetworkDialogWithRetryAndCancel replays the
	 * request through handleFavoriteFlow once a network is back.
	 */
	private boolean mIsFavoriteCall;

	/**
	 * Section menu width in dp, as a string, cached in preferences by extractSectionWidth.
	 */
	private String mSectionWidth = null;

	private String mSectionHeight = null;

	public MergerManager mMergerManager;

	/**
	 * Section controller created by displaySectionDialog for styles other than the two sliding
	 * ones.
	 */
	SectionTemplateController mSectioncontroller;

	/**
	 * Provides the splash image and, when splash video is enabled, plays and hides the video.
	 */
	private SplashChanger mSplashChanger;

	/**
	 * True from startAnimation until setPostAnimateProperties. While it is set,
	 * switchFrames(boolean) ignores requests and slide does not close the drawer.
	 */
	private boolean mIsAnimationRunning;

	/**
	 * Started in onCreate and stopped in clean.
	 */
	private GarlalixLocationService locationService;
	
	/**
	 * Web view client for the section menu, created by initializeWebviewhelper.
	 * handleExternalLinks, handleRedirectionUrl and handleVideoRedirect delegate to it.
	 */
	private WebViewHelper mWebViewHelper;

	/**
	 * While true, the back stack listener does nothing. invokeSetContext resets it to false.
	 */
	private boolean mIsHomeClicked = false;

	/**
	 * URL of the document opened by openPDFIntent, reported together with mDocumentOpenTime.
	 */
	private String mDocumentUrl;

	/**
	 * Progress overlay for multi-category downloads, hidden by messages 214 and 218.
	 */
	public RelativeLayout mCatDownloadPrgView;

	/**
	 * Set when the user submits a net id in the popup. isHomeApp then returns true without
	 * comparing ids.
	 */
	private boolean mFromDisplayNetID = false;

	private String mVideoUrl;
	/**
	 * Category id of the current or requested page, kept as a string. The value "-1" counts as no
	 * category when a page name is derived.
	 */
	public String mCategoriesJsonID;
	public String mArticleJsonID;

	/**
	 * Inventory from the last successful query. The purchase listener reads SKU details from it.
	 */
	public Inventory mInvntory;
	/**
	 * Checked by message 5040 together with a single back stack entry, to reload the home page in
	 * place instead of popping.
	 */
	private boolean mIsTemplateLoadedFromSections;
	/**
	 * Decides whether startFrameSwitchingAnimation runs a transition or goes straight to
	 * setPostAnimateProperties. setPostAnimateProperties resets it to false after every switch.
	 */
	private boolean mShouldAnimate = false;

	/**
	 * Set by doType0OrType1Refresh. While true, an empty back stack does not finish the activity,
	 * and the retry paths resume the refresh. Timestamp codes 3 and 4 reset it.
	 */
	public boolean mIsRefreshed = false;

	public boolean mShouldFinishActivity = false;

	/**
	 * Assigned in checkForTimestamp and clean; clean clears the checker's data.
	 */
	private TimeStampChecker mTimeStampChecker;

	/**
	 * Session start in milliseconds. getSessionTime reports the elapsed time in whole seconds.
	 */
	long mSessionStartTime = System.currentTimeMillis();

	/**
	 * Start and elapsed time of the launch. The first 5005 message turns the start time into a
	 * duration.
	 */
	private long mAppLaunchStartTime = 0L;

	private long mAppLaunchEndTime = 0L;

	/**
	 * Merged page lists of the swipe navigation, keyed by their index in
	 * JavaScriptInterface.sSwipeNavJSONArray. TreeMap keeps the keys sorted, so
	 * displaySwipeNavPager concatenates pages in swipe order whatever order the merges finished
	 * in.
	 */
	private Map<Integer, List<WebviewDto>> swipeNavMergedLists = new TreeMap<>();

	/**
	 * onBackPressed sets it false so the next reportPageView resets the interstitial counters
	 * instead of counting the page. reportPageView sets it true again.
	 */
	private boolean shouldCountPageView = true;

	/**
	 * 2500 ms. After this time startTimestampTimer clears the busy flag, and downloadTimeStamp
	 * with timeout checking ignores a later reply.
	 */
	private int timeStampRequestTimeout = 2500;

	/**
	 * Set by startTimestampTimer. The timestamp reply handler measures elapsed time from it.
	 */
	private long timeStampRequestStartTime = 0L;

	/**
	 * Fragment marked by checkToRemoveLastFragment during a forward navigation.
	 * setPostAnimateProperties removes the entry below the new top once and clears it.
	 */
	private Fragment fragmentToRemove = null;

    /**
     * Dispatches every numeric message code of the activity. Built with the no-argument Handler
     * constructor during field initialisation, it binds to the main looper and runs each message
     * there. clean clears its queue and sets it to null.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msgCode) {
            Log.d("ISFinishing", "Is the activity finishing: " + isFinishing());

            // Messages arriving after finish are dropped, so late download callbacks do not touch
            // views of a finishing activity.
            if(!isFinishing()){

                Bundle data = msgCode.getData();

                // The default label stands before cases 5000 to 5002. Java picks a case by value,
                // not by position, so those cases are still reached.
                switch (msgCode.what) {

                // Sent when the first page has finished loading. It closes the progress UI and the
                // net id popup, measures launch time and switches to the new frame. It also
                // handles the splash video and AlbumsActivity, then completes the pull down, sets
                // the context, caches images and closes open alerts.
                case 5005:
                    // handleDeepLink returns true only when the deep link was processed without an
                    // exception. The usual page-finished steps are then skipped for this message.
                    if (mIsDeeplinking && handleDeepLink()) {
                        break;
                    }

                    findViewById(R.id.ws_progress_dialog).setVisibility(View.GONE);

                    // IS_TABLET picks the tablet or the smartphone workspace refresh button to
                    // re-enable.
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
                        // Runs once per launch because postFirstLaunch clears mIsFirstLaunch.
                        // Example: a start at 1,000 ms and a finish at 4,700 ms give 3,700 ms,
                        // logged as (int)(3700 / 1000) = 3 seconds.
                        mAppLaunchEndTime = System.currentTimeMillis() - mAppLaunchStartTime;
                        Log.d("APPLAUNCHTIME", "App launched");
                        Log.d("APPLAUNCHTIME", "Time taken to launch the app : " + (int) (mAppLaunchEndTime / 1000) + " seconds");
                        postFirstLaunch();
                    }
                    // With AlbumsActivity alive, the switch happens without animation.
                    // mShouldAnimate is set back to true afterwards and the albums activity is
                    // pushed to the background.
                    if (AlbumsActivity.getInstance() != null)
                        mShouldAnimate = false;

                    // Forward switch, unless a back press is pending and its visibility was
                    // already handled.
                    if (!GarlalixCruzActivity.mBackPressed || GarlalixCruzActivity.mHandleVisibility) {
                        switchFrames(false);
                    }

                    if (mPagerFragment != null) {
                        mPagerFragment.cancelTimers();
                        Utility.displayShortToast(GarlalixCruzActivity.this, "appsurlFinish in the GarlalixCruzeActivity");
                    }

                    // The video layout is hidden only once the splash video has completed.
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
                        String url = data.getString("apps_url_download");
                        mPagerFragment.handleAppsUrlDownload(url);
                    }
                    break;

                case 50122: {
                    /*
                     * Returns the cached json of the root category of the fetch
                     * url, or downloads it when the url asks for the server.
                     */
                    String catCallback = null;
                    String catid = null;
                    String fetch_url = null;
                    // Defaults to "false", but getQueryParameter returns null when the parameter
                    // is absent, and "true".equalsIgnoreCase(null) is false. A server download
                    // therefore needs an explicit server=true.
                    String server = "false";
                    if (data.containsKey("callback")) {
                        catCallback = data.getString("callback");
                    }

                    if (data.containsKey("fetch_url")) {
                        fetch_url = data.getString("fetch_url");
                        // The category id comes from the fetch URL. Its root category in the
                        // cached skeleton then names the JSON file to read.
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
                            // isInsideDirectory compares canonical paths, so a category id that
                            // resolves outside the JSON directory, such as one containing "..", is
                            // not read.
                            if (isInsideDirectory(jsonDir, file)) {
                                String catJson = FileManager.getJsonFile(file);
                                // A missing or unreadable file sends nothing back to the page.
                                if (catJson != null) {
                                    String jsonData = getString(R.string.js_deviceinfo_callback, catCallback, catJson);
                                    mPagerFragment.loadTheUrlInRightPane(jsonData);
                                }
                            }
                        }else if("true".equalsIgnoreCase(server)){
                            // When the category is not in the skeleton, it is downloaded only with
                            // server=true and a network. The download reports back through
                            // mHandler with the same callback name.
                            if(Utility.isNetworkAvailable(GarlalixCruzActivity.this)) {
                                ModelFactory.getModelInstance(GarlalixCruzActivity.this).downloadSaveSpecifiedCatJsonData(GarlalixCruzActivity.this, catid, mHandler, catCallback);
                            }
                        }
                    }

                    break;
                }
                // Sends the cached JSON of one article. The last two path segments of the fetch
                // URL are the category and article ids. For the path "/x/12/345", split gives ["",
                // "x", "12", "345"], so articleid is "345" and articleurlcatid is "12". A
                // malformed URL leaves both null.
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
                // Sends the cached skeleton JSON to the page callback, or the text "Data
                // unavailable" when the file cannot be read. Codes 50124 to 50127 follow the same
                // pattern for favorites, user settings, timestamps and ads.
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
                // The updated timestamp entries are sent as a JSON array string.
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

                    // Stays -1 when no size is given; every cache length is at least -1, so such a
                    // request is served from cache. Example: 20 cached and 30 requested downloads
                    // 30 - 20 = 10 articles, starting at offset 20.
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
                            // Offline or on a bad network the retry dialog is shown.
                            // setCurrentMessageDetails above lets the retry path find this
                            // request.
                            showNoNetworkDialogWithRetryAndCancel();
                        }
                    }
                    break;
                }
                // Incremental page fetch. The presence of "noAlert" alone, whatever its value,
                // makes the fetch silent when offline.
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
                // Incremental data arrived. Pages are appended and the model's JSON array is
                // persisted. The running flag and ArticleHTMLJSONMerger.sPreviousJsonId are reset
                // so the next fetch and merge start fresh.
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

                // An incremental fetch ended. The progress dialog is hidden only when the pager
                // sits on its last page.
                case 206:
                    if (mPagerFragment != null) {
                        Utility.dissmissLoadingDialog();
                        if (mPagerFragment.mCurrentPage >= mTotalPages - 1) {
                            Utility.hideProgressDialog(true);
                        }
                        mPagerFragment.mIncrementalFetchRunning = false;
                    }
                    break;

                // Answers a get-articles request after an incremental fetch. The fetched data is
                // saved first, then the whole cached array of the category is sent to the
                // callback.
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

                // Sends a category's cached JSON by id, with the same directory containment check
                // as 50122.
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
                // A URL containing "/categories/" becomes the new home page URL and is relaunched
                // as message 5000, with the bundle in msg.obj where launchCategories reads it.
                // Other URLs go to the current pager fragment, which also updates the previous
                // category URL.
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
                // Timestamps downloaded. The cache is restored only while no page is on the back
                // stack, so a displayed page is not rebuilt. The busy flag is cleared either way.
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
                // Results of a timestamp check. If no page has rendered, the download manager
                // selects its activity for the current JSON id; code 4 also recaches templates and
                // resets the merger ids, codes 3 and 4 clear the background and mIsRefreshed, and
                // merged templates are discarded. Codes 3 and 4 then finish the pull down and
                // rebuild the section menu.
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
                // Missing network shows the retry dialog only while JSON images are not cached.
                // With cached images the app keeps working from the cache and the busy flag is
                // cleared.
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
                // Workspace apps downloaded. mFromWorkspace is set before finish so finish plays
                // the fade transition.
                case 981:
                    mFromWorkspace = true;
                    Log.d("Workspace", "Called MSG_WORKSPACE_APPS_DOWNLOADED");
                    finish();
                    break;

                // Posted 500 ms after a showShare or shareMenu trigger by callTrigger.
                case 1002:
                    showShareOption();
                    break;

                // Multi-category download finished. The home template is re-merged with the new
                // data, and the page receives "true," followed by the JSON of the downloaded
                // categories: a map {"12": "..."} yields true,{"12":"..."}. The overlay is hidden
                // and the in-progress flag cleared so another download can start.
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

                // Failure counterpart of 214. The page's failure callback runs, the overlay and
                // the in-progress flag are reset, and the orientation is reapplied.
                case 218: {

                    Log.d("PRELOAD", "MSG_CAT_IMAGES_DOWNLOADED_FAILED got called in GarlalixCruzActivity");
                    FileSystemJsonManager.getInstance(GarlalixCruzActivity.this).mMultiCatsJsonArray = null;

                    String js = getString(R.string.js_cat_downloaded_failed);
                    //Send String back to webview
                    Utility.executejavaScript(js, mPagerFragment.getMainWebView(), GarlalixCruzActivity.this);
                    mCatDownloadPrgView.findViewById(R.id.cat_download_progress).setActivated(false);
                    mCatDownloadPrgView.findViewById(R.id.cat_download_progress).setVisibility(View.GONE);
                    mCatDownloadPrgView.setVisibility(View.GONE);
                    FileSystemJsonManager.getInstance(GarlalixCruzActivity.this).mJsonDownloadInProgress = false;
                    mDownloadManager.setOrientation();
                    break;
                }

                // User settings downloaded. A new DownloadManager is built from the updated
                // timestamps and the home URL is processed as a 302 message. Billing is set up
                // when enabled, and only then does the download manager start.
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
                        // Billing setup runs only when inAppBilling.enabled equals "true",
                        // ignoring case.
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
                    CacheManager cacheManager = new CacheManager();
                    cacheManager.restoreCache(mHandler, null, null, UserSettingManager.getInstance(GarlalixCruzActivity.this), null, null);
                    break;
                }

                case 504:
                    if (!mPreferencesManager.isTemplateCached()) {
                    }
                    break;
                // Carries merged section HTML under "data", put there by
                // loadSectionDataFromCache(catid, handler, message) for this code, and shows it in
                // a popup.
                case 5041:
                    mPopUpWindowController.showSections(data.getString("data"));
                    break;

                case 4015:
                    initQRReader();
                    break;

                // Toggles both toolbars together only when both are hidden or both are shown; if
                // they differ, nothing changes. Codes 5043 and 5044 toggle the top and the bottom
                // toolbar alone.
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

                // Next page. When the current index equals the page count nothing happens;
                // otherwise the pager animates to the following index. 5028 does the same
                // backwards and stops at index 0.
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
                    String popOverUrl = data.getString("pop_over_url");
                    mPopUpWindowController.show(popOverUrl);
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

                // The key spelling "DiviceInfoCallbackValue" must match the sender; without the
                // key the fragment receives null.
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
                    handleSearch(data.getString("search_url"));
                    break;

                case 5018: {
                    data = msgCode.getData();
                    String shareURL = data.getString("share_url");
                    handleShare(shareURL);

                    break;
                }

                // The flag is raised only around the call because handleClearWebview reloads only
                // while it is set.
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

                // Add to tags (7001), add (5034), is-favorite (5036), delete (5035) and display
                // favorites (5017) record the message first, so a network retry can replay it
                // through handleFavoriteFlow.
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

                // Removes favorites from the pager. Whether the "itemId" query parameter of the
                // original URL is non-empty decides the first argument.
                case 5031: {
                    String IDENTIFIER_ITEM_ID = "itemId";
                    Uri uri = Uri.parse(data.getString("original_url"));
                    String itemId = uri.getQueryParameter(IDENTIFIER_ITEM_ID);
                    if (mPagerFragment != null) {
                        if (!TextUtils.isEmpty(itemId))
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
                        mSourceUrl = data.getString("url_from_webviewHelper");
                    handleHomeUrl();
                    break;

                // Back from a section-loaded page. With one back stack entry and a template loaded
                // from sections, the home page is reloaded in the current web view, from the
                // stored merged data or from the first home template, and the drawer closes.
                // Otherwise the top entry is popped, and workspace builds finish.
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
                            // Merged templates stored while mSourceUrl was null sit under the null
                            // key, which is tried when the home URL has no entry.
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

                // Refresh requested by the page. The HttpTask wait interval is set to 100 first,
                // and the message is recorded so handleOkResponse can replay it after a network
                // error.
                case 4010: {
                    HttpTask.waitTimerInterval = 100;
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
                    mBaseApplication.getObserver().publish(data);
                    break;

                case 4014:
                    mPagerFragment.handlePdf(data);
                    break;
                // Billing codes: 5037 product info, 5033 and 5030 purchase with different bundle
                // keys, 5032 receipts and 5029 SKU info.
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

                // A language change is applied only when the bundle carries a net id.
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
                // Marks a first launch again and asks the user for a net id.
                case 4020:
                    mPreferencesManager.setFirstLaunch(true);
                    displayNetidPopup();
                    break;

                // Navigation requested by a web view. The busy flag is set before the merge starts
                // and is cleared when the frame switch ends.
                case 4001:
                    sConsumeEvent = true;
                    processWebviewHelperMsg(msgCode, null);
                    break;

                // The section dialog needs the section menu web view, which exists only after
                // initSlidingMenuViews.
                case 4003:
                    sConsumeEvent = true;
                    if (mLefteMenu != null)
                        displaySectionDialog(data);
                    break;

                default:
                    break;

                // Codes 5000 to 5002 carry their bundle in msg.obj instead of getData().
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

    /**
     * Canonical paths resolve "." and ".." segments and symbolic links before the comparison. The
     * base gets a trailing separator so a sibling such as "/data/json2/x" does not pass for
     * "/data/json". An IOException while resolving counts as outside.
     */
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

    //callback for Purchases
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // On success, collects the purchase fields and the product's SKU details from mInvntory
        // into one object. It is appended to mSkuDetailsInfo so later receipt and info requests
        // include it, and it is sent as a one-element array to mInAppProcessPurchaseCallback.
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            String message = result.getMessage();
            JSONObject purchaseInfo = new JSONObject();
            if (result.isSuccess()) {
                try {
                    // The currency symbol comes from the device's default locale.
                    Currency currency = Currency.getInstance(Locale.getDefault());
                    String currencySymbol = currency.getSymbol();

                    purchaseInfo.put("purchaseResponse", purchase.getPackageName());
                    purchaseInfo.put("productId", purchase.getSku());
                    purchaseInfo.put("orderId", purchase.getOrderId());
                    purchaseInfo.put("purchaseTime", purchase.getPurchaseTime());
                    purchaseInfo.put("purchaseState", purchase.getPurchaseState());
                    purchaseInfo.put("developerPayload", purchase.getDeveloperPayload());
                    purchaseInfo.put("purchaseToken", purchase.getToken());
                    purchaseInfo.put("packageName", purchase.getPackageName());
                    SkuDetails skuDetails = mInvntory.getSkuDetails(purchase.getSku());
                    //removing currency
                    String price = skuDetails.getPrice().replaceAll("[^(0-9.)]", "").replaceFirst("\\.", "");
                    double parseDouble = Double.parseDouble(price);
                    purchaseInfo.put("productPrice", parseDouble + "");
                    purchaseInfo.put("priceLocale", currencySymbol);
                    purchaseInfo.put("productDescription", skuDetails.getDescription());
                    purchaseInfo.put("productIdentifier", purchase.getOrderId());
                    purchaseInfo.put("productTitle", skuDetails.getTitle());
                    purchaseInfo.put("purchase-date-ms", purchase.getPurchaseTime());
                    mSkuDetailsInfo.put(purchaseInfo);
                    JSONArray skuInfo = new JSONArray();
                    skuInfo.put(purchaseInfo);
                    String js = getString(R.string.js_purchase_product_cb, mInAppProcessPurchaseCallback, skuInfo.toString());
                    Log.d(TAG, "After purchase callback: " + js);
                    mPagerFragment.loadTheUrlInRightPane(js);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    purchaseInfo.put("purchaseResponse", message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    };
    //Callback for Consume Purchases
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Consumption results are only logged.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
        }
    };


    /**
     * Sets the last context URL.
     *
     * @param lastContextUrl
     */
    public void setLastContextUrl(String lastContextUrl) {
        this.lastContextUrl = lastContextUrl;
    }

    /**
     * Registered in onCreate on the auto-rotate setting. Turning auto-rotate on reapplies the
     * download manager's orientation unless navigation is busy; turning it off locks the current
     * orientation. Its Handler is created during field initialisation, so onChange runs on the
     * main thread.
     */
    private ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (Utility.isDeviceAutoRotateEnabled(GarlalixCruzActivity.this)) {
                if (!sConsumeEvent) {
                    mDownloadManager.setOrientation();
                }
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
        }
    };
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Rebuilds mSkuDetailsInfo from the inventory. For each SKU it combines the SKU details
        // JSON, purchaseState (-1 when not owned) and every field of an existing purchase, storing
        // purchaseTime as "purchase-date-ms". An exception skips only that SKU, and
        // updateProductDetails runs after each one.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            if (result.isFailure()) {
                Log.d(TAG, "Failed to query inventory: " + result);
                return;
            } else {
                Log.d(TAG, "Query inventory was successful.");
                // Clear the details collected by a previous query.
                for (int i = mSkuDetailsInfo.length() - 1; i >= 0; i--) {
                    // JSONArray.remove shifts later elements down, so removing from the last index
                    // backwards clears everything without skipping any.
                    mSkuDetailsInfo.remove(i);
                }
                mInvntory = inventory;
                for (int i = 0; i < mSkuIds.size(); i++) {
                    Purchase purchaseItem = inventory.getPurchase(mSkuIds.get(i));
                    int purchaseState = -1;
                    if (purchaseItem != null) {
                        purchaseState = purchaseItem.getPurchaseState();
                    }

                    JSONObject skuDetailsJsonObject = null;
                    try {
                        SkuDetails skuDetails = inventory.getSkuDetails(mSkuIds.get(i));
                        Purchase purchaseInfo = inventory.getPurchase(mSkuIds.get(i));
                        skuDetailsJsonObject = recreateJsonStructure(skuDetails, purchaseState);

                        JSONObject jsonPurchase = null;
                        if (purchaseInfo != null) {
                            //Get Other Purchase info that is missing from SkuDetails
                            String itemType = purchaseInfo.getItemType();
                            jsonPurchase = new JSONObject(purchaseInfo.toString());
                            jsonPurchase.put("productType", itemType);
                            // "expires-date" is added only when computeExpireDate returns a
                            // non-zero value.
                            long expTime = computeExpireDate(purchaseInfo);
                            if (expTime != 0) {
                                jsonPurchase.put("expires-date", expTime);
                            }
                        }
                        Log.d(TAG, "PurchaseInfo:: " + inventory.getPurchase(mSkuIds.get(i)));
                        if (jsonPurchase != null) {
                            Set keySet = jsonPurchase.keySet();
                            for (Object key : keySet) {
                                String keyName = (String) key;
                                // Purchase keys overwrite same-named SKU keys, except
                                // purchaseTime, which is stored as "purchase-date-ms".
                                if (keyName.equalsIgnoreCase("purchaseTime")) {
                                    skuDetailsJsonObject.put("purchase-date-ms", jsonPurchase.getLong("purchaseTime"));
                                } else {
                                    skuDetailsJsonObject.put(keyName, jsonPurchase.get(keyName));
                                }
                            }
                        }

                        mSkuDetailsInfo.put(skuDetailsJsonObject);
                        updateProductDetails();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.d(TAG, "Initial inventory query finished; enabling main UI.:: " + mSkuDetailsInfo.toString());
            }
        }
    };
    /**
     * mEnableType2Refresh, when set to true, will handle the refresh for type
     * 2 templates.
     */
    private boolean mEnableType2Refresh = false;
    /**
     * mIsDownloadTimestampCalled boolean variable is added to make sure
     * DownloadTimestampTask should be executed only once at a time.
     */
    private boolean mIsDownloadTimestampCalled = false;

    /**
     * Notification handlers delegate to NotificationDataManager and clear the busy flag.
     */
    private void handleGetNotifications(Bundle bundle) {
        NotificationDataManager.getInstance(this).getNotifications(bundle);
        sConsumeEvent = false;
    }

    private void handleToggleReadStatus(Bundle bundle) {
        NotificationDataManager.getInstance(this).toggleReadStatus(bundle);
        sConsumeEvent = false;
    }

    /**
     * Offline, an alert is shown. Online, the new net id is stored and DownloadSplashImage starts
     * with the net id, the splash zip URL and the preference keys to clear; that task restarts the
     * application when it is done.
     */
    private void handleLanguageChange(Bundle bundle) {
        if (!Utility.isNetworkAvailable(this)) {
            Utility.displayAlert(this,
                    mLocalization.getString(R.string.connection_error),
                    mLocalization.getString(R.string.connection_error_msg),
                    android.R.string.ok, null);
        } else {
            mPreferencesManager.setNetid(bundle.getString("netid"));
            new DownloadSplashImage().execute(bundle.getString("netid"), bundle.getString("splashScreens"), bundle.getString("hashkeys"));
        }
    }

    /**
     * Search needs a network. The merged search page is displayed with loadSearchUrl true; a
     * failed merge leaves the current page unchanged.
     */
    private void handleSearch(String searchUrl) {
        if (Utility.isNetworkAvailable(this)) {
            mSourceUrl = searchUrl;
            mMergerManager.createSearchPage(
                    new MergerManager.MergeListener() {
                        @Override
                        public void onMergeFinished(int type,
                                                    List<WebviewDto> mergedWebviewDto) {
                            mShouldAnimate = true;
                            display(mergedWebviewDto, true, type);
                        }

                        @Override
                        public void onMergeFaild(String errorMessage) {
                            return;
                        }
                    }, searchUrl, mHandler);
        } else {
            Utility.displayAlert(this, mLocalization.getString(R.string.search_title),
                    mLocalization.getString(R.string.network_required_on_search_msg),
                    android.R.string.ok, null);
        }
    }

    /**
     * Default target tag for frame switching; none is set.
     */
    private String getTargetTag() {
        return null;
    }

    /**
     * This method returns targetTag if it is not null, otherwise the default
     * target tag.
     */
    private String getTargetTag(String targetTag) {
        return targetTag == null ? getTargetTag() : targetTag;
    }

    /**
     * This method starts switching frames by calling another method.
     */
    private void switchFrames(boolean isSwitchLeft) {
        // A switch requested while an animation runs is dropped, not queued.
        if (!mIsAnimationRunning) {
            switchFrames(isSwitchLeft, null);
        }
    }

    /**
     * This method is to switch between left and right frames. The current
     * frame is made visible the first time, when the splash dialog is still
     * showing.
     */
    private void switchFrames(boolean isSwitchLeft, String targetTag) {
        // The first forward switch while the splash shows and exactly one entry exists makes the
        // first frame visible; later switches skip this.
        if (mIsSplashDialogShowing && !isSwitchLeft
                && getSupportFragmentManager().getBackStackEntryCount() == 1) {
            mCurrentFrame.setVisibility(View.VISIBLE);
            mIsSplashDialogShowing = false;
        }

        // The busy flag stays set until setPostAnimateProperties clears it at the end of the
        // switch.
        sConsumeEvent = true;

        mTargetTag = getTargetTag(targetTag);
        startFrameSwitchingAnimation(isSwitchLeft);
        mHandleVisibility = false;
    }

    /**
     * Returns home by a backward switch targeting the entry at index 1. Example: stack [home, A,
     * B, C] targets A; getTargetStackEntry walks down to home, and the inclusive pop removes A, B
     * and C, leaving only home. Nothing happens with one entry.
     */
    public void handleHomeUrl() {
        Log.d("LOAD", "In GarlalixCruz HANDLE_HOME_URL_CLICK");
        //Edge case: HOME in deeplinking should kill deeplink action.
        mIsDeeplinking = false;
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            mShouldAnimate = true;
            switchFrames(true, getFirstEntryTagFromBackStack());
            extractTemplateDetails();
            if (mPopUpWindowController != null) {
                mPopUpWindowController.dismissPopUp();
            }
            slideSectionAndToolbars();
        }
    }

    /**
     * The scan starts 100 ms later through a new main-thread Handler.
     */
    private void initQRReader() {
        final IntentIntegrator scanIntegrator = new IntentIntegrator(GarlalixCruzActivity.this);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                scanIntegrator.initiateScan();

            }
        }, 100);
    }

    /**
     * Processes the pending deep link. URLs under the base app URL become an internal 4001 message
     * built by getURLMessage; other URLs go to the external link handler. mIsDeeplinking is
     * cleared and true is returned only when no exception occurred.
     */
    protected boolean handleDeepLink() {
        boolean isProcessed = false;
        if (mPagerFragment != null) {
            mPagerFragment.cancelTimers();
        }
        try {
            getDeeplinkParam();
            com.garlalix.defaultapp.util.Log.d("Deeplink", "Deep link url is : " + mDeeplinkingURL);
            clearMergedTemplates();
            if (mDeeplinkingURL.startsWith(ConfigurationManager.getBaseAppUrl(this))) {
                Message msg = getURLMessage(mDeeplinkingURL);
                processWebviewHelperMsg(msg, null);
            } else {
                handleExternalLinks(mDeeplinkingURL);
            }
            mIsDeeplinking = false;
            isProcessed = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isProcessed;
    }

    /**
     * Called before deep links and refreshes, so swipe navigation and page lookups are rebuilt
     * from fresh merges.
     */
    private void clearMergedTemplates() {
        Log.d("SWIPE NAV", "Clearing merged templates....");
        if (mMergerManager != null) {
            mMergerManager.clear();
        }
        swipeNavMergedLists.clear();
    }

    /**
     * Builds the same 4001 message a web view would send, with video redirect off and the URL
     * under "url_from_webviewHelper".
     */
    private Message getURLMessage(String URL) {
        Bundle bundle = Utility.parseUrl(this, URL);
        Message msg = new Message();
        msg.what = 4001;
        bundle.putBoolean("video_redirect", false);
        bundle.putString("url_from_webviewHelper", URL);
        msg.setData(bundle);
        return msg;
    }

    /**
     * Offline, the loading dialog closes and, unless the fetch is silent, a retry dialog calls
     * this again non-silently. Online, the value is passed on to the pager fragment's incremental
     * fetch request.
     */
    private void handleIncrementalFetch(final int pageType, boolean fetchSilently) {
        if (!Utility.isNetworkAvailable(this)) {
            Utility.dissmissLoadingDialog();

            if (!fetchSilently) {
                Utility.displayAlert(this,
                        getString(R.string.connection_error),
                        getString(R.string.connection_error_msg),
                        R.string.retry, android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                handleIncrementalFetch(pageType, false);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.cancel();
                            }

                        });
            }
        } else if (mPagerFragment != null) {
            mPagerFragment.sendRequestForIncrementalFetch(pageType);
        }
    }

    /**
     * Re-merges the current page after new category data. The file-system cache is reloaded, the
     * template is merged with the page's JSON and the URL query is injected as JSON, or "[]" if it
     * cannot be parsed. A single-entry list then replaces the page's entry in mAllMergedTemplates.
     */
    public void updateMergedTemplateData() {
        Log.d("PRELOAD", "Updating the home template in updateMergedTemplateData()");
        FileSystemJsonManager.getInstance(GarlalixCruzActivity.this).restoreFromCache(null);
        WebviewDto curDto = mPagerFragment.getCurDto();
        if (curDto != null) {
            TemplateManager templateManager = TemplateManager.getInstance(GarlalixCruzActivity.this);
            Template template = templateManager.getTemplate(curDto.templateName);
            if (template != null) {
                String queryParamJson = "[]";
                try {
                    Gson gson = new Gson();
                    Map<String, String> parseUrl = Utility.parseUrl(new URL(curDto.url).getQuery());
                    queryParamJson = gson.toJson(parseUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String mergedTemplateData = templateManager.getMergedData(template, curDto.jsonData);
                mergedTemplateData = templateManager.setOIPParams(queryParamJson, mergedTemplateData);
                WebviewDto webviewDto = new WebviewDto();
                webviewDto.mergedTemplateData = mergedTemplateData;
                webviewDto.jsonData = curDto.jsonData;
                webviewDto.templateName = curDto.templateName;
                webviewDto.templateType = curDto.templateType;
                webviewDto.url = curDto.url;
                ArrayList<WebviewDto> webviewDtoList = new ArrayList<WebviewDto>();
                webviewDtoList.add(webviewDto);
                MergerManager.getInstance(GarlalixCruzActivity.this).mAllMergedTemplates.put(curDto.url, webviewDtoList);
            }
        }
    }

    /**
     * "favourite" set to true marks a call built by createMessageObject; other callers default to
     * false.
     */
    private void handleDisplayFavorite(Bundle bundle) {
        // We don't need to mark this call as favCall
        boolean isStoreFavCall = false;
        if (bundle != null && bundle.containsKey("favourite")) {
            isStoreFavCall = bundle.getBoolean("favourite");
        }
        displayFavorites(isStoreFavCall, bundle);
    }

    /**
     * Records the message for network retries and marks a favorite call in flight.
     */
    private void setCurrentMessageDetails(Message message) {
        currentHandlerMsgID = message.what;
        currentHandlerMsgBundle = message.getData();
        mIsFavoriteCall = true;
    }

    /**
     * Offline, an alert whose OK clears the busy flag is shown; online, sharing goes through the
     * inherited shareHelper.
     */
    private void handleShare(final String shareUrl) {
        if (!Utility.isNetworkAvailable(this)) {
            Utility.displayAlert(this, getString(R.string.offline_title),
                    getString(R.string.offline_msg), android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                            sConsumeEvent = false;
                        }
                    });
        } else {
            shareHelper.share(shareUrl, GarlalixCruzActivity.this);
        }
    }

    /**
     * Sends every product object gathered so far; before the inventory query finishes, the array
     * is empty.
     */
    protected void sendProductInfo(Bundle bundle) {
        Map<String, String> productInfo = (Map<String, String>) bundle.getSerializable("purchase");
        String inAppCallback = productInfo.get("callback");
        String finalCallback = getString(R.string.js_product_info_cb, inAppCallback, mSkuDetailsInfo.toString());
        Log.d(TAG, "Purchase details : " + finalCallback);
        mPagerFragment.loadTheUrlInRightPane(finalCallback);
    }

    /**
     * Answers whether an item is a favorite. Online without a favorites cache, a 5017 message
     * first builds the favorites page with option "is_fav". With a cache, the answer comes from
     * it. Offline without a cache, false is sent at once.
     */
    protected void handleIsFavorite(Bundle bundle) {
        sConsumeEvent = true;
        Message msg;
        Map<String, String> favMap = (Map<String, String>) bundle
                .getSerializable("is_fav");
        String itemId = favMap.get("item_id");
        String callback = favMap.get("callback");
        WebView webViewType = (WebView) bundle
                .getSerializable("webview_type");
        if (Utility.isNetworkAvailable(this)) {
            if (!FavoriteHtmlJsonManager.getInstance(this)
                    .isFavoriteCacheExists()) {
                msg = createMessageObject(itemId, callback, webViewType, "is_fav");
                mHandler.sendMessage(msg);
            } else {
                updateIsFavFromCache(itemId, callback, webViewType);
            }
        } else {
            if (FavoriteHtmlJsonManager.getInstance(this)
                    .isFavoriteCacheExists()) {
                updateIsFavFromCache(itemId, callback, webViewType);
            } else {
                JSONObject objToSend = new JSONObject();
                try {
                    objToSend.put("item", itemId);
                    objToSend.put("result", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callFavoriteCallback(callback, webViewType, objToSend);
                sConsumeEvent = false;
            }
        }
    }

    /**
     * Wraps a favorite action as a 5017 message. "favourite" set to true makes
     * handleDisplayFavorite treat it as a store call, and "option" names the action to finish
     * afterwards.
     */
    private Message createMessageObject(String itemId, String callback, WebView webViewType, String option) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        msg.what = 5017;
        bundle.putBoolean("favourite", true);
        bundle.putString("item_id", itemId);
        bundle.putString("option", option);
        bundle.putString("callback", callback);
        bundle.putSerializable("webview_type", (Serializable) webViewType);
        msg.setData(bundle);
        return msg;
    }

    /**
     * Linear scan comparing item_id ignoring case. A null cache counts as empty and gives false,
     * and an entry without item_id is logged and skipped.
     */
    public void updateIsFavFromCache(String itemId, String callback,
                                     WebView webViewType) {
        JSONArray jsonArry = FavoriteHtmlJsonManager.getInstance(this)
                .getmJsonData();
        int length = jsonArry == null ? 0 : jsonArry.length();
        boolean isFav = false;
        for (int i = 0; i < length; i++) {
            try {
                if (jsonArry.getJSONObject(i).getString("item_id")
                        .equalsIgnoreCase(itemId)) {
                    isFav = true;
                    break;
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        JSONObject objToSend = new JSONObject();
        try {
            objToSend.put("item", itemId);
            objToSend.put("result", isFav);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        callFavoriteCallback(callback, webViewType, objToSend);
        sConsumeEvent = false;
    }

    /**
     * Deletes a favorite. The item is first removed from every tag locally, then a method 1
     * request goes to base URL + del_fav + net id/item id/device id. Its callback, whatever the
     * response, either builds the favorites page or updates the cache.
     */
    protected void handleDeleteFavorite(final Bundle bundle) {
        sConsumeEvent = true;
        @SuppressWarnings("unchecked")
        Map<String, String> favTagMap = (Map<String, String>) bundle
                .getSerializable("FAV_TAG_MAP");
        final String itemId = favTagMap.get("item_id");
        final String callback = favTagMap.get("callback");
        final WebView webViewType = (WebView) bundle
                .getSerializable("webview_type");
        handleRemoveFavItemFromTag(bundle);
        String url = ConfigurationManager.getBaseAppUrl(this)
                + getString(R.string.del_fav) + mNetID + File.separator
                + itemId + File.separator + uniqueId;
        HttpTask.HttpRequest httpRequest = new HttpTask.HttpRequest();
        httpRequest.url = url;
        httpRequest.method = 1;
        HttpTask deleteFavTask = new HttpTask(0,
                new HttpTask.HttpCallback() {
                    @Override
                    public void callback(int taskId,
                                         HttpTask.HttpResponse response) {
                        mIsFavoriteCall = false;
                        Message msg;
                        if (!FavoriteHtmlJsonManager.getInstance(GarlalixCruzActivity.this)
                                .isFavoriteCacheExists()) {
                            msg = createMessageObject(itemId, callback, webViewType, "del_fav");
                            mHandler.sendMessage(msg);
                        } else {
                            updateDelFavoriteToCache(
                                    itemId, callback,
                                    webViewType);
                        }

                    }
                }, null, mHandler, this);
        deleteFavTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, httpRequest);
    }


    /**
     * Removes entries whose item_id matches ignoring case and reports whether any was removed,
     * then stores and saves the array.
     */
    public void updateDelFavoriteToCache(String itemId, String callback, WebView webView) {
        JSONArray array = FavoriteHtmlJsonManager.getInstance(this).getmJsonData();
        int length = array == null ? 0 : array.length();
        boolean isDeleted = false;
        for (int i = 0; i < length; i++) {
            try {
                Set<String> keys = array.getJSONObject(i).keySet();
                for (String key : keys) {
                    if (key.equalsIgnoreCase("item_id")) {
                        String tempValue = array.getJSONObject(i).getString(key);
                        if (tempValue.equalsIgnoreCase(itemId)) {
                            array.remove(i);
                            isDeleted = true;
                            Log.d(TAG, "is id : " + isDeleted);
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONObject responseObj = new JSONObject();
        try {
            responseObj.put("item", itemId);
            responseObj.put("result", isDeleted);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callFavoriteCallback(callback, webView, responseObj);
        FavoriteHtmlJsonManager.getInstance(this).setmJsonData(array);
        FavoriteHtmlJsonManager.getInstance(this).saveFavJsondata();
        sConsumeEvent = false;
    }

    /**
     * Formats js_fav_cb with the callback name and JSON and runs it in the given web view.
     */
    public void callFavoriteCallback(String callback, WebView webView, JSONObject responseObj) {
        String favoriteCbJs = getString(R.string.js_fav_cb, callback, responseObj.toString());
        Log.d(TAG, "js : " + favoriteCbJs);
        Utility.executejavaScript(favoriteCbJs, webView, this);
    }

    /**
     * Adds favorites for a comma-separated id list, so "12,15" yields two items. Ids already in
     * the favorites cache are skipped, and each new id gets its own request with failure
     * parameters. When the last id already exists, the busy flag is cleared.
     */
    protected void handleAddFavorite(Bundle bundle) {
        sConsumeEvent = true;
        Map<String, String> dataMap = (Map<String, String>)bundle.getSerializable("FAV_TAG_MAP");
        WebView webView = (WebView)bundle.getSerializable("webview_type");
        final String callback = dataMap.get("callback");
        String[] ids = dataMap.get("item_id").split(",");
        for(int i=0;i<ids.length; i++) {
            final String itemId = ids[i];
            boolean isExists = FavoriteHtmlJsonManager.getInstance(this).isFavoriteExists(itemId);
            if (isExists) {
                Log.v("123456", "this article already exists in favorites");
                if (i == ids.length-1) {
                    sConsumeEvent = false;
                }
            } else {
                final WebView tag = webView;
                String serverUrl = ConfigurationManager.getBaseAppUrl(this)+getString(R.string.add_fav) + mNetID + File.separator + itemId +File.separator + uniqueId;
                HttpTask.HttpRequest request = new HttpTask.HttpRequest();
                request.url = serverUrl;
                request.method = 1;
                HttpTask<Object> addFavTask = new HttpTask<Object>(0, new HttpTask.HttpCallback<Object>() {

                    @Override
                    public void callback(int reqCode, HttpTask.HttpResponse rsp) {
                        mIsFavoriteCall = false;
                        addFavoriteToLocalCache(itemId, callback, tag);
                    }
                }, null, mHandler, this);
                // A slow server still leads to a local add, through the wait callback of the
                // failure parameters.
                addFavTask.setFailureParams(getFavoriteFailureParams(itemId, callback, tag));
                addFavTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, request);
            }
        }

    }

    /**
     * Without a favorites cache, the favorites page is built first through a 5017 message;
     * otherwise the item goes straight into the cache.
     */
    private void addFavoriteToLocalCache(String itemId, String callback, WebView tag) {
        mIsFavoriteCall = false;
        if(!FavoriteHtmlJsonManager.getInstance(this).isFavoriteCacheExists()) {
            Message msg = createMessageObject(itemId, callback, tag, "add_fav");
            mHandler.sendMessage(msg);

        }else {
            updateAddFavoriteToCache(itemId, callback, tag);
        }
    }

    /**
     * Five-second total timeout, cancelled on wait timeout; the wait callback adds the favorite
     * locally.
     */
    private HttpFailureParams getFavoriteFailureParams(final String itemId, final String callback, final WebView webview) {
        HttpFailureParams failureParams = new HttpFailureParams();
        failureParams.setCancelOnWaitTimeout(true);
        failureParams.setTotalTimeout(5000);
        failureParams.setForceInitTimer(true);
        failureParams.setWaitCallback(new HttpFailureParams.HttpFailureCallback() {
            @Override
            public void callback(HttpTask.HttpResponse response, long waitTime) {
                addFavoriteToLocalCache(itemId, callback, webview);
            }
        });
        return failureParams;
    }

    /**
     * Reads "id" and "callback", looks up the product type in mSkuDetailsInfo, and launches a
     * subscription flow for "subs" or an item flow for "inapp". An unknown SKU is only logged.
     */
    protected void startPurchaseFlow(Bundle bundle) {
        Map<String, String> dataMap = (Map<String, String>)bundle.getSerializable("purchase");
        mSkuIdForItem = dataMap.get("id");
        mInAppProcessPurchaseCallback = dataMap.get("callback");
        String type = getSKUPurchaseType(mSkuIdForItem);
        if (type == null) {
            Log.d(TAG, "Unable to proceed as purchase type could not be identified.");
        } else {
            if (type.equals("subs")) {
                launchSubscriptionPurchaseFlow();
            } else if (type.equals("inapp")) {
                launchIndividualItemPurchaseFlow();
            }
        }
    }

    /**
     * The bundle key "purchase_receitps" must match the sender. Owned products are sent as a JSON
     * array, or an empty string when none is owned.
     */
    protected void sendPurchaseReciepts(Bundle bundle) {
        Map<String, String> dataMap = (Map<String, String>)bundle.getSerializable("purchase_receitps");
        final String callback = dataMap.get("callback");
        mReceiptsCallback = callback;
        String purchaseDetails = null;
        JSONArray ownedPurchaseDetails = getOwnedItemReceipt();
        if (ownedPurchaseDetails.length() > 0) {
            purchaseDetails = ownedPurchaseDetails.toString();
        }else {
            purchaseDetails = "";
        }
        String cb = getString(R.string.js_purchase_receipt_cb, callback, purchaseDetails);
        Log.d(TAG, "Purchase details : " + cb);
        mPagerFragment.loadTheUrlInRightPane(cb);
    }

    /**
     * Keeps entries whose purchaseState is 0. A JSONException stops the scan and returns what was
     * collected so far.
     */
    private JSONArray getOwnedItemReceipt() {
        JSONArray returnArray = new JSONArray();
        try {
            for(int i=0; i< mSkuDetailsInfo.length(); i++) {
                int purchaseState = mSkuDetailsInfo.getJSONObject(i).getInt("purchaseState");
                if (purchaseState == 0) {
                    returnArray.put(mSkuDetailsInfo.getJSONObject(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnArray;
    }

    /**
     * Finds the item's JSON in the current page. A paging article template uses the first element,
     * other article pages and article lists search by item_id, and category pages search each
     * category. A found item is appended to the cache; otherwise the favorites list is downloaded
     * and persisted, and the callback reports whether that worked.
     */
    public void updateAddFavoriteToCache(String itemId, final String callback, final WebView tag) {
        try {
            JSONObject jobject = null;
            WebviewDto dto = (WebviewDto) mPagerFragment.getMainWebView().getTag(R.string.json_data);
            if (mTemplateType.equalsIgnoreCase("article")) {

                Template t = TemplateManager.getInstance(this).getTemplateBy(
                        mPagerFragment.mTemplateType, mPagerFragment.mPageName);
                if (t != null && t.setting != null && t.setting.isPaging && dto != null && dto.jsonArray != null) {
                    jobject = dto.jsonArray.getJSONObject(0);
                } else if (dto != null && dto.jsonArray != null) {
                    jobject = getJsonDataOfItem(itemId, dto.jsonArray);
                }

            } else if (mTemplateType.equalsIgnoreCase("articles")) {
                jobject = dto == null || dto.jsonArray == null ? null : getJsonDataOfItem(itemId, dto.jsonArray);
            } else if (mTemplateType.equalsIgnoreCase("categories")) {
                jobject = dto == null ? null : getJsonDataOfItemInCategory(itemId, dto.jsonArray);
            }
            if (jobject == null) {
                try {
                    HttpTask.HttpRequest favReq = FavoriteHtmlJsonManager.getInstance(this)
                            .ConstructFavoriteReqUrl();
                    HttpTask<Object> addToFav = new HttpTask<Object>(0, new HttpTask.HttpCallback<Object>() {

                        @Override
                        public void callback(int taskId, HttpTask.HttpResponse response) {

                            try {
                                FavoriteHtmlJsonManager.getInstance(GarlalixCruzActivity.this)
                                        .persistFavorites(response);
                                callAddFavoriteWebviewCallback(itemId, callback, tag, true);
                            } catch (Exception e) {
                                callAddFavoriteWebviewCallback(itemId, callback, tag, false);
                                e.printStackTrace();
                            }
                        }
                    }, null, new Handler(), this);
                    addToFav.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, favReq);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                addJsonToFavoriteCache(itemId, callback, tag, jobject);
            }
        } catch (JSONException e) {
            callAddFavoriteWebviewCallback(itemId, callback, tag, false);
            e.printStackTrace();
        }
    }

    /**
     * Adds the "tag" of the last recorded FAV_TAG_MAP, so tag-based adds report which tag they
     * went to.
     */
    private void callAddFavoriteWebviewCallback(String itemId, String callback, WebView tag, boolean success) {
        JSONObject responseObj = new JSONObject();
        try {
            responseObj.put("item", itemId);
            responseObj.put("result", success);
            if (currentHandlerMsgBundle != null && currentHandlerMsgBundle.containsKey("FAV_TAG_MAP")) {
                Map<String, String> dataMap = (Map<String, String>) currentHandlerMsgBundle.getSerializable("FAV_TAG_MAP");
                responseObj.put("tag", dataMap.get("tag"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callFavoriteCallback(callback, tag, responseObj);
        sConsumeEvent = false;
    }

    /**
     * Appends only when the cache array exists; the save and the success callback run either way.
     */
    private void addJsonToFavoriteCache(String itemId, String callback,
            WebView tag, JSONObject obj) {
        if (FavoriteHtmlJsonManager.getInstance(GarlalixCruzActivity.this).getmJsonData() != null) {
            FavoriteHtmlJsonManager.getInstance(GarlalixCruzActivity.this).getmJsonData()
                    .put(obj);
        }
        FavoriteHtmlJsonManager.getInstance(GarlalixCruzActivity.this).saveFavJsondata();
        callAddFavoriteWebviewCallback(itemId, callback, tag, true);
    }

    /**
     * Returns the first element whose item_id matches ignoring case, or null.
     */
    private JSONObject getJsonDataOfItem(String itemId, JSONArray array) {
        int length = array.length();
        JSONObject obj = null;
        for (int i = 0; i < length; i++) {
            try {

                String id = array.getJSONObject(i).getString("item_id");
                if (id.equalsIgnoreCase(itemId)) {
                    obj = array.getJSONObject(i);
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return obj;
    }

    /**
     * Each category element holds its id under "cid" and its items under that id as key, e.g.
     * {"cid":12,"12":[{"item_id":"a"}]}. The first matching item is returned.
     */
    private JSONObject getJsonDataOfItemInCategory(String itemId,
            JSONArray array) {
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject catObj = array.getJSONObject(i);
                    String catId = catObj.get("cid").toString();
                    JSONArray jCatItemsArray = catObj.getJSONArray(catId);
                    for (int j = 0; j < jCatItemsArray.length(); j++) {
                        JSONObject obj = jCatItemsArray.getJSONObject(j);
                        String id = obj.getString("item_id");
                        if (id.equalsIgnoreCase(itemId)) {
                            return obj;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Sends all product objects under "skuIdInfo" to the info callback.
     */
    private void startInAppBillingInfoFlow(Bundle bundle) {
        Map<String, String> dataMap = (Map<String, String>)bundle.get("in_app_billing");
        mInAppRequestInfoCallback = dataMap.get("callback");
        JSONObject skuIdInfo = new JSONObject();
        try {
            skuIdInfo.put("skuIdInfo", mSkuDetailsInfo);
            Log.d(TAG, skuIdInfo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mPagerFragment.loadTheUrlInRightPane(getString(R.string.js_product_info_cb, mInAppRequestInfoCallback, skuIdInfo.toString()));

    }

    /**
     * Same as startPurchaseFlow, but the product id arrives under "skuId" in the "in_app_billing"
     * map.
     */
    private void startInAppBillingPurchaseFlow(Bundle bundle) {
        Map<String, String> dataMap = (Map<String, String>)bundle.get("in_app_billing");
        mSkuIdForItem = dataMap.get("skuId");
        mInAppProcessPurchaseCallback = dataMap.get("callback");
        String type = getSKUPurchaseType(mSkuIdForItem);
        if (type == null) {
            Log.d(TAG, "Unable to proceed as purchase type could not be identified.");
        } else {
            if (type.equals("subs")) {
                launchSubscriptionPurchaseFlow();
            } else if (type.equals("inapp")) {
                launchIndividualItemPurchaseFlow();
            }
        }
    }

    /**
     * The loop does not stop at a match, so with duplicate product ids the last one's "type" wins;
     * null when none matches.
     */
    private String getSKUPurchaseType(String skuForItem) {
        String returnValue = null;
        int availableSkus = mSkuDetailsInfo.length();
        for (int i = 0; i < availableSkus; i ++) {
            JSONObject skuObj;
            try {
                skuObj = mSkuDetailsInfo.getJSONObject(i);
                String productId = skuObj.getString("productId");
                if (productId.equals(skuForItem)) {
                    returnValue = skuObj.getString("type");
                    Log.d(TAG, "Purchase type is: "+returnValue);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return returnValue;
    }

    /**
     * Request code 10001 with an empty developer payload.
     */
    private void launchSubscriptionPurchaseFlow() {
        String payload = "";
        Log.d(TAG, "Launching purchase flow for: "+mSkuIdForItem);
        mHelper.launchSubscriptionPurchaseFlow(this, mSkuIdForItem, 10001,
                mPurchaseFinishedListener, payload);
    }

    private void launchIndividualItemPurchaseFlow() {
        String payload = "";
        Log.d(TAG, "Launching purchase flow for: "+mSkuIdForItem);
        mHelper.launchPurchaseFlow(this, mSkuIdForItem, 10001,
                mPurchaseFinishedListener, payload);
    }

    /**
     * Tells the page which tabs changed. Every tab key starts as "" and becomes "true" when an
     * updated entry has that tab; tab 5 also adds its category id. Example: entries {tab:5,
     * category_id:12} and {tab:3} set tab3, tab5 and "12" to "true". mIsDownloadTimestampCalled is
     * reset so a later push can trigger another download.
     */
    public void doType2Refresh() {
        Log.d("CATSTORE", "Making type 2 refresh");
        mIsDownloadTimestampCalled = false;
        TimeStampChecker timeStampChecker = TimeStampChecker.instance(this);
        JSONArray updatedJsonArray = timeStampChecker.getUpdatedJsonArray();
        if(updatedJsonArray!=null)
            Log.d("REFRESHED","From doType2Refresh mUpdatedJsonArray length :"+updatedJsonArray.length());
        else
            Log.d("REFRESHED","From doType2Refresh mUpdatedJsonArray is null");
        try {
            JSONObject refreshTabsObject = new JSONObject();
            refreshTabsObject.put("tab3","");
            refreshTabsObject.put("tab4", "");
            refreshTabsObject.put("tab5", "");
            refreshTabsObject.put("tab2", "");

            for (int jsonNumber = 0; updatedJsonArray != null && jsonNumber < updatedJsonArray.length(); jsonNumber++) {
                JSONObject jsonObject = updatedJsonArray.getJSONObject(jsonNumber);

                if(jsonObject.getInt("tab")== 3){
                    refreshTabsObject.put("tab3", "true");
                }else if(jsonObject.getInt("tab")== 4){
                    refreshTabsObject.put("tab4", "true");
                }else if(jsonObject.getInt("tab")== 5){
                    refreshTabsObject.put("tab5", "true");
                    refreshTabsObject.put(jsonObject.get("category_id").toString(), "true");
                }
                else if(jsonObject.getInt("tab")== 2){
                    refreshTabsObject.put("tab2", "true");

                }
            }
            
            Log.d("REFRESHED","From doType2Refresh sending refreshTabsObject to template :"+refreshTabsObject);
            String url = getString(R.string.js_update, refreshTabsObject.toString());
            mPagerFragment.loadTheUrlInRightPane(url);
            sConsumeEvent = false;
            Utility.dissmissLoadingDialog();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        completePullDown();
        mPopUpWindowController.clear();
        
    }
    
    /**
     * Applies settings a page registers. A string containing "sections" becomes the section
     * template's SectionSetting, resets the cached section size and resizes the menu. A string
     * containing "toolbar" updates the top or bottom toolbar chosen by the device's position
     * setting. Only the first object of the array is used.
     */
    protected void handleUpdate(Bundle extras) {
        String regSetg = extras.getString("registerSettings");
        extras.getString("callback");

        if (regSetg.contains("sections")) {
            try {
                JSONArray array = new JSONArray(regSetg);
                JSONObject object = (JSONObject)array.get(0);
                Gson gson = new Gson();
                SectionSetting setting = gson.fromJson(object.toString(), SectionSetting.class);
                setting.jsonObject = object;
                TemplateManager.getInstance(this).getSectionTemplate().sectionSetting = setting;
                mPreferencesManager.setSectionWidth(null);
                mPreferencesManager.setSectionHeight(null);
                updateSectionWebview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (regSetg.contains("toolbar")) {
            try {
                Gson gson = new Gson();
                JSONArray array = new JSONArray(regSetg);
                JSONObject object = (JSONObject)array.get(0);
                ToolbarSetting setting = gson.fromJson(object.toString(), ToolbarSetting.class);
                setting.jsonObject = object;
                String position = null;
                if (IS_TABLET) {
                    position = setting.tablet.position;
                } else {
                    position = setting.smartphone.position;
                }
                if (position.equalsIgnoreCase("top")) {
                    mTopWebviewController.upadateRegSetting(setting, position);
                } else if (position.equalsIgnoreCase("bottom")) {
                    mBottomWebviewController.upadateRegSetting(setting, position);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A width or height of -1 stays -1, which equals LayoutParams.MATCH_PARENT; other values are
     * dp converted to pixels. An empty width gives full size in both directions.
     */
    private void updateSectionWebview() {
        RelativeLayout.LayoutParams params;
        String sectionWidth = extractSectionWidth();
        String sectionHeight = extractSectionHeight();
        if(!TextUtils.isEmpty(sectionWidth)) {
            int width = Integer.parseInt(sectionWidth);
            int height = Integer.parseInt(sectionHeight);
            if(width != -1) {
                width = Utility.convertDpToPx(width,this);
            }
            if (height != -1) {
                height = Utility.convertDpToPx(height,this);
            }
            params = new RelativeLayout.LayoutParams(width, height);
        } else {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        }
        mLefteMenu.setLayoutParams(params);
    }

    /**
     * Without a callback, js_set_hash runs; otherwise js_gethash_cb runs with the callback name
     * and the hash value.
     */
    protected void callSetHash(Bundle msg) {
        String cb = msg.getString("callback");
        WebView webView = (WebView) msg.getSerializable("webview_type");
        if (TextUtils.isEmpty(cb)) {
            String setHash = getString(R.string.js_set_hash, msg.getString("gethash"));
            Log.d(TAG, "events : " + setHash);
            Utility.executejavaScript(setHash, webView, this);
        } else {
            String setHash = getString(R.string.js_gethash_cb, cb, msg.getString("gethash"));
            Log.d(TAG, "events : " + setHash);
            Utility.executejavaScript(setHash, webView, this);
        }
    }

    /**
     * Three back paths: return to AlbumsActivity when its back stack is one shorter than this one,
     * pop to the gallery's starting entry, or animate back one entry.
     */
    private void handleBackPressed() {
        if (mPagerFragment != null) {
            mPagerFragment.cancelTimers();
        }
        if (AlbumsActivity.getInstance() != null
                && AlbumsActivity.getInstance().getBackStackCount() == getSupportFragmentManager().getBackStackEntryCount() - 1) {

            Intent intent = new Intent(this, AlbumsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            getSupportFragmentManager().popBackStack();

        } else if (mGalleryInitialBackStackCount > 0 && AlbumsActivity.getInstance() == null) {
            mBackPressed = true;
            mShouldAnimate = false;
            // Example: with mGalleryInitialBackStackCount 2, the entry at index 2 and all above it
            // are popped, leaving indexes 0 and 1.
            getSupportFragmentManager().popBackStackImmediate(getSupportFragmentManager().getBackStackEntryAt(
                    mGalleryInitialBackStackCount).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            mGalleryInitialBackStackCount = 0;
        } else {
            mBackPressed = true;
            animateBackStackPop();
            slideSectionAndToolbars();
            mShouldDisplayDialog = false;
        }
    }
    
    
    /**
     * Passes no target, so mTargetTag becomes null and the switch returns exactly one entry.
     */
    private void animateBackStackPop(){
        mShouldAnimate = true;
        switchFrames(true);
    }

    
    private void sendEmail(Bundle extras) {
        ShareHelper shrhelp = new ShareHelper();
        String socialMsg = extras.getString("url_from_webviewHelper");
        shrhelp.share(socialMsg, this);
    }

	/**
	 * Offline with no favorites cache shows an alert. Otherwise the favorites page is merged,
	 * stored under the bundle's source URL and displayed like any page.
	 */
	public void displayFavorites(boolean isStoreFavCall, final Bundle bundle){
		if ((!Utility.isNetworkAvailable(this) && false == FavoriteHtmlJsonManager.getInstance(this)
				.isFavoriteCacheExists())) {
			Utility.displayAlert(this, mLocalization.getString(R.string.favorite_title), mLocalization
					.getString(R.string.network_error_and_no_favorite_cache), android.R.string.ok, null);
			return;
		}
		mMergerManager.createFavoritePage(new MergerManager.MergeListener() {
			@Override
			public void onMergeFinished(int pageType,List<WebviewDto> dtos) {
				mShouldAnimate = true;
				mPagerFragment.mIsLoadSearchUrl = false;
				mHideToolbar=mPagerFragment.mHideToolbar;
				mSourceUrl=bundle.getString("url_from_webviewHelper");
				MergerManager.getInstance(GarlalixCruzActivity.this).mAllMergedTemplates
						.put(mSourceUrl, new ArrayList<>(dtos));
				sDisplayedSearch = false;

				mShouldDisplayDialog = true;

				display(dtos, sDisplayedSearch,pageType);
			}

			@Override
			public void onMergeFaild(String sketch) {
			}
		}, isStoreFavCall, bundle, mHandler);
	}

	/**
	 * Sends the refreshed data of the current category to the page's
	 * refresh callback and completes the pull down.
	 * @param catId
	 */
	public void callRefreshForCatUpdation(String catId){

		// Updates the page only when catId is its current category. The merged JSON keys the
		// article array by the category's cid, so cid 12 is read from "12". The pull down
		// completes in every case.
		if(mPagerFragment != null){
			if(catId.equalsIgnoreCase(mPagerFragment.mCategoriesJsonID)){
			Log.d("REFRESHED", "callRefreshForCatUpdation() is called");
			try{
				JSONObject json = FileSystemJsonManager.getInstance(this).getJsonDataForMerging(
						ModelFactory.getModelInstance(this).getJsonArray(), catId, true);

				JSONArray  jsondtos =json.getJSONArray(""+json.getInt("cid"));
				String  jsRefresh  = getString(R.string.js_cat_refresh_updated_callback, mRefreshParams.callback,jsondtos.toString());
				if (mPagerFragment != null) {
					Log.d(TAG, "Updating page:");
					Utility.executejavaScript(jsRefresh, mPagerFragment.getMainWebView(), this);
				}
			}catch (JSONException e) {
					// ignored
			}

		 }
		}
		completePullDown();
	}

	/**
	 * This method is for reading file data from asset
	 * 
	 * @param fileName
	 *            name of the asset file
	 * @param context
	 *            context used to open the asset
	 * @return Result as string
	 * */
	public String ReadFromfile(String fileName, Context context) {
		// Reads an asset line by line and joins the lines without line breaks; on an error it
		// returns whatever was read.
		StringBuilder returnString = new StringBuilder();
		InputStream fIn = null;
		InputStreamReader isr = null;
		BufferedReader input = null;
		try {
			fIn = context.getResources().getAssets().open(fileName, Context.MODE_WORLD_READABLE);
			isr = new InputStreamReader(fIn);
			input = new BufferedReader(isr);
			String line = "";
			while ((line = input.readLine()) != null) {

				returnString.append(line);
			}

		} catch (Exception e) {
			e.getMessage();
		} finally {
			try {
				if (isr != null)
					isr.close();
				if (fIn != null)
					fIn.close();
				if (input != null)
					input.close();
			} catch (Exception e2) {
				e2.getMessage();
			}
		}
		return returnString.toString();
	}
	
	/**
	 * Without a download manager only a new one is built from the updated timestamps. Otherwise
	 * its refresh flags and category list are reset before startForRefresh.
	 */
	protected void checkForTimestamp() {						
			if (mDownloadManager == null) {
				mTimeStampChecker = TimeStampChecker.instance(this);
				mDownloadManager = new DownloadManager(this, mTimeStampChecker.getUpdatedJsonArray());
			} else {
				mDownloadManager.setTimestampArry(TimeStampChecker.instance(this).getUpdatedJsonArray());
				mDownloadManager.mJsonUpdatedForrefresh = false;
				mDownloadManager.mTemplateUpdatedForRefresh = false;
				mDownloadManager.mCategoryIdUpdatedForRefresh = false;
				mDownloadManager.mUpdatedCategoryIdList.clear();
				mDownloadManager.sMaxTemplateCount = 0;
				mDownloadManager.startForRefresh(mHandler, mRefreshParams);
			}	
	}	
	protected void doType0OrType1Refresh(Bundle data) {
		String url;
		try {
				    url = data.getString("refreshType");
					Log.d("GarlalixCruzActivity", ">>> refresh url  : " + url);
					
					URL u = new URL(url);					
					String query = u.getQuery();
					Gson gson = new Gson();					
					mRefreshParams = gson.fromJson(new JSONObject(Utility.parseUrl(query)).toString(),
							RefreshParams.class);
			} catch (Exception e) {				
				e.printStackTrace();				
				return;
			}							
			if (mRefreshParams.type == 0 && mRefreshParams.tab != null && mDownloadManager != null) {
				mDownloadManager.mJsonUpdatedForrefresh = false;
				mDownloadManager.mTemplateUpdatedForRefresh = false;
				mDownloadManager.mCategoryIdUpdatedForRefresh = false;
				mDownloadManager.mUpdatedCategoryIdList.clear();
				mDownloadManager.sMaxTemplateCount = 0;
				mDownloadManager.startForRefresh(mHandler, mRefreshParams);
				mIsRefreshed = true;
			} else{
				
				//line to set the downloadManager.isTotalRefresh true on total Refresh
				if (mRefreshParams.type == 0) {
					 mDownloadManager.isTotalRefresh = true;
				}
				mIsRefreshed = true;

				if (!Utility.isNetworkAvailable(this) || HttpTask.isBadNetwork) {
					 HttpTask.isBadNetwork = false;
					showNoNetworkDialogWithRetryAndCancel();
					completePullDown();
				}
				if (Utility.isNetworkAvailable(this)) {
					try {
						downloadTimeStamp(true, false, mRefreshParams);
					} catch (Exception e) {				
						e.printStackTrace();				
					}		

				}

			}

	}
	protected void handleClearWebview() {
		if(isClearWebview){			
			mPagerFragment.getMainWebView().reload();
		}		
	}
			
	/**
	 * The share menu URL comes from a new JavaScriptInterface. With no URL nothing happens;
	 * offline, an alert is shown instead of sharing.
	 */
	protected void showShareOption() {
			JavaScriptInterface jsInterface = new JavaScriptInterface(this, mHandler, null);

		String url = jsInterface.getMshareMenu();

		if (!Utility.isNetworkAvailable(this) && !TextUtils.isEmpty(url)) {
			Utility.displayAlert(this, getString(R.string.offline_title), getString(R.string.offline_msg),
					android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			return;
		}
		if (!TextUtils.isEmpty(url)) {
			ShareHelper helper = new ShareHelper();
			helper.share(url, this);
		}

			}

	/**
	 * The trigger's last path segment is the JS function name: ".../trigger/showShare" gives
	 * "showShare". For showShare and shareMenu, message 1002 follows 500 ms later to open the
	 * share options.
	 */
	protected void callTrigger(Bundle data) {
		final String trigger = data.getString("trigger");
		String triggerSplits[]=trigger.split(File.separator);
		String funName =triggerSplits[triggerSplits.length-1];
		Log.d(TAG, ": "+funName);
		String js =getString(R.string.js_trigger,funName);
		Log.d(TAG, ": "+js);
		Utility.executejavaScript(js, mPagerFragment.getMainWebView(), this);
		if (funName.equalsIgnoreCase("showShare") || funName.equalsIgnoreCase("shareMenu")) {
			mHandler.sendEmptyMessageDelayed(1002, 500);
		}
	}

	/*
	* display section page as per the style requested
	* */
	private void displaySectionDialog(Bundle bundle) {
		// styles 1 and 2 open the sliding section menu, otherwise the section dialog is shown
		String style = Utility.extractSectionStyleForMenu(this);
		// Styles "1" and "2" take the same steps and differ only in the sectionStyle they record;
		// both need the section menu web view.
		if (SECTION_SLIDE.equalsIgnoreCase(style) || SECTION_POPUP.equalsIgnoreCase(style)) {
			if (style.equalsIgnoreCase(SECTION_SLIDE)) {
				if (mLefteMenu != null) {
					sectionStyle = SECTION_SLIDE;
					slide(true,"");
					loadSectionJavascriptCallback(bundle.getString("section_url"));
				}
			} else if (style.equalsIgnoreCase(SECTION_POPUP)) {
				if (mLefteMenu != null) {
					sectionStyle = SECTION_POPUP;
					slide(true,"");
					loadSectionJavascriptCallback(bundle.getString("section_url"));
				}
			}
		}else{
			mSectioncontroller = new SectionTemplateController(this,mHandler);
			mSectioncontroller.show(bundle.getString("section_url"));
		}
	}

	/**
	 * The section URL's query becomes a JSON object, so "?cat=12" gives {"cat":"12"}, passed to
	 * the section open callback unless the activity is finishing.
	 */
	private void loadSectionJavascriptCallback(String url) {
		URL sectionUrl;
		try {
			sectionUrl = new URL(url);
			Map<String,String> map = Utility.parseUrl(sectionUrl.getQuery());
			Gson gson =new Gson();
			String result =gson.toJson(map);
			if(!isFinishing()){
				String js =String.format(getString(R.string.js_section_open_callback),result);
				Log.d(TAG, "url in java script callback :"+js);
				Utility.executejavaScript(js, mLefteMenu , this);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	public void slide() {
		slide(false, "");
	}

	/**
	 * An open drawer is closed when no animation runs, whatever open says. Otherwise it opens only
	 * when asked, and the menu's open time is stamped for analytics. The busy flag is cleared in
	 * all cases.
	 */
	public void slide(boolean open, String url) {
		if (!mIsAnimationRunning && mRootLayout.isDrawerOpen(Gravity.START)) {
			mRootLayout.closeDrawer(Gravity.START);
		} else {
			if (open) {
				mRootLayout.openDrawer(Gravity.START);

				// Record the time the section menu was displayed.
				if (mLefteMenu != null) {
					mLefteMenu.setTag(R.string.json_data, new Date());
				}
			}
		}
		sConsumeEvent = false;
	}

	/**
	 * Codes 5000 to 5002 take their bundle from msg.obj, store the source URL and ids, then merge
	 * with a default listener.
	 */
	private void launchCategories(Message msg) {
		Bundle bundle = (Bundle) msg.obj;
		mSourceUrl=bundle.getString("url_from_webviewHelper");
		extractJsonId(bundle);
		mMergerManager.createCatPages(mPageName, getMergeListener(bundle), mCategoriesJsonID,mSourceUrl);
		 
	}
	
	private void launchArticles(Message msg){
		Bundle bundle = (Bundle) msg.obj;		
		mSourceUrl=bundle.getString("url_from_webviewHelper");
		extractJsonId(bundle);
		mMergerManager.createArticlesPages(mCategoriesJsonID, getMergeListener(bundle), 0, 0, mPageName,mSourceUrl);
	}
	private void launchArticle(Message msg) {
		Bundle bundle = (Bundle) msg.obj;
		mSourceUrl=bundle.getString("url_from_webviewHelper");
		// An article without a source URL is stored under the home page URL.
		if(TextUtils.isEmpty(mSourceUrl)){
			mSourceUrl =mPreferencesManager.getHomePageUrl();
		}
		extractJsonId(bundle);
		mMergerManager.createArticlePages(mArticleJsonID, mCategoriesJsonID, 0, getMergeListener(bundle), null,
				mSourceUrl, mPageName, false,null);
	}

	/**
	 * Picks the merge by the URL's templateType; any other type never calls the listener.
	 */
	public void getMergedDtosForUrl(String url, MergerManager.MergeListener listener) {
		Bundle bundle = Utility.parseUrl(this, url);
		String catId = bundle.getString("jsonId");
		String articleId = bundle.getString("article_jsonId");
		String pageType = bundle.getString("templateType");
		String pageName = bundle.getString("pageName");

		if ("categories".equalsIgnoreCase(pageType)) {
			mMergerManager.createCatPages(pageName, listener, catId, url);
		} else if ("articles".equalsIgnoreCase(pageType)) {
			mMergerManager.createArticlesPages(catId, listener, 0, 0, pageName, url);
		} else if ("article".equalsIgnoreCase(pageType)) {
			mMergerManager.createArticlePages(articleId, catId, 0, listener, null, url, pageName, false,null);
		}
	}

	/**
	 * Reads the ids from a navigation bundle. A missing page name is derived from the category,
	 * unless the type is favorites or article or the id is empty or "-1".
	 */
	private void extractJsonId(Bundle bundle) {
		mCategoriesJsonID = bundle.getString("json_id");
		mPageName = bundle.getString("page_name");		
		 mTemplateType =bundle.getString("templateType");
		mArticleJsonID = bundle.getString("article_jsonId");
		if (TextUtils.isEmpty(mPageName) && !"favorites".equals(mTemplateType) && !"article".equals(mTemplateType)
				&& !TextUtils.isEmpty(mCategoriesJsonID) && !mCategoriesJsonID.equals("-1"))
			mPageName =FileSystemJsonManager.getInstance(this).getZerothTemplate(Integer.valueOf(mCategoriesJsonID),mTemplateType,null,mArticleJsonID);
	}

	/*
	 * Checks whether the net id of this app matches the requested one
	 */
	private boolean isHomeApp(){
		// True when the net id came from the popup, when the apps list has no net id, or when that
		// id or the stored net id equals the manifest's net_id. Any exception, such as missing
		// meta-data, gives false.
		try{
			ApplicationInfo lApplicationInfo = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);

			int netIdInt = lApplicationInfo.metaData.getInt("net_id");
			String lAppsListActivityNetID = AppsListActivity.mAppsListNetID;
			if(mFromDisplayNetID || (lAppsListActivityNetID == null) ||  Integer.parseInt(lAppsListActivityNetID) == netIdInt ||
					Integer.parseInt(mPreferencesManager.getNetid()) == netIdInt) {
				return true;
			}
		}catch(Exception e){
		}
		return false ;
	}

	// The handler the runtime had before this app's; it ends the process.
	private static final Thread.UncaughtExceptionHandler sSystemExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

	/**
	 * The alert is built on the calling thread before any crash. The installed handler writes a
	 * device log first. On the main thread it reports and hands the crash to the previous handler,
	 * which ends the process; on other threads it reports and shows the alert on the UI thread,
	 * whose OK finishes the activity.
	 */
	public void handleGlobalExceptions() {
		final GarlalixCruzActivity activity = this;
		final AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("Error")
				.setMessage(CRASH_ERROR_MESSAGE)
				.setPositiveButton(mLocalization.getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						activity.finish();
					}
				}).setCancelable(false).create();

		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, final Throwable ex) {
				Log.d("Exception", "Unhandled Exception occurred. Closing the app.");
				ex.printStackTrace();
				Utility.getDeviceLog(activity, new File(FileManager.getBaseDirectory(activity) + "/carsh_log.log"));
				// The main thread's looper has ended, so nothing posted to it would run.
				if (t == activity.getMainLooper().getThread() && sSystemExceptionHandler != null) {
					AnalyticsFactory.getAnalyticsInstance().reportCrashEvent(android.util.Log.getStackTraceString(ex));
					sSystemExceptionHandler.uncaughtException(t, ex);
					return;
				}
				activity.runOnUiThread(new Runnable() {
					public void run() {
						AnalyticsFactory.getAnalyticsInstance().reportCrashEvent(android.util.Log.getStackTraceString(ex));
						alertDialog.show();
					}
				});
			}
		});
	}
	
	/**
	 * Order matters: the crash handler is installed before super.onCreate, a relaunch returns
	 * early before preferences are set up, and initViews must run before proceedNormally because
	 * it creates the download manager the server calls use.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		Log.d("APPLAUNCHTIME", "App launch started");
		mAppLaunchStartTime = System.currentTimeMillis();

		mLocalization = LocalizationFactory.getInstance(this);
		handleGlobalExceptions();
		Log.d(TAG, "Inside onCreate");
		super.onCreate(savedInstanceState);
		//getting the instance of GeoLocation service and have it started
		locationService = GarlalixLocationService.getInstance();
		locationService.start(this);

		uniqueId = UniqueID.getGobalUniqueDeviceID(this);

		// In this scenario we don't want to reinitialise managers and stuff
		if (isRelaunchingApp(savedInstanceState)) return;


		// Initialize the PreferencesManager.
		mPreferencesManager = PreferencesManager.instance(getApplicationContext());


		// getScheme is non-null only when the intent carries a data URI.
		if(getIntent().getScheme()!=null) {
			checkForDeeplink(getIntent());

		}

		//Getting the metadata values to set the net id in preferences
		try {

			// The manifest's net_id is copied only when no net id is stored; a failure leaves no
			// net id and is logged.
			if(mPreferencesManager.getNetid() == null) {
				ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				String netid = app.metaData.get("net_id").toString();
				if (!TextUtils.isEmpty(netid)) {
					mPreferencesManager.setNetid(netid);
				}
			}
		}

		catch (Exception e) {
			Log.d("Garlalix","Choosing garlalix viewer mode");
		}
		// Workspace launches keep the preview_mode preference they already have.
		if (!mFromWorkspace) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			sharedPref.edit().putBoolean("preview_mode", getResources().getBoolean(R.bool.preview_mode)).apply();
		}
		initViews();
		proceedNormally();

		// Enable remote debugging in debuggable builds only
		if (Build.VERSION.SDK_INT >= 19 && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			// Web view remote debugging is enabled only in debuggable builds on API 19 and later.
			WebView.setWebContentsDebuggingEnabled(true);
		}

		// Observe changes of the auto-rotate setting.
		getContentResolver().registerContentObserver(
				Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true,
				contentObserver);
	}


	private void checkForDeeplink(Intent intent){
		Uri data= intent.getData();
		if(data!=null){
			List<String> params=data.getPathSegments();

			if(params!=null){
				Log.d("DEEPLINKING","The deeplinking URL is :"+ data.getSchemeSpecificPart());
				mIsDeeplinking = true;
				mDeeplinkingURL="http:"+data.getSchemeSpecificPart();
				Utility.saveDeeplinkData(this, intent, mDeeplinkingURL);

			}
		}

	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d("Save Instance State","Saving instance state for GarlalixCruzActivity");
		// An IllegalStateException while saving state is caught and logged.
		try {
			super.onSaveInstanceState(outState);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * checks if the app has been relaunched instead of resumed normally
	 * @param savedInstanceState
	 * @return true if the activity is being relaunched
     */
	private boolean isRelaunchingApp(Bundle savedInstanceState) {
		// Any saved state means the system recreated the activity; it finishes and restarts the
		// home activity instead of restoring.
		boolean isRelaunch = false;
		if (savedInstanceState != null) {
			//We won't handle app relaunch from back stack rather we'll relaunch the app manually
			finish();
			Utility.restoreHomeActivity(this);
			isRelaunch = true;
		}
		return isRelaunch;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.settings_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the settings item opens SettingsActivity.
        Intent intent = new Intent(GarlalixCruzActivity.this, SettingsActivity.class);
        if (item.getItemId() == R.id.menu_settings)
        {
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the layout, splash and controllers. Workspace launches or non-home net ids show the
     * progress view, configure the workspace menu, load the selected app's splash and base URLs
     * and flip the card; the normal path shows the downloaded splash. Both then create the popup
     * controller, download manager, toolbars and merger manager and register the back stack
     * listener.
     */
    @SuppressLint("NewApi")
    public void initViews()
    {
        mIsQuitToLaunchRefresh = true;
        mShowDialog = true;
        setContentView(R.layout.gwmain);
        mRootLayout = (SlidingPanel) findViewById(R.id.parent_layout);
        mRootLayoutMainView = (RelativeLayout) findViewById(R.id.gw_main_center_view);
        mSplashChanger = new SplashChanger(this);
        mRootLayout.setBackground(mSplashChanger.getImage());

        // if splash screenu is set as video then start the video
        if (getResources().getBoolean(R.bool.splash_screen_video_enabled))
        {
            mSplashChanger.startVideo();
        }

        mDeviceWidth = getDeviceWidth();

        if (mFromWorkspace || !isHomeApp())
        {

            findViewById(R.id.ws_progress_dialog).setVisibility(View.VISIBLE);
            
            configureWorkspaceMenu();
           

            WorkspaceApps app = mPreferencesManager.getCurrSelectedWorkSpaceApp();
            // Cached workspace splash files are named by the MD5 hex of their URL plus ".png".
            String portraitSplashPath = FileManager.getBaseDirectory(getApplicationContext()).getPath()
                    + File.separator + "WorkspaceImages" + File.separator + AQUtility.getMD5Hex(app.getPortraitSplashUrl())
                    + ".png";
            String landscapeSplashPath = FileManager.getBaseDirectory(getApplicationContext()).getPath()
                    + File.separator + "WorkspaceImages" + File.separator
                    + AQUtility.getMD5Hex(app.getLandscapeSplashUrl()) + ".png";

            mWorkspaceSplashPortrait = getBitmap(portraitSplashPath);
            mWorkspaceSplashLandscape = getBitmap(landscapeSplashPath);

            // The selected workspace app's base URLs replace the configured ones before any
            // download starts.
            ConfigurationManager.setBaseAppUrl(app.getBaseAppUrl());
            ConfigurationManager.setBaseResourcesUrl(app.getBaseResourcesUrl());
            ConfigurationManager.setBasePNSUrl(app.getBasePNSUrl());

            setSplashBackground();
            
            (findViewById(R.id.gwmainflipback)).setVisibility(View.VISIBLE);
            View rootLayout = findViewById(R.id.base_frame);
            View cardFace = findViewById(R.id.gwmainflipface);
            View cardBack = findViewById(R.id.gwmainflipback);

            // Flip from the back card to the face card
            FlipAnimation flipAnimation = new FlipAnimation(cardFace, cardBack);
            flipAnimation.reverse();

            rootLayout.startAnimation(flipAnimation);
        }
        else
        {
            
            
            if (mFromWorkspace && Utility.isPreviewMode(this))
			{
				configureWorkspaceMenu();
			}
			else
			{
				setUpdatedSplashScreen();
			}
        
        }

        mBaseFrameLayout = (FrameLayout) findViewById(R.id.base_frame);
        mCatDownloadPrgView = (RelativeLayout) findViewById(R.id.parent_download_progress);
        Log.d(TAG, "unique device id  : " + uniqueId);
        mPopUpWindowController = new PopUpWindowController(this, mHandler);
        mDownloadManager = new DownloadManager(this);
        mDownloadManager.setHandler(mHandler);

        mTopWebView = (PagerWebView) findViewById(R.id.top_webview);
        mBottomWebView = (PagerWebView) findViewById(R.id.bottom_webview);

        initTopToolbars(mHandler, mTopWebView);
        initBottomToolbar(mHandler, mBottomWebView);
		
		

        mIsLaunch = true;
        mMergerManager = MergerManager.getInstance(this);
        backStackListener();
        // Fetching the default display details
        mDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

	}

    /**
     * Only builds with the workspace feature and more than one app in the viewer get the menu.
     */
    private void configureWorkspaceMenu()
    {
        if (getResources().getBoolean(R.bool.enable_workspace_app)
           && !PreferencesManager.instance(this).hasSingleAppInGarlalixViewer())
        {
            mWSTabMenuPopover = (LinearLayout) findViewById(R.id.ws_tab_popover);

            if (IS_TABLET)
            {
                configureTabletWorkspaceMenu();
            }
            else
            {
                configureSmartphoneWorkspaceMenu();
            }
        }
    }
	
    /**
     * Each button darkens on press with a color filter. ACTION_UP runs the action and falls
     * through into ACTION_CANCEL to clear the filter. Returning true consumes the touch, so no
     * click listener fires.
     */
    private void configureTabletWorkspaceMenu()
    {
        Button workspaceMenuBtn = (Button) findViewById(R.id.ws_tab_menu);
        workspaceMenuBtn.setVisibility(View.VISIBLE);
        workspaceMenuBtn.setOnClickListener(this);

        Button exitBtn = (Button) findViewById(R.id.ws_exit_btn_tab);
        exitBtn.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                    ((Button) v).getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                    v.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    finish();
                case MotionEvent.ACTION_CANCEL:
                    ((Button) v).getBackground().clearColorFilter();
                    ((Button) v).invalidate();
                    break;
                }
                return true;
            }

        });

        Button termsBtn = (Button) findViewById(R.id.ws_terms_btn_tab);
        termsBtn.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                    ((Button) v).getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                    v.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    mWSTabMenuPopover.setVisibility(View.GONE);
                    mIsTabPopOverVisible = false;
                    loadWorkspaceWebviewDialog(getResources().getString(R.string.ws_terms));
                case MotionEvent.ACTION_CANCEL:
                    ((Button) v).getBackground().clearColorFilter();
                    ((Button) v).invalidate();
                    break;
                }
                return true;
            }

        });

        Button feedbackBtn = (Button) findViewById(R.id.ws_feedback_btn_tab);
        feedbackBtn.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {

                switch (event.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                    ((Button) v).getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                    v.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    mWSTabMenuPopover.setVisibility(View.GONE);
                    mIsTabPopOverVisible = false;
                    loadWorkspaceWebviewDialog(getResources().getString(R.string.ws_feedback));
                    
                case MotionEvent.ACTION_CANCEL:
                    ((Button) v).getBackground().clearColorFilter();
                    ((Button) v).invalidate();
                    break;
                }
                return true;
            }

        });

        Button refreshBtnTab = (Button) findViewById(R.id.ws_refresh_btn_tab);
        refreshBtnTab.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                    ((Button) v).getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                    v.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    mWSTabMenuPopover.setVisibility(View.GONE);
                    mIsTabPopOverVisible = false;
                    // Total refresh from the tablet menu, also marked as a pull down so a failed
                    // timestamp shows the bad network alert.
                    mDownloadManager.isTotalRefresh = true;
                    mIsPullDownRefresh = true;
                    mDownloadManager.totalRefresh(mRefreshParams);
                case MotionEvent.ACTION_CANCEL:
                    ((Button) v).getBackground().clearColorFilter();
                    ((Button) v).invalidate();
                    break;
                }
                return true;
            }

        });
    }

	/**
	 * Uses the unzipped folder "assets_Android_" plus net id under the stored splash path and sets
	 * the image for the current orientation. A missing image leaves the background unchanged.
	 */
	private void setUpdatedSplashScreen() {
		
		if (mPreferencesManager.getSplashScreenUrl() != null) {
			
			File androidImageFolder = new File(mPreferencesManager.getSplashScreenUrl(),
					"assets_Android_" + mPreferencesManager.getNetid());
			
			mWorkspaceSplashPortrait = getImageFromDrawableFolder(androidImageFolder, "port");
			mWorkspaceSplashLandscape = getImageFromDrawableFolder(androidImageFolder, "land");
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				
				if (mWorkspaceSplashPortrait != null) {
					findViewById(R.id.parent_layout).setBackground(mWorkspaceSplashPortrait);
				}
				
			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				
				if (mWorkspaceSplashLandscape != null) {
					findViewById(R.id.parent_layout).setBackground(mWorkspaceSplashLandscape);
				}
			}
		}
	}

	/**
	 * Tries drawable-<orientation>-<density>, then drawable-<density>, then drawable, each holding
	 * default_launcher.png; returns null when none exists.
	 */
	private BitmapDrawable getImageFromDrawableFolder(File androidImageFolder, String orientation) {
		BitmapDrawable bitmap;
		File drawable_orientation_dp = new File(androidImageFolder + File.separator
				+ "drawable-" + orientation + "-" + Utility.getDensityType(this) + File.separator
				+ "default_launcher.png");
		if (drawable_orientation_dp.exists()) {
			bitmap = getBitmap(drawable_orientation_dp.getAbsolutePath());
		} else {
			File drawable_dp = new File(androidImageFolder + File.separator + "drawable-"
					+ Utility.getDensityType(this) + File.separator
					+ "default_launcher.png");
			if (drawable_dp.exists()) {
				bitmap = getBitmap(drawable_dp.getAbsolutePath());
			} else {
				File drawable = new File(androidImageFolder + File.separator + "drawable"
						+ File.separator + "default_launcher.png");
				if (drawable.exists()) {
					bitmap = getBitmap(drawable.getAbsolutePath());
				} else{
					bitmap = null;
				}
			}
		}
		return bitmap;
	}
	
	private void configureSmartphoneWorkspaceMenu()
    {

        // The drawer listeners set the same handle image on open and on close.
        mSlidingDrawer = (SlidingDrawer) findViewById(R.id.SlidingDrawer);
        mSlidingDrawer.setVisibility(View.VISIBLE);
        mSlidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener()
        {
            public void onDrawerOpened()
            {
                ((Button) findViewById(R.id.slideHandleButton)).setBackgroundResource(R.drawable.menu);
            }
        });

        mSlidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener()
        {
            public void onDrawerClosed()
            {
                ((Button) findViewById(R.id.slideHandleButton)).setBackgroundResource(R.drawable.menu);
            }
        });

        Button exitBtn = (Button) findViewById(R.id.ws_exit_btn);
        exitBtn.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {

                switch (event.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                    ((Button) v).getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                    v.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    finish();
                case MotionEvent.ACTION_CANCEL:
                    ((Button) v).getBackground().clearColorFilter();
                    ((Button) v).invalidate();
                    break;
                }
                return true;
            }

        });

        Button refreshBtn = (Button) findViewById(R.id.ws_refresh_btn);
        refreshBtn.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                    ((Button) v).getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                    v.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    // The drawer closes before the total refresh starts.
                    mSlidingDrawer.animateClose();

                    mDownloadManager.isTotalRefresh = true;
                    mDownloadManager.totalRefresh(mRefreshParams);
                case MotionEvent.ACTION_CANCEL:
                    ((Button) v).getBackground().clearColorFilter();
                    ((Button) v).invalidate();
                    break;
                }
                return true;
            }

        });

        Button termsBtn = (Button) findViewById(R.id.ws_terms_btn);
        termsBtn.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {

                switch (event.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                    ((Button) v).getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                    v.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    mSlidingDrawer.animateClose();
                    loadWorkspaceWebviewDialog(getResources().getString(R.string.ws_terms));
                case MotionEvent.ACTION_CANCEL:
                    ((Button) v).getBackground().clearColorFilter();
                    ((Button) v).invalidate();
                    break;
                }
                return true;
            }

        });

        Button feedbackBtn = (Button) findViewById(R.id.ws_feedback_btn);
        feedbackBtn.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {

                switch (event.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                    ((Button) v).getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                    v.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    mSlidingDrawer.animateClose();
                    loadWorkspaceWebviewDialog(getResources().getString(R.string.ws_feedback));
                case MotionEvent.ACTION_CANCEL:
                    ((Button) v).getBackground().clearColorFilter();
                    ((Button) v).invalidate();
                    break;
                }
                return true;
            }

        });
    }

    @SuppressLint("NewApi")
    public void setSplashBackground()
    {

        // Orientation chooses the workspace splash; a null drawable falls back to nosplash.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            // If the portrait splash image exists
            if (mWorkspaceSplashPortrait != null)
            {
                findViewById(R.id.parent_layout).setBackground(mWorkspaceSplashPortrait);
            }
            else
            {
                findViewById(R.id.parent_layout).setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.nosplash));
            }
            

        }
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // If the landscape splash image exists
            if (mWorkspaceSplashLandscape != null)
            {
                findViewById(R.id.parent_layout).setBackground(mWorkspaceSplashLandscape);
            }
            else
            {
                findViewById(R.id.parent_layout).setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.nosplash));
            }
        }

    }

    private BitmapDrawable getBitmap(String splashPath)
    {
        // Returns null when the file is missing.
        File lSplashFile = new File(splashPath);
        BitmapDrawable bd = null;
        if (lSplashFile.exists())
        {
            Resources res = getResources();
            Bitmap bitmap = BitmapFactory.decodeFile(splashPath);
            bd = new BitmapDrawable(res, bitmap);
        }

        return bd;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // After a rotation: the workspace splash is reapplied, banner ads reset, the drawer
        // closed, toolbars reloaded, and the video splash and popup layout refreshed.
        super.onConfigurationChanged(newConfig);

        if (getResources().getBoolean(R.bool.enable_workspace_app))
        {
            setSplashBackground();
        }

        if (mPagerFragment != null)
        {
            mPagerFragment.resetBannerAds();
        }
        slide();

        mBottomWebviewController.loadToolbar();
        mTopWebviewController.loadToolbar();

        // If splash screen is video then call onConfigurationChanged to reload
        // video
        if (getResources().getBoolean(R.bool.splash_screen_video_enabled))
        {
            mSplashChanger.onConfigurationChanged(newConfig);
        }


        if (mPopUpWindowController != null)
        {
            mPopUpWindowController.refreshLayout();
        }
    }

    private void proceedNormally()
    {

        int availableProcessors = Runtime.getRuntime().availableProcessors();
        Log.d(TAG, "Available processors : " + availableProcessors);

        // Server calls start only once a net id is known. mBaseApplication is assigned after them.
        if (!TextUtils.isEmpty(mPreferencesManager.getNetid()))
        {
            Log.d("Workspace", "Net ID in proceedNormally is :" + mPreferencesManager.getNetid());
            startServerCalls();
        }

        mBaseApplication = (BaseApplication) getApplication();
    }

	public void setupInAppBilling() 
	{
		// Offline or already set up returns at once. The set-up flag is raised before the settings
		// checks, so disabled billing, a missing Google account or an empty SKU list is not
		// checked again until clean.
		if (!Utility.isNetworkAvailable(this) || sIsInAppBillingSetUp) {
			return;
		}
		sIsInAppBillingSetUp = true;
		UserSettingManager userSettingManager = UserSettingManager.getInstance(this);
		UserSettings userSettings = userSettingManager.getUserSettings();
		if (userSettings.inAppPurchase == null || (userSettings.inAppPurchase != null && userSettings.inAppPurchase.enabled.equalsIgnoreCase("false")) ) {
			Log.d(TAG, "In app billing is not supported in this application.");
			return;
		}
		
		
		ArrayList<String> googleAcList = checkGoogleAccountAdded();
		if(googleAcList.isEmpty()) {
			Log.d(TAG, "No Google Account added");
			return;
		}
		
		Log.d(TAG, "In app billing is supported in this application.");
		mSkuIds = userSettings.inAppPurchase.productIds.android;

		int totalSkuIds = mSkuIds.size();
		if(totalSkuIds == 0) {
			Log.d(TAG, "SKU IDs are missing but in app billing is enabled. Please check template app settings.");
			return;
		}
		String base64EncodedPublicKey = userSettings.inAppPurchase.secretKey.android;

		Log.d(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		mHelper.enableDebugLogging(false);
		
		Log.d(TAG, "Starting setup.");
		// Setup is asynchronous. On success an inventory query with SKU details follows, and
		// mGotInventoryListener fills mSkuDetailsInfo.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");
				if (!result.isSuccess()) {
					Log.d(TAG,
							"Problem setting up in-app billing: " + result);
					return;
				} else {
					Log.d(TAG, "Setup successful. Querying inventory.");
					mHelper.queryInventoryAsync(true, mSkuIds,
							mGotInventoryListener);
				}
			}
		});
	}

	/**
	 * Collects the names of accounts of type "com.google".
	 */
	private ArrayList<String> checkGoogleAccountAdded() {
		AccountManager am = AccountManager.get(this);
		Account[] accounts = am.getAccounts();
		ArrayList<String> googleAccounts = new ArrayList<String>();
		for(Account ac : accounts) {
			String acname = ac.name;
			String actype = ac.type;
			if(ac.type.equals("com.google")) {
				googleAccounts.add(ac.name);
			}
			Log.d(TAG, "accountInfo: " + acname + ":" + actype);
		}
		return googleAccounts;
	}

	private void saveSkuDataToSharedPreferences() {
	}

	 /**
	  * Adds a period found in the SKU to the purchase time. Dot-separated tokens are searched, and
	  * the first with "month" or "year" gives its digits times 30 or 365 days. Example:
	  * "pro.3month" adds 90 days, 7,776,000,000 ms. Without such a token the purchase time itself
	  * is returned.
	  */
	 protected long computeExpireDate(Purchase purchase) {
		long purchaseTime = purchase.getPurchaseTime();
		String sku = purchase.getSku();
		long expireTimeInMillis = 0;
		if(sku.contains("month") || sku.contains("year")) {
			String skuPart [] = sku.split("\\.");
			for(String nextToken: skuPart) {
				if(nextToken.contains("month")) {
					int expireTimeInMonth = Integer.parseInt(nextToken.replaceAll("[\\D]", ""));
					expireTimeInMillis = TimeUnit.MILLISECONDS.convert(30*expireTimeInMonth, TimeUnit.DAYS);
					break;
				} else if(nextToken.contains("year")) {
					int expireTimeInyear = Integer.parseInt(nextToken.replaceAll("[\\D]", ""));
					expireTimeInMillis = TimeUnit.MILLISECONDS.convert(365*expireTimeInyear, TimeUnit.DAYS);
					break;
				}
			}
		}
		expireTimeInMillis = expireTimeInMillis + purchaseTime;
		Date expireDate = new Date(expireTimeInMillis);
		return expireDate.getTime();
	}


	 /**
	  * Parses the SKU details JSON and adds productIdentifier, type, purchaseState and
	  * productTitle; a parse error returns null.
	  */
	 public JSONObject recreateJsonStructure(SkuDetails skuDetails, int purchaseState) {
			JSONObject updateStructureOfJosn = null;
			try {
				updateStructureOfJosn = new JSONObject(skuDetails.getJsonString());
				updateStructureOfJosn.put("productIdentifier", skuDetails.getSku());
				updateStructureOfJosn.put("type", skuDetails.getType());
				updateStructureOfJosn.put("purchaseState", purchaseState);
				updateStructureOfJosn.put("productTitle", skuDetails.getTitle());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return updateStructureOfJosn;

	 }
	
	/**
	 * Adds productPrice, priceLocale, productDescription and productIdentifier to every product
	 * object; each call rewrites all entries. The symbol comes from the device's default locale.
	 */
	private void updateProductDetails() {
		JSONObject jsonObject;


		Currency currency = Currency.getInstance(Locale.getDefault());
		String symbol = currency.getSymbol();

		try {
			for (int i = 0; i < mSkuDetailsInfo.length(); i++) {
				jsonObject = mSkuDetailsInfo.getJSONObject(i);
				String price = jsonObject.getString("price");
				price = price.replaceAll("[^(0-9.)]", "");
				price = price.replaceFirst("\\.", "");

				double price2 = Double.parseDouble(price);

				jsonObject.put("productPrice", "" + price2);
				jsonObject.put("priceLocale", symbol);
				jsonObject.put("productDescription",
						jsonObject.get("description"));
				jsonObject.put("productIdentifier", jsonObject.get("productId"));
			}
		} catch (JSONException e) {
		}

	}

	// The developer payload is not checked; every purchase is accepted.
	boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();

		return true;
	}

	/**
	 * Initializes the left sliding menu views
	 */

	public void initSlidingMenuViews() {
		// Binds and configures the section menu web view: size from the section setting, JS
		// interface "GarlalixAndroid", and the web view client from initializeWebviewhelper. That
		// call must come before setWebViewClient because it creates mWebViewHelper.
		mLefteMenu = (PagerWebView) findViewById(R.id.webview1);
		// Alpha 1 out of 255, so the background is nearly transparent.
		mLefteMenu.setBackgroundColor(Color.argb(1, 0, 0, 0));
		RelativeLayout.LayoutParams topBarLayoutParams = null;

		String sectionWidth = extractSectionWidth();
		String sectionHeight = extractSectionHeight();

		if (TextUtils.isEmpty(sectionWidth))
			topBarLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		else {
			int width = Integer.parseInt(sectionWidth);
			int height = Integer.parseInt(sectionHeight);
			if (width != -1)
				width = Utility.convertDpToPx(width, this);
			if (height != -1)
				height = Utility.convertDpToPx(height, this);
			
			topBarLayoutParams = new RelativeLayout.LayoutParams(width, height);
		}
		mLefteMenu.setLayoutParams(topBarLayoutParams);
		final JavaScriptInterface js = new JavaScriptInterface(this, mHandler,
				mLefteMenu);
		mLefteMenu.addJavascriptInterface(js, "GarlalixAndroid");
		mLefteMenu.setJsInterface(js);
		initializeWebviewhelper();
		mLefteMenu.getSettings().setJavaScriptEnabled(true);
		mLefteMenu.getSettings().setUseWideViewPort(true);
		((RelativeLayout) mLefteMenu.getParent()).requestFocus(130);
		mLefteMenu.getSettings().setLoadWithOverviewMode(true);
		mLefteMenu.setWebViewClient(mWebViewHelper);
		mLefteMenu.setWebChromeClient(new WebViewChromeHelper(GarlalixCruzActivity.this));

		mLefteMenu.setObsever();
		mLefteMenu.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// Forwards published events the section template subscribes to. With subscribe
		// {"articleRead":"onRead"} and a publish map {event: articleRead, json: ...}, js_publish
		// runs onRead with that json in the section menu. Events without a subscription are
		// ignored.
		mLefteMenu.setObserverCallback(new ObserverCallback() {
			@Override
			public void handleCallback(Bundle bundle) {
				Log.d("OBSERVER", " tag : " + (String) mLefteMenu.getTag());
				Template template = TemplateManager.getInstance(
						GarlalixCruzActivity.this).getSectionTemplate();
				if (template != null && template.sectionSetting != null) {
					try {
						Log.d("OBSERVER", " tag : "
								+ (String) mLefteMenu.getTag());

						JSONObject jObj = (JSONObject) template.sectionSetting.jsonObject
								.get("subscribe");
						Map<String, String> observerMap = (Map<String, String>) bundle
								.get("publish");
						Set<Map.Entry<String, String>> set = observerMap.entrySet();
						Iterator<Map.Entry<String, String>> iterator = set
								.iterator();
						while (iterator.hasNext()) {
							Map.Entry<String, String> mentry = iterator.next();
							String key = mentry.getKey();
							String val = mentry.getValue();
							if (key.equalsIgnoreCase("event")) {
								if (jObj.has(val)) {
									String value = (String) jObj.get(val);

									String url = getString(
											R.string.js_publish,
											value,
											observerMap
													.get("json"));
									Log.d(TAG, ": " + url + ": " + mLefteMenu.getTag());
									Utility.executejavaScript(url, mLefteMenu,
											GarlalixCruzActivity.this);
								}
							}
						}

					} catch (JSONException e) {
					}
				}
			}

		});
	}

	/**
	 * Pixel width of the default display at the time of the call.
	 */
	private int getDeviceWidth() {
		Display display = getWindowManager().getDefaultDisplay();
		return display.getWidth();
	}

	/**
	 * Stores each finished merge under its swipe index. When as many lists are stored as there are
	 * swipe URLs, the pager is refreshed. A failed merge is only logged, so the count stays short
	 * and no refresh happens.
	 */
	public MergerManager.MergeListener getSwipeNavMergeListener(final int index, final String url) {
		return new MergerManager.MergeListener() {
			@Override
			public void onMergeFinished(int pageType, List<WebviewDto> webviewDtoList) {
				swipeNavMergedLists.put(new Integer(index), webviewDtoList);
				Log.d("Merge Task", "Merging completed for swipe nav index: " + index + " url: " + url);
				if (swipeNavMergedLists.size() == JavaScriptInterface.sSwipeNavJSONArray.length()) {
					Log.d("Merge Task", "All swipe nav merging task completed. initiating adapter refresh...");
					displaySwipeNavPager();
				}
			}

			@Override
			public void onMergeFaild(String errMsg) {
				Log.d("MergeTask", "Couldn't prepare page for url: " + url + " Error: " + errMsg);
			}
		};
	}

	/**
	 * On the UI thread, concatenates the lists in index order, tags the main web view with the
	 * home page's first merged page and hands the list to the pager.
	 */
	private void displaySwipeNavPager() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				List<WebviewDto> temp = new ArrayList<WebviewDto>();
				Set<Integer> keys = swipeNavMergedLists.keySet();
				Iterator<Integer> iterator = keys.iterator();
				while (iterator.hasNext()) {
					temp.addAll(swipeNavMergedLists.get(iterator.next()));
				}
				mPagerFragment.getMainWebView().setTag(R.string.json_data, mMergerManager.mAllMergedTemplates.get(mPreferencesManager.getHomePageUrl()).get(0));
				mPagerFragment.updateViewPagerAdapter(temp, false);
			}
		});

	}

	/**
	 * Starts swipe navigation only when the current page is in the swipe list and nothing is
	 * merged yet. The home page's stored merge goes under its index, and every other URL is
	 * processed with a listener tied to its index. Example: [home, A, B] stores index 0 at once
	 * and merges 1 and 2.
	 */
	public void prepareSwipeNav(JSONArray urls) {
		try {

			WebviewDto curDto = mPagerFragment.getCurDto();
			int curPageIndex = getSwipeNavIndex(curDto.url);

			Log.d("SWIPE NAV", "Merged swipe nav size " + swipeNavMergedLists.size());

			if (curPageIndex >= 0 && swipeNavMergedLists.size() == 0) {
				Log.d("SWIPE NAV", "Preparing for swipe nav merging");
				swipeNavMergedLists.clear();
				int homeIndex = getSwipeNavIndex(mPreferencesManager.getOriginalHomePageUrl());
				swipeNavMergedLists.put(
						new Integer(homeIndex),
						mMergerManager.mAllMergedTemplates.get(mPreferencesManager
								.getOriginalHomePageUrl()));
				List<WebviewDto> temp = new ArrayList<WebviewDto>();
				for (int i = 0; i < urls.length(); i++) {		

					if (!mPreferencesManager.getHomePageUrl().equals(urls.getString(i))) {

						Message message = getURLMessage(urls.getString(i));

						processWebviewHelperMsg(message, getSwipeNavMergeListener(i, urls.getString(i)));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Merges the section page for the current category on BaseApplication.MAIN_THREAD_EXECUTOR and
	 * loads the result into the section menu; an exception yields empty content.
	 */
	public void loadSectionDataFromCache() {

		PagerFragment.mPreviousSectionUrl = ConfigurationManager
				.getBaseAppUrl(GarlalixCruzActivity.this)
				+ getString(R.string.section_template_url,
						UrlManager.getInstance(this).getNetId(),
						mCategoriesJsonID);

		TemplateManager templateManager = TemplateManager
				.getInstance(GarlalixCruzActivity.this);
		Template template = templateManager.getSectionTemplate();
		if (template != null) {
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					String content = "";
					try {
						SectionHTMLJSONMerger sectionHTMLJSONMerger = new SectionHTMLJSONMerger(
								GarlalixCruzActivity.this);
						content = sectionHTMLJSONMerger
								.createAndMergeSectionPage(mCategoriesJsonID);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return content;
				}

				@Override
				protected void onPostExecute(String result) {
					if (mLefteMenu != null) {
						Log.d(TAG, "url loaded in left menu : ");
						mLefteMenu.loadDataWithBaseURL(getString(R.string.base_resources_url) + mNetID,
								result, "text/html", "UTF-8", null);
					}
				};

			}.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR);
		}
	}

	public void initializeWebviewhelper() {
		// Link handling for the section menu; returning true stops the web view's own loading. The
		// current page's URL only closes the drawer, and the QR URL opens the scanner. Other links
		// try swipe navigation, home and external handling before the appsurl commands.
		mWebViewHelper = new WebViewHelper(GarlalixCruzActivity.this, mHandler) {
			@Override
			public void onPageFinished(WebView view, String url) {
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				WebviewDto curDto = null;
				String paths = null;
				Log.d(TAG, "url should : " + url);
				try {
					curDto = (WebviewDto) (mPagerFragment.getMainWebView())
							.getTag(R.string.json_data);
					URL url2 = new URL(url);
					paths = url2.getPath();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (curDto != null && url.equalsIgnoreCase(curDto.url)) {
					slide();					
					return true;
				} else if (url.contains("http://appsurl/QRReader")) {
					slideSectionAndToolbars();
					initQRReader();
					return true;
				} else if (curDto != null
						&& (curDto.url == null || !curDto.url
								.equalsIgnoreCase(url))) {
					Log.d(TAG, "url : " + url);

					// A link to a merged swipe page is handled by scrolling the pager.
					if (scrollToSwipeNav(url)) {
						return true;
					}

					// The original home page URL goes home through message 5025.
					if (url.equalsIgnoreCase(PreferencesManager.instance(
							GarlalixCruzActivity.this).getOriginalHomePageUrl())) {
						GarlalixCruzActivity.this.mHandler.sendEmptyMessage(5025);
						return true;
					} else if (url.contains("http://appsurl") || url.contains(ConfigurationManager.getBaseAppUrl(GarlalixCruzActivity.this))) {

					} else {
						// Links outside appsurl and the base app URL open as external links.
						Log.d("SECTIONS", "Loading External link from sections menu");
						if (mWebViewHelper != null) {
							slideSectionAndToolbars();
							mWebViewHelper.handleExternalLinks(url);
							return true;
						}
					}

					if (url.contains("http://appsurl/gethash")) {
						GarlalixCruzActivity.this.handleGetHash(url, view);
						return true;
					} else if (url.contains("http://appsurl/addhash")) {
						handleAddHash(url, view);
						return true;
					} else if (url.startsWith("http://appsurl/popover/")) {

						Message popOverMsg = new Message();
						popOverMsg.what = 5014;
						Bundle popOverData = new Bundle();
						popOverData.putString("pop_over_url", url);
						popOverMsg.setData(popOverData);
						GarlalixCruzActivity.this.mHandler.sendMessage(popOverMsg);
						slideSectionAndToolbars();
						
						
						
						return true;
					}

					else if (url.contains("http://appsurl/close")) {
						// The close command shuts the drawer after 50 ms.
						closeSections(false, 50);
					} else if (url.contains("http://appsurl/update")
							|| url.contains("http://appsurl/clearwebviews")
							|| url.contains("http://appsurl/refresh?type")
							|| paths.contains("favorites")) {
						
						// Remembered as the previous category URL. Refresh links also close the
						// drawer before the base helper posts the command to the activity handler.
						PagerFragment.sPreviousCategoryUrl = url;
						if(url.contains("http://appsurl/refresh?type"))							
							slide();
						
						return super.shouldOverrideUrlLoading(view,
								url, GarlalixCruzActivity.this.mHandler);
					} else {
						return super.shouldOverrideUrlLoading(view,
								url, GarlalixCruzActivity.this.mHandler);
					}
				} else if (url.contains("http://appsurl")
						|| url.contains("http://appsurl/clearwebviews")
						|| url.contains("http://appsurl/refresh?type")) {

					// Without a current page, internal command URLs are swallowed.
					return true;
				} else {
					// Other URLs without a current page only close the drawer.
					slide();
					return true;
				}
				return true;
			}
		};
	}

	/**
	 * Jumps the pager to a swipe page when more than one swipe list exists. It pops down to the
	 * base entry, refreshes the adapter if it holds at most one page, selects the index without
	 * animation, and 1.5 s later sets the context and closes the drawer. Returning false lets the
	 * caller navigate normally.
	 */
	private boolean scrollToSwipeNav(String url) {
		try {
			 mBackPressed = false;
			if (mPagerFragment != null && mPagerFragment.getMainWebView() != null
					&& swipeNavMergedLists.size() > 1) {

				int index = getSwipeNavIndex(url);

				if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
					getSupportFragmentManager().popBackStackImmediate(
							getFirstEntryTagFromBackStack(),
							FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}

				mPagerFragment = (PagerFragment) getSupportFragmentManager().findFragmentById(mCurrentFrame.getId());
				if (mPagerFragment.mPagerAdapter.getCount() <= 1) {
					displaySwipeNavPager();
					mPagerFragment.mViewPager.setAdapter(mPagerFragment.mPagerAdapter);
				}
				if (index != -1 && index < mPagerFragment.mPagerAdapter.getCount()) {

					mPagerFragment.mViewPager.setCurrentItem(index, false);
					mPagerFragment = (PagerFragment) getSupportFragmentManager().findFragmentById(mCurrentFrame.getId());
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							invokeContextAfterDelay();
							slide();
						}
					}, 1500);
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Exact string match; with duplicates the last index wins, and -1 means absent.
	 */
	private int getSwipeNavIndex(String url) throws JSONException {
		int index = -1;
		for (int i = 0; i < JavaScriptInterface.sSwipeNavJSONArray.length(); i++) {
			if (url.equals(JavaScriptInterface.sSwipeNavJSONArray.getString(i))) {
				index = i;
			}
		}
		return index;
	}

    /**
     * The URL's "type" parameter chooses the refresh. 0 deletes all cached data and downloads it
     * again, 1 downloads timestamps unless a deep link is pending, in which case the cache is
     * restored, and 2 restores the cache. Other values do nothing.
     */
    public void doTypeRefresh(String url){

        String type = Uri.parse(url).getQueryParameter("type");
        Log.d("Refresh","Doing type refresh for "+url);

        switch (Integer.parseInt(type)) {

            case 0:
                FileManager.deleteBaseDirectory(this);
                mDownloadManager.downloadApplicationData(false);
                break;

            case 1:
                mEnableType2Refresh=false;
                mIsQuitToLaunchRefresh=true;

                if(!mIsDeeplinking){
                    downloadTimeStamp(false);
                }else{
                    CacheManager cacheManager = new CacheManager();
                    cacheManager.restoreCache(mHandler, null,null,
                            UserSettingManager.getInstance(this),null,null);
                }
                break;

            case 2: {
                mIsQuitToLaunchRefresh=true;
                CacheManager cacheManager = new CacheManager();
                cacheManager.restoreCache(mHandler, null,null,
                        UserSettingManager.getInstance(this),null,null);
                break;
            }

            default:
                break;
        }
    }

    public void slideSectionAndToolbars() {
        slide();
    }

    /**
     * Returns the analytic info it replaces, so restoreSectionsAnalyticsInPreference can put it
     * back after the section menu closes. Only pages with analytics info are changed.
     */
    public AnalyticsInfo updateSectionsAnalyticsInPreference(){
        AnalyticsInfo oldAnalyticsInfo = null;

        try {
            WebviewDto webviewDto = (WebviewDto) mPagerFragment.getMainWebView().getTag(R.string.json_data);
            final Date startTime = new Date(System.currentTimeMillis());

            if (webviewDto!=null && webviewDto.analyticsInfo != null) {

                oldAnalyticsInfo = mPreferencesManager.getCurrentAnalyticInfo();
                AnalyticsInfo analyticsInfo = new AnalyticsInfo();
                analyticsInfo.setParam("GarlalixEventCategoryId", mCategoriesJsonID);
                analyticsInfo.setParam("GarlalixEventCategoryTitle", webviewDto.analyticsInfo.getParam("GarlalixEventCategoryTitle"));
                analyticsInfo.setStartTime(startTime);
                analyticsInfo.setType("GarlalixCategoryMenuDisplay");

                mPreferencesManager.setCurrentAnalyticInfo(analyticsInfo);
            }
        }
        catch (Exception e){
            Log.d("Section Analytics","Sending analytics failed");
        }
        return oldAnalyticsInfo;
    }

    /**
     * The start time is the Date stored by slide(true, ...). Clearing the tag keeps one opening
     * from being reported twice.
     */
    public void addSectionsNavigationAnalytics(){
        try{

        WebviewDto webviewDto = (WebviewDto)mPagerFragment.getMainWebView().getTag(R.string.json_data);

        final Date startTime = (Date)mLefteMenu.getTag(R.string.json_data);
            if(webviewDto!=null && webviewDto.analyticsInfo != null) {
                AnalyticsFactory.getAnalyticsInstance().reportSectionsView(startTime, mCategoriesJsonID, webviewDto.analyticsInfo.getParam("GarlalixEventCategoryTitle"));
                mLefteMenu.setTag(R.string.json_data,null);
            }
        }
        catch (Exception e){
            Log.d("Section Analytics", "Sending analytics failed");
        }
    }

    public void restoreSectionsAnalyticsInPreference(AnalyticsInfo previousAnalyticsInfo){
        if(previousAnalyticsInfo != null)
            mPreferencesManager.setCurrentAnalyticInfo(previousAnalyticsInfo);
    }

    /**
     * Without a query the key is the last path segment, so ".../gethash/token" reads "token"; with
     * a query, "key" and "callback" are read. A callback name failing isCallbackName gets no
     * reply.
     */
    private void handleGetHash(String url,WebView webView){
        String key  = "";
        String value = "";
        String callback = "";
        try {
            URL uRL = new URL(url);
            String query = uRL.getQuery();
            if (TextUtils.isEmpty(query)) {
                String[] split = url.split(File.separator);
                key =  split[split.length - 1];
                value = mPreferencesManager.getHash(key);
            } else {
                Map<String, String> queryMap = Utility.parseUrl(query);
                Set<Map.Entry<String, String>> entries = queryMap.entrySet();
                Iterator<Map.Entry<String, String>> iterator = entries.iterator();
                Map.Entry<String, String> next;
                while (iterator.hasNext()) {
                     next = iterator.next();
                    if (next.getKey().equalsIgnoreCase("key")) {
                        key = next.getValue();
                    }
                    if (next.getKey().equalsIgnoreCase("callback")) {
                        callback = next.getValue();
                    }
                }
                value = mPreferencesManager.getHash(key);
            }
            // set hash value javascript callback value
            if (TextUtils.isEmpty(callback)) {
                String hashJs = getString(R.string.js_set_hash, value);
                Log.d(TAG, "events : " + hashJs);
                Utility.executejavaScript(hashJs, webView, this);
                
            } else if (isCallbackName(callback)) {
                String hashJs = getString(R.string.js_gethash_cb, callback, value);
                Log.d(TAG, "events : " + hashJs);
                Utility.executejavaScript(hashJs, webView, this);

            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts identifiers with optional dotted parts: "app.onHash" passes, while "a-b" and "f()"
     * fail.
     */
    private static boolean isCallbackName(String name) {
        return name.matches("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");
    }

    /**
     * The cached preference comes first; otherwise the height is read from the section setting for
     * device and orientation. The result, even null, is stored, so it persists across rotations
     * until handleUpdate or clean clears it. extractSectionWidth works the same way.
     */
    private String extractSectionHeight(){
        mSectionHeight = mPreferencesManager.getSectionHeight();
        if(mSectionHeight == null){
            if(IS_TABLET && TemplateManager.getInstance(this).getSectionTemplate().sectionSetting != null && this != null){
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    mSectionHeight = TemplateManager.getInstance(this).getSectionTemplate().sectionSetting.tablet.portrait.height;
                else
                    mSectionHeight = TemplateManager.getInstance(this).getSectionTemplate().sectionSetting.tablet.landscape.height;
            }else if(TemplateManager.getInstance(this).getSectionTemplate().sectionSetting != null && this != null){
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    mSectionHeight = TemplateManager.getInstance(this).getSectionTemplate().sectionSetting.smartphone.portrait.height;
                else
                    mSectionHeight = TemplateManager.getInstance(this).getSectionTemplate().sectionSetting.smartphone.landscape.height;
            }
        }
        mPreferencesManager.setSectionHeight(mSectionHeight);
        return mSectionHeight;
    }

    /**
     * Same lookup as extractSectionHeight, for the width.
     */
    private String extractSectionWidth(){
        mSectionWidth = mPreferencesManager.getSectionWidth();
        if(mSectionWidth == null){
            if(IS_TABLET && TemplateManager.getInstance(this).getSectionTemplate().sectionSetting != null && this != null){
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    mSectionWidth = TemplateManager.getInstance(this).getSectionTemplate().sectionSetting.tablet.portrait.width;
                else
                    mSectionWidth = TemplateManager.getInstance(this).getSectionTemplate().sectionSetting.tablet.landscape.width;
            }else if(TemplateManager.getInstance(this).getSectionTemplate().sectionSetting != null && this != null){
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    mSectionWidth = TemplateManager.getInstance(this).getSectionTemplate().sectionSetting.smartphone.portrait.width;
                else
                    mSectionWidth = TemplateManager.getInstance(this).getSectionTemplate().sectionSetting.smartphone.landscape.width;
            }
        }
        mPreferencesManager.setSectionWidth(mSectionWidth);
        return mSectionWidth;
    }

    /**
     * Full-screen net id popup shown 3 s later if the activity is still alive. Done shows progress
     * and checks the id with CheckNetIDAvailability. Message 5005 and replaceFrame dismiss it.
     */
    private void displayNetidPopup() {
        LayoutInflater layoutInflater = getLayoutInflater();
        mNetIdPopUpView = layoutInflater.inflate(R.layout.net_id_layout, null);
        Button done = (Button) mNetIdPopUpView.findViewById(R.id.net_id_done_btn);
        final EditText editText = (EditText) mNetIdPopUpView.findViewById(R.id.net_id_txt);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDisplayNetIDVal = editText.getText().toString();
                mFromDisplayNetID = true;
                if (mNetIDPopupProgressDialog == null) {
                    mNetIDPopupProgressDialog = new ProgressDialog(GarlalixCruzActivity.this);
                }
                if (mNetIDPopupProgressDialog != null && !mNetIDPopupProgressDialog.isShowing()) {
                    mNetIDPopupProgressDialog.show();
                }
                new CheckNetIDAvailability().execute(editText.getText().toString());
            }
        });
        int screenWidth = Utility.getScreenWidth(GarlalixCruzActivity.this, mDisplay);
        int screenHeight = Utility.getScreenHeight(GarlalixCruzActivity.this, mDisplay);
        mNetIdPopupWindow = new PopupWindow(mNetIdPopUpView, screenWidth, screenHeight, true);
        mNetIdPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mNetIdPopupWindow.setOutsideTouchable(false);
        mAnchorbtn = findViewById(R.id.anchor_id);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && !isDestroyed())
                    mNetIdPopupWindow.showAsDropDown(mAnchorbtn);
            }
        }, 3000);
    }

    public void callArchiveCallback(String url) {
        Utility.executejavaScript(url, mPagerFragment.getMainWebView(), this);
    }

    /**
     * The loop runs once. openConnection only prepares the connection, which is made when the
     * caller reads the response code. Returns null on an exception.
     */
    public static HttpURLConnection connectToServer(String urlString) {
        int connectFlag = 0;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlString);
            while (connectFlag == 0) {
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setConnectTimeout(5000);
                connectFlag = 1;
            }
        } catch (Exception e) {
            System.out.println("Connection Error::" + e);
            connection = null;
        }
        return connection;
    }

    private void startServerCalls() {
        mNetID = mPreferencesManager.getNetid();

        if (mPreferencesManager.isFirstLaunch()) {
            mDownloadManager.downloadApplicationData(true);
        } else {
            UserSettingManager.destroy();
            UserSettingManager.getInstance(this).restoreFromCache(null);
            UserSettings userSettings = UserSettingManager.getInstance(this).getUserSettings();
            if(userSettings !=null && userSettings.quitToLaunchRefresh.equalsIgnoreCase("none")) {
                UserSettingManager.getInstance(this).downloadUserSettings(mHandler, true, false);
            }else if(userSettings !=null && userSettings.quitToLaunchRefresh.contains("http://appsurl")){
                doTypeRefresh(userSettings.quitToLaunchRefresh);
            }
        }
    }

    private void downloadTimeStamp(boolean refresh){
        downloadTimeStamp(refresh,false,null);
    }

    /**
     * The reply handler clears the pending flag. With timeout checking, a reply later than 2,500
     * ms after the timer start is ignored: started at 10,000 and answered at 13,000 means 3,000 ms
     * elapsed. 502 and 505 are forwarded and 501 is swallowed. Other replies send 504 on first
     * launch, show a retry alert during a pull down, or fall back to 502.
     */
    private void downloadTimeStamp(final boolean refresh,final boolean shouldCheckTimeout,final RefreshParams params){

        TimeStampChecker timeStampChecker = TimeStampChecker.instance(this);
        Handler handler =  new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // The download has answered: a later push message may download again.
                mIsDownloadTimestampCalled = false;
                if(shouldCheckTimeout && (System.currentTimeMillis()-timeStampRequestStartTime) > timeStampRequestTimeout){
                    // Response arrived after the timeout; ignore it
                }else{
                    if(msg.what == 502 || msg.what == 501 || msg.what == 505){
                        if(msg.what != 501 && mHandler!=null){
                            mHandler.sendEmptyMessage(msg.what);
                        }
                    }
                    else if(PreferencesManager.instance(GarlalixCruzActivity.this).isFirstLaunch()){
                        mHandler.sendEmptyMessage(504);
                    }
                    else if(mIsPullDownRefresh){
                        sConsumeEvent=false;
                        Utility.displayBadNetworkAlert(GarlalixCruzActivity.this, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();

                                downloadTimeStamp(refresh,shouldCheckTimeout,params);
                            }
                        },true);
                    }
                    else{
                        mHandler.sendEmptyMessage(502);
                    }
                }
            }
        };
        timeStampChecker.downloadTimstamp(handler,refresh,false,null,params);
    }

    /**
     * Builds the fragment for the merge result and a frame tagged with the source URL. An existing
     * frame with that tag is removed first, keeping one frame per URL. The frame starts one root
     * height below view until setPostAnimateProperties moves it back.
     */
    private FrameLayout createFragment(List<WebviewDto> webviewlist, boolean isLoadingSearchURL) {
        mTotalPages = webviewlist.size();
        final Bundle args = new Bundle();
        args.putInt("article_id", mSelectedPage);
        args.putString("templateType", mTemplateType);
        args.putString("json_id", mCategoriesJsonID);
        args.putString("page_name", mPageName);
        args.putString("article_jsonId", mArticleJsonID);
        args.putInt("total_pages", mTotalPages);
        args.putString("url_from_webviewHelper", mSourceUrl);
        args.putString("hideToolbar", "" + mHideToolbar);
        args.putBoolean("load_search_url", isLoadingSearchURL);

        Log.d(TAG, "Source url added for fragment: " + mSourceUrl);
        mPagerFragment = PagerFragment.newInstance(args, mHandler);

        RelativeLayout rootview = (RelativeLayout)mRootLayout.findViewById(R.id.frames_container);
        View framelayout = rootview.findViewWithTag(mSourceUrl);
        if(framelayout!=null) {
            rootview.removeView(framelayout);
        }
        FrameLayout frame = getFrame(mSourceUrl);

        frame.setTranslationY(mRootLayout.getHeight());
        rootview.removeView(frame);
        rootview.addView(frame);

        return frame;
    }

    private FrameLayout getFrame(String tag){
        FrameLayout newFrame = new FrameLayout(this);
        newFrame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        newFrame.setTag(tag);
        // Each frame gets an id that no other view has.
        newFrame.setId(View.generateViewId());
        return newFrame;
    }

    /**
     * Shows the current pager fragment in the given frame after a short delay.
     *
     * @param mFrameWithUniqueTag
     * @param urlToLoad
     */

    private void handleFragments(final FrameLayout mFrameWithUniqueTag, final String urlToLoad, final String loadingUrl) {

        // The pull-down state ends once the new page is attached.
        if (mIsPullDownRefresh) {
            mIsPullDownRefresh = false;
        }
        Log.d("HIDEFRAME",""+getSupportFragmentManager().getBackStackEntryCount());
        // The replace is posted to the frame and runs 20 ms later.
        mFrameWithUniqueTag.postDelayed(new Runnable() {
            @Override
            public void run() {
                replaceFrame(mPagerFragment, mFrameWithUniqueTag, urlToLoad, loadingUrl);
            }
        },20);
    }

    /**
     * The back stack entry is named after mSourceUrl, the same string as the frame tag, which
     * removeOldViews and getOrderedFragments rely on. checkToRemoveLastFragment runs before the
     * entry is added, so its count excludes the new page. commitAllowingStateLoss lets the commit
     * happen after state is saved.
     */
    protected void replaceFrame(Fragment fragment, FrameLayout newFrame, String urlToLoad, String loadingUrl) {
        if (mNetIdPopupWindow != null && mNetIdPopupWindow.isShowing()) {
            mNetIdPopupWindow.dismiss();
            mAnchorbtn.setVisibility(View.GONE);
        }
        mHandleVisibility = true;

        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(newFrame.getId(), fragment);
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            Log.d("FRAGMENT","Adding Fragment "+getSupportFragmentManager().getBackStackEntryCount());
            String name = mSourceUrl;
            RelativeLayout rootview = (RelativeLayout)findViewById(R.id.frames_container);

            checkToRemoveLastFragment(urlToLoad, loadingUrl,rootview);

            ft.addToBackStack(name);
            ft.commitAllowingStateLoss();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        mShowDialog = false;
        mPreferencesManager.setInsideTheApp(true);
    }

    /**
     * Marks the previous page's fragment for removal when its frame exists and clearStack is
     * absent or true, and the pages share a page group, the drawer is open, or clearStack is
     * explicitly true. "...?clearStack=false" keeps it; Boolean.valueOf ignores case.
     */
    private void checkToRemoveLastFragment(String urlToLoad, String loadingUrl,RelativeLayout rootview) {
        if (getSupportFragmentManager().getBackStackEntryCount() > 1 ) {
            Log.d(TAG, "PrevUrl: "+loadingUrl + " curUrl: " + urlToLoad);
            View lastFrame = rootview.findViewWithTag(loadingUrl);
            Map<String,String> query = new HashMap<>();
            try{
                query = Utility.parseUrl(new URL(urlToLoad).getQuery());
            }
            catch (Exception e){
                e.printStackTrace();
            }

            if(lastFrame!=null &&
                    (query.get("clearStack") == null || Boolean.valueOf(query.get("clearStack")))){

                final Fragment fragmentToClear = getSupportFragmentManager().findFragmentById(lastFrame.getId());

                boolean isSamePageGroup = Utility.isSamePageGroup(Utility.getPageName(this, urlToLoad), Utility.getPageName(this, loadingUrl));
                boolean isSlidingDrawerOpen = mRootLayout.isDrawerOpen(Gravity.START);

                if(isSamePageGroup || isSlidingDrawerOpen || (query.get("clearStack") !=null && Boolean.valueOf(query.get("clearStack")))) {
                    fragmentToRemove = fragmentToClear;

                    mUrlFromToolbar = false;
                }
            }
        }
    }

    /**
     * Pops every back stack entry at once, then removes all frames, resetting the frame pointers
     * and the context URL and marking a first launch.
     */
    public void clearNavigationStack(){
        mIsFirstLaunch = true;
        RelativeLayout rootview = (RelativeLayout)findViewById(R.id.frames_container);
        setLastContextUrl(null);
        mPreviousFrame = null;
        mCurrentFrame = null;

        try{
            if(getSupportFragmentManager().getBackStackEntryCount() > 0){
                // Popping inclusively with no name empties the whole back stack at once. Only
                // after that are all frames removed from the container.
                getSupportFragmentManager().popBackStackImmediate(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        rootview.removeAllViews();

        if (mPopUpWindowController != null)
            mPopUpWindowController.clear();
    }

    /**
     * Handles navigation requests. The ids are read twice, and extractUrlParamsFromBundle runs
     * second, so its keys ("jsonId", "pageName", "templateType") win. Outside deep linking, an
     * article already in the pager is scrolled to, otherwise its pages are merged from its
     * position; article lists and categories merge normally. Deep links merge article lists with
     * analytics params, or an article with category "-1".
     */
    public void processWebviewHelperMsg(final Message msg, MergerManager.MergeListener mergeListener) {

        sDisplayedSearch = mPagerFragment!=null && mPagerFragment.getCurDto() != null && mPagerFragment.getCurDto().templateType == 7;

        mShouldAnimate = true;
        ArticleHTMLJSONMerger.sPreviousJsonId = null;
        mShouldDisplayDialog = true;

		Bundle value = msg.getData();
		mHandleVideoRedirect = value.getBoolean("video_redirect");
		mVideoUrl = value.getString("Video_URL");
		MergeProperty mergeProperty = getMergeProperty(value);

		mSourceUrl = value.getString("url_from_webviewHelper");

        extractJsonId(value);
        extractUrlParamsFromBundle(value);

		mHideToolbar = Boolean.valueOf(value.getString("hideToolbar"));

		if (mergeListener == null) {
			mergeListener = getMergeListener(value);
		}
        // dismiss any existing pop ups
		if(mPopUpWindowController != null){
		    mPopUpWindowController.dismissPopUp();
        }

		if (!mIsDeeplinking) {

            if(mTemplateType !=null ){
                // scroll to the article if it is already shown, otherwise merge its pages
                if (mTemplateType.equalsIgnoreCase("article")) {
                    int position = mPagerFragment.getUrlPosition(mSourceUrl);

                    // A type 1 pager that already contains the URL is scrolled there without a new
                    // frame or animation.
                    if (mPagerFragment.getCurDto() != null && mPagerFragment.getCurDto().templateType == 1 && position != -1) {
                        mShouldAnimate = false;
                        mPagerFragment.scrollTo(position);
                    }else if(mCategoriesJsonID != null){

                        if(!PagerFragment.mIsFavoritesFragment) {
                            mSelectedPage = FileSystemJsonManager.getInstance(GarlalixCruzActivity.this).getArticlePosition(Integer.valueOf(mCategoriesJsonID), mArticleJsonID);
                        } else {
                            mSelectedPage = FileSystemJsonManager.getInstance(GarlalixCruzActivity.this).getfavoriteArticlePosition(mArticleJsonID);
                        }

                        mMergerManager.createArticlePages(mArticleJsonID, mCategoriesJsonID, 0,
                                mergeListener, new MergerManager.MergeAllPagesListener() {
                                    @Override
                                    public void onMergingcomplete(int templateType, List<WebviewDto> items) {
                                        display(items, false, 1);
                                    }
                                }, mSourceUrl, mPageName, PagerFragment.mIsFavoritesFragment, mergeProperty);

                    }else{
                        // An article without a category merges nothing and clears the busy flag.
                        sConsumeEvent = false;
                    }
                } else if (mTemplateType.equalsIgnoreCase("articles")) {
                    mMergerManager.createArticlesPages(value.getString("jsonId"), mArticleJsonID, mergeListener, 0, 0, mPageName, mSourceUrl);
                } else if (mTemplateType.equalsIgnoreCase("categories")) {
                    mMergerManager.createCatPages(mPageName, mergeListener, value.getString("jsonId"), mSourceUrl);
                }
            }
		} else {
			// Deep link flow

			if ("articles".equalsIgnoreCase(mTemplateType)) {

				addBookDeeplinkParams(value.getString("jsonId"), mArticleJsonID, mSourceUrl);

				mMergerManager.createArticlesPages(value.getString("jsonId"), mArticleJsonID, mergeListener, 0, 0, mPageName, mSourceUrl);
			} else if ("article".equalsIgnoreCase(mTemplateType)) {

				mMergerManager.createArticlePages(mArticleJsonID, "-1", 0, mergeListener, new MergerManager.MergeAllPagesListener() {
					@Override
					public void onMergingcomplete(int templateType, List<WebviewDto> items) {
						display(items, false, 1);
					}
				}, mSourceUrl, mPageName, PagerFragment.mIsFavoritesFragment, mergeProperty);

			}
		}
	}

    private MergeProperty getMergeProperty (Bundle value) {
    	
    	MergeProperty mergeProperty = new MergeProperty();
    	
    	mergeProperty.isMainWebview = value.getBoolean("isMainWebView");
    	
    	return mergeProperty;
    }

	/**
	 * Only for category "0": the "items" query is a JSON array joined with commas, so [12,15]
	 * becomes "12,15".
	 */
	private void addBookDeeplinkParams(String categoryId, String bookNamesJson, String url) {

		try {
			if (categoryId.equals("0")) {

				Uri u = Uri.parse(url);
				String idJson = u.getQueryParameter("items");

				mDeeplinkParams.put("GarlalixEventBookNames", bookNamesJson == null ? "" : bookNamesJson);
				mDeeplinkParams.put("GarlalixEventItemIds", new JSONArray(idJson).join(","));
            }

        } catch (JSONException e) {
            e.printStackTrace();
		}

	}

	private void handleSections(Bundle value) {
		value.getString("jsonId");
		value.getString("pageName");
		String templateType = value.getString("templateType");
		value.getString("article_jsonId");

        if(templateType.equals("sections")){
		}

	}


    /**
     * Same as extractJsonId for the parsed-URL key names, plus hideToolbar.
     */
    private void extractUrlParamsFromBundle(Bundle value){
        mCategoriesJsonID = value.getString("jsonId");
        mPageName = value.getString("pageName");
        mTemplateType = value.getString("templateType");
        mArticleJsonID = value.getString("article_jsonId");
        mHideToolbar = Boolean.valueOf(value.getString("hideToolbar"));

        if(TextUtils.isEmpty(mPageName) && !"favorites".equals(mTemplateType) && !"article".equals(mTemplateType) && !TextUtils.isEmpty(mCategoriesJsonID) && !mCategoriesJsonID.equals("-1")){
            //Means no proper intent url . So recalculate
            mPageName = FileSystemJsonManager.getInstance(GarlalixCruzActivity.this).getZerothTemplate(Integer.valueOf(mCategoriesJsonID),mTemplateType,null,mArticleJsonID);
        }

    }

	/**
	 * The listener stores a copy of the result under mSourceUrl as it stands when the merge
	 * finishes, then displays template types 1 to 3. Other types are only stored, and failures are
	 * ignored.
	 */
	private MergerManager.MergeListener getMergeListener(final Bundle value) {

		final long startTime = System.currentTimeMillis();

		final MergerManager.MergeListener mergeListener = new MergerManager.MergeListener() {

			@Override
			public void onMergeFinished(int templateType, List<WebviewDto> webOptions) {


				if (!isFinishing()) {

					Log.d(TAG, "Total Merging time taken for url : " + mSourceUrl + " is : " + (System.currentTimeMillis() - startTime) + " ms");

					mMergerManager.mAllMergedTemplates.put(mSourceUrl, new ArrayList<WebviewDto>((ArrayList<WebviewDto>) webOptions));

					boolean loadSearchUrl = false;

                    mTemplateName = TemplateManager.getTemplateNameByTemplateType(templateType);

					switch (templateType) {
						case 1:

							display(webOptions, loadSearchUrl, templateType);

							break;
						case 2:

							display(webOptions, loadSearchUrl, templateType);

							break;
						case 3:

							display(webOptions, loadSearchUrl, templateType);
							break;

						default:

							break;
					}
				}

			}

			@Override
			public void onMergeFaild(String message) {

			}
		};

		return mergeListener;
	}

    /**
     * The previous URL is read before createFragment replaces mPagerFragment; the frame pointers
     * shift after the fragment is scheduled.
     */
    private void display(List<WebviewDto> webOptions, boolean loadSearchUrl, int templateType) {

        setCurrentAnalyticInfo(webOptions.get(0));

        String prevUrl = (mPagerFragment != null && mPagerFragment.getCurDto() != null) ? mPagerFragment.getCurDto().getSourceUrl() : "";
        mTemplateName = TemplateManager.getTemplateNameByTemplateType(templateType);

        FrameLayout frame = createFragment(webOptions, loadSearchUrl);

        handleFragments(frame, mSourceUrl, prevUrl);

        mPreviousFrame = mCurrentFrame;
        mCurrentFrame = frame;
    }

    /**
     * After the delay, closes the drawer if it is open.
     */
    public void closeSections(final boolean animate, int delay) {

		mRootLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (animate && mRootLayout.isDrawerOpen(Gravity.START)) {
					mRootLayout.closeDrawer(Gravity.START);
				} else if (mRootLayout.isDrawerOpen(Gravity.START)) {
					mRootLayout.closeDrawer(Gravity.START);
				}
			}

		}, delay);
    }

    
    /**
     * Backward, the outgoing frame becomes previous, the target entry's frame becomes current, and
     * the outgoing page supplies the animation settings. Forward, the incoming page supplies them.
     * Without mShouldAnimate the switch finishes at once.
     */
    private void startFrameSwitchingAnimation(boolean isBack) {
        
        WebviewDto currentDto = null;

        if (isBack) {
            
            mPreviousFrame = mCurrentFrame;
            mCurrentFrame = (FrameLayout) mRootLayout.findViewWithTag(getTargetStackEntry().getName());
            currentDto = mPagerFragment.getCurDto();
            
        }
        
        mPagerFragment = (PagerFragment) getSupportFragmentManager().findFragmentById(mCurrentFrame.getId());
        
        if (!isBack) {
        	currentDto = mPagerFragment.getCurDto();
            
        }
        
        if (mShouldAnimate) {
            startAnimation(mCurrentFrame, mPreviousFrame, currentDto, isBack);
        } else {
            setPostAnimateProperties(isBack);
        }
    }

    /**
     * A template with its own pageAnimation gets that transition; all others use the default built
     * once from user settings.
     */
    private void startAnimation(View in, View out, WebviewDto currDto, boolean isBack){
        //get default transition settings & store it.
        if(defaultTransition == null){
            UserSettings userSettings = UserSettingManager.getInstance(this).getUserSettings();
            defaultTransition = TransitionFactory.getTransition(userSettings.transitions.defaultTransition);
            defaultTransition.init(userSettings.transitions.config.get(userSettings.transitions.defaultTransition),getTransitionListener());
        }
        mIsAnimationRunning = true;

        closeSections(false, 50);

        if(currDto != null){

            Template template = TemplateManager.getInstance(this).getTemplateBy(currDto.templateType, currDto.templateName);

            if(template != null && template.sectionSetting.pageAnimation != null){
                //if Template has a specific transition config.
                Transition transition = TransitionFactory.getTransition(template.sectionSetting.pageAnimation);
                transition.init(null, getTransitionListener());
                transition.animate(in,out,isBack,GarlalixCruzActivity.this,mRootLayout);
            }else{
                defaultTransition.animate(in, out, isBack,GarlalixCruzActivity.this,mRootLayout);
            }
        }else{
            defaultTransition.animate(in, out, isBack,GarlalixCruzActivity.this,mRootLayout);
        }
    }

	private TransitionListener getTransitionListener(){
	return new TransitionListener() {

		@Override
		public void onTransitionStart(View in, View out, boolean isBack) {
			mTopWebviewController.bringToFront();
			mBottomWebviewController.bringToFront();
		}

		@Override
		public void onTransitionEnd(View in, View out, boolean isBack) {
			setPostAnimateProperties(isBack);
		}
	};
	}

    /**
     * Finishes a switch. Backward pops to the previous entry, or inclusively through mTargetTag,
     * then drops frames without entries. Forward with a marked fragment removes the entry below
     * the new top: [home, A, B] removes A. The drawer closes 150 ms later.
     */
    private void setPostAnimateProperties(final boolean isBack){

        mShouldAnimate = false;
        sConsumeEvent = false;

        mTopWebviewController.bringToFront();
        mBottomWebviewController.bringToFront();

        mCurrentFrame.post(new Runnable() {

            @Override
            public void run() {

                if (isBack) {

                    if (mTargetTag == null) {
                        getSupportFragmentManager().popBackStackImmediate();
                    } else {
                        // Inclusive, so the entry named mTargetTag is popped too.
                        getSupportFragmentManager().popBackStackImmediate(mTargetTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }

                    mPagerFragment = (PagerFragment) getSupportFragmentManager().findFragmentById(mCurrentFrame.getId());

                    removeOldViews();
                } else {
                    if (fragmentToRemove != null) {

                        RelativeLayout framesContainer = (RelativeLayout) findViewById(R.id.frames_container);

                        @SuppressWarnings("unchecked")
                        ArrayList<FragmentManager.BackStackEntry> mBackStack = (ArrayList<FragmentManager.BackStackEntry>) getValueFromField(null,getSupportFragmentManager(),"mBackStack");


                        // Needs three or more entries, so index 0, the home entry, is never
                        // removed here.
                        if (getSupportFragmentManager().getBackStackEntryCount() - 2 > 0) {
                            removeBackStackEntry(mBackStack, getSupportFragmentManager().getBackStackEntryCount() - 2);
                        }
                        fragmentToRemove = null;

                        framesContainer.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                removeOldViews();
                            }
                        }, 20L);
                    }
                }

                if (mCurrentFrame.getTranslationY() > 0) {
                    mCurrentFrame.setTranslationY(0);
                }

                closeSections(true, 150);

            }
        });

        if (!isBack && mPagerFragment != null) {
            mPagerFragment.updateOtherPages();
        }

        invokeContextAfterDelay();

        mIsAnimationRunning = false;


    }

	/**
	 * Removes each container child whose tag names no back stack entry; iterating backwards keeps
	 * the indexes valid while removing.
	 */
	private void removeOldViews() {

		RelativeLayout framesContainer = (RelativeLayout) findViewById(R.id.frames_container);

		Map<String, String> map = new HashMap<String, String>();

		for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {

			FragmentManager.BackStackEntry stackEntryAt = getSupportFragmentManager().getBackStackEntryAt(i);
			map.put(stackEntryAt.getName(), "");

		}

		for (int i = framesContainer.getChildCount() - 1; i >= 0; i--) {
			View childAt = framesContainer.getChildAt(i);

			if (map.get(childAt.getTag()) == null) {

				framesContainer.removeView(childAt);

			}
		}

	}

    /**
     * Without a target, returns the entry below the top. With one, returns the entry just below
     * the one named mTargetTag, comparing names ignoring case, or the bottom entry if none
     * matches. Example: [home, A, B, C] with target A returns home.
     */
    private FragmentManager.BackStackEntry getTargetStackEntry() {

        FragmentManager.BackStackEntry targetEntry = null;
        FragmentManager.BackStackEntry targetState = null;

        if (getSupportFragmentManager().getBackStackEntryCount() > 1 && mTargetTag == null) {

            targetEntry = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 2);
            return targetEntry;
		}

        for (int i = getSupportFragmentManager().getBackStackEntryCount() - 1; i > -1; i--) {

            targetEntry = getSupportFragmentManager().getBackStackEntryAt(i);

			if (targetState != null && targetState.getName().equalsIgnoreCase(mTargetTag)) {
				return targetEntry;
			}

			targetState = targetEntry;
        }

        return targetEntry;
    }
    
    /**
     * Removes a back stack entry below the top by rewriting private fields of the support
     * FragmentManager through reflection. With two or fewer entries, or the top index, a plain
     * popBackStack is used; an invalid index only logs. Otherwise later indexes shift down, the
     * entry is removed, its "removed" ops pass to the next record, and the fragment is moved to a
     * free slot, detached, destroyed and made inactive.
     */
    private void removeBackStackEntry(List<FragmentManager.BackStackEntry> mBackStack, int index) {
    	
        final FragmentManager fm = getSupportFragmentManager();
        
        if (mBackStack.size() - 1 <= 1 || mBackStack.size() - 1 == index) {
            Log.i(TAG, "Invoked popBackStack on manager");
            fm.popBackStack();
        } else if (mBackStack.size() <= index || index < 0) {
            Log.i(TAG, "Fragment index invalid: " + index);
        } else {
            synchronized (fm) {

                List<Fragment> fmActiveFragments = getOrderedFragments();

                if (index >= 0 && index < fmActiveFragments.size() && fmActiveFragments.get(index) != null) {

                    int backStackSize = mBackStack.size();

                    for (int i = index; i < backStackSize; i++) {

                        int newIndex = i - 1;

                       	Log.i(TAG, "Reseting mIndex of " + i + " to " + newIndex);

                        Fragment tmpFr = fmActiveFragments.get(i);
                        FragmentManager.BackStackEntry tmpBse = mBackStack.get(i);

                        if (tmpFr != null) {
                            setValueToField(Fragment.class, fmActiveFragments.get(i), "mIndex", newIndex);
                            if (tmpBse != null) {
                                setValueToField(null, mBackStack.get(i), "mIndex", newIndex);
                            } else {
                                Log.d(TAG, "BackStackEntry for index " + i + " is null");
                            }
                        } else {
                            Log.d(TAG, "Fragment for index " + i + " is null");
                        }
                    }

                    //remove from mBackStack List<BackStackEntry>
                    FragmentManager.BackStackEntry toRemove = mBackStack.remove(index);

                    //hand the removed entry's "removed" list over to the mHead and mTail ops of the next entry
                    Object removedHead = getValueFromField(null, toRemove, "mHead");
                    // The removed record's "removed" list is set on both the head and the tail ops
                    // of the record now sitting at the same index.
                    Object removedFragments = getValueFromField(null, removedHead, "removed");
                    Object nextHead = getValueFromField(null, mBackStack.get(index), "mHead");
                    setValueToField(null, nextHead, "removed", removedFragments);
                    Object nextTail = getValueFromField(null, mBackStack.get(index), "mTail");
                    setValueToField(null, nextTail, "removed", removedFragments);

                    Log.i(TAG, "Fragments 'removed' list set to next backstack record");
                    //Move fragment to end of list and move backstack entry to a free index

                    Fragment removedFragment = fmActiveFragments.get(index);

                    try {

                        // free backstack index and move to the last
                        List<Integer> mAvailBackStackIndices = (List<Integer>) getValueFromField(fm.getClass(),fm,"mAvailBackStackIndices");
                        List<FragmentManager.BackStackEntry> mBackStackIndices = (List<FragmentManager.BackStackEntry>) getValueFromField(fm.getClass(),fm,"mBackStackIndices");

                        // The fragment and record move to the last free back stack index minus
                        // one, capped at the last slot. Example: a free index 5 with 8 slots gives
                        // min(7, 4) = 4.
                        int toIndex = mBackStackIndices.size() - 1;
                        if (mAvailBackStackIndices != null && mAvailBackStackIndices.size() > 0) {
                            toIndex = mAvailBackStackIndices.get(mAvailBackStackIndices.size() - 1);
                            toIndex = Math.min(mBackStackIndices.size() - 1, toIndex - 1);
                        } else if (mBackStackIndices.size() < fmActiveFragments.size()) {
                            toIndex = mBackStackIndices.size() - 1;
                        }

                        fmActiveFragments.remove(index);
                        fmActiveFragments.add(toIndex, removedFragment);

                        setValueToField(Fragment.class, removedFragment, "mIndex", toIndex);

                        Log.i(TAG, "Moved the fragment to the back of the list");

                        removedFragment.onDetach();

                        mBackStackIndices.remove(index);
                        mBackStackIndices.add(toIndex, toRemove);

                        Log.i(TAG, "Moved the backstack record to the back of the list");

                        Method freeBackStackMethod = fm.getClass().getDeclaredMethod("freeBackStackIndex", int.class);
                        freeBackStackMethod.setAccessible(true);
                        freeBackStackMethod.invoke(fm, toIndex);

                        Log.i(TAG, "Freed backstack index");

                        // Marked as added again so detachFragment takes it out.
                        setValueToField(Fragment.class, removedFragment, "mAdded", true);

                        Method detachFragmentMethod = fm.getClass().getDeclaredMethod("detachFragment", Fragment.class, int.class, int.class);
                        detachFragmentMethod.invoke(fm, removedFragment, 0, 0);

                        Log.i(TAG, "Fragment detached");

                        // Destroyed after the detach, whose pause still needs the fragment's child
                        // manager that performDestroy takes down.
                        Method destroyMethod = Fragment.class.getDeclaredMethod("performDestroy");
                        destroyMethod.setAccessible(true);
                        destroyMethod.invoke(removedFragment);

                        Log.i(TAG, "Invoked performDestory on fragment");

                        Method makeInactiveMethod = fm.getClass().getDeclaredMethod("makeInactive", Fragment.class);
                        makeInactiveMethod.setAccessible(true);
                        makeInactiveMethod.invoke(fm, removedFragment);

                        Log.i(TAG, "Fragment made inactive");

                        setValueToField(Fragment.class, removedFragment, "mActivity", null);
                        setValueToField(Fragment.class, removedFragment, "mFragmentManager", null);


                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                } else {
                    Log.d(TAG, "Index " + index + " not valid");
                }
            }

        }
    }

	/**
	 * Get the list of ordered fragments
	 * 
	 * @return
	 */
	private List<Fragment> getOrderedFragments() {
		// One fragment per back stack entry, in order, found through the frame tagged with the
		// entry's name.
		List<Fragment> fragments = new ArrayList<Fragment>();
		int fragmentsCount = getSupportFragmentManager().getBackStackEntryCount();
		FrameLayout targetFrame;
		PagerFragment fragment;

		for (int i = 0; i < fragmentsCount; i++) {
			targetFrame = (FrameLayout) mRootLayout.findViewWithTag(getSupportFragmentManager().getBackStackEntryAt(i).getName());
			fragment = (PagerFragment) getSupportFragmentManager().findFragmentById(targetFrame.getId());
			fragments.add(fragment);
		}

		return fragments;
	}

	/**
	 * used to set a value to the field of an object
	 * 
	 * @param theClass
	 * @param target
	 * @param fieldName
	 * @param val
	 */
	private void setValueToField(Class<?> theClass, Object target, String fieldName, Object val) {
		Field f;
		// getDeclaredField finds only fields declared on exactly this class, so pass the declaring
		// class for inherited fields. If theClass is null, target must be non-null.
		Class c = theClass == null ? target.getClass() : theClass;
		try {
			f = c.getDeclaredField(fieldName);
			f.setAccessible(true);
			f.set(target, val);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * used to get the field value from the object
	 * 
	 * @param theClass
	 * @param target
	 * @param fieldName
	 * @return
	 */
	private Object getValueFromField(Class<?> theClass, Object target, String fieldName) {
		// A null target gives null without any lookup.
		Field f;
		Object valObj = null;

		if (target != null) {
			Class c = theClass == null ? target.getClass() : theClass;
			try {
				f = c.getDeclaredField(fieldName);
				f.setAccessible(true);
				valObj = f.get(target);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return valObj;
	}

	/**
	 * Invoking Set Context
	 */
	private void invokeSetContext() {
		// When user settings ask for it, the page's JS interface is told to push its context on
		// load and to push it now.
		mIsHomeClicked = false;
		Log.d("Invoke Context Frame", "True");
		// Check if the user settings has invoke get context set to true
		Boolean shouldInvokeContext = UserSettingManager.getInstance(this).getUserSettings().invokeGetContext;
		if (shouldInvokeContext) {
			if (mPagerFragment != null) {
				if (null != mPagerFragment.getMainWebView()) {
					mPagerFragment.getMainWebView().getJsInterface().setInvokeContextOnLoad(true);
					mPagerFragment.getMainWebView().getJsInterface().invokeSetContext();
				}
			}
		}
	}

	/**
	 * Handle video redirect if flag is true
	 */
	private void handleVideoRedirect() {
		// One-shot: the flag is cleared before the video is handled.
		if (mHandleVideoRedirect) {
			mHandleVideoRedirect = false;
			mWebViewHelper.handleVideos(mVideoUrl, mVideoUrl);
		}
	}

	/**
	 * This method will populate the values of template and store it as field variables for later use
	 */
	private void extractTemplateDetails() {
		mPageName = mPagerFragment.mPageName;
		mTemplateType = mPagerFragment.mTemplateType;
		mCategoriesJsonID = mPagerFragment.mCategoriesJsonID;
		mArticleJsonID = mPagerFragment.mArticleJsonID;
	}

	/**
	 * On Destroy is called from OS, note the onDestroy in activity is not reliable and shouldn't be used to store information
	 */
	@Override
	protected void onDestroy() {
		//Before clearing the analytics information report the session statistics
		if(AnalyticsFactory.getAnalyticsInstance() != null){
			// Session statistics are reported before clean destroys the analytics factory.
			AnalyticsFactory.getAnalyticsInstance().reportSessionStatistics(getSessionTime(), true);
		}
		NotificationDataManager.getInstance(this).cleanup();
		clean();
		mPreferencesManager.setCurrentAnalyticInfo(null);
		TemplateManager.getInstance(this).destroy();
		InitGCM.destroy();
		super.onDestroy();
	}

	/**
	 * This function is to perform last level of cleaning operations
	 */
	private void clean() {
		// Releases singletons and resets static state so the next activity instance starts fresh.
		// The handler's queue is cleared and the reference dropped, billing is disposed, section
		// menu preferences and the home URL are reset, and vCard files are deleted.
		AnalyticsFactory.destroy();

		UserSettingManager.destroy();

		FileSystemJsonManager.destroy();
		ModelFactory.destroy();
		
		mPreferencesManager.saveDeeplinkData(null);
		// Delete the vcard files if available
		FileManager.deleteDirectory(FileManager.getVCardsDirectory(this));
		com.garlalix.defaultapp.util.Log.d(TAG, "On Destroy Called");
		mIsDeeplinking = false;
		mEnableType2Refresh = false;
		if (null != mPreferencesManager) {
			mPreferencesManager.setSectionMenustyle(null);
			mPreferencesManager.setSectionWidth(null);
			mPreferencesManager.setSectionHeight(null);
			mPreferencesManager.setInsideTheApp(false);
			mPreferencesManager.setHomePageUrl(PreferencesManager.instance(this).getOriginalHomePageUrl());
		}
		// Stop the location service
		if (locationService != null) {
			locationService.stop();
		}

		if (null != mHandler) {
			// Removes pending messages and delayed posts, such as the 1002 share message.
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}

		// If Download Manager is not null
		if (null != mDownloadManager) {
			// Destroy the download manager
			mDownloadManager.destroy();
		}

		mTimeStampChecker = TimeStampChecker.instance(this);
		if (null != mTimeStampChecker) {
			mTimeStampChecker.clear();
		}

		if (null != mMergerManager) {
			mMergerManager.cleanup();
			mMergerManager = null;
		}

		UrlManager.getInstance(this).cleanup();
		com.garlalix.defaultapp.util.Log.d(TAG, "Destroying helper.");
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
		mBackPressed = false;
		mLefteMenu = null;
		mIsFirstLaunch = true;
		sBackUpCreated = false;
		sIsInAppBillingSetUp = false;
		PagerFragment.sPreviousCategoryUrl = null;

		com.garlalix.defaultapp.util.Log.d(TAG, "ondestroy completed");

		System.gc();
		FileManager.CleanUp();
	}

	/**
	 * This method registers a listener for changes of the fragment back stack
	 */
	public void backStackListener() {
		final GarlalixCruzActivity activity = this; 
		// On each back stack change, unless home was clicked: an empty stack after the first
		// launch finishes the activity unless a refresh runs. Otherwise template fields follow the
		// fragment after a back press, and the visible page's back-show callback gets the deep
		// link data on a single entry, the favorites JSON for template type 5, or nothing extra.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				Log.d("FRAGMENT", "Count :" + getSupportFragmentManager().getBackStackEntryCount());
				// Skip when the home button was clicked
				if (!mIsHomeClicked) {
					Log.d(TAG, "BackstackCount: " + getSupportFragmentManager().getBackStackEntryCount());
					if ((getSupportFragmentManager().getBackStackEntryCount() == 0) && (!mIsFirstLaunch)) {
						if (!mIsRefreshed) {
							finish();
						}
					} else {
						if (mBackPressed) {
							mBackPressed = false;
							if (mPagerFragment != null) {
								// set template type
								mTemplateType = mPagerFragment.mTemplateType;
								mPageName = mPagerFragment.mPageName;
								mHideToolbar = mPagerFragment.mHideToolbar;
							}

						}

						if (null != mPagerFragment && mPagerFragment.getMainWebView() != null) {
							if (mPagerFragment.getMainWebView().getJsInterface().isPageShown()) {
								WebviewDto curDto = mPagerFragment.getCurDto();

								if (getSupportFragmentManager().getBackStackEntryCount() == 1 && mPreferencesManager.getDeeplinkData() != null) {
									PagerFragment.callCallbackOnBackShow(activity, mSourceUrl, getDeeplinkMap());
									mPreferencesManager.saveDeeplinkData(null);
								} else if (curDto != null && curDto.templateType == 5) {
									JSONArray favJsonArray = FavoriteHtmlJsonManager.getInstance(GarlalixCruzActivity.this).getmJsonData();
									Map map = new HashMap();
									map.put("json", favJsonArray);
									PagerFragment.callCallbackOnBackShow(activity, mSourceUrl, map);
								} else {
									PagerFragment.callCallbackOnBackShow(activity, mSourceUrl);
								}
							}
						}
						// Set page started to be as false again
						WebViewHelper.sPageStarted = false;
						sDisplayedFavorites = false;
						invokeContextAfterDelay();
					}
				}
			}
		});
	}

	/**
	 * Creates deeplink map data if any
	 * @return
	 */
	private Map getDeeplinkMap() {
		// Parses the saved deep link JSON into a map, or returns null.
		Gson gson = new Gson();
		Map map = gson.fromJson(mPreferencesManager.getDeeplinkData(), Map.class);
		if (null != map) {
			map.put("deeplinkSource", map.get("deeplinkSource"));
			map.put("deeplinkUrl", map.get("deeplinkUrl"));
		}
		return map;
	}

	/**
	 * This method is to invoke set context after a short delay
	 */
	public void invokeContextAfterDelay() {
		// Runs invokeSetContext 100 ms later through a new main-thread Handler.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				invokeSetContext();
			}
		}, 100);
	}

	/**
	 * This method is to show or hide toolbar
	 */
	private void showOrHideToolbar() {

		// The top toolbar shows unless the template or the page hides toolbars, or the main web
		// view is tagged "Interstitial". Without template settings it is shown.
		if (mDownloadManager.mIsTopToolbarAvailable) {
			// get template objects and fetch if top bar hide or show
			TemplateManager templateManagerInstance = TemplateManager.getInstance(this);
			Template template = templateManagerInstance.getTemplateBy(mTemplateType, mPageName);
			if (null != template && null != template.setting) {
				Object toolbarTag = mPagerFragment.getMainWebView().getTag();
				if (!template.setting.hideToolbar && !mHideToolbar && (null == mPagerFragment || toolbarTag == null || !"Interstitial".equalsIgnoreCase(toolbarTag.toString()))) {
					// Show the top toolbar
					mTopWebviewController.setVisibility();
					mIsTopToolbarHidden = false;
				} else {
					// Hide the top toolbar
					mTopWebView.setVisibility(View.GONE);
					mIsTopToolbarHidden = true;
				}
			} else {
				// Show the top toolbar
				mTopWebviewController.setVisibility();
			}
		}
	}

	/**
	 * This method is to show or hide bottom toolbar
	 */
	private void showOrHideBottomToolbar() {

		// The bottom toolbar follows the template and the page; without template settings it is
		// left as it is.
		TemplateManager templateManagerInstance = TemplateManager.getInstance(this);
		if (mDownloadManager.mIsBottomToolbarAvailable) {
			// Get template objects and fetch if bottom bar is hided or shown
			Template template = templateManagerInstance.getTemplateBy(mTemplateType, mPageName);
			if (null != template && null != template.setting) {
				if (template.setting.hideToolbar || mHideToolbar) {
					// Hide the bottom toolbar
					mBottomWebView.setVisibility(View.GONE);
					mIsBottomToolbarHidden = true;
				} else {
					mBottomWebviewController.setVisibility();
					mIsBottomToolbarHidden = false;
				}
			}
		}

	}

	/**
	 * On Back Button Pressed
	 */
	@Override
	public void onBackPressed() {
		// While deep linking, back only ends the deep link and keeps home from loading. Otherwise
		// the home URL is reset. A swipe page on a single entry scrolls back to home, deep-linked
		// stacks return to the first entry, larger stacks go back one step, and one or zero
		// entries finish.
		com.garlalix.defaultapp.util.Log.d("BACK", "onBackPressed got called");
		mBackPressed = true;
		shouldCountPageView = false;
		if (null != mPagerFragment) {
			mPagerFragment.cancelTimers();			
		}
		if (mPopUpWindowController != null)
			mPopUpWindowController.dismissPopUp();

		/**
		 * While deeplinking, only keep the home page from being loaded
		 */
		if (mIsDeeplinking) {
			mIsDeeplinking = false;
			mPagerFragment.shouldLoadHome = false;
		} else {
			WebviewDto currDto = null;
			mPreferencesManager.setHomePageUrl(PreferencesManager.instance(this).getOriginalHomePageUrl());
			String homeUrl = mPreferencesManager.getHomePageUrl();

			try {
				currDto = (WebviewDto) mPagerFragment.getMainWebView().getTag(R.string.json_data);
			} catch (Exception e) {
			}

			// scroll to swipe nav item on back 
			if (currDto!=null
					&& swipeNavMergedLists.size() > 0 
					&& !homeUrl.equalsIgnoreCase(currDto.url) 
					&& getSupportFragmentManager().getBackStackEntryCount() == 1 
					&& scrollToSwipeNav(mPreferencesManager.getHomePageUrl())) {

				// got back from swipe nav page 
			} else if (mPreferencesManager.getDeeplinkData() != null && getSupportFragmentManager().getBackStackEntryCount() > 1) {
				// for deeplinked webview goto previous entry
				mShouldAnimate = true;
				switchFrames(true, getFirstEntryTagFromBackStack());
			} else if (getSupportFragmentManager().getBackStackEntryCount() != 1 && getSupportFragmentManager().getBackStackEntryCount() != 0) {
				// goto previous entry
				handleBackPressed();
			} else
				finish();
		}
	}

	/**
	 * onClick of Tab options
	 */
	@Override
	public void onClick(View v) {
		// btn1 and btn2 swap which of the previous and current frames is visible; ws_tab_menu
		// toggles the tablet popover.
		int id = v.getId();
		if (id == R.id.btn1) {
			mPreviousFrame.setVisibility(View.VISIBLE);
			mCurrentFrame.setVisibility(View.GONE);
		} else if (id == R.id.btn2) {
			mPreviousFrame.setVisibility(View.GONE);
			mCurrentFrame.setVisibility(View.VISIBLE);
		} else if (id == R.id.ws_tab_menu) {
			if (mIsTabPopOverVisible) {
				mWSTabMenuPopover.setVisibility(View.GONE);
				mIsTabPopOverVisible = false;
			} else {
				mWSTabMenuPopover.setVisibility(View.VISIBLE);
				mIsTabPopOverVisible = true;
			}
		}
	}

	/**
	 * Create a dialog window to load the webview on top ,
	 * 
	 * @param url
	 */
	private void loadWorkspaceWebviewDialog(String url) {

		// Full-screen transparent dialog in which every tapped link loads in the same web view.
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.webviewdialog);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		WebView wb = (WebView) dialog.findViewById(R.id.ws_webview);
		wb.getSettings().setUseWideViewPort(true);
		wb.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_INSET);
		wb.setScrollbarFadingEnabled(false);
		wb.getSettings().setLoadWithOverviewMode(true);
		wb.getSettings().setBuiltInZoomControls(true);
		wb.loadUrl(url);
		wb.setWebViewClient(new WebViewHelper(this, mHandler) {
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				view.loadUrl(url);
				return true;
			}

		});
		wb.setWebChromeClient(new WebViewChromeHelper(this));
		Button b = (Button) dialog.findViewById(R.id.ws_close_dlg_btn);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				dialog.dismiss();
			}
		});
		dialog.setCancelable(true);
		dialog.show();
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Records the touch position for logging and leaves handling to the superclass.
		x = event.getX();
		y = event.getY();

		com.garlalix.defaultapp.util.Log.d(TAG, " ontouch x : " + x + " Y:" + y);

		return super.onTouchEvent(event);
	}

	/**
	 * to open the pdf in native application
	 * 
	 * @param filePath
	 */
	public void openPDFIntent(String filePath, String url, String mimeType) {
		// Remembers the URL and open time for the analytics reported when request code 3 returns;
		// an alert replaces the chooser when no app can open the file.
		mDocumentUrl = url;
		mDocumentOpenTime = new Date();
		File file = new File(filePath);
		Intent target = new Intent(Intent.ACTION_VIEW);
		target.setDataAndType(Uri.fromFile(file), mimeType);
		target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		Intent intent = Intent.createChooser(target, "Open File");
		try {
			startActivityForResult(intent, 3);
		} catch (final ActivityNotFoundException e) {
			Utility.displayAlert(this, mLocalization.getString(R.string.no_pdf_app_title), mLocalization.getString(R.string.no_pdf_app_available_msg), android.R.string.ok, null);
		}
	}

	/**
	 * On Activity result
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		// The scan result is tried first, and parseActivityResult returns null for results that
		// are not scans. A URL opens as an external link, a vCard is saved as <md5>.vcf and
		// opened, and other text shows an alert. Result code 2 sends an empty list to the
		// incremental callback, request code 3 reports the document view, and billing results go
		// to mHelper.
		IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

		if (scanningResult != null) {

			//we have a result
			String scanContent = scanningResult.getContents();
			String scanFormat = scanningResult.getFormatName();
			Log.d("QR", "***scanFormat*** :" + scanFormat);
			Log.d("QR", "scanContent :" + scanContent);
			try {
				// Only checks that the scanned content is a valid URL
				new URL(scanContent);
				handleExternalLinks(scanContent);
			} catch (MalformedURLException e) {
				if (scanContent != null && scanContent.contains("BEGIN:VCARD")) {
					String vcardFileName = AQUtility.getMD5Hex(scanContent);
					FileManager.saveFile(FileManager.getVCardsDirectory(this), vcardFileName + ".vcf", scanContent);
					Intent i = new Intent();
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.setAction(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.parse("file://" + FileManager.getVCardsDirectory(this) + File.separator + vcardFileName + ".vcf"), "text/x-vcard");
					startActivity(i);
				} else if (scanContent != null) {
					Utility.displayAlert(this, mLocalization.getString(R.string.qr_scan_title), mLocalization.getString(R.string.qr_not_supporting_msg), R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
				}
			}
		} else if (resultCode == 2) {
			String javascriptCallback = String.format(getString(R.string.js_incremental_callback), "[]");
			Utility.executejavaScript(javascriptCallback, mPagerFragment.getMainWebView(), this);
		} else if (requestCode == 3) {
			Hashtable<String, Object> pdfViewerPdfAnalyticsMap = new Hashtable<String, Object>();
			pdfViewerPdfAnalyticsMap.put("GarlalixEventDocumentViewerURL", mDocumentUrl);
			AnalyticsFactory.getAnalyticsInstance().reportDocumentViewerEvent(mDocumentOpenTime, pdfViewerPdfAnalyticsMap);
		}

		else if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

    @Override
    protected void onNewIntent(Intent intent)
    {
        // A data URI starts a deep link as a first launch on the UI thread. A push extra downloads
        // timestamps once, until the reply clears the pending flag.
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (intent.getData() != null)
        {
            checkForDeeplink(intent);
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        mIsFirstLaunch = true;
                        mBackPressed = false;
                        handleDeepLink();
                    }
                    catch (Exception e)
                    {

                        e.printStackTrace();
                    }
                }
            });
        }
        else if (extras != null)
        {
            Log.d("REFRESHED","Got Extras in onNewIntent");
            boolean isPushMessageRecieved = extras.getBoolean(PUSH_MESSAGE_ID, false);
            if (isPushMessageRecieved && !mIsDownloadTimestampCalled)
            {
                Log.d("REFRESHED","Refreshing Posts in onNewIntent");
                mIsDownloadTimestampCalled = true;
                mEnableType2Refresh = false;
                downloadTimeStamp(false);
            }
        }
    }

    public void finish()
    {
        // The fade transition is played only after a workspace exit.
        super.finish();
        if (mFromWorkspace)
        {
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    protected void onResume()
    {
        Log.d(TAG, "Inside onResume");
        super.onResume();
        if (!isFinishing())
        {
            if (mPagerFragment != null)
            {
                if (!mIsFirstLaunch)
                {
                    // Tells the page it came back from the background only when returning to this
                    // activity outside first launch, deep links and busy navigation.
                    if (Utility.getPreviousActivity() == this.getClass() && !GarlalixCruzActivity.mIsDeeplinking && sConsumeEvent != true) {
                        Utility.executejavaScript(getString(R.string.js_callback_background_to_forground), mPagerFragment.getMainWebView(), this);
                    }
                }
            }
            Utility.setActivity(GarlalixCruzActivity.class);
            if (AnalyticsFactory.getAnalyticsInstance() != null) {
                AnalyticsFactory.getAnalyticsInstance().onResume();
            }
        }
    }

    /**
     * Blocks navigation for timeStampRequestTimeout ms and stamps the start time the timestamp
     * reply is measured against.
     */
    private void startTimestampTimer()
    {
        sConsumeEvent = true;
        timeStampRequestStartTime = System.currentTimeMillis();
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                sConsumeEvent  = false;
            }
        }, timeStampRequestTimeout);
    }

    private boolean isHomePage()
    {
        boolean isHomePage = false;
        if(mPagerFragment!= null && mPagerFragment.getCurDto() != null)
        {
            // Compares the current page's URL with the original home URL, ignoring case.
            isHomePage = mPagerFragment.getCurDto().url.equalsIgnoreCase(PreferencesManager.instance(this).getOriginalHomePageUrl());
        }
        return isHomePage;
    }

    @Override
    protected void onPause()
    {
        // Session statistics are reported with false here and with true in onDestroy; the
        // workspace menu is closed.
        if (AnalyticsFactory.getAnalyticsInstance() != null) {
            AnalyticsFactory.getAnalyticsInstance().reportSessionStatistics(getSessionTime(), false);
            AnalyticsFactory.getAnalyticsInstance().onPause();
        }
        if (BaseActivity.IS_TABLET)
        {
            if (GarlalixCruzActivity.mIsTabPopOverVisible)
            {
                GarlalixCruzActivity.mWSTabMenuPopover.setVisibility(View.GONE);
                GarlalixCruzActivity.mIsTabPopOverVisible = false;
            }
        }
        else
        {
            if (GarlalixCruzActivity.mSlidingDrawer != null && mSlidingDrawer.isOpened()) {
                GarlalixCruzActivity.mSlidingDrawer.animateClose();
            }
        }
        super.onPause();
    }

    private void showNoNetworkDialogWithRetry()
    {
        // Repeats the offline alert until a network exists, then resumes a total refresh, a
        // refresh or the normal start.
        if (!Utility.isNetworkAvailable(GarlalixCruzActivity.this))
        {
            Utility.displayBadNetworkAlert(GarlalixCruzActivity.this, new DialogInterface.OnClickListener()
            {

                public void onClick(DialogInterface dialog, int which)
                {
                    showNoNetworkDialogWithRetry();
                }
            }, true);
        }
        else
        {
            if (mDownloadManager.isTotalRefresh)
                mDownloadManager.totalRefresh(mRefreshParams);
            else if (mIsRefreshed)
                doType0OrType1Refresh(currentHandlerMsgBundle);
            else
                // restart flow normally here if not refresh call.
                proceedNormally();
        }
    }

    private void showNoNetworkDialogWithRetryAndCancel()
    {
        // Offline or on a bad network, the bad-network flag is cleared and retry and cancel are
        // offered; retry checks again. Cancel hides progress and clears the busy flag only when a
        // page exists. Online resumes a total refresh, a refresh, a favorite request or the normal
        // start.
        if (!Utility.isNetworkAvailable(GarlalixCruzActivity.this) || HttpTask.isBadNetwork)
        {
            HttpTask.isBadNetwork = false;
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(mLocalization.getString(R.string.connection_error));
            alert.setMessage(mLocalization.getString(R.string.connection_error_msg));
            alert.setCancelable(false);
            alert.setPositiveButton(mLocalization.getString(R.string.retry), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    dialog.dismiss();
                    showNoNetworkDialogWithRetryAndCancel();
                }
            });
            alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    dialog.cancel();
                    Utility.hideProgressDialog(true);
                    if(getSupportFragmentManager().getBackStackEntryCount() > 0)
                        sConsumeEvent = false;
                }

            });
            alert.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled())
                    {
                        dialog.cancel();
                        return true;
                    }
                    return false;
                }
            });

            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }
        else
        {
            if (mDownloadManager.isTotalRefresh)
                mDownloadManager.totalRefresh(mRefreshParams);
            else if (mIsRefreshed)
                handleOkResponse();
            else if (mIsFavoriteCall)
                handleFavoriteFlow();
            else
                // restart flow normally here if not refresh call.
                proceedNormally();

        }
    }

    // replays the favorite request that was interrupted by the network error
    private void handleFavoriteFlow()
    {
        // 5034 add, 5035 delete, 5036 is-favorite and 5017 display: the codes
        // setCurrentMessageDetails recorded.
        if (currentHandlerMsgID == 5034)
            handleAddFavorite(currentHandlerMsgBundle);
        else if (currentHandlerMsgID == 5035)
            handleDeleteFavorite(currentHandlerMsgBundle);
        else if (currentHandlerMsgID == 5036)
            handleIsFavorite(currentHandlerMsgBundle);
        else if (currentHandlerMsgID == 5017)
            handleDisplayFavorite(currentHandlerMsgBundle);
    }

    // session time, in seconds

    public void resetSessionTime(long startSessionTime)
    {
        mSessionStartTime = startSessionTime;
    }

    public long getSessionTime()
    {
        // Example: 90,500 ms elapsed reports 90 seconds.
        return (System.currentTimeMillis() - mSessionStartTime) / 1000;
    }

    /**
     * Except for 5041, the section HTML loads into the menu and the message follows one second
     * later. For 5041 the HTML goes under "data" for the popup.
     */
    public void loadSectionDataFromCache(final String catid, final Handler handler, final Message message)
    {
        new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... params) {
                SectionHTMLJSONMerger sectionHTMLJSONMerger = new SectionHTMLJSONMerger(GarlalixCruzActivity.this);
                return sectionHTMLJSONMerger.createAndMergeSectionPage(catid);
            }

            @Override
            protected void onPostExecute(String result) {
                Log.d(TAG, "url loaded in left menu : ");
                try
                {
                    if (message.what != 5041)
                    {
                        mLefteMenu.loadDataWithBaseURL(getString(R.string.base_resources_url) + mNetID, result, "text/html",
                                "UTF-8", null);
                        handler.sendMessageDelayed(message, 1000);
                    }
                    else
                    {
                        message.getData().putString("data", result);
                        handler.sendMessage(message);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR);
    }

    /**
     * Also updates the previous section URL before merging.
     */
    public void loadSectionDataFromCache(final String catid)
    {
        PagerFragment.mPreviousSectionUrl = ConfigurationManager.getBaseAppUrl(this) + getString(R.string.section_template_url, UrlManager.getInstance(this).getNetId(), catid);
        new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... params) {
                TemplateManager templateManager = TemplateManager.getInstance(GarlalixCruzActivity.this);
                templateManager.getSectionTemplate();
                SectionHTMLJSONMerger sectionHTMLJSONMerger = new SectionHTMLJSONMerger(GarlalixCruzActivity.this);
                return sectionHTMLJSONMerger.createAndMergeSectionPage(catid);
            }

            @Override
            protected void onPostExecute(String result) {
                Log.d(TAG, "url loaded in left menu : ");
                mLefteMenu.loadDataWithBaseURL(getString(R.string.base_resources_url) + mNetID, result, "text/html",
                        "UTF-8", null);
            }
        }.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR);
    }

    /**
     * Only refresh message 4010 is replayed.
     */
    private void handleOkResponse()
    {
        Log.d(TAG, "handleOkResponse");
        if (currentHandlerMsgID == 4010)
            doType0OrType1Refresh(currentHandlerMsgBundle);
    }

    public void restoreCacheBackup()
    {
        // The backup directory is renamed into the deleted base directory's place; the status is
        // false when the rename fails.
        FileManager.deleteBaseDirectory(this);
        File dir = FileManager.getBaseDirectory(this);
        File backupDir = FileManager.getBackupDirectory(this);
        boolean status = backupDir.renameTo(dir);
        Log.d(TAG, "restoreCacheBackup status is:" + status);
    }

    public void startRestore()
    {

        // Pops everything at once before the cache is restored.
        if (getSupportFragmentManager().getBackStackEntryCount() != 0)
        {
            // Inclusive with no name: clears the whole back stack
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            mPagerFragment = null;
            mRootLayout.setBackgroundColor(Color.WHITE);
        }
        CacheManager cacheManager = new CacheManager();
        cacheManager.restoreCache(mHandler, null, null, UserSettingManager.getInstance(this), null, null);
    }

    public void setSectionContext(String context)
    {
        // Contexts of length 2 or less, such as "{}" or "[]", are not sent.
        if (context.length() > 2)
        {
            String js = getString(R.string.js_set_context, context);
            Log.d("getContext", "loadurl via js : " + js);
            Utility.executejavaScript(js, mLefteMenu, this);
        }
    }

    /**
     * Runs once per page URL. Toolbars and section menu get the context; ads, page view, pull to
     * refresh, swipe categories, deep-link analytics, orientation, drawer swipe and page analytics
     * follow, and the drawer closes. Errors are logged with the web view's tag.
     */
    public void setContext(String context, PagerWebView webView)
    {
        try
        {
            WebviewDto dto = (WebviewDto) webView.getTag(R.string.json_data);
            if (dto != null)
            {
                if (!dto.url.equals(lastContextUrl))
                {
                    lastContextUrl = dto.url;
                    mTopWebviewController.loadurl(context);
                    mBottomWebviewController.loadurl(context);
                    setSectionContext(context);
                    if (mPagerFragment != null)
                        mPagerFragment.checkAndDisplayAdmob();
                    reportPageView(context);
                    setPullToRefresh(webView);
                    checkForSwipeCategories(context);
                    addDeeplinkParamsInAnalytics(dto);
                    updateOrientationSupport(dto);
                    setDrawerSwipe(dto);
                    if(dto!=null)
                        reportPageAnalytics(context,dto);
                    slide();
                }
            }
        }
        catch (Exception e)
        {
            Log.d("Exception From", webView.getTag().toString());
            e.printStackTrace();
        }
    }
    public void setDrawerSwipe(WebviewDto dto)
    {
        Template template= TemplateManager.getInstance(this).getTemplate(dto.templateName);
        // The template's allowRightPanning decides whether the drawer can be opened by a swipe.
        mRootLayout.setHandleTouch(template.setting.allowRightPanning);
    }

    public void updateOrientationSupport(WebviewDto dto)
    {
        // Only with forced orientation: two allowed orientations pass an empty string, one passes
        // that orientation, and none uses the default.
        if (getResources().getBoolean(R.bool.forced_interface_orientation)) {
            SectionSetting sectionSetting = Utility.getSectionSettings(dto.mergedTemplateData);
            if (sectionSetting.orientation != null && sectionSetting.orientation.allowedOrientations != null) {
                int allowedCount = sectionSetting.orientation.allowedOrientations.size();
                if (allowedCount == 2) {
                    String orientation = "";
                    mDownloadManager.setOrientation(orientation);
                } else if (allowedCount == 1) {
                    String orientation = sectionSetting.orientation.allowedOrientations.get(0);
                    mDownloadManager.setOrientation(orientation);
                }
            } else {
                mDownloadManager.setOrientation();
            }
        }
    }

    private void setPullToRefresh(final PagerWebView webView)
    {
        // Posted to the UI thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                webView.setPullToRefresh();
            }
        });
    }
    private void addDeeplinkParamsInAnalytics(WebviewDto dto)
    {
        // One-shot: the params are merged into one page's analytics and then cleared.
        if (mDeeplinkParams != null && dto.analyticsInfo.getParams() != null)
        {
            dto.analyticsInfo.getParams().putAll(mDeeplinkParams);
            mDeeplinkParams = null;
        }
    }
    private void getDeeplinkParam()
    {
        if(mIsDeeplinking)
        {
            mDeeplinkParams = new HashMap<String, String>();
            Uri uri = Uri.parse(mDeeplinkingURL);
            Set<String> queryParameterNames = uri.getQueryParameterNames();
            Iterator<String> iterator = queryParameterNames.iterator();
            while (iterator.hasNext())
            {
                String key = iterator.next();
                String value = uri.getQueryParameter(key);
                mDeeplinkParams.put(key, value);
            }
        }
    }

    private void checkForSwipeCategories(String context)
    {
        // Configures the article merger from the page context: the custom article list callback
        // and the swipe categories are set or cleared. Invalid JSON leaves them unchanged.
        try
        {
            JSONObject object = new JSONObject(context);
            if (mMergerManager.mArticleHTMLJSONMerger == null)
            {
                mMergerManager.mArticleHTMLJSONMerger = new ArticleHTMLJSONMerger(this);
            }
            if (object.opt("customArticleListCallback") != null)
            {
                mMergerManager.mArticleHTMLJSONMerger.setArticleArrayCallback(object.getString("customArticleListCallback"));
            }
            else
            {
                mMergerManager.mArticleHTMLJSONMerger.setArticleArrayCallback(null);
            }
            if (object.opt("categoryIDInfo") != null)
            {
                Gson gson = new Gson();
                SwipeCategoryInfo info = gson.fromJson(object.opt("categoryIDInfo").toString(), SwipeCategoryInfo.class);
                mMergerManager.mArticleHTMLJSONMerger.setSwipeCategories(info);
            }
            else
            {
                mMergerManager.mArticleHTMLJSONMerger.setSwipeCategories(null);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void reportPageSwipe()
    {
        if (interstitialAd != null)
        {
            interstitialAd.reportSwipe();
        }
    }

    public void reportPageView(String context)
    {
        // Context {"show_interstitial_ad":true} with displayCounter -1 shows template ads.
        // Otherwise the view is counted, or the counters are reset after a back press.
        if(interstitialAd == null)
        {
            UserSettings userSettings = UserSettingManager.getInstance(this).getUserSettings();
            interstitialAd = new InterstitialAd(this, userSettings.interstitialAd);
        }
        boolean isTemplateAds =false;
        try {
            JSONObject jObject = new JSONObject(context);
            if (jObject.has("show_interstitial_ad"))
            {
                if(jObject.getBoolean("show_interstitial_ad"))
                {
                    if(interstitialAd.getDto()!=null)
                    {
                        int displayCounter = interstitialAd.getDto().displayCounter;
                        if(displayCounter==-1)
                        {
                            isTemplateAds= true;
                        }
                    }
                }
            }

        } catch (JSONException jsonException)
        {
            jsonException.printStackTrace();
        }

        if(isTemplateAds )
        {
            interstitialAd.showTemplateAds();
        }
        else
        {
            if (shouldCountPageView)
            {
                interstitialAd.reportPageView();
            }
            else
            {
                interstitialAd.resetCounters();
            }
            shouldCountPageView = true;
        }
    }
    private void setPageShowTime(AnalyticsInfo analyticsInfo) {
        if (analyticsInfo != null)
            analyticsInfo.setStartTime(new Date());
    }
    private void reportPageAnalytics(String context,WebviewDto dto)
    {
        setPageShowTime(dto.analyticsInfo);
        analyticsInfo = dto.analyticsInfo;
        Gson gson = new Gson();
        // Gson parses the context into a map whose "analytics" entry supplies the custom events.
        Map<String, Object> data = gson.fromJson(context,Map.class);
        if(data != null && data.get("analytics") != null)
        {
            customEvent = (Map<String,Map<String,String>> ) data.get("analytics");
            AnalyticsFactory.getAnalyticsInstance().saveAndReportPageDisplayInfo(analyticsInfo, customEvent);
        }
        else
        {
            customEvent = null;
            AnalyticsFactory.getAnalyticsInstance().saveAndReportPageDisplayInfo(analyticsInfo, null);
        }
        setCurrentAnalyticInfo(dto);
    }
    private void setCurrentAnalyticInfo(WebviewDto dto)
    {
        // Also stamps the start time and stores the info in preferences.
        analyticsInfo = dto.analyticsInfo;
        setPageShowTime(dto.analyticsInfo);
        mPreferencesManager.setCurrentAnalyticInfo(analyticsInfo);
    }
    public void reportLastViewAnalytics()
    {
        if(analyticsInfo!=null)
            AnalyticsFactory.getAnalyticsInstance().saveAndReportPageDisplayInfo(analyticsInfo, customEvent);
    }
    public void setXPosition(float x)
    {
        // The toolbars move with the drawer; at x 0 their visibility is restored.
        mTopWebviewController.webView.setX(x);
        mBottomWebviewController.webView.setX(x);
        if (x == 0)
        {
            hideToolbars(false);
        }
    }

    public void hideToolbars(boolean hide)
    {
        if (hide)
        {
            mTopWebviewController.webView.setVisibility(View.INVISIBLE);
            mBottomWebviewController.webView.setVisibility(View.INVISIBLE);

        }
        else
        {
            if(!mIsFirstLaunch)
            {
                showOrHideToolbar();
                showOrHideBottomToolbar();
            }
        }
    }

	/**
	 * Answers a page's article request. If fewer articles are cached than requested and a count
	 * was given, offline replies with the cache and may alert, while online fetches the rest: 8
	 * cached of 20 fetches 12 from offset 8. The fetch handler replies with the old array for 505
	 * or 506 and otherwise reruns this with offlineCallback true.
	 */
	public void handleArticlesGetjson(final WeakReference<PagerWebView> pagerWebviewReference, final Message msg,
			final Bundle bundle, boolean offlineCallback) {
		String articlesFetchCallBack = null;
		int noOfArticles = -1;
		String catID = null;

		final boolean showOfflineAlert = bundle.getBoolean("alertNoInternet");

		if (bundle.containsKey("articles_fetch_size")) {
			noOfArticles = bundle.getInt("articles_fetch_size");
		}

		if (bundle.containsKey("callback")) {
			articlesFetchCallBack = bundle.getString("callback");
		}

		if (bundle.containsKey("catid")) {
			catID = bundle.getString("catid");
		}

		try {
			FileSystemJsonManager fileManager = FileSystemJsonManager.getInstance(this);

			JSONArray cachedArticles = fileManager.getJsonDataForMerging(fileManager.getJsonArray(),
					catID, true).getJSONArray(catID);

			Log.d("Get Articles", "Calling callback to " + pagerWebviewReference.get());

			final JSONArray jsonArray;

			if (mPagerFragment == null) {
				return;
			}
			jsonArray = cachedArticles;
			// Not enough cached data for the requested count: fetch more
			if (jsonArray.length() < noOfArticles && noOfArticles != -1) {

				// If no internet available call the callback immediately with
				// whatever data available
				if (!Utility.isNetworkAvailable(this)) {

					// Just call the callback
					callCallbackOnOfflineForGetArticlesJson(msg, bundle, offlineCallback, articlesFetchCallBack,
							showOfflineAlert, jsonArray, pagerWebviewReference);
				} else {
					// make the call to get more articles data.
					Handler fetchHandler = new Handler() {
						@Override
						public void handleMessage(Message fetchMsg) {

							final String articlesFetchCallBackFinal = bundle.getString("callback");

							// 506 / 505: fetch finished or returned nothing
							if (fetchMsg.what == 506 || fetchMsg.what == 505) {

								callCallbackOnOfflineForGetArticlesJson(fetchMsg, bundle, true, articlesFetchCallBackFinal,
										showOfflineAlert, jsonArray, pagerWebviewReference);

							} else {

								// Call this method recursively.
								handleArticlesGetjson(pagerWebviewReference, fetchMsg, bundle, true);
							}
						}
					};

					int offset = jsonArray.length();
					int count = noOfArticles - offset;
					Log.d("ARTICLES_FETCH", "Downloading Articles Data Local data lenght :" + jsonArray.length()
							+ "Requested No of articles :" + noOfArticles);
					FileSystemJsonManager.getInstance(this).incrementalFetch(this, fetchHandler, catID,
							jsonArray.length(), count, articlesFetchCallBack);
				}
			} else {

				Log.d("ARTICLES_FETCH", "Getting Articles data from cache. " + "Local data lenght :" + jsonArray.length()
						+ "Requested No of articles :" + noOfArticles);
				callCallbackOnOfflineForGetArticlesJson(msg, bundle, true, articlesFetchCallBack, false,
						fileManager.getSpecifiedArticles(jsonArray, noOfArticles), pagerWebviewReference);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void callCallbackOnOfflineForGetArticlesJson(final Message msg, final Bundle bundle,
			final boolean offlineCallback, final String articlesFetchCallBack, final boolean showOfflineAlert,
			final JSONArray jsonArray, final WeakReference<PagerWebView> pagerWebviewReference) {
		// The callback runs only when requested and while the web view is still alive.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (GarlalixCruzActivity.this == null) {
					return;
				}
				if (offlineCallback && pagerWebviewReference != null && pagerWebviewReference.get() != null) {
					String javascriptCallback = getString(R.string.js_deviceinfo_callback, articlesFetchCallBack,
							jsonArray);
					Utility.executejavaScript(javascriptCallback, pagerWebviewReference.get(),
							GarlalixCruzActivity.this);

				}
				if (showOfflineAlert) {

					showNetworkAlertForGetArticlesJson(msg, bundle, pagerWebviewReference);

				}
			}

		});

	}

	private void showNetworkAlertForGetArticlesJson(final Message msg, final Bundle bundle,
			final WeakReference<PagerWebView> pagerWebviewReference) {
		// Retry reruns the request with offlineCallback false.
		Utility.displayAlert(this, mLocalization.getString(R.string.connection_error),
				mLocalization.getString(R.string.connection_error_msg), R.string.retry, android.R.string.cancel,
				// on 'retry' button click
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, final int which) {
						dialog.cancel();
						handleArticlesGetjson(pagerWebviewReference, msg, bundle, false);
					}
				}, // on 'cancel' button click
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
	}

	public void handleExternalLinks(final String url) {
		mWebViewHelper.handleExternalLinks(url);
	}

	@Override
	protected void onRestart() {

		super.onRestart();
	}

	/**
	 * First launch done. Notifications start, first-launch flags clear, and templates are cached
	 * when caching is on, a network exists and they are not cached yet. The splash background is
	 * removed, and the section style is read or extracted and stored; the sliding menu is built
	 * for style "1".
	 */
	private void postFirstLaunch() {

		handleNotification();
		mPreferencesManager.setFirstLaunch(false);
		swipeNavMergedLists.clear();
		PreferencesManager.instance(this).setJsonImagesCached(false);
		UserSettingManager userSettingManager = UserSettingManager.getInstance(this);
		UserSettings userSettings = userSettingManager.getUserSettings();
		mIsFirstLaunch = false;
		if (userSettings != null && userSettings.enableCaching.equalsIgnoreCase("true") && Utility.isNetworkAvailable(this)
				&& !mPreferencesManager.isTemplateCached()) {
			TemplateManager.getInstance(this).cacheTemplates(this, mHandler);
		}
		mHandleVisibility = true;

		mRootLayout.setBackgroundResource(0);
		Log.d("UNIQUEID", UniqueID.getGobalUniqueAppID(this));

		String sectionMenuStyle = PreferencesManager.instance(getApplicationContext()).getSectionMenustyle();

		if (sectionMenuStyle == null) {
			sectionMenuStyle = Utility.extractSectionStyle(this);
			PreferencesManager.instance(getApplicationContext()).setSectionMenustyle(sectionMenuStyle);
		}

		if (sectionMenuStyle.equalsIgnoreCase(SECTION_SLIDE)) {
			initSlidingMenuViews();
			loadSectionDataFromCache();
		}
	}

	private void handleNotification() {
		try {
			NotificationDataManager.getInstance(this).startFetchingNotifications();
			// The badge count loads 2 s later.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					try {
						NotificationDataManager.getInstance(GarlalixCruzActivity.this).loadBadgeCount();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}, 2000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void completePullDown() {
		try {
			if (mPagerFragment != null) {
				PagerWebView mainWebView = mPagerFragment.getMainWebView();
				if (mainWebView != null) {

					// Posted to the web view, so it runs on the UI thread.
					mainWebView.post(new Runnable() {
						@Override
						public void run() {

							mPagerFragment.getMainWebView().completeRefresh();
						}
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void handleRedirectionUrl(final String jsonString) {
		mWebViewHelper.handleRedirectionUrl(jsonString);
	}

	public String getFirstEntryTagFromBackStack() {
		FragmentManager manager = getSupportFragmentManager();
		String entryTag = "";
		// Name of the entry at index 1, or "" with fewer than two entries.
		if (manager.getBackStackEntryCount() > 1) {
			entryTag = manager.getBackStackEntryAt(1).getName();
		}
		return entryTag;
	}

	public void refreshToolBars() {
		mTopWebviewController.loadToolbar(true);
		mBottomWebviewController.loadToolbar(true);
	}

	/**
	 * Tags are updated locally first, then the same bundle is sent as 5034 so the favorite is also
	 * added.
	 */
	private void handleAddFavoriteToTags(final Bundle bundle) {

		FavTaggedJsonManager.getInstance(this).addFavorite(bundle);
		Message msg = new Message();
		msg.what = 5034;
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		sConsumeEvent = false;
	}

	private void handleRenameFavoriteTag(final Bundle bundle) {
		FavTaggedJsonManager.getInstance(this).handleRenameFavTag(bundle);
		sConsumeEvent = false;

	}

	private void handleGetAllFavTags(final Bundle bundle) {
		FavTaggedJsonManager.getInstance(this).getTagsList(bundle);
		sConsumeEvent = false;
	}

	private void handleGetFavTagsForItem(Bundle bundle) {
		FavTaggedJsonManager.getInstance(this).getTagsForItem(bundle);
		sConsumeEvent = false;
	}

	private void handleDeleteFavTag(final Bundle bundle) {

		FavTaggedJsonManager.getInstance(this).handleDeleteFavTag(bundle);
		sConsumeEvent = false;
	}

	private void handleFavItemForTag(final Bundle bundle) {
		FavTaggedJsonManager.getInstance(this).handlegetFavItemsForTag(bundle);
		sConsumeEvent = false;
	}

	private void handleRemoveFavItemFromTag(final Bundle bundle) {
		FavTaggedJsonManager.getInstance(this).handleRemoveFavItemFromTag(bundle);
		sConsumeEvent = false;
	}

	public JSONObject getArticleData(String articleId) {

		try {
			// Searches the current page's JSON array for item_id ignoring case; null when absent
			// or unparsable.
			JSONArray array = new JSONArray(mPagerFragment.getCurDto().jsonData);
			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonObject = array.getJSONObject(i);
				if (jsonObject.has("item_id")) {
					String id = jsonObject.getString("item_id");

					if (id.equalsIgnoreCase(articleId)) {
						return jsonObject;
					}
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void callCallback(String js) {
		Utility.executejavaScript(js, mPagerFragment.getMainWebView(), GarlalixCruzActivity.this);
	}

	/**
	 * Parameters are the net id, the splash zip URL and comma-separated preference keys. The
	 * background step clears data, keeps the master net id, stores the new settings and unzips the
	 * splash; the app then restarts and the process exits.
	 */
	class DownloadSplashImage extends AsyncTask<String, Integer, Void> {

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPreExecute() {

			sConsumeEvent = true;
			Utility.displayDialog(GarlalixCruzActivity.this);
		}

		public void saveUrlToFile(final String urlString, final String file) throws IOException {
			// Spaces become %20, so "a b.zip" becomes "a%20b.zip". 5 s timeouts; the body is
			// copied in 1 KB chunks only when the SplashScreen directory exists.
			String encodedUrl = urlString.replaceAll(" ", "%20");
			URL url = new URL(encodedUrl);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(5000);
			urlConnection.connect();

			InputStream input = new BufferedInputStream(urlConnection.getInputStream());

			File baseDir = FileManager.getBaseDirectory(getApplicationContext());

			if (baseDir != null) {
				File splashDirectory = new File(baseDir.getPath() + File.separator + "SplashScreen");
				if (!splashDirectory.exists()) {
					splashDirectory.mkdir();

				} else {
					Log.d("Workspace", "splashDirectory not created");
				}

				if (splashDirectory.exists()) {

					OutputStream output = new FileOutputStream(file);

					byte data[] = new byte[1024];
					long total = 0;
					int count;
					urlConnection.getContentLength();
					while ((count = input.read(data)) != -1) {
						total += count;
						output.write(data, 0, count);
					}

					output.flush();
					output.close();

				} else {
					Log.d("Workspace", "splashDirectory does not exist");
				}
			}

			input.close();
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				String hashUrl = params[2];

				FileSystemJsonManager.getInstance(GarlalixCruzActivity.this).cleanup();
				clean();

				String splashDirPath = FileManager.getBaseDirectory(getApplicationContext()).getPath() + File.separator
						+ "SplashScreen";

				// The master net id is read before clearing and written back afterwards.
				String masterNetId = mPreferencesManager.getMasterNetId();

				// Clear only the listed preference keys, or everything when none are given
				if (!TextUtils.isEmpty(hashUrl)) {
					// "token,user" removes two keys; an empty list clears all preferences.
					String[] valueArray = hashUrl.split(",");

					for (int i = 0; i < valueArray.length; i++) {
						PreferencesManager.instance(GarlalixCruzActivity.this).remove(valueArray[i]);
					}

				} else {
					PreferencesManager.instance(GarlalixCruzActivity.this).clearData();
				}

				mPreferencesManager.setNetid(params[0]);
				mPreferencesManager.setAppVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
				mPreferencesManager.setFirstLaunch(true);
				mPreferencesManager.setMasterNetId(masterNetId);

				// need to unzip the file and set the path
				if (!TextUtils.isEmpty(params[1])) {

					File file = new File(splashDirPath);
					if (!file.exists()) {
						file.mkdirs();
					}
					// Previous splash files are removed before the new zip is saved.
					FileUtils.cleanDirectory(file);
					String zipFileLocation = file.getAbsolutePath() + File.separator + "splashScreen_"
							+ mPreferencesManager.getNetid() + ".zip";

					saveUrlToFile(params[1], zipFileLocation);
					String unzipLocation = file.getAbsolutePath();

					Decompress d = new Decompress(zipFileLocation, unzipLocation);
					d.unzip();

					// Store the splash image path
					mPreferencesManager.setSplashScreenUrl(unzipLocation);
				}

			} catch (SocketTimeoutException s) {
				// A timeout alert is shown on the UI thread unless the task was cancelled.
				Log.d("Workspace Splash", s.getStackTrace().toString());
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (!isCancelled()) {
							Utility.displayAlert(GarlalixCruzActivity.this, R.string.network_error, R.string.no_internet_msg, R.string.ok,
									null);
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The restart and System.exit run even when the download failed.
			super.onPostExecute(null);
			sConsumeEvent = false;
			Utility.hideProgressDialog(true);
			Utility.restartApplication(GarlalixCruzActivity.this);
			System.exit(0);
		}

	}

	class CheckNetIDAvailability extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			// Stays -1 when offline or when the request throws an IOException.
			int resCode = -1;
			if (Utility.isNetworkAvailable(GarlalixCruzActivity.this)) {
				try {
					HttpURLConnection con = connectToServer(getString(R.string.home_page_url, params[0]));
					resCode = con.getResponseCode();
					con.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return resCode;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(null);

			// Only 404 rejects the id. Any other code, including -1, stores the id and starts the
			// server calls.
			if (result == 404) {
				if (mNetIDPopupProgressDialog.isShowing()) {
					mNetIDPopupProgressDialog.dismiss();
				}
				Utility.displayAlert(GarlalixCruzActivity.this, "", mLocalization.getString(R.string.invalid_garlalix_net_id_msg),
						android.R.string.ok, null);
			} else {
				mPreferencesManager.setNetid(mDisplayNetIDVal);
				startServerCalls();
			}

		}

	}
}
