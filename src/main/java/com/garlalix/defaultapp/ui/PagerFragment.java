package com.garlalix.defaultapp.ui;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.garlalix.ads.AdmobListener;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.adapter.ViewPagerAdapter;
import com.garlalix.defaultapp.animation.viewpager.TransitionFactory;
import com.garlalix.defaultapp.customview.AppsUrlTimer;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.customview.pager.ViewPager;
import com.garlalix.defaultapp.customview.pager.WebViewPager;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.TemplateSetting;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.io.ArticleHTMLJSONMerger;
import com.garlalix.defaultapp.io.FavoriteHtmlJsonManager;
import com.garlalix.defaultapp.io.JavaScriptInterface;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.io.ToolBarController;
import com.garlalix.defaultapp.io.WebViewHelper;
import com.garlalix.defaultapp.io.merger.impl.SearchHtmlJSONMerger;
import com.garlalix.defaultapp.manager.FileSystemJsonManager;
import com.garlalix.defaultapp.manager.MergerManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.manager.UrlManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.EventHandlingFramelayout;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.localization.Localization;
import com.garlalix.localization.LocalizationFactory;
import com.garlalix.model.ModelFactory;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing the Constants key interfaces lets message codes such as INCREMENTAL_FETCH and
 * DISPLAY_FAVORITES be used unqualified, and the adapter calls back into this fragment through
 * OnPageLoadFinsishListener.
 */
