/*
 * Keeps the app's launch flags, URLs, IDs, workspace login, section sizes, file hashes and cached
 * JSON in one private SharedPreferences file, reached through a lazily built singleton. Setters
 * call apply(), which changes the in-memory map at once and writes to disk in the background.
 * clearData and remove instead call commit(), which writes before it returns. The selected
 * workspace app is the one value kept only in a field and never written to the file, so it is lost
 * whenever a new instance is built.
 */
package com.garlalix.defaultapp.io;

import android.content.Context;
import android.content.SharedPreferences;

import com.garlalix.analytics.dto.AnalyticsInfo;
import com.garlalix.defaultapp.dto.WorkspaceApps;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Log;
import com.google.gson.Gson;

/**
 * Singleton over the private "GarlalixApp" preferences file. Every setter writes through one shared
 * editor and applies right away, so a read straight after a write sees the new value.
 */
public class PreferencesManager implements Constants.JsonFileWritingState {


    /**
     * Built from the first non-null context given to instance(); a later context is ignored until
     * a call with null drops this reference.
     */
    private static PreferencesManager sInstance;

    private final String TAG = PreferencesManager.class.getSimpleName();
    public static final String SPLASH_SCREEN_COUNT = "splash_screen_count";
    private static String PREF_FILE_NAME = "GarlalixApp";
    private SharedPreferences mPreferences;
    /**
     * Obtained once in the constructor and reused by every writer, instead of calling edit() for
     * each write.
     */
    private SharedPreferences.Editor mEditor;
    public static final String APP_CONTEXT = "APP_CONTEXT";
    public static final String ACCESS_TOKEN = "ACCESS_TOKEN";
    /**
     * The key string is the constant's own text, "APP_VERSION", not an entry in Keys.
     */
    public static String APP_VERSION = "APP_VERSION";
    /**
     * Held in memory only, unlike every other value here.
     */
    private WorkspaceApps mCurrSelectedWorkSpaceApp;

    /**
     * *********************************************************
     * Instance stuff.
     */

    private PreferencesManager(Context context) {
        mPreferences = context.getSharedPreferences(PREF_FILE_NAME,
                Context.MODE_PRIVATE);
        mEditor = mPreferences.edit();
    }

    /**
     * Passing null clears the singleton and returns null, so the next non-null call builds a fresh
     * instance, re-reading the file and dropping the in-memory workspace app.
     */
    public static PreferencesManager instance(Context context) {
        if (context == null) {
            sInstance = null;
            return null;
        } else if (sInstance == null) {
            sInstance = new PreferencesManager(context);
        }
        return sInstance;
    }

    /**
     * Preference key names. Hash entries use raw file paths as keys in the same file, so a path
     * equal to one of these names would overwrite that entry.
     */
    private static class Keys {

        static final String TEMPLATE_CACHED = "template_cached";
        static final String JSON_IMAGES_CACHED = "json_images_cached";
        static final String APP_FIRST_LAUNCH = "app_first_launch";
        static final String ALL_CATS_DOWNLOADED = "all_cats_downloaded";
        static final String HOME_PAGE_URL = "home_page_url";
        static final String ORIGINAL_HOME_PAGE_URL = "original_home_page_url";
        static final String WAITING_FOR_JSON_WRITING = "writing_for_json";
        public static final String JSON_STORED = "json_stored";
        static final String INSIDE_THE_APP = "inside_the_app";
        static final String NET_ID = "net_id";
        static final String WORKSPACE_UNAME = "wUname";
        static final String SECTION_MENU_STYLE = "section_menu_style";
        static final String JSON_SAVING_STATE = "json_saving_state";
        public static final String SECTION_WIDTH = "section_width";
        public static final String SECTION_HEIGHT = "section_height";
        static final String WORKSPACE_PASS = "wPass";
        static final String WORKSPACE_PREVIEW_MESSAGE = "workspacePreviewMsgDisplayed";
        static final String SPLASH_SCREEN_URL = "splash_screen_url";
        static final String DEEPLINK_DATA = "deeplink_data";
        static final String GAID = "GAID";
        static final String MASTER_NET_ID = "master_net_id";
        public static final String APP_INSTALLED_TIMESTAMP = "installed_timestamp";

        public static final String SUBSCRIPTION_ACTIVATED = "subscription_activated";
        static final String GARLALIX_VIEWER_SINGLE_APP = "single_app";
        static final String IS_TABLET = "is_tablet";
    }

    public boolean isTemplateCached() {
        return mPreferences.getBoolean(Keys.TEMPLATE_CACHED, false);
    }

    public void setTemplateCached(boolean isCached) {
        mEditor.putBoolean(Keys.TEMPLATE_CACHED, isCached).apply();
    }

