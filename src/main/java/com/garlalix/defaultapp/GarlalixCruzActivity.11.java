package com.garlalix.defaultapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;
import com.garlalix.ads.InterstitialAd;
import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.analytics.dto.AnalyticsInfo;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.customview.SlidingPanel;
import com.garlalix.defaultapp.dto.RefreshParams;
import com.garlalix.defaultapp.dto.SectionSetting;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.io.ArticleHTMLJSONMerger;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.io.SectionHTMLJSONMerger;
import com.garlalix.defaultapp.json.dto.SwipeCategoryInfo;
import com.garlalix.defaultapp.manager.CacheManager;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.manager.DownloadManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.MergerManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.manager.UrlManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.ui.PagerFragment;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.localization.Localization;
import com.google.gson.Gson;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

/**
 * Most state is static, so it is shared by every instance of this activity and outlives any one of
 * them.
 */
@SuppressLint("NewApi")
public class GarlalixCruzActivity extends BaseActivity implements Constants.HandlerConstants, Constants.BundleKeys, View.OnClickListener,
        Constants.JsonFileWritingState, Constants.IntentFilterKeys
{

    private static final String TAG = GarlalixCruzActivity.class.getSimpleName();

    public static PreferencesManager mPreferencesManager;
    public static boolean           mIsFirstLaunch       = true;
    public static boolean           mBackPressed;
    public static SlidingPanel      mRootLayout;
    public static boolean           sConsumeEvent        = true;
    public static boolean           mFromWorkspace       = false;
    public static SlidingDrawer     mSlidingDrawer       = null;
    public static LinearLayout      mWSTabMenuPopover    = null;
    public static boolean           mIsTabPopOverVisible = false;
    public static String            mNetID;
    // for deeplinking
    public static boolean           mIsDeeplinking       = false;
    public static String            mDeeplinkingURL      = null;
    public boolean                  mIsRefreshed         = false;

    public PagerWebView             mLefteMenu           = null;
    /**
     * Milliseconds during which sConsumeEvent stays true after startTimestampTimer.
     */
    private int              timeStampRequestTimeout = 2500;
    private long             timeStampRequestStartTime = 0;
    private int                     currentHandlerMsgID;
    private Bundle                  currentHandlerMsgBundle;
    private boolean                 mIsFavoriteCall;

    public DownloadManager          mDownloadManager;
    public MergerManager            mMergerManager;

    public PagerFragment            mPagerFragment;
    private Localization            mLocalization;
    private RefreshParams           mRefreshParams;

    /**
     * Set when the instance is created. resetSessionTime moves it.
     */
    long                            mSessionStartTime    = System.currentTimeMillis();
    private String                  lastContextUrl       = null;
    private boolean                 mEnableType2Refresh  = false;
    private boolean                 mIsDownloadTimestampCalled = false;

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        // Intent data takes precedence over extras, so a deep link intent never triggers the push
        // refresh.
        if (intent.getData() != null)
        {
            checkForDeeplink(intent);
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // A deep link restarts the flow as a first launch.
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
            boolean isPushMessageRecieved = extras.getBoolean("PUSH_MESSAGE", false);
            // The flag is set before the download starts, so a second push extra does not start
            // another timestamp download while this instance holds the flag.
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
        super.finish();
        // The fade transition applies only when the activity was opened from the workspace.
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
                    // The background-to-foreground callback fires only when the app returns to
                    // this same activity, outside a deep link, and after sConsumeEvent has been
                    // released.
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

    private void startTimestampTimer()
    {
        // sConsumeEvent stays true for timeStampRequestTimeout ms (2500) and then turns false. The
        // Handler binds to the calling thread's Looper, so this must be called from a thread that
        // has one.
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
            // Compared ignoring case against the stored original home page URL.
            isHomePage = mPagerFragment.getCurDto().url.equalsIgnoreCase(PreferencesManager.instance(this).getOriginalHomePageUrl());
        }
        return isHomePage;
    }

    @Override
    protected void onPause()
    {
        if (AnalyticsFactory.getAnalyticsInstance() != null) {
            // Session statistics are reported before super.onPause.
            AnalyticsFactory.getAnalyticsInstance().reportSessionStatistics(getSessionTime(), false);
            AnalyticsFactory.getAnalyticsInstance().onPause();
        }
        if (BaseActivity.IS_TABLET)
        {
            if (GarlalixCruzActivity.mIsTabPopOverVisible)
            {
                // The popover is expected to exist whenever it is marked visible.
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
        if (!Utility.isNetworkAvailable(GarlalixCruzActivity.this))
        {
            Utility.displayBadNetworkAlert(GarlalixCruzActivity.this, new DialogInterface.OnClickListener()
            {

                public void onClick(DialogInterface dialog, int which)
                {
                    // Each click checks the network again, and the dialog reappears until the
                    // network is available.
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
        if (!Utility.isNetworkAvailable(GarlalixCruzActivity.this) || HttpTask.isBadNetwork)
        {
            // The flag is cleared before the dialog is shown, so a retry with the network up
            // proceeds unless a new request marks the network bad again.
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
                    // Cancelling releases sConsumeEvent only when fragments are on the back stack.
                    // Otherwise it stays as it was.
                    if(getSupportFragmentManager().getBackStackEntryCount() > 0)
                        sConsumeEvent = false;
                }

            });
            alert.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    // Acting only on an uncancelled ACTION_UP cancels the dialog once per back
                    // press. setCancelable(false) blocks the default back handling.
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
            // Precedence is total refresh, then refresh, then the interrupted favorite call, then
            // the normal start flow.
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
        // Any other id does nothing.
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
        // Integer division truncates, so 2999 ms gives 2 seconds.
        return (System.currentTimeMillis() - mSessionStartTime) / 1000;
    }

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
                    // For 5041 the merged HTML goes back to the caller under "data" and the left
                    // menu is not touched. Every other message loads the page, and the message is
                    // delivered 1000 ms after the load call.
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

    public void loadSectionDataFromCache(final String catid)
    {
        // The previous section URL is set on the calling thread before the merge starts.
        PagerFragment.mPreviousSectionUrl = ConfigurationManager.getBaseAppUrl(this) + getString(R.string.section_template_url, UrlManager.getInstance(this).getNetId(), catid);
        new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... params) {
                TemplateManager templateManager = TemplateManager.getInstance(GarlalixCruzActivity.this);
                // Called for its side effect only; the return value is ignored.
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

    private void handleOkResponse()
    {
        Log.d(TAG, "handleOkResponse");
        if (currentHandlerMsgID == 4010)
            doType0OrType1Refresh(currentHandlerMsgBundle);
    }

    public void restoreCacheBackup()
    {
        // The base directory is deleted first so the backup can be renamed into its place. If the
        // rename fails, the base directory stays deleted, and the status is only logged.
        FileManager.deleteBaseDirectory(this);
        File dir = FileManager.getBaseDirectory(this);
        File backupDir = FileManager.getBackupDirectory(this);
        boolean status = backupDir.renameTo(dir);
        Log.d(TAG, "restoreCacheBackup status is:" + status);
    }

    public void startRestore()
    {

        if (getSupportFragmentManager().getBackStackEntryCount() != 0)
        {
            // 1 = pop inclusive: clears the whole back stack
            getSupportFragmentManager().popBackStackImmediate(null, 1);
            // The popped fragment is dropped so later calls do not use it.
            mPagerFragment = null;
            mRootLayout.setBackgroundColor(Color.WHITE);
        }
        CacheManager cacheManager = new CacheManager();
        cacheManager.restoreCache(mHandler, null, null, UserSettingManager.getInstance(this), null, null);
    }

    public void setSectionContext(String context)
    {
        // A context of two characters or fewer, such as "{}", is not passed to the left menu.
        if (context.length() > 2)
        {
            String js = getString(R.string.js_set_context, context);
            Log.d("getContext", "loadurl via js : " + js);
            Utility.executejavaScript(js, mLefteMenu, this);
        }
    }

    public void setContext(String context, PagerWebView webView)
    {
        try
        {
            WebviewDto dto = (WebviewDto) webView.getTag(R.string.json_data);
            if (dto != null)
            {
                // Runs only when the page URL differs from the last one handled. The same URL
                // reported twice skips every step below. lastContextUrl starts as null, so the
                // first page with a URL always runs.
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
        // Assumes a template exists for dto.templateName.
        mRootLayout.setHandleTouch(template.setting.allowRightPanning);
    }

    public void updateOrientationSupport(WebviewDto dto)
    {
        if (getResources().getBoolean(R.bool.forced_interface_orientation)) {
            SectionSetting sectionSetting = Utility.getSectionSettings(dto.mergedTemplateData);
            if (sectionSetting.orientation != null && sectionSetting.orientation.allowedOrientations != null) {
                int k = sectionSetting.orientation.allowedOrientations.size();
                // Two allowed orientations pass an empty string and one passes that orientation.
                // With no orientation setting the no-argument form is used. A list of size 0 or
                // more than 2 leaves the orientation unchanged.
                if (k == 2) {
                    String orientation = "";
                    mDownloadManager.setOrientation(orientation);
                } else if (k == 1) {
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
        // Deep link query parameters go into the first page reported after the deep link. They are
        // then cleared so later pages do not carry them.
        if (mDeeplinkParams != null && dto.analyticsInfo.getParams() != null)
        {
            dto.analyticsInfo.getParams().putAll(mDeeplinkParams);
            mDeeplinkParams = null;
        }
    }

    private Map<String, String> mDeeplinkParams;
    /**
     * Uri.getQueryParameter returns the first value, so repeated keys keep only their first value.
     */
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
        try
        {
            JSONObject object = new JSONObject(context);
            if (mMergerManager.mArticleHTMLJSONMerger == null)
            {
                mMergerManager.mArticleHTMLJSONMerger = new ArticleHTMLJSONMerger(this);
            }
            // Both settings fall back to null when the key is absent, so values from the previous
            // page do not carry over.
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
                // The nested object is turned back into a string so Gson can map it onto
                // SwipeCategoryInfo.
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
    private boolean shouldCountPageView = true;
    private InterstitialAd interstitialAd;

    public void reportPageView(String context)
    {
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
                        int diaplayCounter = interstitialAd.getDto().displayCounter;
                        // A displayCounter of -1, on a page that asks for an interstitial, shows
                        // template ads instead of counting the view.
                        if(diaplayCounter==-1)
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
            // When the flag is false, the counters reset instead of counting. The flag then
            // returns to true, so only one view is skipped.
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


    private Map<String,Map<String,String>> customEvent;
    private AnalyticsInfo analyticsInfo;
    private void reportPageAnalytics(String context,WebviewDto dto)
    {
        setPageShowTime(dto.analyticsInfo);
        analyticsInfo = dto.analyticsInfo;
        Gson gson = new Gson();
        // Gson turns nested JSON objects into maps, so the "analytics" entry is cast without a
        // type check. This assumes the analytics instance exists, which onResume and onPause check
        // for.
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
        // The start time is set again after the page report, so the stored info timestamps from
        // this point.
        setCurrentAnalyticInfo(dto);
    }
    private void setCurrentAnalyticInfo(WebviewDto dto)
    {
        analyticsInfo = dto.analyticsInfo;
        setPageShowTime(dto.analyticsInfo);
        mPreferencesManager.setCurrentAnalyticInfo(analyticsInfo);
    }
    public void reportLastViewAnalytics()
    {
        // Reuses the custom events of the last reported page.
        if(analyticsInfo!=null)
            AnalyticsFactory.getAnalyticsInstance().saveAndReportPageDisplayInfo(analyticsInfo, customEvent);
    }
    public void setXPosition(float x)
    {
        mTopWebviewController.webView.setX(x);
        mBottomWebviewController.webView.setX(x);
        // Toolbars return only when the offset is exactly 0.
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
            // On first launch, showing the toolbars does nothing.
            if(!mIsFirstLaunch)
            {
                showOrHideToolbar();
                showOrHideBottomToolbar();
            }
        }
    }
}
