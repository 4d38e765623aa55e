package com.garlalix.defaultapp;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.Inventory;
import com.garlalix.ads.InterstitialAd;
import com.garlalix.analytics.dto.AnalyticsInfo;
import com.garlalix.defaultapp.animation.fragment.Transition;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.customview.SlidingPanel;
import com.garlalix.defaultapp.dto.RefreshParams;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.io.TimeStampChecker;
import com.garlalix.defaultapp.io.WebViewHelper;
import com.garlalix.defaultapp.manager.DownloadManager;
import com.garlalix.defaultapp.manager.MergerManager;
import com.garlalix.defaultapp.manager.SectionTemplateController;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.ui.PagerFragment;
import com.garlalix.defaultapp.ui.custom.SplashChanger;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.gps.GarlalixLocationService;
import com.garlalix.localization.Localization;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.json.douglascrockford.JSONArray;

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

	public static final String REG_SETTING = "registerSettings";
	public static final String CUSTOM_ARTICLE_LIST = "customArticleListCallback";
	
    public static final String PUSH_MESSAGE_ID = "PUSH_MESSAGE";

	/** The Constant GET_SHARE_MESSAGE. */
	private static final int GET_SHARE_MESSAGE = 1002;

	/** The Constant REQUEST_CODE. */
	public static final int REQUEST_CODE = 1001;

	static final int IS_PURCHASED = 0;

	static final int RC_REQUEST = 10001;

	static final int UNKNOWN = -1;

	/**
	 * Derived from the class name, so renaming the class changes the log tag.
	 */
	private static final String TAG = GarlalixCruzActivity.class.getSimpleName();
	
	/**
	 * Static fields below are shared by all instances of this activity for the life of the
	 * process, so a value left by a destroyed instance is still seen by the next one.
	 */
	public static String mNetID;
	
	public static PreferencesManager mPreferencesManager;

	public static boolean sIsInAppBillingSetUp;

	public static String uniqueId = null;

	public static int mDeviceWidth = 0;

	/**
	 * Static view references stay set across instances until they are reassigned.
	 */
	public static SlidingDrawer mSlidingDrawer = null;

	public static LinearLayout mWSTabMenuPopover = null;

	public static boolean mHandleVisibility = true;

	public static boolean mShouldDisplayDialog = true;

	public static boolean mShowDialog = true;
	public static boolean mInvokeCatDownloadCallback = false;
	public static boolean mUrlFromToolbar = false;
	/**
	 * Static, so one value is shared by every instance in the process and outlives recreation of
	 * the activity; it starts true only once per process.
	 */
	public static boolean mIsFirstLaunch = true;

	public static Display mDisplay = null;

	public static boolean sConsumeEvent = true;

	public static boolean mIsQuitToLaunchRefresh = false;

	public static boolean mIsPullDownRefresh = false;

	public static boolean mIsDeeplinking = false;

	public static String mDeeplinkingURL = null;

	public static boolean mFromWorkspace = false;

	public static boolean mIsTabPopOverVisible = false;

	/**
	 * Defaults to "1", the same string as SECTION_SLIDE, so the slide style applies until another
	 * value is assigned.
	 */
	public static String sectionStyle = "1";
	
	/** The root layout. */
	public static SlidingPanel mRootLayout;
	/** The root layout. */
	public static RelativeLayout mRootLayoutMainView;

	protected static final String SECTION = "Section";

	public FrameLayout mPreviousFrame;
	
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
	
	private Bundle currentHandlerMsgBundle;
	
	private int currentHandlerMsgID;

	public static final String CLEAR_STACK = "clearStack";
	/**
	 * Text shown to the user as it stands; it is not localized here.
	 */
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

	private String mTemplateName;

	/** The m hide toolbar. */
	public boolean mHideToolbar = false;
	
	/** The m is top toolbar hidden. */
	public boolean mIsTopToolbarHidden = false;
	
	public boolean mIsBottomToolbarHidden = false;
	
	

	/**
	 * Starts at -1, the same value as UNKNOWN, rather than 0.
	 */
	public int mTotalPages = -1;
	
	

	/**
	 * Animation directions are the strings "0" to "3", not ints; a value outside these four
	 * matches none of them.
	 */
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
	 * Starts true, so the splash dialog counts as showing from construction on.
	 */
	public boolean mIsSplashDialogShowing = true;

	public static final String SECTION_TYPE = "sections";

	/**
	 * Section styles are strings, so compare them with equals against sectionStyle, not as
	 * numbers.
	 */
	public static final String SECTION_SLIDE = "1";
	public static final String SECTION_POPUP = "2";
	
	public static boolean sDisplayedSearch;
	public static boolean sDisplayedFavorites;

	public boolean isClearWebview = false;

	private boolean mHandleVieoRedirect;

	IabHelper mHelper;

	List<String> mSkuIds;

	String mReceiptsCallback;

	/**
	 * Starts as an empty array rather than null.
	 */
	JSONArray mSkuDetailsInfo = new JSONArray();

	String mSkuIdForItem = null;

	private String mInAppRequestInfoCallback = null;

	private String mInAppProcessPurchaseCallback = null;

	public int mSelectedPage;

	/** DownloadManager instance. **/
	public DownloadManager mDownloadManager;

	public int mGalleryInitialBackStackCount;

	public String mSourceUrl;

	private String mDisplayNetIDVal = null;

	public PagerWebView mLefteMenu = null;

	// WallPaper imagedrawables
	BitmapDrawable mWorkspaceSlashPortrait = null;
	BitmapDrawable mWorkspaceSlashLandscape = null;

	private String lastContextUrl = null;

	private boolean mClearBackStack;

	private String mPageName;

	private InterstitialAd interstitialAd;

	private AnalyticsInfo analyticsInfo;

	private Map<String, Map<String, String>> customEvent;

	private Map<String, String> mDeeplinkParams;
	private RefreshParams mRefreshParams;

	private Transition defaultTransition;

	public static boolean mBackPressed;

	private String mTargetTag;

	/**
	 * All four coordinates default to 0 until assigned.
	 */
	private float x, y, sXpos, sYpos;
	private Button btn1, btn2;

	private boolean mIsFavoriteCall;

	private String mSectionWidth = null;

	private String mSectionHeight = null;

	public MergerManager mMergerManager;

	SectionTemplateController mSectioncontroller;

	private SplashChanger mSplashChanger;

	private boolean mIsAnimationRunning;

	private GarlalixLocationService locationService;
	
	private WebViewHelper mWebViewHelper;

	private boolean mIsHomeClciked = false;

	private String mDocumentUrl;

	public RelativeLayout mCatDownloadPrgView;

	private boolean mFromDisplayNetID = false;

	private String mVideoUrl;
	public String mCategoriesJsonID;
	public String mArticleJsonID;

	public Inventory mInvntory;
	private boolean mIsTemplateLoadedFromSections;
	private boolean mShouldAnimate = false;

	public boolean mIsRefreshed = false;

	public boolean mShouldFinishActivity = false;

	private TimeStampChecker mTimeStampChecker;

	/**
	 * Set when the activity object is constructed, before onCreate runs, so it reads a little
	 * earlier than any time taken inside the lifecycle callbacks.
	 */
	long mSessionStartTime = System.currentTimeMillis();

	/**
	 * Both launch times stay 0 until assigned, so a zero value means the time was never recorded.
	 */
	private long mAppLaunchStartTime = 0L;

	private long mAppLaunchEndTime = 0L;

	/**
	 * TreeMap keeps the lists sorted by ascending integer key, so iteration follows key order
	 * rather than insertion order; a null key is rejected under natural ordering.
	 */
	private Map<Integer, List<WebviewDto>> swipeNavMergedLists = new TreeMap<>();

	private boolean shouldCountPageView = true;

	private int timeStampRequestTimeout = 2500;

	private long timeStampRequestStartTime = 0L;

	private Fragment fragmentToRemove = null;
	
}