    public boolean isJsonImagesCached() {
        return mPreferences.getBoolean(Keys.JSON_IMAGES_CACHED, false);
    }

    public void setJsonImagesCached(boolean isCached) {
        mEditor.putBoolean(Keys.JSON_IMAGES_CACHED, isCached).apply();
    }

    public void setFirstLaunch(boolean isFirstLaunch) {
        mEditor.putBoolean(Keys.APP_FIRST_LAUNCH, isFirstLaunch).apply();
    }

    public boolean isFirstLaunch() {
        // Defaults to true, so a fresh install reads as a first launch until setFirstLaunch(false)
        // is stored.
        return mPreferences.getBoolean(Keys.APP_FIRST_LAUNCH, true);
    }

    public String getAllCatsDownloaded() {
        return mPreferences.getString(Keys.ALL_CATS_DOWNLOADED, null);
    }

    public void setAllCatsDownloaded(String categoryJson) {
        // The whole category JSON goes to the log before it is stored.
        Log.d("ALLCATS", "All downloaded Cats :" + categoryJson);
        mEditor.putString(Keys.ALL_CATS_DOWNLOADED, categoryJson).apply();
    }

    public void setHomePageUrl(String url) {
        mEditor.putString(Keys.HOME_PAGE_URL, url).apply();
    }

    public void setOriginalHomeurl(String url) {
        mEditor.putString(Keys.ORIGINAL_HOME_PAGE_URL, url).apply();
    }

    public String getHomePageUrl() {
        return mPreferences.getString(Keys.HOME_PAGE_URL, null);
    }

    public String getOriginalHomePageUrl() {
        return mPreferences.getString(Keys.ORIGINAL_HOME_PAGE_URL, null);
    }

    public void setWaitingForjsonToWrite(boolean isWriting) {
        mEditor.putBoolean(Keys.WAITING_FOR_JSON_WRITING, isWriting).apply();
    }

    public void setInsideTheApp(boolean isInsideTheApp) {
        mEditor.putBoolean(Keys.INSIDE_THE_APP, isInsideTheApp)
                .apply();
    }

    public boolean getInsidetheApp() {
        return mPreferences.getBoolean(Keys.INSIDE_THE_APP, false);
    }

    /**
     * The absolute path itself is the preference key, so each file has one hash and a second call
     * for the same path replaces it.
     */
    public void addHash(String absolutePath, String hash) {
        mEditor.putString(absolutePath, hash).apply();
    }

    public String getHash(String absolutePath) {
        // Returns "" rather than null for a path with no stored hash.
        return mPreferences.getString(absolutePath, "");
    }

    public void setNetid(String netId) {
        mEditor.putString(Keys.NET_ID, netId).apply();
    }

    public String getNetid() {
        return mPreferences.getString(Keys.NET_ID, null);
    }

    public String getWorkspaceUname() {
        return mPreferences.getString(Keys.WORKSPACE_UNAME, null);
    }

    public void setWorkspaceUname(String wName) {
        mEditor.putString(Keys.WORKSPACE_UNAME, wName).apply();
    }

    public String getWorkspacePass() {
        return mPreferences.getString(Keys.WORKSPACE_PASS, null);
    }

    public void setWorkspacePass(String wPass) {
        mEditor.putString(Keys.WORKSPACE_PASS, wPass).apply();
    }

    public void setSectionMenustyle(String sectionMenuStyle) {
        mEditor.putString(Keys.SECTION_MENU_STYLE, sectionMenuStyle).apply();
    }

    public String getSectionMenustyle() {
        return mPreferences.getString(Keys.SECTION_MENU_STYLE, null);
    }

    public void setSectionWidth(String sectionWidth) {
        mEditor.putString(Keys.SECTION_WIDTH, sectionWidth).apply();
    }

    public String getSectionWidth() {
        return mPreferences.getString(Keys.SECTION_WIDTH, null);
    }

    public void setSectionHeight(String sectionHeight) {
        mEditor.putString(Keys.SECTION_HEIGHT, sectionHeight).apply();
    }

    public String getSectionHeight() {
        return mPreferences.getString(Keys.SECTION_HEIGHT, null);
    }

    public void setJsonSaved(boolean jsonSaved) {
        mEditor.putBoolean(Keys.JSON_STORED, jsonSaved)
                .apply();
    }

    public boolean isJsonSaved() {
        return mPreferences.getBoolean(Keys.JSON_STORED, false);

    }

    public void setSubscriptionActivated(boolean subscriptionActivated) {
        mEditor.putBoolean(Keys.SUBSCRIPTION_ACTIVATED, subscriptionActivated)
                .apply();
    }

    public boolean getSubscriptionActivated() {
        return mPreferences.getBoolean(Keys.SUBSCRIPTION_ACTIVATED, false);
    }

