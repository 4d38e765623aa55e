package com.garlalix.defaultapp;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.analytics.dto.AnalyticsInfo;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.customview.SlidingPanel;
import com.garlalix.defaultapp.dto.RefreshParams;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.io.TimeStampChecker;
import com.garlalix.defaultapp.manager.CacheManager;
import com.garlalix.defaultapp.manager.DownloadManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.ui.PagerFragment;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Main activity. It stacks one frame per source URL inside frames_container, runs PagerFragment
 * transactions on those frames, and handles refresh requests, hash lookups from the page and
 * section analytics. The public static flags are shared by every instance and by other classes, so
 * they outlive this activity.
 */
@SuppressLint({"NewApi"})
public class GarlalixCruzActivity extends BaseActivity implements Constants.HandlerConstants, Constants.BundleKeys, View.OnClickListener, Constants.JsonFileWritingState, Constants.IntentFilterKeys {
    private static final String TAG = GarlalixCruzActivity.class.getSimpleName();
    public static PreferencesManager mPreferencesManager;
    public static SlidingPanel mRootLayout = null;
    public static boolean mHandleVisibility = true;
    public static boolean mShowDialog = true;
    public static boolean mUrlFromToolbar = false;
    public static boolean mIsFirstLaunch = true;
    public static String mNetID;
    public static Display mDisplay = null;
    public static boolean sConsumeEvent = true;
    public static boolean mIsQuitToLaunchRefresh = false;
    public static boolean mIsPullDownRefresh = false;
    public static boolean mIsDeeplinking = false;
    public int mSelectedPage;
    public String mArticleJsonID;
    public String mCategoriesJsonID;
    public String mSourceUrl;
    public FrameLayout mCurrentFrame;
    public FrameLayout mPreviousFrame;
    public PagerFragment mPagerFragment;
    public DownloadManager mDownloadManager;
    public boolean mHideToolbar = false;
    public String mTemplateType = null;
    private View mNetIdPopUpView;
    private PopupWindow mNetIdPopupWindow;
    private ProgressDialog mNetIDPopupProgressDialog;
    private View mAnchorbtn;
    private String mPageName;
    private AnalyticsInfo analyticsInfo;
    public int mTotalPages = -1;
    private boolean mFromDisplayNetID = false;
    private String mDisplayNetIDVal = null;
    public PagerWebView mLefteMenu = null;
    private String mSectionWidth = null;
    private String mSectionHeight = null;
    private int timeStampRequestTimeout = 2500;
    private long timeStampRequestStartTime = 0;
    private Fragment fragmentToRemove = null;
    private boolean mEnableType2Refresh = false;

    public void doTypeRefresh(String url){

        String type = Uri.parse(url).getQueryParameter("type");
        Log.d("Refresh","Doing type refresh for "+url);

        // The url must carry a numeric "type" query parameter. If it is missing or not a number,
        // NumberFormatException leaves this method.
        switch (Integer.parseInt(type)) {

            // Type 0 deletes all downloaded files and then downloads the application data again
            // from scratch.
            case 0:
                FileManager.deleteBaseDirectory(this);
                mDownloadManager.downloadApplicationData(false);
                break;

            case 1:
                // Type 1 marks a quit-to-launch refresh. Outside deep linking it fetches
                // timestamps with refresh false; during deep linking it only restores from cache.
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

            // Type 2 always restores from cache, whatever the deep-linking state.
            case 2: {
                mIsQuitToLaunchRefresh=true;
                CacheManager cacheManager = new CacheManager();
                cacheManager.restoreCache(mHandler, null,null,
                        UserSettingManager.getInstance(this),null,null);
                break;
            }

            // Any other type number does nothing.
            default:
                break;
        }
    }

    public void slideSectionAndToolbars() {
        slide();
    }

    // Swaps in a category-menu analytics entry and returns the entry it replaced, so the caller
    // can put it back with restoreSectionsAnalyticsInPreference. It returns null when the page has
    // no analytics info or when an exception is swallowed below.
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