public class PagerFragment extends Fragment implements Constants.BundleKeys, ViewPagerAdapter.OnPageLoadFinsishListener,
        Constants.AdsKeys, Constants.HandlerConstants {

    /**
     * Holds the number of extra records asked for by the last sendRequestForIncrementalFetch call.
     * The value -1 tells addIncrementalData to hand over the whole cached array instead of a
     * slice.
     */
    private int incrementalFetchCount;
    /**
     * Static, so one value is shared by every instance. When true, fetchIncrementalForSwipe never
     * asks for more data, and the value is passed on to createArticlePages.
     */
    public static boolean mIsFavoritesFragment;
    /**
     * Backs the adapter directly, because the same list object is handed to ViewPagerAdapter.
     * setRetainInstance keeps it across activity recreation, which is why onActivityCreated only
     * refills it when it is empty or when the home page is shown.
     */
    ArrayList<WebviewDto> mUrls = new ArrayList<WebviewDto>();
    public int mSelectedPage;
    public String mCategoriesJsonID;
    public String mArticleJsonID;
    /**
     * Starts as true and is recomputed by setIncrementalFetch. mIncrementalFetchRunning blocks a
     * second request until the incremental merge listener clears it.
     */
    public boolean mIncrementalFetchRequired = true;
    public boolean mIncrementalFetchRunning = false;
    private FileSystemJsonManager mFileSystemJsonManager;
    /**
     * Stays -1 until the first onPageSelected call. Because of that, the first selection is not
     * reported as a swipe.
     */
    public int mCurrentPage = -1;
    private TemplateManager mTemplateManager;
    private AsyncTask<Void, Void, Void> mfetchAllAsyncTask;
    private UrlManager mUrlManager;
    private UserSettingManager mUserSettingsManager;
    public String mTemplateType;
    public String mPageName;
    private Template mTemplate;
    public int mTotalPages;
    private boolean mIsloadingAppsUrlDownload;
    public boolean mHideToolbar;
    private RelativeLayout mAdsLayout;
    private AdView mAdView;
    public JavaScriptInterface mJavaScriptInterface;
    private AppsUrlTimer mAppsUrlTimer;
    private boolean mGlobalPanelVisible = false;
    /**
     * Both counts come from the activity's MergerManager for mTemplateType. setIncrementalFetch
     * compares them, and addIncrementalData uses mAvailableRecords as the start of the slice.
     */
    private int mTotalRecords;
    private int mAvailableRecords;
    private MergerManager mMergerManager;
    public ViewPagerAdapter mPagerAdapter;
    ScrollView scrollView;
    private boolean mAnimationRunning = false;
    private Animation.AnimationListener mAnimationListener;
    private Animator.AnimatorListener mAnimatorListener;
    private View mRightPane = null;
    private View mDummyView = null;
    private static Display mDisplay = null;
    private String mOriginalUrl;
    public static String mPreviousSectionUrl = null;
    private TemplateSetting mTemplateSetting;
    private Handler bannerAdHandler;
    private Runnable bannerAdRunnable;
    private Bitmap webviewBitmap;
    public ToolBarController mTopWebviewController;
    public ToolBarController mBottomWebviewController;
    public static String sPreviousCategoryUrl = null;
    public WebviewDto mPreviousWebviewDto;
    public WebView mPdfWebview;
    public boolean mIsLoadSearchUrl;
    /**
     * Length of the array last handed to the template in addIncrementalData. It is only logged.
     */
    private int mObjectsSuppliedToTemplate;
    /**
     * Static and overwritten by each newInstance call, so every live instance posts to the handler
     * given most recently. The same handler goes to the adapter, the file manager, the apps-url
     * timer and the messages built here.
     */
    private static Handler mHandler;
    private CirclePageIndicator mDotIndicator;

    private static final String TAG = PagerFragment.class.getSimpleName();
    private String mPdfUrl;
    public WebViewPager mViewPager;
    private ViewPager.PageTransformer pageTransformer;
    /**
     * These keys name the extras sent to PdfWebviewActivity in handlePdf. NO_ALERT is a flag in
     * the incremental-fetch message.
     */
    public static final String JSON_DATA = "json";
    public static final String NO_ALERT = "noAlert";
    public static final String PDF_URL = "pdf_url";
    public static final String PREVIOUS_TEMPLATE_NAME = "PREVIOUS_TEMPLATE_NAME";

    static protected final String SECTION = "Section";

    public WebView topWebView;
    public boolean mIsLoading = false;
    int mBitMapWidth = 650;
    int mChunkHeight = 700;
    public boolean shouldLoadHome = false;
    private String mHomePageUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With a retained instance, onCreate runs once while onCreateView and onActivityCreated
        // run again after each activity recreation. Fields such as mUrls and mCurrentPage
        // therefore keep their values.
        setRetainInstance(true);
    }

    public static PagerFragment newInstance(Bundle bundle, Handler handler) {
        // The handler is stored in a static field, not in the arguments, so it does not survive
        // process death and is shared with other instances.
        PagerFragment f = new PagerFragment();

        f.setArguments(bundle);
        mHandler = handler;
        return f;
    }

    /**
     * Returns null until onActivityCreated has built the adapter. Afterwards it returns whichever
     * page the adapter last marked as current through setCurrentItem.
     */
    public PagerWebView getMainWebView() {
        return mPagerAdapter != null ? mPagerAdapter.getCurrentWebview() : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflating with a null parent means the layout params declared on the XML root are not
        // resolved against the container.
        EventHandlingFramelayout templateView = (EventHandlingFramelayout) inflater
                .inflate(
                        R.layout.articles_layout_with_top_and_bottom_webview,
                        null);

        topWebView = (WebView) templateView.findViewById(R.id.top_webview);
        mAdsLayout = (RelativeLayout) templateView.findViewById(R.id.adview_layout);

        mViewPager = (WebViewPager) templateView.findViewById(R.id.viewpager);
        // Provisional value only; onActivityCreated replaces it with the article_id argument.
        mSelectedPage = 0;

        mDisplay = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // This pane is the view passed to TransitionFactory when a page transformer is built.
        mRightPane = templateView.findViewById(R.id.base_frame);

        return templateView;
    }

    /**
     * Tears down the current AdView and clears the strip. Setting mAdView to null makes
     * initAdmobBannerAds build and configure a fresh view instead of only reloading. The ad
     * runnable calls this when an ad view exists but is not shown.
     */
    public void resetBannerAds() {
        if (mAdView != null && mAdsLayout != null) {
            mAdsLayout.removeAllViews();
            mAdView.removeAllViews();
            mAdView.destroy();
        }
        mAdView = null;
        initAdmobBannerAds();
    }

    /**
     * The strip is made visible only when the activity is alive, adMob settings exist and the
     * network is up; otherwise it is hidden. width and height are strings parsed with
     * Integer.parseInt, so a non-numeric value throws NumberFormatException to the caller. An
     * existing mAdView is reused and only receives a new AdRequest.
     */
    public void initAdmobBannerAds() {
        Log.d("Admob", "initAdmobBannerAds called");
        UserSettingManager userSettingManager = UserSettingManager.getInstance(getActivity());
        UserSettings userSettings = userSettingManager.getUserSettings();
        if (getActivity() != null && !getActivity().isFinishing() && userSettings.adMob != null
                && Utility.isNetworkAvailable(getActivity())) {
            mAdsLayout.setVisibility(View.VISIBLE);
            String adUnitId = userSettings.adMob.unitId;
            int width = Integer.parseInt(userSettings.adMob.width);
            int height = Integer.parseInt(userSettings.adMob.height);
            // Size, unit id, background colour and listener are set only when the view is first
            // created. A later settings change takes effect only after resetBannerAds.
            if (mAdView == null) {
                mAdView = new AdView(getActivity());
                setBannerAdSize(width, height);
                mAdView.setAdUnitId(adUnitId);
                // Index 0 places the ad view first among the strip's children, beneath any
                // children added later.
                mAdsLayout.addView(mAdView, 0,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                mAdsLayout.setBackgroundColor(Color.parseColor(userSettings.adMob.adBackgroundColor));
                mAdView.setAdListener(new AdmobListener(null, adUnitId, "Banner"));
            }
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            mAdsLayout.setVisibility(View.GONE);
        }

    }

    /**
     * A width of -1 selects SMART_BANNER and ignores height. Any other pair is used as a fixed
     * size, for example width 320 and height 50 give a 320x50 dp AdSize.
     */
    private void setBannerAdSize(int width, int height) {
        if (width == -1) {
            mAdView.setAdSize(AdSize.SMART_BANNER);
        } else {
            mAdView.setAdSize(new AdSize(width, height));
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Any exception during setup is printed, and the remaining steps are skipped for that
        // call.
        try {
            super.onActivityCreated(savedInstanceState);
            if (getActivity() != null && !getActivity().isFinishing()) {
                mMergerManager = MergerManager.getInstance(getActivity());
                mTemplateManager = TemplateManager.getInstance(getActivity());
                mFileSystemJsonManager = FileSystemJsonManager
                        .getInstance(getActivity());
                mUrlManager = UrlManager.getInstance(getActivity());
                mUserSettingsManager = UserSettingManager
                        .getInstance(getActivity());
                UserSettings userSettings = mUserSettingsManager
                        .getUserSettings();
                Bundle bundle = getArguments();
                // hideToolbar is stored as a string. Boolean.valueOf yields true only for "true"
                // in any letter case; null or any other text gives false.
                mOriginalUrl = bundle.getString("url_from_webviewHelper");
                mIsLoadSearchUrl = bundle.getBoolean("load_search_url");
                mHideToolbar = Boolean.valueOf(bundle.getString("hideToolbar"));

                HashMap<String, ArrayList<WebviewDto>> allMergedTemplates =
                        MergerManager.getInstance(getActivity()).mAllMergedTemplates;

                // Search results come from the search merger; every other page list comes from the
                // merged templates keyed by the original url.
                // A retained instance keeps the search pages it has.
                if (mIsLoadSearchUrl) {
                    if (mUrls.size() == 0) {
                        mUrls.addAll(SearchHtmlJSONMerger.getInstance(getActivity()).getMergedTemplate());
                    }
                } else {
                    if (mUrls.size() == 0) {
                        ArrayList<WebviewDto> mergedTemplateList = allMergedTemplates.get(mOriginalUrl);
                        mUrls.addAll(mergedTemplateList);

                    } else if (mOriginalUrl.equals(PreferencesManager.instance(getActivity()).getOriginalHomePageUrl())) {
                        // When the home page is shown again on a retained instance, the old list
                        // is replaced by the current merged pages for that url.
                        mUrls.clear();
                        ArrayList<WebviewDto> mergedTemplateList = allMergedTemplates.get(mOriginalUrl);
                        mUrls.addAll(mergedTemplateList);

                    }
                }

                // Bundle.getInt returns 0 when article_id is absent.
                mSelectedPage = bundle.getInt("article_id");

                // extractFromBundle reads argument keys such as "json_id" and "page_name". These
                // differ from the keys parsed out of urls in extractFromBundleFromUrl.
                extractFromBundle(bundle);

                Log.d("TYPE", "TYPE : " + mTemplateType + "PAGE : " + mPageName);
                // Without a page name, the first page's template name is used when pages exist.
                // Otherwise FileSystemJsonManager supplies the zeroth template for the category,
                // provided the id is not "-1". Favorites keep an empty name.
                if (TextUtils.isEmpty(mPageName) && !"favorites".equals(mTemplateType)) {
                    if (mUrls != null && mUrls.size() > 0) {
                        mPageName = mUrls.get(0).templateName;
                    } else if (!mCategoriesJsonID.equals("-1") && mTemplateType != null)

                    {
                        mPageName = mFileSystemJsonManager.getZerothTemplate(Integer.valueOf(mCategoriesJsonID), mTemplateType, null, mArticleJsonID);
                    }
                }

                Log.d("TYPE", "PAGE : " + mPageName);

                // mTemplate is later read by the ad runnable to decide whether this page type
                // shows ads.
                mTemplate = mTemplateManager.getTemplateBy(mTemplateType, mPageName);

                // The resolved name is written back into the arguments before they go to the
                // adapter, so the adapter sees the same page name.
                bundle.putString("page_name", mPageName);
                mArticleJsonID = bundle.getString("article_jsonId");

                mTotalPages = bundle.getInt("total_pages");
                // The adapter receives mUrls itself, so later addItems calls and this field refer
                // to one list.
                mPagerAdapter = new ViewPagerAdapter(getActivity(), mUrls, mHandler, bundle, this);

                ViewPager.OnPageChangeListener listener = getPageChangedListener(mPagerAdapter);

                mViewPager.setOnPageChangeListener(listener);

                mViewPager.setAdapter(mPagerAdapter);

                // The starting page comes from the static
                // ArticleHTMLJSONMerger.mArticleFinalPosition, not from mSelectedPage.
                // smoothScroll is false, so no transition runs on open.
                mViewPager.setCurrentItem(ArticleHTMLJSONMerger.mArticleFinalPosition, false);

                mViewPager.setOffscreenPageLimit(userSettings.offScreenPageLimit);

                mViewPager.populate();
                // A transformer is attached only when there is more than one page, because a
                // single page cannot be swiped.
                if(mPagerAdapter.getCount() > 1) {
                    pageTransformer = TransitionFactory.getTransition(getActivity(), mRightPane);
                    mViewPager.setPageTransformer(true, pageTransformer);
                }

                // onPageSelected is called by hand so that the adapter's current item and
                // mCurrentPage match the starting position. On a new instance mCurrentPage is -1,
                // so this call reports no swipe.
                listener.onPageSelected(ArticleHTMLJSONMerger.mArticleFinalPosition);

                //To set the view pager indicator if its needed
                if (userSettings.pageCountInfo != null && userSettings.pageCountInfo.countType.equalsIgnoreCase("1")) {
                    // The dot indicator is added only when pageCountInfo.countType equals "1",
                    // ignoring letter case. It is pinned to the bottom of the pager's parent.
                    mDotIndicator = new CirclePageIndicator(getActivity());
                    ((ViewGroup) mViewPager.getParent()).addView(mDotIndicator, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
                    mDotIndicator.setViewPager(mViewPager);
                    // the indicator takes the pager's listener and passes each event on to it
                    mDotIndicator.setOnPageChangeListener(listener);
                }

                // The need for incremental data is evaluated first, then any running apps-url
                // timer is replaced by a new one.
                setIncrementalFetch();
                resetTheTimer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * If the strip is already visible, the delay is adMob.initialDelay; otherwise it is
     * refreshDelay. Without adMob settings the default of 2000 ms is kept. Removing the pending
     * runnable first restarts the countdown, so repeated calls leave exactly one scheduled run.
     */
    public void checkAndDisplayAdmob() {
        boolean isLaunch = mAdsLayout.getVisibility() == View.VISIBLE;

        UserSettingManager userSettingManager = UserSettingManager.getInstance(getActivity());
        UserSettings userSettings = userSettingManager.getUserSettings();
        int delayTime = 2000;
        try {
            if (userSettings != null && userSettings.adMob != null) {
                if (isLaunch) {
                    delayTime = userSettings.adMob.initialDelay;
                } else {
                    delayTime = userSettings.adMob.refreshDelay;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        getAdHandler().removeCallbacks(getAdRunnable());
        getAdHandler().postDelayed(getAdRunnable(), delayTime);
    }

    private Handler getAdHandler() {
        // new Handler() binds to the Looper of the thread making the first call, so that call must
        // come from a thread with a Looper, normally the main thread.
        bannerAdHandler = bannerAdHandler == null ? new Handler() : bannerAdHandler;
        return bannerAdHandler;
    }


    private Runnable getAdRunnable() {
        // The same Runnable instance is reused on every call. This is required so that
        // removeCallbacks in checkAndDisplayAdmob matches the one already posted.
        bannerAdRunnable = bannerAdRunnable == null ? new Runnable() {

            @Override
            public void run() {
                try {
                    // If the current template turns ads off, the strip is hidden. Otherwise the
                    // work is posted to the strip's own queue, which rebuilds an ad view that
                    // exists but is not shown, or else creates or reloads one.
                    if (mTemplate != null && mTemplate.setting != null && !mTemplate.setting.displayAd) {
                        mAdsLayout.setVisibility(View.GONE);
                    } else {
                        mAdsLayout.post(new Runnable() {

                            @Override
                            public void run() {
                                if (mAdView != null && !mAdView.isShown()) {
                                    resetBannerAds();
                                } else {
                                    initAdmobBannerAds();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } : bannerAdRunnable;
        return bannerAdRunnable;
    }

    private void initializeAndStartTimer() {
        // The timer starts only when appsurlFinishTimeout.enabled is the text "true". timeoutInSec
        // is converted from seconds to milliseconds, so "15" gives a 15000 ms timer ticking every
        // 1000 ms. The timer is bound to the webview that is current at that moment.
        if (getActivity() != null && Boolean.valueOf(UserSettingManager.getInstance(getActivity()).getUserSettings().appsurlFinishTimeout.enabled)) {
            String skipCustomFinishInSec = UserSettingManager.getInstance(getActivity()).getUserSettings().appsurlFinishTimeout.timeoutInSec;
            long timeoutInSec = Long.parseLong(skipCustomFinishInSec);

            mAppsUrlTimer = new AppsUrlTimer(getActivity(), mHandler, timeoutInSec * 1000, 1000, getMainWebView());
            mAppsUrlTimer.start();
        }
    }

    /**
     * Sets the member variables from a bundle holding the params of a url.
     *
     * @param bundle
     */
    public void extractFromBundleFromUrl(Bundle bundle) {
        // Keys here come from Utility.parseUrl and differ from the argument keys read in
        // extractFromBundle. A key missing from the url overwrites its field with null.
        mCategoriesJsonID = bundle.getString("jsonId");
        mPageName = bundle.getString("pageName");
        mTemplateType = bundle.getString("templateType");
        mArticleJsonID = bundle.getString("article_jsonId");
        // a json id other than -1 without a page name takes the template
        // name of the current page
        if (mCategoriesJsonID != null && !mCategoriesJsonID.equals("-1")
                && TextUtils.isEmpty(mPageName)) {
            // The template name is taken from the WebviewDto tagged on the current webview, so it
            // depends on which page is showing.
            mPageName = getCurDto().templateName;
        }
        mHideToolbar = Boolean.valueOf(bundle.getString("hideToolbar"));
    }

    private void extractFromBundle(Bundle bundle) {
        // These are the argument keys set by whoever built the fragment's bundle.
        mCategoriesJsonID = bundle.getString("json_id");
        mPageName = bundle.getString("page_name");
        mTemplateType = bundle.getString("templateType");
        mArticleJsonID = bundle.getString("article_jsonId");
    }

    private void setIncrementalFetch() {
        // Counts come from the activity's MergerManager rather than mMergerManager. The categories
        // check below uses the activity's mTemplateType, not this fragment's.
        mTotalRecords = ((GarlalixCruzActivity) getActivity()).mMergerManager.getTotalRecordsCount(mTemplateType);
        mAvailableRecords = ((GarlalixCruzActivity) getActivity()).mMergerManager.getAvailableRecordsCount(mTemplateType);

        // if its categories template then we are thinking Incremental fetch is
        // always true
        if ("categories".equalsIgnoreCase(((GarlalixCruzActivity) getActivity()).mTemplateType)) {
            mIncrementalFetchRequired = true;
        } else if (getActivity() != null) {
            mUserSettingsManager = UserSettingManager
                    .getInstance(getActivity());
            UserSettings userSettings = mUserSettingsManager
                    .getUserSettings();
            if (userSettings != null && userSettings.maxArticles != null) {
                // For example, total 50, available 20 and maxArticles "40" require a fetch.
                // Available 40 reaches the cap and does not, and total 20 with available 20 does
                // not either. Without a maxArticles setting, the flag keeps its previous value.
                int maxNumArticles = Integer.valueOf(userSettings.maxArticles);

                if (mTotalRecords > mAvailableRecords
                        && mAvailableRecords < maxNumArticles) {
                    mIncrementalFetchRequired = true;
                } else {
                    mIncrementalFetchRequired = false;
                }
            }
        }
    }

    public void sendRequestForIncrementalFetch(int sizeFromTemplate) {
        // The size is stored even when no request starts, so a later addIncrementalData call still
        // uses it.
        incrementalFetchCount = sizeFromTemplate;
        if (!mIncrementalFetchRunning) {
            if (Utility.isNetworkAvailable(getActivity())) {
                // The count checks and the fetch call run on a new background thread. The
                // "everything already local" branch therefore also calls addIncrementalData off
                // the main thread.
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {

                        UserSettingManager userSettingManager = UserSettingManager.getInstance(getActivity());
                        UserSettings userSettings = userSettingManager.getUserSettings();
                        if (userSettings != null && userSettings.maxArticles != null) {
                            if (mFileSystemJsonManager == null && getActivity() != null) {
                                mFileSystemJsonManager = FileSystemJsonManager.getInstance(getActivity());
                            }
                            // The device count is the length of the cached category array for
                            // mCategoriesJsonID. It is compared with mTotalRecords and with the
                            // maxArticles cap.
                            int numberOfArticlesPresentOnDevice = mFileSystemJsonManager.getCategoryJSONByCatID(mFileSystemJsonManager.getJsonArray(), mCategoriesJsonID).length();
                            mAvailableRecords = ((GarlalixCruzActivity) getActivity()).mMergerManager.getAvailableRecordsCount(mTemplateType);

                            int currentlyAvailableRecordCount = mMergerManager.getCurrentlyavailableRecordCount();

                            int maxNumArticles = Integer.valueOf(userSettings.maxArticles);

                            // With no available records, only the loading dialog is closed. If the
                            // device holds fewer than both the total and the cap, a network fetch
                            // starts; for example, total 60, device 30 and cap 50 fetch, while
                            // device 50 goes to the local branch.
                            if (mAvailableRecords == 0) {
                                Utility.dissmissLoadingDialog();
                            } else if (numberOfArticlesPresentOnDevice < mTotalRecords
                                    && numberOfArticlesPresentOnDevice < maxNumArticles) {

                                // The result comes back through the shared static handler.
                                // currentlyAvailableRecordCount and maxNumArticles let
                                // FileSystemJsonManager size the next batch.
                                mFileSystemJsonManager.incrementalFetch(getActivity(), mHandler, mCategoriesJsonID,
                                        currentlyAvailableRecordCount, maxNumArticles, null);

                                // The running flag is set only after the fetch has been started,
                                // inside the background thread.
                                mIncrementalFetchRunning = true;
                            } else {
                                // only while the fragment is still added
                                if (isAdded()) {
                                    Utility.dissmissLoadingDialog();
                                    // Setting -1 makes addIncrementalData pass the whole cached
                                    // array rather than a slice.
                                    incrementalFetchCount = -1;
                                    addIncrementalData();
                                }
                            }
                        }
                    }
                });
                thread.start();
            }
        }
    }

    private MergerManager.MergeListener getIncrementalMergerListener() {
        // When a merge finishes, the new pages are appended and the running flag is cleared. The
        // available count and mTotalPages are then refreshed and setIncrementalFetch decides again
        // whether more data is needed. A merge failure changes nothing.
        MergerManager.MergeListener listener = new MergerManager.MergeListener() {

            @Override
            public void onMergeFinished(int pageType, List<WebviewDto> updatedList) {
                updateViewPagerAdapter(updatedList);
                mIncrementalFetchRunning = false;
                if (getActivity() != null) {
                    mAvailableRecords = ((GarlalixCruzActivity) getActivity()).mMergerManager.getAvailableRecordsCount(mTemplateType);
                    mTotalPages = mPagerAdapter.getCount();
                    setIncrementalFetch();
                }
            }

            @Override
            public void onMergeFaild(String msg) {

            }
        };
        return listener;
    }

    public void updateViewPagerAdapter(List<WebviewDto> updatedList, boolean append) {
        // The list is cast to ArrayList, so callers must pass an actual ArrayList or a
        // ClassCastException is thrown. notifyDataSetChanged makes the pager read the new count.
        mPagerAdapter.addItems((ArrayList<WebviewDto>) updatedList, append);
        mPagerAdapter.notifyDataSetChanged();
    }

    public void updateViewPagerAdapter(List<WebviewDto> updatedList) {
        // This one-argument form always appends.
        updateViewPagerAdapter(updatedList, true);
    }

    public void addIncrementalData() {
        // A category id other than "-1" without a page name resolves the page name to the
        // category's zeroth template.
        if (!mCategoriesJsonID.equals("-1")
                && TextUtils.isEmpty(mPageName)) {
            mPageName = mFileSystemJsonManager
                    .getZerothTemplate(Integer.valueOf(mCategoriesJsonID), mTemplateType, null, mArticleJsonID);
        }

        // Category id "0" skips all the merging below, as does a finishing activity.
        if (!mCategoriesJsonID.equals("0")
                && getActivity() != null && !getActivity().isFinishing()) {
            if (mFileSystemJsonManager == null && getActivity() != null) {
                mFileSystemJsonManager = FileSystemJsonManager.getInstance(getActivity());
            }
            // The merge JSON for the category is read from the model's cached array. Its full
            // length is recorded as the currently available count before any slicing.
            JSONObject jsonObject = mFileSystemJsonManager.getJsonDataForMerging(ModelFactory.getModelInstance(getActivity()).getJsonArray(), mCategoriesJsonID, true);

            String js = null;
            try {
                JSONArray jsonArray = jsonObject.getJSONArray(mCategoriesJsonID);
                mMergerManager.setCurrentlyAvailableRecordsCount(jsonArray.length());
                JSONArray modifiedJsonArray = new JSONArray();
                // The slice keeps the first mAvailableRecords plus incrementalFetchCount entries,
                // so available 20 with a fetch of 20 copies indices 0 to 39. If the cached array
                // is shorter, jsonArray.get throws JSONException, which is caught, and no callback
                // runs.
                if (incrementalFetchCount != -1) {
                    for (int i = 0; i < (mAvailableRecords + incrementalFetchCount); i++) {
                        modifiedJsonArray.put(jsonArray.get(i));
                    }
                } else {
                    modifiedJsonArray = jsonArray;
                }
                if (modifiedJsonArray != null) {
                    mObjectsSuppliedToTemplate = modifiedJsonArray.length();
                    Log.d(TAG, "Objects count supplied after refresh : " + mObjectsSuppliedToTemplate);
                    mMergerManager.setAvailableRecordsCount(mTemplateType, modifiedJsonArray.length());
                }

                // Non-paging templates receive JSON through the page callback: categories get the
                // full array, while articles and article get the slice. Paging templates instead
                // ask MergerManager to build more pages, which getIncrementalMergerListener
                // appends.
                if (mTemplateType.equalsIgnoreCase("categories")) {
                    LinkedHashMap<String, Template> categoriesTemplates = mTemplateManager.getCategoriesTemplates();
                    Template template = categoriesTemplates.get(mPageName);
                    if (!template.setting.isPaging) {
                        js = jsonArray.toString();
                    }
                } else if (mTemplateType.equalsIgnoreCase("articles")) {
                    LinkedHashMap<String, Template> articlesTemplates = mTemplateManager.getArticlesTemplates();
                    Template template = articlesTemplates.get(mPageName);
                    if (!template.setting.isPaging) {
                        js = modifiedJsonArray.toString();
                    } else {
                        // Page building starts after mAvailableRecords records and the adapter's
                        // current page count, so new pages follow the existing ones.
                        mMergerManager.createArticlesPages(mCategoriesJsonID, getIncrementalMergerListener(), mAvailableRecords, mPagerAdapter.getCount(), mPageName, mOriginalUrl);
                    }

                } else if (mTemplateType.equalsIgnoreCase("article")) {
                    LinkedHashMap<String, Template> articleTemplates = mTemplateManager.getArticleTemplates();
                    Template template = articleTemplates.get(mPageName);
                    if (!template.setting.isPaging) {
                        js = modifiedJsonArray.toString();
                    } else {

                        // Only the incremental listener updates the pager; the all-pages listener
                        // does nothing here.
                        mMergerManager.createArticlePages(mArticleJsonID, mCategoriesJsonID, mPagerAdapter.getCount(), getIncrementalMergerListener(), new MergerManager.MergeAllPagesListener() {

                            @Override
                            public void onMergingcomplete(int templatetype, List<WebviewDto> dtos) {

                            }
                        }, mOriginalUrl, mPageName, mIsFavoritesFragment, null);
                    }
                }
                // For paging templates js is still null at this point, and String.format renders
                // it as the text null inside the js_incremental_callback script, which still runs.
                js = String.format(getString(R.string.js_incremental_callback), js);
                Utility.executejavaScript(js, getMainWebView(), getActivity());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    public void loadTheUrlInRightPane(String url) {
        if (getActivity() != null) {
            // The given string is executed as JavaScript in the current page's webview, not loaded
            // as a url.
            Utility.executejavaScript(url, getMainWebView(), getActivity());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        mAdsLayout.removeAllViews();
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter and clearing child views lets the retained instance build a new
        // pager in the next onCreateView without the old page views.
        mViewPager.setAdapter(null);
        mViewPager.removeAllViews();

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Ad views are released and the optional task and timer are cancelled. An exception from
        // super.onDestroy is only printed.
        mAdsLayout.removeAllViews();

        if (mAdView != null) {
            mAdView.removeAllViews();
            mAdView.destroy();
            mAdView = null;
        }

        if (mfetchAllAsyncTask != null) {
            mfetchAllAsyncTask.cancel(false);
        }
        if (mAppsUrlTimer != null) {
            mAppsUrlTimer.cancel();
        }

        try {
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Object getTagAt(int position) {
        // Returns the tag of the page's PagerWebView, which ViewPagerAdapter.INTERSTITIAL marks
        // for interstitial pages. It returns null when the pager has no view at that position.
        View view = mViewPager.getViewAt(position);
        Object tag = null;
        if (view != null) {
            PagerWebView pagerWebView = (PagerWebView) view.findViewById(R.id.pagerWebView1);
            tag = pagerWebView.getTag();
        }

        return tag;
    }

    /**
     * This is a page change listener for view pager changes.
     *
     * @param adapter
     * @return OnPageChangeListener instance
     */
    private ViewPager.OnPageChangeListener getPageChangedListener(final ViewPagerAdapter adapter) {
        final GarlalixCruzActivity activity = (GarlalixCruzActivity) getActivity();
        ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
            // currentPage is the item at the last idle state. The three tags are captured when
            // state 1 arrives. w holds the screen width in pixels and stays -1 until then.
            int currentPage = 0;
            boolean scrollStart = false;
            Object currTag;
            Object nextTag;
            Object prevTag;
            int w = -1;

            @Override
            public void onPageSelected(int position) {
                // A swipe is reported only when the selection moves away from a page that was
                // already selected.
                if (mCurrentPage != position
                        && mCurrentPage != -1) {
                    ((GarlalixCruzActivity) getActivity()).reportPageSwipe();
                }
                Log.d("onPageSelected", "" + position);
                mCurrentPage = position;

                // Marking the adapter's current item makes getMainWebView return the new page.
                adapter.setCurrentItem(position);

                // Reaching the last page clears the activity's isClearWebview flag.
                if (adapter.getCount() - 1 == position) {
                    ((GarlalixCruzActivity) getActivity()).isClearWebview = false;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
                // position is the left page of the pair being drawn, so position equal to
                // currentPage means moving forward and a smaller position means moving back. With
                // w 1080 and offset 0.25, leaving an interstitial forward gives x = 1080 - 270 =
                // 810, and a next page that is interstitial gives -270.
                if (ViewPagerAdapter.INTERSTITIAL.equals(currTag) && currentPage == position) {
                    if (positionOffset != 0) {
                        activity.setXPosition(w - (w * positionOffset));
                        // Toolbars are shown again while an interstitial slides away.
                        activity.hideToolbars(false);
                    }
                } else if (currentPage > position && ViewPagerAdapter.INTERSTITIAL.equals(currTag)) {
                    if (positionOffset != 0) {
                        activity.setXPosition(-(w * positionOffset));
                        activity.hideToolbars(false);
                    }

                } else if (currentPage == position && ViewPagerAdapter.INTERSTITIAL.equals(nextTag)) {
                    activity.setXPosition(-(w * positionOffset));
                } else if (currentPage > position && ViewPagerAdapter.INTERSTITIAL.equals(prevTag)) {
                    activity.setXPosition(w - (w * positionOffset));
                }

                if (scrollStart) {
                    scrollStart = false;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Every state change parses the current page url into the template fields, so
                // mPageName and mTemplateType follow the visible page.
                if (mPagerAdapter.getCurrentPageUrl() != null) {
                    extractFromBundleFromUrl(Utility.parseUrl(getActivity(), mPagerAdapter.getCurrentPageUrl()));
                }
                // On state 1 the screen width and the tags around the current item are captured
                // for onPageScrolled. On state 0 currentPage is fixed, and the offset is reset to
                // 0 unless the settled page is an interstitial.
                if (state == 1) {

                    DisplayMetrics dm = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                    w = dm.widthPixels;

                    currTag = getTagAt(mViewPager.getCurrentItem());
                    nextTag = getTagAt(mViewPager.getCurrentItem() + 1);
                    prevTag = getTagAt(mViewPager.getCurrentItem() - 1);

                } else if (state == 0) {
                    scrollStart = true;
                    currentPage = mViewPager.getCurrentItem();
                    if (!ViewPagerAdapter.INTERSTITIAL.equals(getTagAt(mViewPager.getCurrentItem()))) {
                        activity.setXPosition(0);
                    }
                }

                // Toolbars are only ever hidden here. They are hidden when the url asked for it or
                // when the current template's setting does, and are never shown again from this
                // listener.
                if (mHideToolbar) {
                    ((GarlalixCruzActivity) getActivity()).hideToolbars(true);
                } else {
                    Template template = TemplateManager.getInstance(getActivity()).getTemplateBy(mTemplateType, mPageName);
                    if (template != null && template.setting != null) {
                        if (template.setting.hideToolbar) {
                            ((GarlalixCruzActivity) getActivity()).hideToolbars(true);
                        }
                    }
                }

                Log.d("onPageScrollStateChanged", "" + state);
            }
        };
        return listener;
    }

    /**
     * Asks the host for 20 more records only when a fetch is needed, this is not the favorites
     * fragment, the last swipe went RIGHT, the template is neither articles nor categories, and
     * the last page is current. A loading dialog is shown right after the message is sent.
     */
    private void fetchIncrementalForSwipe(ViewPagerAdapter adapter,
                                          GarlalixCruzActivity activity) {
        // once swiping is done check for last page
        if (mIncrementalFetchRequired && !mIsFavoritesFragment) {

            // checking whether incremental is really required
            // if we reached last record at swipe then only request server for
            // incremental data
            if (WebViewPager.getLastScrollDirection() == WebViewPager.RIGHT
                    && !mTemplateType.equalsIgnoreCase("articles")
                    && !mTemplateType.equalsIgnoreCase("categories")
                    && (adapter.getCount() - 1) == mCurrentPage) {
                Message incrementalMessage = new Message();
                incrementalMessage.what = INCREMENTAL_FETCH;
                Bundle extras = new Bundle();
                extras.putBoolean(NO_ALERT, true);
                extras.putInt("fetch_size",
                        20);
                incrementalMessage.setData(extras);
                mHandler.sendMessage(incrementalMessage);
                Utility.displayDialog(activity);
            }
        }
    }

    public void handleAppsUrlDownload(String appsUrl) {
        // The order matters because the template fields must be parsed from the url before
        // loadSectionDataFromCache reads mCategoriesJsonID.
        mIsloadingAppsUrlDownload = true;

        extractFromBundleFromUrl(Utility.parseUrl(getActivity(), appsUrl));

        processWebviewHelperMsg(appsUrl);
        mIsLoading = false;
        sPreviousCategoryUrl = null;

        ((GarlalixCruzActivity) getActivity()).loadSectionDataFromCache(mCategoriesJsonID);
    }

    @Override
    public void OnPageLoad() {

    }

    public void handlefavorites() {
        // The script is built from js_add_favorite and the activity's unique id. When no favorites
        // cache exists yet, a DISPLAY_FAVORITES message with "favourite" true is also sent so the
        // host stores favorites data.
        String js = getActivity().getString(R.string.js_add_favorite, GarlalixCruzActivity.uniqueId);
        Log.d(TAG, js);
        Utility.executejavaScript(js, getMainWebView(), getActivity());

        if (!FavoriteHtmlJsonManager.getInstance(getActivity()).isFavoriteCacheExists()) {
            Message favMsg = new Message();
            Bundle favMsgBdl = new Bundle();
            favMsg.what = DISPLAY_FAVORITES;
            favMsgBdl.putBoolean("favourite", true);
            favMsg.setData(favMsgBdl);
            mHandler.sendMessage(favMsg);
            Log.d(TAG, "1> STORING FAV DATA AS NO FAV DATA EXISTS");
        }
    }

    public void removefavorites(boolean hasItemId, String itemId) {
        String js = null;
        // With an item id, the script also carries the UrlManager net id and that item id; without
        // one, only the unique id is used.
        if (hasItemId) {
            js = getActivity().getString(R.string.js_remove_favorite_item_id, UrlManager.getInstance(getActivity()).getNetId(), itemId, GarlalixCruzActivity.uniqueId);
        } else {
            js = getActivity().getString(R.string.js_remove_favorite, GarlalixCruzActivity.uniqueId);
        }
        Log.d(TAG, js);
        Utility.executejavaScript(js, getMainWebView(), getActivity());
    }

    public void handleDeviceInfo(String url) {
        String js = null;
        // With a url, the device info is passed to the device-info callback together with that
        // url. Without one, it goes to the incremental callback. Nothing runs when no page webview
        // exists.
        if (url != null) {
            js = getActivity().getString(R.string.js_deviceinfo_callback, url, Utility.getDeviceInfo(getActivity()).toString());
        } else {
            js = getActivity().getString(R.string.js_incremental_callback, Utility.getDeviceInfo(getActivity()).toString());
        }


        android.util.Log.d(TAG, "favoriteJsonString : " + js);
        Log.d("SWIPE", "Handle Device Info called");
        if (getMainWebView() != null) {
            Utility.executejavaScript(js, getMainWebView(), getActivity());
        }
    }

    public static void callCallbackOnBackShow(Activity activity, String url) {
        // Static overloads let callers without a fragment reference reach the current page. They
        // locate the fragment through the activity's mPagerFragment.
        callCallbackOnBackShow(activity, url, null);
    }

    /**
     * The webview is taken from the activity held by FileSystemJsonManager, which must be a
     * GarlalixCruzActivity. Every exception is only printed.
     */
    public static void callCallbackOnBackShow(Activity activity, String url, Map generalMap) {


        // The target activity is taken from FileSystemJsonManager's weak reference, not from the
        // argument, so the callback reaches whichever activity that manager currently holds.
        FileSystemJsonManager fm = FileSystemJsonManager.getInstance(activity);
        try {
            Activity act = fm.mActivity.get();

            if (act instanceof GarlalixCruzActivity) {

                // With a null url, new URL throws MalformedURLException inside
                // getParametersFromUrl, which returns "{}", so jsonObject starts empty.
                JSONObject jsonObject = new JSONObject(getParametersFromUrl(url));

                // Map entries are merged into the url parameters through Utility.mergeJsonObjects.
                // A JSONException here is printed and the url parameters are used alone.
                if (generalMap != null) {
                    try {
                        JSONObject jsonObject2 = new JSONObject(generalMap);
                        jsonObject = Utility.mergeJsonObjects(jsonObject, jsonObject2);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }


                // getParametersFromUrl always returns a Gson string and never null, so only a null
                // url selects the callback without parameters.
                if (url != null && getParametersFromUrl(url) != null) {
                    Utility.executejavaScript(activity.getString(R.string.js_cache_clean_callback_with_url_params, jsonObject.toString()), ((GarlalixCruzActivity) act).mPagerFragment.getMainWebView(), act);

                } else {
                    Utility.executejavaScript(activity.getString(R.string.js_cache_clean_callback), ((GarlalixCruzActivity) act).mPagerFragment.getMainWebView(), act);

                }


            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public static void callCallbackOnBackShow(Activity activity) {
        callCallbackOnBackShow(activity, null);
    }

    public static String getParametersFromUrl(String url) {
        // The query string is parsed with Utility.parseUrl and serialised by Gson. A malformed url
        // or an encoding failure leaves the map empty and gives "{}". Key order follows HashMap
        // iteration.
        Gson gson = new Gson();
        Map<String, String> queryParams = new HashMap<String, String>();

        try {
            URL actualUrl = new URL(url);
            queryParams = Utility.parseUrl(actualUrl.getQuery());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return gson.toJson(queryParams);

    }


    @Override
    public void onResume() {
        super.onResume();

        // Managers are fetched again if onActivityCreated did not set them, for example when the
        // activity was finishing at that time.
        if (mFileSystemJsonManager == null) {
            mFileSystemJsonManager = FileSystemJsonManager
                    .getInstance(getActivity());
        }

        if (mMergerManager == null) {
            mMergerManager = MergerManager.getInstance(getActivity());
        }

        if (mTemplateManager == null) {
            mTemplateManager = TemplateManager.getInstance(getActivity());
        }

        // Webviews are resumed here and paused in onPause, so the pages' timers and scripts follow
        // the fragment's visibility.
        Utility.resumeWebViews(mViewPager);
    }

    public void processWebviewHelperMsg(String appsUrl) {
    }

    public void loadHomePageurlInRightWebview(String appsUrl) {

        // Only the template fields are updated from the url before processWebviewHelperMsg is
        // called; the pager itself is not changed.
        extractFromBundleFromUrl(Utility.parseUrl(getActivity(), appsUrl));

        processWebviewHelperMsg(appsUrl);

    }

    public void handlePdf(Bundle bundle) {
        // A current webview carrying a WebviewDto tag is required. The JSON comes from jsonData,
        // falling back to mergedTemplateData.
        mPdfUrl = bundle.getString("original_url");
        WebviewDto webviewDto = (WebviewDto) getMainWebView().getTag(R.string.json_data);
        String json = webviewDto.jsonData;
        if (TextUtils.isEmpty(json)) {
            json = webviewDto.mergedTemplateData;
        }

        Localization localization = LocalizationFactory.getInstance(getActivity());

        // Without any JSON, a non-cancellable localised dialog explains that no PDF can be made.
        // Otherwise PdfWebviewActivity receives the JSON, the original url and the page's template
        // name.
        if (TextUtils.isEmpty(json)) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(
                            localization.getString(R.string.pdf_dialog_title))
                    .setMessage(
                            localization.getString(R.string.not_creating_pdf_msg))
                    .setPositiveButton(
                            localization.getString(R.string.ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            }).setCancelable(false)
                    .create();
            dialog.show();
        } else {
            Log.d(TAG, json);
            Intent intent = new Intent(getActivity(), PdfWebviewActivity.class);
            intent.putExtra(JSON_DATA, json);
            intent.putExtra(PDF_URL, mPdfUrl);
            intent.putExtra(PREVIOUS_TEMPLATE_NAME, webviewDto.templateName);
            getActivity().startActivity(intent);
        }
    }

    private void resetTheTimer() {
        // Cancelling before starting ensures only one apps-url timer runs at a time.
        if (mAppsUrlTimer != null) {
            mAppsUrlTimer.cancel();
        }
        initializeAndStartTimer();
    }

    /**
     * Returns the index of the given url in mUrls, or -1 if it is not there.
     */
    public int getUrlPosition(String appsUrl) {
        // Matching ignores letter case and the first match wins; for example, two pages with the
        // same url always return the lower index.
        int position = -1;
        for (int i = 0; i < mUrls.size(); i++) {
            if (mUrls.get(i).url
                    .equalsIgnoreCase(appsUrl)) {
                return i;
            }

        }
        return position;
    }

    public WebviewDto getCurDto() {
        // Returns null when there is no current webview, when it has no tag, or when the tag is
        // not a WebviewDto, since the cast failure is swallowed.
        if (getMainWebView() != null && getMainWebView().getTag(R.string.json_data) != null) {
            try {
                return (WebviewDto) getMainWebView().getTag(R.string.json_data);
            } catch (Exception ex) {

            }

        }
        return null;
    }

    public void cancelTimers() {

        // WebViewHelper.sPageStarted is cleared along with the timer. Setting the timer to null
        // stops resetTheTimer and onDestroy from cancelling it again.
        if (mAppsUrlTimer != null) {
            mAppsUrlTimer.cancel();
            WebViewHelper.sPageStarted = false;
            mAppsUrlTimer = null;
        }

    }

    public void slide(final WebviewDto dto) {

        // The adapter's slide runs 50 ms later on the pager's message queue, which is the UI
        // thread.
        mViewPager.postDelayed(new Runnable() {

            @Override
            public void run() {
                mPagerAdapter.slide(dto);
            }
        }, 50);

    }

    public WebViewPager getViewPager() {
        return mViewPager;
    }

    public void setViewPager(WebViewPager viewPager) {
        this.mViewPager = viewPager;
    }

    public void scrollTo(int position) {

        // If the target page already has a view, the pager scrolls to it smoothly. Otherwise the
        // adapter's scrollToPage is left to bring that page in.
        View view = mViewPager.getViewAt(position);
        if (view != null) {
            mViewPager.setCurrentItem(position, true);
        } else {
            mPagerAdapter.scrollToPage(mViewPager, position);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing mirrors onResume, so hidden pages stop their webview activity.
        Utility.pauseWebViews(mViewPager);
    }

    public void updateOtherPages() {
        // This is a no-op until onActivityCreated has created the adapter.
        if (mPagerAdapter != null) {
            mPagerAdapter.updateOtherPages();
        }
    }

}