    /**
     * Removes every entry, including hashes, credentials and analytics data, and blocks until the
     * file is written.
     */
    public void clearData() {
        mEditor.clear();
        mEditor.commit();
    }

    public void remove(String key) {
        mEditor.remove(key);
        // Synchronous, like clearData, so the key is gone from disk when this returns.
        mEditor.commit();
    }

    public WorkspaceApps getCurrSelectedWorkSpaceApp() {
        return mCurrSelectedWorkSpaceApp;
    }

    /**
     * Not persisted; a reference held by the caller is kept as is.
     */
    public void setCurrSelectedWorkSpaceApp(WorkspaceApps mCurrSelectedWorkSpaceApp) {
        this.mCurrSelectedWorkSpaceApp = mCurrSelectedWorkSpaceApp;
    }

    public void setWorkspacePreviewMsgDisplayed(boolean isWorkspacePreviewMsgDisplayed) {
        mEditor.putBoolean(Keys.WORKSPACE_PREVIEW_MESSAGE, isWorkspacePreviewMsgDisplayed)
                .apply();
    }

    public boolean getWorkspacePreviewMsgDisplayed() {
        return mPreferences.getBoolean(Keys.WORKSPACE_PREVIEW_MESSAGE, false);
    }

    public void setAppVersion(String appVersion) {
        mEditor.putString(APP_VERSION, appVersion).apply();
    }

    public String getAppVersion() {
        return mPreferences.getString(APP_VERSION, null);
    }

    public boolean isSameAppVersion(String appVersion) {
        // appVersion must be non-null; with nothing stored, the comparison is against null and
        // gives false.
        return appVersion.equals(mPreferences.getString(APP_VERSION, null));
    }

    public void setSplashScreenUrl(String splashUrl) {
        mEditor.putString(Keys.SPLASH_SCREEN_URL, splashUrl).apply();
    }

    public String getSplashScreenUrl() {
        return mPreferences.getString(Keys.SPLASH_SCREEN_URL, null);
    }

    public void setMasterNetId(String deviceNetId) {
        mEditor.putString(Keys.MASTER_NET_ID, deviceNetId).apply();
    }

    public String getMasterNetId() {
        return mPreferences.getString(Keys.MASTER_NET_ID, null);
    }

    public boolean isSameMasterNetId(String masterNetId) {
        // Same rule as isSameAppVersion: the argument must be non-null, and false is returned when
        // nothing is stored.
        return masterNetId.equals(getMasterNetId());
    }

    public void saveDeeplinkData(String deeplinkData) {
        mEditor.putString(Keys.DEEPLINK_DATA, deeplinkData).apply();
    }

    public String getDeeplinkData() {
        return mPreferences.getString(Keys.DEEPLINK_DATA, null);
    }

    public void setGAID(String gaid) {
        mEditor.putString(Keys.GAID, gaid).apply();
    }

    public String getGAID() {
        return mPreferences.getString(Keys.GAID, null);
    }

    public void setCurrentAnalyticInfo(AnalyticsInfo analyticsInfo) {
        Gson gson = new Gson();
        // Gson writes a null analyticsInfo as the text "null", which hasCurrentAnalyticInfo treats
        // as absent.
        String currAnalyticsJson = gson.toJson(analyticsInfo, AnalyticsInfo.class);
        mEditor.putString("CurrentAnalyticsInfo", currAnalyticsJson).apply();
    }

    public AnalyticsInfo getCurrentAnalyticInfo() {
        Gson gson = new Gson();
        String json = mPreferences.getString("CurrentAnalyticsInfo", null);
        // With no stored entry, json is null and Gson returns null, so callers get null rather
        // than an empty object.
        return gson.fromJson(json, AnalyticsInfo.class);
    }

    public boolean hasCurrentAnalyticInfo() {
        // Example: after setCurrentAnalyticInfo(null), the key exists with the value "null", so
        // this returns false. A key that was never set also gives false.
        return mPreferences.contains("CurrentAnalyticsInfo") && !mPreferences.getString("CurrentAnalyticsInfo", null).equals("null");
    }

    public void setSingleAppInAccount(boolean singleAppInAccount) {
        mEditor.putBoolean(Keys.GARLALIX_VIEWER_SINGLE_APP, singleAppInAccount)
                .apply();
    }

    public boolean hasSingleAppInGarlalixViewer() {
        return mPreferences.getBoolean(Keys.GARLALIX_VIEWER_SINGLE_APP, false);
    }

    public void setTablet(boolean isTablet) {
        mEditor.putBoolean(Keys.IS_TABLET, isTablet).apply();
    }

    public boolean isTablet() {
        return mPreferences.getBoolean(Keys.IS_TABLET, false);
    }
}