    public void addSectionsNavigationAnalytics(){
        try{

        // Reads the start time from mLefteMenu's tag. The tag is cleared after reporting, so one
        // display is reported only once.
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

    // A null argument is ignored, so a swap that never happened leaves the current entry in place.
    public void restoreSectionsAnalyticsInPreference(AnalyticsInfo previousAnalyticsInfo){
        if(previousAnalyticsInfo != null)
            mPreferencesManager.setCurrentAnalyticInfo(previousAnalyticsInfo);
    }

    // Two URL forms are handled. With no query, the last path segment is the key and the fixed
    // setter script gets the value. With a query, the "key" and "callback" parameters are used,
    // and their names match case-insensitively.
    private void handleGetHash(String url,WebView webView){
        String key  = "";
        String value = "";
        String callback = "";
        try {
            URL uRL = new URL(url);
            String query = uRL.getQuery();
            if (TextUtils.isEmpty(query)) {
                // String.split drops trailing empty strings, so both ".../gethash/abc" and
                // ".../gethash/abc/" give the key "abc".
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
                String gvents = getString(R.string.js_set_hash, value);
                Log.d(TAG, "events : " + gvents);
                Utility.executejavaScript(gvents, webView, this);
                
            } else if (isCallbackName(callback)) {
                String gvents = getString(R.string.js_gethash_cb, callback, value);
                Log.d(TAG, "events : " + gvents);
                Utility.executejavaScript(gvents, webView, this);

            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    // Accepts only plain or dotted identifiers, such as "cb", "$x" or "app.handlers.onHash".
    // Brackets, parentheses, quotes, spaces and the empty string are rejected, so the name can
    // only be placed into the script as a function reference.
    private static boolean isCallbackName(String name) {
        return name.matches("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");
    }

    // A stored preference wins over the template. Otherwise the height comes from the tablet or
    // smartphone section setting for the current orientation. The result is stored back even when
    // it is null, so the first orientation read stays in use until the preference changes.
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

    // Same lookup order and write-back as extractSectionHeight, but for width.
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

    // Builds a full-screen, focusable NetID popup and shows it under anchor_id after 3000 ms.
    // replaceFrame dismisses it if it is still showing.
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
                // One progress dialog is created and reused, and it is shown only when not already
                // visible. Every tap still starts a new availability check.
                if (mNetIDPopupProgressDialog == null) {
                    mNetIDPopupProgressDialog = new ProgressDialog(GarlalixCruzActivity.this);
                }
                if (mNetIDPopupProgressDialog != null && !mNetIDPopupProgressDialog.isShowing()) {
                    mNetIDPopupProgressDialog.show();
                }
                new CheckNetIDAvailablity().execute(editText.getText().toString());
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
                mNetIdPopupWindow.showAsDropDown(mAnchorbtn);
            }
        }, 3000);
    }

    public void callArchiveCallback(String url) {
        Utility.executejavaScript(url, mPagerFragment.getMainWebView(), this);
    }

    // The loop body runs exactly once. openConnection does not connect, so the caller gets an
    // unconnected connection with a 5000 ms connect timeout. Any exception gives null, so callers
    // must check for null.
    public static HttpURLConnection connectToServer(String Url) {
        int connectFlag = 0;
        HttpURLConnection m_cConnObj = null;
        try {
            URL m_cURL = new URL(Url);
            while (connectFlag == 0) {
                m_cConnObj = (HttpURLConnection) m_cURL.openConnection();
                m_cConnObj.setDoOutput(true);
                m_cConnObj.setDoInput(true);
                m_cConnObj.setConnectTimeout(5000);
                connectFlag = 1;
            }
        } catch (Exception e) {
            System.out.println("Connection Error::" + e);
            m_cConnObj = null;
        }
        return m_cConnObj;
    }

    private void startServerCalls() {
        mNetID = mPreferencesManager.getNetid();

        // First launch downloads everything. Later launches act on the cached user settings.
        if (mPreferencesManager.isFirstLaunch()) {
            mDownloadManager.downloadApplicationData(true);
        } else {
            // The singleton is destroyed first so the settings come fresh from the cache, not from
            // an earlier instance.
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

    private void downloadTimeStamp(final boolean refresh,final boolean shouldCheckTimeout,final RefreshParams params){

        TimeStampChecker timeStampChecker = TimeStampChecker.instance(this);
        Handler handler =  new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // The timeout applies only when shouldCheckTimeout is set, and it measures from
                // timeStampRequestStartTime, which this method does not set. Example: start at
                // 10000 ms and a reply at 12600 ms gives 2600 > 2500, so the reply is dropped
                // silently.
                if(shouldCheckTimeout && (System.currentTimeMillis()-timeStampRequestStartTime) > timeStampRequestTimeout){
                    // Response arrived after the timeout; ignore it
                }else{
                    // 502 and 505 are forwarded to mHandler and 501 is absorbed. Any other code
                    // becomes 504 on first launch, a bad-network alert with retry during pull-down
                    // refresh, and 502 otherwise.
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

                                // The retry reuses the same refresh, timeout flag and params.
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

    // Records the page count and passes the fragment its arguments. hideToolbar goes in as the
    // string "true" or "false", not a boolean.
    private FrameLayout createFragment(List<WebviewDto> webviewlist, boolean isLoadingSearchURL) {
        int mFetchedTotalPages = webviewlist.size();
        mTotalPages = mFetchedTotalPages;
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
        // Keeps one frame per source URL by removing any view already tagged with mSourceUrl.
        View framelayout = rootview.findViewWithTag(mSourceUrl);
        if(framelayout!=null) {
            rootview.removeView(framelayout);
        }
        FrameLayout frame = getFrame(mSourceUrl);

        // The new frame starts shifted down by the root height, just below the visible area.
        frame.setTranslationY(mRootLayout.getHeight());
        rootview.removeView(frame);
        rootview.addView(frame);

        return frame;
    }

    private FrameLayout getFrame(String tag){
        FrameLayout newFrame = new FrameLayout(this);
        newFrame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        newFrame.setTag(tag);
        // Math.round of a value in [0, 10000) gives 0 to 10000, so ids run from 1 to 10001. Two
        // frames can draw the same id.
        newFrame.setId((int) (Math.round(Math.random() * 10000) + 1));
        return newFrame;
    }

    /**
     * Shows the current pager fragment in the given frame after a short delay.
     *
     * @param mFrameWithUniqueTag
     * @param urlToLoad
     */

    private void handleFragments(final FrameLayout mFrameWithUniqueTag, final String urlToLoad, final String loadingUrl) {

        // Clearing this flag here makes later timestamp failures take the non-pull-down path.
        if (mIsPullDownRefresh) {
            mIsPullDownRefresh = false;
        }
        Log.d("HIDEFRAME",""+getSupportFragmentManager().getBackStackEntryCount());
        // The replace is deferred 20 ms through the frame's own message queue instead of running
        // inside this call.
        mFrameWithUniqueTag.postDelayed(new Runnable() {
            @Override
            public void run() {
                replaceFrame(mPagerFragment, mFrameWithUniqueTag, urlToLoad, loadingUrl);
            }
        },20);
    }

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

            // This runs before addToBackStack, so the count it checks does not include the entry
            // being added.
            checkToRemoveLastFragment(urlToLoad, loadingUrl,rootview);

            ft.addToBackStack(name);
            // commitAllowingStateLoss does not throw after onSaveInstanceState, but this
            // transaction can be lost if the state is restored.
            ft.commitAllowingStateLoss();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        // These two updates run even when the transaction above threw.
        mShowDialog = false;
        mPreferencesManager.setInsideTheApp(true);
    }

    // Only records the previous fragment in fragmentToRemove; nothing is removed here. clearStack
    // that is absent or equal to "true" (any case) allows removal, and any other value blocks it.
    // If the query cannot be parsed, the map stays empty and counts as absent.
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

                // Removal is marked when both pages are in the same page group, when the drawer is
                // open, or when clearStack is explicitly true.
                if(isSamePageGroup || isSlidingDrawerOpen || (query.get("clearStack") !=null && Boolean.valueOf(query.get("clearStack")))) {
                    fragmentToRemove = fragmentToClear;

                    mUrlFromToolbar = false;
                }
            }
        }
    }

    public void clearNavigationStack(){
        mIsFirstLaunch = true;
        RelativeLayout rootview = (RelativeLayout)findViewById(R.id.frames_container);
        setLastContextUrl(null);
        mPreviousFrame = null;
        mCurrentFrame = null;

        try{
            if(getSupportFragmentManager().getBackStackEntryCount() > 0){
                // Popping inclusively to the first entry's name empties the whole back stack at
                // once. Only after that are all frames removed from the container.
                getSupportFragmentManager().popBackStackImmediate(getSupportFragmentManager().getBackStackEntryAt(0).getName(),FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        rootview.removeAllViews();

        if (mPopUpWindowController != null)
            mPopUpWindowController.clear();
    }
}
