package com.garlalix.defaultapp.io;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.dto.FileDownloadParams;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.io.http.FileDownloader;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.FileSystemJsonManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.manager.WorkspaceManager;
import com.garlalix.defaultapp.net.HttpFailureParams;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.AlbumsActivity;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.ui.PagerFragment;
import com.garlalix.defaultapp.ui.VideoActivity;
import com.garlalix.defaultapp.ui.YouTubePlayerActivity;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.json.dto.JsonDownloadParams;
import com.garlalix.localization.Localization;
import com.garlalix.localization.LocalizationFactory;
import com.garlalix.model.ModelConnector;
import com.garlalix.model.ModelFactory;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends WebViewClient so it can be installed on a WebView. The message codes and bundle keys
 * used below without a declaration here, such as HANDLE_FAVORITES, SOURCE_URL and ALBUM_URL, come
 * in through the two implemented Constants interfaces.
 */
public class WebViewHelper extends WebViewClient implements Constants.HandlerConstants, Constants.BundleKeys {

    /**
     * Values placed in Message.what for the owner's Handler, which switches on them. Several
     * branches below also send literal codes such as 4003, 5029 or 50122 directly instead of a
     * named constant.
     */
    public static final int WEBVIEW_HELPER_MSG = 4001;
    public static final int WEBVIEW_HELPER_REFRESH_MSG = 4002;
    public static final int WEBVIEW_HELPER_BACK_MSG = 4004;
    public static final int WEBVIEW_TRIGGER_MSG = 4008;
    public static final int WEBVIEW_FB_MSG = 4005;
    public static final int WEBVIEW_TWITTER_MSG = 4006;
    public static final int WEBVIEW_EMAIL_MSG = 4007;
    public static final int HANDLE_PDF = 4014;
    public static final int HANDLE_QR_READER = 4015;
    public final String TAG = WebViewHelper.class.getSimpleName();
    public static final int WEBVIEW_LOGIN_SUCCESS = 4008;
    public static final int WEBVIEW_LOGIN_FAIL = 4009;
    public static final int TIMER_DECREMENT_INTERVAL = 1000;
    /**
     * Prefix shared by every command URL. Matching uses contains or startsWith, so at the end of
     * the dispatch chain any URL still holding this prefix is consumed without action rather than
     * loaded.
     */
    public static final String APPSURL = "http://appsurl";
    public static final String FETCH_URL = "fetch_url";
    public static final String FETCH_CALLBACK = "cb";
    public static final String YOUTUBE_URL = "youtube_url";
    public static final String KEY = "key";
    private static final String VALUE = "value";
    public static final String CALLBACK = "callback";
    public static final String WEBVIEW_TYPE = "webview_type";
    public static final String FAVORITES = "favorites";
    private static final String FETCH = "http://appsurl/fetch";
    public static final String IS_FAV = "is_fav";
    public final static String PURCHASE_RECEIPTS = "purchase_receitps";
    public final static String IN_APP_BILLING = "in_app_billing";
    public final static String ALERT_NO_INTERNET = "alertNoInternet";
    public final static String FAV_TAG_MAP = "FAV_TAG_MAP";
    public final static String NOTIFICATION_MAP = "NOTIFICATION_MAP";
    protected static final String QR_READER = APPSURL + "/QRReader";
    /**
     * The last favorite add, delete or is-fav message built by this helper. proceedFavorites reads
     * its what value to decide which request to replay after the network comes back.
     */
    public Message mMessage;
    /**
     * Parsed query of the last favorite request. handleCancel reads its item_id and callback
     * entries to tell the page that the request failed.
     */
    Map<String, String> mMap;
    private final String SIZE = "size";

    /**
     * These fetch paths leave out the scheme, so a contains check matches them under either http
     * or https.
     */
    private static final String FETCH_ARTICLES = "appsurl/getjson/articles/";
    private final String ARTICLES_COUNT = "cnt";
    private final static String FETCH_SKELETON = "appsurl/getJson/skeleton";
    private final static String FETCH_JSON_FOR_ARTICLEID = "appsurl/getJson/jsonObject";
    private final static String FETCH_JSON_FOR_CATID = "appsurl/getJson/jsonObject";
    private final static String FETCH_FAVOURITES = "appsurl/getJson/favorites/";
    private final static String FETCH_APP_SETTINGS = "appsurl/getJson/settings/";
    private final static String FETCH_TIMESTAMP = "appsurl/getJson/statusObject/";
    private final static String FETCH_ADS = "appsurl/getJson/ads/";
    public static final int HOME_URL_FROM_TOOLBAR = 4012;
    public static final int WEBVIEW_PUBLISH_MSG = 4013;
    public static final String IS_FAV_URL = APPSURL + "/isFav";
    public static final String ADD_FAV_URL = APPSURL + "/addFav";
    public static final int WEBVIEW_CLEAR_WEBVIEWS = 4011;
    private static final String DEVICE_INFO_URL  = APPSURL+"/deviceinfo";
    public static final String DEVICE_INFO_CALLBACK_PARAM = "callback";
    public static final String DEVICE_INFO_CALLBCK_MTHD_NAME = "DiviceInfoCallbackValue";
    public static final int WEBVIEW_HELPER_REFRESH_TYPE = 4010;
    public static final String SPLASH_SCREEN_URL = "splashScreens";
    public static final String IN_APP_BILLING_URL = APPSURL + "/inAppBilling";
    public static final String PURCHASE_URL = APPSURL + "/purchase";
    public static final String PURCHASE = "purchase";
    private static final String PURCHASE_PRODUCTS = APPSURL + "/purchase/products";
    public static final String PUURCHASE_RECEIPTS_URL = APPSURL + "/purchase/receipts";
    public static final String PUURCHASE_RESTORE_URL = APPSURL + "/purchase/restore";
    public static final String PROCESS_SKU_PURCHASE = "purchase";
    public static final String REQUEST_SKU_INFO = "info";
    private static final String SHARE_URL = "http://appsurl/nativesharepopup";
    private static final String RESOURCES = "http://sandbox.garlalix.com/resources/";
    private static final String CALENDER_URL = "http://appsurl/addToCal";
    public static final String GET_HASH_URL = APPSURL + "/gethash";
    public static final String HASH_KEYS = "resetHashKeys";
    public static final String HASH_KEY_PARAMS = "hashkeys";
    public static final String ADD_HASH_URL = APPSURL + "/addhash";
    public static final String PUBLISH = "publish";
    public static final String PUBLISH_URL = "appsurl/publish";
    public static final String UPDATE_URL = APPSURL + "/update";
    public static final String REFRESH_TYPE_URL = APPSURL + "/refresh?type";
    public static final int WEBVIEW_UPDATE_MSG = 4012;
    public static final String REFRESH_WITH_TYPE = "refreshType";
    public static final String TRIGGER_URL = "trigger";
    private static final String TRIGGER = APPSURL + "/trigger/";
    public static final String  BACK_URL = APPSURL + "/back";
    private static final String YOUTUBE_VIDEO = "http://www.youtube.com/embed/";
    private static final String PDF = ".pdf";
    private static final String DOC = ".doc";
    private static final String PPT = ".ppt";
    public static final String PDF_URL = APPSURL + "/pdf";
    public static final String PREV_URL = WebViewHelper.APPSURL + "/prev";
    private static final String FAVORITES_URL = WebViewHelper.APPSURL + "/fav";
    private static final String REMOVE_FAVORITES_URL = WebViewHelper.APPSURL + "/delFav";
    public final static String ADD_FAV = "add_fav";
    public final static String DEL_FAV = "del_fav";
    public final static String DEL_FAV_URL = WebViewHelper.APPSURL + "/delFav";
    public static final String NEXT_URL = WebViewHelper.APPSURL + "/next";
    public static final String CLEAR_WEBVIEWS = WebViewHelper.APPSURL + "/clearwebviews";
    private static final String SEARCH_URL = "/search/";
    public static final String  NATIVE_QUERY_URL = APPSURL + "/nativeQuery";
    private static final String ALERT_URL = APPSURL+"/alert";
    private static final String MOV = ".mov";
    private static final String M4V = ".m4v";
    private static final String MP4 = ".mp4";
    private static final String VIDEO_URL = APPSURL + "/videoviewer";
    public static final String VIDEO_LINK = "Video_URL";
    private static final String IMAGE_VIEWER_URL = APPSURL + "/imageviewer";
    public static final String POP_OVER_URL = APPSURL + "/popover/";
    private static final String TOGGLE_TOOLBARS = APPSURL + "/toggle_toolbar";
    private static final String TOGGLE_TOP_TOOLBAR = APPSURL + "/toggle_top_toolbar";
    private static final String TOGGLE_BOTTOM_TOOLBAR = APPSURL + "/toggle_bottom_toolbar";
    public static final String TEMPLATE_ERROR_URL = APPSURL + "/error";
    public static final String ARCHIVE_URL = APPSURL + "/delete/";
    public static final String APPS_URL_DOWNLOAD = APPSURL + "/download/";
    private static final String PROMPT = "appsurl/prompt";
    private static final String MSG = "msg";
    private static final String TITLE = "title";
    public static final String ABOUT_URL = APPSURL + "/about";
    public static final String APPSCLOSE_URL = APPSURL + "/close";
    public static final String MARKET_PLAY_STORE_URL = "market://details?id=";
    public static final String HTTP_PLAY_GOOGLE_STORE = "play.google.com/store/";
    public static final String HTTP_APPSURL_RESET = APPSURL + "/reset";

    private final static String SELECT="select";
    private final static String WHERE = "where";
    private final static String START_TIME="startTime";
    private final static String END_TIME="endTime";
    private final static String DATE = "date";
    private final static String FROM="from";
    private final static String START_DATE="startDate";
    private final static String END_DATE="endDate";
    /**
     * Pattern used when a calendar event is added: a date plus 24-hour hours and minutes.
     * DATE_PATTERN_2 below holds only the date and is used for calendar queries and for the date
     * field of each returned event.
     */
    private final static String DATE_PATTERN = "yyyy-MM-dd HH:mm";
    private final static String DATE_PATTERN_2 = "yyyy-MM-dd";
    private final static String ANALYTICS = "analytics";

    /** Timestamps used to log how long URL handling takes */
    private long mTimeStart;
    private long mTimeEnd;
    private long mTimeTaken;

    /**
     * These tag URLs include the start of the query. GET_TAGS_OF_ITEM, for example, matches only
     * when item_id is the first parameter, and GET_TAGS_FAV only when callback comes first.
     */
    private final String ADD_FAV_ITEMS_TO_TAGS = APPSURL + "/fav/addTag?item_id";
    private final String REMOVE_FAV_ITEM_FROM_TAG = APPSURL + "/fav/removeTag?";
    private final String DELETE_TAG_FAV = APPSURL + "/fav/deleteTag?tag";
    private final String GET_TAGS_OF_ITEM = APPSURL + "/fav/tags?item_id";
    private final String GET_TAGS_FAV = APPSURL + "/fav/tags?callback";
    private final String RENAME_TAG_FAV = APPSURL + "/fav/renameTag";
    private static final String FAV_GET_ITEM_URL = APPSURL + "/fav/getItems";
    /**
     * Notification URLs pass their query to the handler under NOTIFICATION_MAP, not under
     * FAV_TAG_MAP.
     */
    private final String GET_NOTIFICATIONS = APPSURL + "/notifications/getjson";
    private final String TOGGLE_READ_STATUS = APPSURL + "/notifications/toggleReadStatus";
    public final static String INDICATOR_FETCH_SIZE = "fetch_size";
    public final static String ARTICLES_FETCH_SIZE = "articles_fetch_size";
    public static final String GOTO_NETID = "netid";
    public static final String TYPE = "type";

    /**
     * Held weakly so the helper does not keep a finished activity in memory. Each access goes
     * through get(), which returns null once the activity has been collected.
     */
    private WeakReference<Activity> mActivity;
    /**
     * Static, so every new helper overwrites it with the configured base app URL and all instances
     * share the latest value. The dispatcher uses it to tell in-app pages from external links.
     */
    private static String BASE_URL;
    private Handler mHandler;
    /**
     * URL-decoded form of the URL being dispatched. Bundles send it as SOURCE_URL, and the
     * favorite retry, template error and archive handlers all read it.
     */
    public String mOriginalUrl;
    /**
     * Set at the start of each dispatch, so JavaScript callbacks from dialogs and retries run in
     * the web view that made the most recent request.
     */
    public WebView mWebView;
    private static String mPreviousAppsDownloadUrl;
    public static final String FB_URL = APPSURL + "/fb";
    public static final String EMAIL_URL = APPSURL + "/email";
    public static final String WORKSPACE_LOGIN_URL = "appsurl/workspace/login";
    public static final String WORKSPACE_LOGOUT_URL = "appsurl/workspace/logout";
    public static final String WORKSPACE_LISTOFAPPS_URL = APPSURL + "/workspace/listOfApps";
    public static final String WORKSPACE_GOTTOAPP_URL = "appsurl/workspace/navigate";
    public static final String WORKSPACE_QUICKACCESS_URL = APPSURL + "/workspace/quickAccess";
    public static final int WORKSPACE_QUICKACCESS = 4020;
    public static final int WORKSPACE_NAVIGATE = 4021;

    public static final String TWITTER_URL = APPSURL + "/tw";
    public final static String TOPWEB="topweb";
    public final static String BOTTOMWEB="bottomweb";
    public final static String SECTIONWEB="sectionweb";
    public static boolean sPageStarted = false;

    private Localization mLocalization;

    /**
     * Reads the base URL from configuration in the constructor, so at least one helper must be
     * built before the static BASE_URL is used.
     */
    public WebViewHelper(Activity pActivity, Handler pHandler) {
        mActivity = new WeakReference<Activity>(pActivity);
        mHandler = pHandler;
        BASE_URL = ConfigurationManager.getBaseAppUrl(mActivity.get());
        mLocalization = LocalizationFactory.getInstance(pActivity);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.d("Webview Helper", "Error: " + description + " Serving url : " + failingUrl);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * Prepares a raw URL for URLDecoder. A '%' that is not followed by two hex digits becomes
     * "%25", and '+' becomes "%2B", so decoding gives back both characters. For example "50%+off"
     * becomes "50%25%2Boff", which decodes to "50%+off", while "%41" stays as it is and decodes to
     * "A".
     */
    public static String replacer(String s) {
        // escape lone '%' and '+' so that URLDecoder keeps them
        try{

            // The negative lookahead keeps valid escapes such as "%2F" and rewrites only a '%'
            // with no two hex digits after it.
            s = s.replaceAll("%(?![0-9a-fA-F]{2})", "%25");

            // URLDecoder turns '+' into a space, so it is escaped here to keep a literal plus.
            s = s.replaceAll("\\+", "%2B");

        }catch(Exception e)
        {
            e.printStackTrace();
        }

        return s;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String urlString) {
        File imageFile;
        if(urlString.startsWith("file://")){
            imageFile = new File(urlString.replace("file://",""));
        }else{
            imageFile = new File(FileManager.getLocalPathInSplashData(mActivity.get(), urlString));
        }

        WebResourceResponse response = null;
        if(imageFile.exists()){
            try {
                Log.d("Webview Helper", "Serving from local cache for : " + urlString);
                FileInputStream fin = new FileInputStream(imageFile);
                // The MIME type comes from the extension of the requested URL, so ".png" gives
                // "image/png". If opening the stream fails, the response stays null and WebView
                // loads the resource itself.
                response =  new WebResourceResponse(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(urlString)), "UTF-8", fin);
            }catch (Exception e){}
        }else{
            Log.d("Webview Helper", "Serving from internet for : " + urlString);
            response = super.shouldInterceptRequest(webView, urlString);
        }

        return response;
    }

    /**
     * Main dispatcher, called by the owner with its Handler. It returns true in every path, so the
     * WebView never loads a URL on its own. Branches are checked in order and the first match
     * wins, which is why longer URLs must be tested before any shorter URL they contain. In-app
     * pages that no branch handles reach handleUrlRedirect at the end.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url, Handler pHandler) {
        this.mWebView = view;
        GarlalixCruzActivity activity = (GarlalixCruzActivity) mActivity.get();

        // Without a live activity and its pager fragment nothing can show the result, so the URL
        // is consumed and dropped.
        if(activity == null || (activity != null && activity.mPagerFragment == null)){
            Log.d(TAG, "Previous page is in progress " + url + " . Skipping.");
            return true;
        }

        // A tap that asks again for the page already in the main web view is ignored.
        if(activity.mPagerFragment.getMainWebView() != null
                && activity.mPagerFragment.getMainWebView().getDto().url.equals(url)) {
            Log.d(TAG, "Url is same as cur url: " + url + " . Skipping.");
            return true;
        }

        // Any URL that is neither an article nor a command clears the favorites flag, so later
        // redirects act as normal category navigation.
        if (!url.contains("article/") && !url.contains(APPSURL)) {
            PagerFragment.mIsFavoritesFragment = false;
        }
        try {
            // replacer keeps lone '%' and '+' characters through decoding. If the charset is not
            // supported, the raw URL is kept as it came.
            mOriginalUrl = URLDecoder.decode(WebViewHelper.replacer(url), "UTF-8");
        } catch (UnsupportedEncodingException e2) {
            mOriginalUrl = url;
            e2.printStackTrace();
        }

        String path = null;
        //Get the path and parameters of the url
        Map<String, String> lURLParamsMap = new HashMap<String, String>();
        URL lURL = null;
        try {
            // Non-http schemes such as "tel:" make new URL throw. The exception is caught, path
            // stays null and the parameter map stays empty, so those URLs fall through to the
            // intent branch near the end.
            lURL = new URL(url);
            path = lURL.getPath();
            if (lURL.getQuery() != null) {
                lURLParamsMap = Utility.parseUrl(lURL.getQuery());
                Log.d(TAG,"Url path is: "+path);
                // A query of external=true opens the system browser when online, or shows a
                // no-internet alert; inAppBrowser=true goes through Utility.launchExternalLink.
                // Both stop dispatch here.
                if(lURLParamsMap.get("external")!=null && lURLParamsMap.get("external").equalsIgnoreCase("true")){
                    if(Utility.isNetworkAvailable(mActivity.get())){
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(url));
                        mActivity.get().startActivity(browserIntent);
                    }else{
                        Utility.displayAlert(mActivity.get(), R.string.network_error, R.string.no_internet_msg, R.string.ok, null);
                    }
                    return true;
                }else if(lURLParamsMap.get("inAppBrowser")!=null && lURLParamsMap.get("inAppBrowser").equalsIgnoreCase("true")){
                    Utility.launchExternalLink(url, mActivity.get());
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Start of the timing that is logged once the URL reaches handleUrlRedirect.
        mTimeStart = System.currentTimeMillis();
        if (url.contains("ios-log")) {
            return true;

        }

        // Search pages inside the app have a path containing "/search/" and are handed to the
        // handler as HANDLE_SEARCH before any other routing.
        if(path != null && url.startsWith(BASE_URL) && path.contains(SEARCH_URL)) {
            return handleSearch(url);
        }

        Log.d("Event", "url :" + url);
        // The handler from this call replaces the stored one, so dialog callbacks and retries
        // created later send to the handler of the latest dispatch.
        mHandler = pHandler;

        /** handle login urls **/
        if (url.contains(WORKSPACE_LOGIN_URL)) {
            Log.d("Workspace", "Called Login");
            // A stored workspace user name means the user is already logged in, so only an
            // information alert is shown; otherwise the login dialog asks for credentials.
            if (PreferencesManager.instance(mActivity.get()).getWorkspaceUname() != null
                    && ! TextUtils.isEmpty(PreferencesManager.instance(mActivity.get()).getWorkspaceUname())) {
                Utility.displayAlert(mActivity.get(), mLocalization.getString(R.string.login), mLocalization.getString(R.string.logged_in_already, PreferencesManager.instance(mActivity.get()).getWorkspaceUname()),
                        android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

            } else {
                showLoginWindow();
            }
            return true;
        }

        /** handle logout urls **/
        if (url.contains(WORKSPACE_LOGOUT_URL)) {
            Log.d("Workspace", "Called Logout");
            // TextUtils.isEmpty is true for null, so this test holds only when no user name is
            // stored; a stored empty name goes on to the logout dialog.
            if (PreferencesManager.instance(mActivity.get()).getWorkspaceUname() == null
                    && TextUtils.isEmpty(PreferencesManager.instance(mActivity.get()).getWorkspaceUname())) {
                Utility.displayAlert(mActivity.get(), "", mLocalization.getString(R.string.first_login_msg), android.R.string.ok, null);
            } else {
                Utility.displayAlert(mActivity.get(), mActivity.get().getString(R.string.logout_title), "", android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Pressing OK on the logout dialog removes the stored credentials
                                // and deletes the WorkspaceImages folder under the base directory,
                                // if it exists.
                                PreferencesManager.instance(mActivity.get()).setWorkspaceUname(null);
                                PreferencesManager.instance(mActivity.get()).setWorkspacePass(null);
                                File splashDirectory = new File(FileManager.getBaseDirectory(mActivity.get()).getPath() + File.separator
                                        + "WorkspaceImages");
                                if (splashDirectory.exists()) {
                                    FileManager.deleteDirectory(splashDirectory);
                                }

                            }
                        });
            }
            return true;
        }

        /** handle list of apps url **/
        if (url.contains(WORKSPACE_LISTOFAPPS_URL)) {

            // Listing apps needs stored credentials, which are passed to WorkspaceManager together
            // with the handler that gets the result.
            if (PreferencesManager.instance(mActivity.get()).getWorkspaceUname() == null
                    && TextUtils.isEmpty(PreferencesManager.instance(mActivity.get()).getWorkspaceUname())) {
                Utility.displayAlert(mActivity.get(), R.string.login_error_title, R.string.not_logged_in_msg, R.string.ok,
                        null);

            } else {
                WorkspaceManager workspaceManager = WorkspaceManager.getInstance(mActivity.get());
                workspaceManager.downloadListOfApps(PreferencesManager.instance(mActivity.get()).getWorkspaceUname(),
                        PreferencesManager.instance(mActivity.get()).getWorkspacePass(), mHandler);
            }
            return true;
        }

        /** handle go to app url **/
        if (url.contains(WORKSPACE_GOTTOAPP_URL)) {

            try {
                // The URL is decoded before parsing so that encoded parameters become readable. A
                // URL without netid is consumed without any action.
                Uri uri = Uri.parse(URLDecoder.decode(url, "UTF-8"));
                Set<String> params = uri.getQueryParameterNames();
                if (!params.contains(GOTO_NETID))
                {
                    return true;
                }

                String gotoNetID = uri.getQueryParameter(GOTO_NETID);
                String splashScreenUrl = uri.getQueryParameter(SPLASH_SCREEN_URL);
                String hashKeys = uri.getQueryParameter(HASH_KEYS);

                // WORKSPACE_NAVIGATE carries the target netid, the splash screen URL and the hash
                // keys. The last two are null when they are missing from the query.
                Message message = new Message();
                message.what = WORKSPACE_NAVIGATE;

                // prepare bundle and set in message object
                Bundle bundle = new Bundle();
                bundle.putString(GOTO_NETID, gotoNetID);
                bundle.putString(SPLASH_SCREEN_URL, splashScreenUrl);
                bundle.putString(HASH_KEY_PARAMS, hashKeys);

                message.setData(bundle);
                mHandler.sendMessage(message);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return true;
        }
        /** handle quick/recent apps query **/
        if (url.contains(WORKSPACE_QUICKACCESS_URL)) {
            mHandler.sendEmptyMessage(WORKSPACE_QUICKACCESS);
            return true;
        }

        WebviewDto curDto = null;
        try {
            // The web view's tag for the json_data key holds the WebviewDto of the page it shows.
            // A failed cast is ignored and leaves curDto null.
            curDto = (WebviewDto) view.getTag(R.string.json_data);
        } catch (Exception e) {
        }

        // Ignore if current tag url is same.
        if (curDto != null && url.equalsIgnoreCase(curDto.url)) {
            return true;
        }

        Log.d(TAG, "url :" + url);
        // A link back to the stored original home page is handed to the handler as a home click
        // instead of being routed.
        if (url.equalsIgnoreCase(PreferencesManager.instance(mActivity.get()).getOriginalHomePageUrl())) {
            Message message = new Message();
            message.what = HANDLE_HOME_URL_CLICK;
            Bundle bundle = new Bundle();
            bundle.putString(SOURCE_URL, url);
            message.setData(bundle);
            mHandler.sendMessage(message);
            return true;
        }

        if (url.contains(TRIGGER)) {
            Message message = new Message();
            message.what = WEBVIEW_TRIGGER_MSG;
            Bundle bundle = new Bundle();
            bundle.putString(TRIGGER_URL,url);
            message.setData(bundle);
            mHandler.sendMessage(message);
            return true;
        }

        // Handle Fav Tags Start
        if (url.contains(DELETE_TAG_FAV)) {
            handleDeleteFavTag(url, mWebView);
            return true;
        }
        if (url.contains(REMOVE_FAV_ITEM_FROM_TAG)) {
            handleRemoveFavItemFromTag(url, mWebView);
            return true;
        }
        if (url.contains(GET_TAGS_OF_ITEM)) {
            handleGetTagsofFavItem(url, mWebView);
            return true;
        }
        if (url.contains(GET_TAGS_FAV)) {
            handleGetAllFavTags(url, mWebView);
            return true;
        }
        if (url.contains(ADD_FAV_ITEMS_TO_TAGS)) {
            handleAddFavTags(url, mWebView);
            return true;
        }
        if (url.contains(RENAME_TAG_FAV)) {
            handleRenameFavTag(url);
            return true;
        }
        // Handle Fav Tags End

        // Sharing code Start
        if (url.equalsIgnoreCase(FB_URL)) {
            mHandler.sendEmptyMessage(WEBVIEW_FB_MSG);
            return true;
        }

        if (url.equalsIgnoreCase(TWITTER_URL)) {
            mHandler.sendEmptyMessage(WEBVIEW_TWITTER_MSG);
            return true;
        }

        if (url.contains(EMAIL_URL)) {
            Message message = new Message();
            message.what = WEBVIEW_EMAIL_MSG;
            Bundle bundle = new Bundle();
            bundle.putString(SOURCE_URL, url);
            message.setData(bundle);
            mHandler.sendMessage(message);
            return true;
        }
        // Handle back navigation requests.
        if (url.startsWith(BACK_URL)) {
            mHandler.sendEmptyMessage(WEBVIEW_HELPER_BACK_MSG);
            return true;
        }

        // Handle refresh type requests.
        if (url.contains(REFRESH_TYPE_URL)) {
            Log.d("REFRESH", "REFRESH_TYPE_URL is: "+url);
            Message message = new Message();
            message.what = WEBVIEW_HELPER_REFRESH_TYPE;
            Bundle bundle = new Bundle();
            bundle.putString(REFRESH_WITH_TYPE, url);
            message.setData(bundle);
            mHandler.sendMessage(message);
            PagerFragment.sPreviousCategoryUrl = null;
            return true;
        }
        // Youtube videos handled using native video player.
        if (url.contains(YOUTUBE_VIDEO)) {
            if (Utility.isNetworkAvailable(mActivity.get())) {
                handleYoutubeVideo(url);
            } else {
                showNetworkError();
            }
            return true;
        }

        // Play all videos fetched from server using stand alone video player
        else if (url.endsWith(MOV) || url.endsWith(M4V) || url.endsWith(MP4) || url.contains(VIDEO_URL)) {

                if (Utility.isNetworkAvailable(mActivity.get())) {
                    try {
                        String temp_url = URLDecoder.decode(url, "UTF-8");
                        Uri uri = Uri.parse(temp_url);
                        Set<String> params = uri.getQueryParameterNames();
                        if(params.contains("redirect")){
                            String redirectURl = uri.getQueryParameter("redirect");
                            handleUrlRedirect(mActivity.get(),redirectURl, true);
                            return true;
                        }

                        handleVideos(url, temp_url);
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    showNetworkError();
                }
                return true;
            }

        // Image viewer
        else if (url.contains(IMAGE_VIEWER_URL) && ! Utility.isActivityRecycled(mActivity)) {
                return handleImageViewerUrl(url);
            }

        else if(url.contains(DEVICE_INFO_URL)){
                // The callback name comes from the query map parsed at the top; without it, the
                // device info message is sent with no data.
                if(lURLParamsMap.containsKey(DEVICE_INFO_CALLBACK_PARAM)){
                    String  lCallbckMthdName = lURLParamsMap.get(DEVICE_INFO_CALLBACK_PARAM);
                    Message  lMessage = new Message();
                    lMessage.what = HANDLE_DEVICE_INFO;
                    Bundle  lBundle = new Bundle();
                    lBundle.putString(DEVICE_INFO_CALLBCK_MTHD_NAME, lCallbckMthdName);
                    lMessage.setData(lBundle);
                    mHandler.sendMessage(lMessage);

                }else{
                    mHandler.sendEmptyMessage(HANDLE_DEVICE_INFO);
                }

                return true;

            }else if(url.contains(FETCH)) {
                // The optional size value must be an integer string, and it is passed on as the
                // indicator fetch size.
                Uri uri = Uri.parse(url);
                String size = uri.getQueryParameter(SIZE);
                if (!android.text.TextUtils.isEmpty(size)) {
                    Message message = new Message();
                    message.what = INCREMENTAL_FETCH;
                    Bundle bundle = new Bundle();
                    bundle.putInt(INDICATOR_FETCH_SIZE, Integer.parseInt(size));
                    message.setData(bundle);
                    mHandler.sendMessage(message);
                } else {
                    mHandler.sendEmptyMessage(INCREMENTAL_FETCH);
                }
                return true;
            }else if(url.contains(FETCH_ARTICLES)) {

            // The article count is capped by the user's maximum setting: cnt=30 with
            // maxArticles=20 requests 20 records. Nothing is requested when cnt is 0 or less. The
            // offline alert stays on unless alertNoInternet is present and is not "true". This
            // request goes straight to the activity with a weak reference to the web view, which
            // must be a PagerWebView.
            Log.d("ARTICLES_FETCH", "Article Fetch URL is :"+url);
                Uri uri = Uri.parse(url);
                int noOfArticles = Integer.parseInt(uri.getQueryParameter(ARTICLES_COUNT));
                String showOfflineAlert = uri.getQueryParameter(ALERT_NO_INTERNET);
                String articlesFetchCallBack = uri.getQueryParameter(CALLBACK);
                String catID = Utility.getCatIDfromURL(url);
                int maxNumArticles = Integer.valueOf(UserSettingManager.getInstance(mActivity.get()).getUserSettings().maxArticles);
                int maxRecords = Math.min(maxNumArticles, noOfArticles);
                if (noOfArticles > 0) {
                                    Message message = new Message();
                                    PagerWebView pagerWebView = (PagerWebView)view;
                                    WeakReference<PagerWebView> reference = new WeakReference<PagerWebView>(pagerWebView);
                                    message.what = FETCH_ARTICLES_MSG;
                                    Bundle bundle = new Bundle();
                                    bundle.putInt(WebViewHelper.ARTICLES_FETCH_SIZE, maxRecords);
                                    bundle.putString("catid", catID);
                                    bundle.putString(WebViewHelper.CALLBACK, articlesFetchCallBack);
                                    bundle.putBoolean(WebViewHelper.ALERT_NO_INTERNET,
                                            showOfflineAlert == null || showOfflineAlert.equalsIgnoreCase("true"));
                                    message.setData(bundle);
                                    if(activity != null){
                                        activity.handleArticlesGetjson(reference, message, bundle, true);
                                    }
                                }

                return true;
            }
            else if(url.contains(FETCH_SKELETON)) {
                    // Each getJson request is forwarded only when it has a "cb" parameter, and the
                    // receiving code answers through that callback.
                    fetchDataHandler(url, FETCH_SKELETON_MSG);
                    return true;
                } else if(url.contains(FETCH_JSON_FOR_ARTICLEID)) {
                    fetchDataHandler(url, 50122);
                    return true;
                } else if(url.contains(FETCH_JSON_FOR_CATID)) {
                    fetchDataHandler(url, 50123);
                    return true;
                } else if(url.contains(FETCH_FAVOURITES)) {
                	fetchDataHandler(url, FETCH_FAVOURITES_MSG);
                    return true;
                } else if(url.contains(FETCH_APP_SETTINGS)) {
                	fetchDataHandler(url, FETCH_APP_SETTINGS_MSG);
                    return true;
                } else if(url.contains(FETCH_TIMESTAMP)) {
                	fetchDataHandler(url, FETCH_TIMESTAMP_MSG);
                    return true;
                } else if(url.contains(FETCH_ADS)) {
                	fetchDataHandler(url, FETCH_ADS_MSG);
                    return true;
                } else if (url.contains(TOGGLE_TOOLBARS)) {
                mHandler.sendEmptyMessage(TOGGLE_TOOLBARS_MSG);
                return true;
            } else if (url.contains(TOGGLE_TOP_TOOLBAR)) {
                mHandler.sendEmptyMessage(TOGGLE_TOP_TOOLBAR_MSG);
                return true;
            } else if (url.contains(TOGGLE_BOTTOM_TOOLBAR)) {
                mHandler.sendEmptyMessage(TOGGLE_BOTTOM_TOOLBAR_MSG);
                return true;
            } else if(url.equalsIgnoreCase(CLEAR_WEBVIEWS)) {
                mHandler.sendEmptyMessage(WEBVIEW_CLEAR_WEBVIEWS);
                return true;
            } else {
                // Base-app paths that contain "search" but not "/search/" load directly in this
                // view. After loading, they still fall through to handleUrlRedirect below.
                if(path != null && url.startsWith(BASE_URL) && path.contains("search")){
                    view.loadUrl(url);
                }else {
                if (url.contains(FAV_GET_ITEM_URL)) {
                    // A tag parameter asks for the favorites under that tag; without one the page
                    // receives the full favorites data through its callback.
                    Uri uri = Uri.parse(url);
                    if (uri.getQueryParameter("tag") != null) {
                        handlegetFavItemsForTag(url, mWebView);
                    } else {
                        handleFavouriteCount(url, view);
                    }
                    return true;
                }else if (url.contains(FAVORITES_URL)) {
                    return handleFavorites();
                }else if (url.contains(POP_OVER_URL)) {
                    Message popOverMsg = new Message();
                    popOverMsg.what = HANDLE_POPOVER;
                    Bundle data = new Bundle();
                    data.putString("pop_over_url", url);
                    popOverMsg.setData(data);
                    mHandler.sendMessage(popOverMsg);
                    return true;
                }
                else if (path!=null && path.contains(FAVORITES) && url.startsWith(BASE_URL)) {
                        // The favorites page under the base URL sets the favorites fragment flag
                        // and the event-consumed flag before asking the handler to show favorites
                        // with the decoded URL.
                        PagerFragment.mIsFavoritesFragment = true;
                        GarlalixCruzActivity.sConsumeEvent = true;
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        message.setData(bundle);
                        message.what = DISPLAY_FAVORITES;
                        bundle.putString(SOURCE_URL, mOriginalUrl);
                        mHandler.sendMessage(message);
                        return true;
                    }else if (url.contains(SHARE_URL)) {
                    Message shareMsg = new Message();
                    shareMsg.what = HANDLE_SHARE;
                    Bundle data = new Bundle();
                    data.putString("share_url", url);
                    shareMsg.setData(data);
                    mHandler.sendMessage(shareMsg);
                    return true;
                } else if(url.contains(APPS_URL_DOWNLOAD)) {
                    // Category download starts on a new thread because handleCategoryDownload
                    // checks server reachability first, and that check must stay off the UI
                    // thread. The URL and parameter map are copied into final locals for the
                    // Runnable.
                    final String sourceUrl = url;
                    final Map<String, String> params = lURLParamsMap;
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handleCategoryDownload(sourceUrl, params);

                        }
                    });
                    thread.start();
                    return true;
                }
                else if (url.endsWith(PDF) || url.endsWith(DOC) || url.endsWith(PPT)) {
                    FileDownloadParams p = new FileDownloadParams();
                    p.pdfLink = url;
                    handlePdf(p);
                    return true;
                } else if(url.contains(CALENDER_URL)){
                    handleCalenderEvent(url, view);
                    return true;
                } else if(url.contains(GET_HASH_URL)){
                    handleGetHash(url, view);
                    return true;
                }
                else if(url.contains(ADD_HASH_URL)){
                    handleAddHash(url, view);
                    return true;
                }
                else if(url.contains(NEXT_URL)){
                    handleNext();
                    return true;
                }
                else if(url.contains(PREV_URL)){
                    handlePrev();
                    return true;
                }
                else if(url.contains(PUBLISH_URL)){
                    handlePublishUrl(url, view);
                    return true;
                }
                else if (url.startsWith(BASE_URL) && url.contains("sections/")) {
                    handleSectionUrl(url);
                    return true;
                } else if (url.contains(UPDATE_URL)) {
                    handleUpdateUrl(url, view);
                    return true;
                } else if (url.contains(ALERT_URL)) {
                    return handleAlert(url);
                } else if (url.contains(NATIVE_QUERY_URL)) {
                    handleNativeQuery(url, view);
                    return true;
                }
                else if (url.contains(PUURCHASE_RECEIPTS_URL)) {
                    handlePurchaseReceits(url);
                    return true;
                }else if (url.contains(PUURCHASE_RESTORE_URL)) {
                    //don't handle anything here, just restore clicked.
                     return true;
                } else if (url.contains(PURCHASE_PRODUCTS)) {
                    handlePurchaseProducts(url);
                    return true;
                } else  if (url.contains(PURCHASE_URL)) {
                    handlePurchase(url);
                    return true;
                }
                else  if (url.contains(ADD_FAV_URL)) {
                    // The offline alert appears only when no network is present. handleAddFav
                    // checks the network again and can also show a retry dialog.
                    if(Utility.isNetworkAvailable(mActivity.get())) {
                        handleAddFav(url, view);
                    }else{
                        Utility.displayAlert(mActivity.get(), mLocalization.getString(R.string.favorite_title), mLocalization.getString(R.string.article_to_fav_offline_msg), android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                @Override
                                    public void onClick(DialogInterface dialog,int which){
                                    dialog.dismiss();
                                }
                            });
                    }
                    return true;
                }  else  if (url.contains(DEL_FAV_URL)) {
                    if(Utility.isNetworkAvailable(mActivity.get())) {
                        handleDelFav(url, view);
                    }else{
                        Utility.displayAlert(mActivity.get(), mLocalization.getString(R.string.favorite_title), mLocalization.getString(R.string.remove_fav_article_offline_msg), android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,int which){
                                        dialog.dismiss();
                                    }
                                });
                    }
                    return true;
                }
                else  if (url.contains(IS_FAV_URL)) {
                    handleIsFav(url, view);
                    return true;
                }else if (url.equalsIgnoreCase(HTTP_APPSURL_RESET)) {
                    Utility.resetApp(mActivity.get(), false, true);
                    return true;
                }else if (url.contains(PDF_URL)) {
                    handlePdfAppsUrl(url);
                    return true;
                } else if(url.contains(QR_READER)){

                    Uri uri = Uri.parse(url);
                    String qrCallBack = uri.getQueryParameter(CALLBACK);
                    return handleQRReader(qrCallBack);
                }
                else if(url.contains(IN_APP_BILLING_URL)){
                    handleInAppBilling(url);
                    return true;
                } else if(url.contains(TEMPLATE_ERROR_URL)){
                    handleTemaplteError(mOriginalUrl);
                    return true;
                } else if(url.contains(ARCHIVE_URL)){
                    handleArchiveCategory(mOriginalUrl);
                    return true;
                } else if (url.startsWith(WebViewHelper.APPSURL+File.separator+ANALYTICS)) {
                    try {
                        Map<String, String> params = Utility.parseUrl(new URL(url).getQuery());
                        Gson gson = new Gson();
                        Map<String, String> eventMap = gson.fromJson(params.get("jsonParam").toString(),Map.class);
                        Map<String,Map<String,String>> map = new HashMap<>();
                        map.put(params.get("eventName").toString(), eventMap);
                        AnalyticsFactory.getAnalyticsInstance().reportCustomEvent(map);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    return true;
                }
                else if(url.contains(PROMPT)){
                    handlePrompt(url);
                    return true;
                }
                else if (url.contains(GET_NOTIFICATIONS)) {
                    handleGetNotification(url);
                    return true;
                }else if (url.contains(TOGGLE_READ_STATUS)) {
                    handleToggleReadStatus(url);
                    return true;
                }
                else if (url.contains(ABOUT_URL)) {
                    Utility.launchSetting(mActivity.get());
                    return true;
                }

                else if(url.contains(APPSURL)) {
                    return true;
                } else if (!url.startsWith("http://") && ! url.startsWith("https://") && ! url.startsWith("file://") || url.contains(HTTP_PLAY_GOOGLE_STORE)) {
                    Utility.handleIntentUrls(mActivity.get(), url);
                    return true;
                }
                else if(! url.contains(BASE_URL) && (url.startsWith("http://") || url.startsWith("https://"))) {
                     return handleExternalLinks(url);
                }
                }

                boolean clearBackStack = false;
                //Let our fragment handle this call.
                handleUrlRedirect(view.getContext(), url, clearBackStack);

                mTimeEnd = System.currentTimeMillis();
                mTimeTaken = mTimeEnd - mTimeStart;
                Log.i(TAG,"Webview Helper Time Consumed : "+mTimeTaken);
            return true;
        }
    }

    /**
     * Notification requests go to the handler only when the URL has a query. Otherwise
     * generateNoficationMessgae returns null and nothing is sent.
     */
    private void handleGetNotification(String url) {
        Message msg=generateNoficationMessgae(url, mWebView, HANDLE_GET_NOTIFICATIONS);
        if (msg != null) {
            mHandler.sendMessage(msg);
        }
    }

    private void handleToggleReadStatus(String url) {
        Message msg=generateNoficationMessgae(url, mWebView, HANDLE_TOGGLE_READ_STATUS);
        if (msg != null) {
            mHandler.sendMessage(msg);
        }

    }

    private void handleArchiveCategory(String url) {
        FileSystemJsonManager.getInstance(mActivity.get()).archiveCategory(mActivity.get(), url);
    }

    /**
     * The query gives the dialog title, its message and the callback under "cb". If the URL cannot
     * be parsed, no prompt is shown.
     */
    private void handlePrompt(String pURL) {
        try {
            URL lURL = new URL(pURL);
            Map<String, String> lDataMap = Utility.parseUrl(lURL.getQuery());
            final String lMessage = lDataMap.get(MSG);
            final String callBack = lDataMap.get(FETCH_CALLBACK);
            final String title = lDataMap.get(TITLE);
            displayPrompt(title, lMessage, callBack);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }
    }


    /**
     * The dialog cannot be dismissed by tapping outside or pressing back, so the page's callback
     * always gets "true" from OK or "false" from Cancel through the js_fav_cb template.
     */
    private void displayPrompt(String pTitle, String lMessage, final String callBack) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity.get());
        builder.setTitle(pTitle);
        builder.setMessage(lMessage);
        builder.setPositiveButton(mLocalization.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    String js = mActivity.get().getString(R.string.js_fav_cb, callBack, "true");
                    Utility.executejavaScript(js, mWebView, mActivity.get());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton(mLocalization.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    String js = mActivity.get().getString(R.string.js_fav_cb, callBack, "false");
                    Utility.executejavaScript(js, mWebView, mActivity.get());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();

    }

    /**
     * The query map is turned into JSON and read back as FileDownloadParams, so each query key
     * fills the field of the same name; for example pdfLink sets the document link. Any failure is
     * logged and nothing downloads.
     */
    public void handlePdfAppsUrl(String pUrl) {
        try {
            Map<String, String> params = Utility.parseUrl(new URL(pUrl).getQuery());
            Gson gson = new Gson();
            String jsonString = gson.toJson(params);

            FileDownloadParams fileDownlodParams = gson.fromJson(jsonString, FileDownloadParams.class);
            handlePdf(fileDownlodParams);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * @param url to fetch
     * @param handlerMsg
     */
    private void fetchDataHandler(String url, int handlerMsg){
        Uri uri = Uri.parse(url);
        String fetchCallBack = uri.getQueryParameter(WebViewHelper.FETCH_CALLBACK);
        if(!android.text.TextUtils.isEmpty(fetchCallBack)){
        	Message message = new Message();
            message.what = handlerMsg;
            Bundle bundle = new Bundle();
            bundle.putString(FETCH_URL, url);
            bundle.putString(CALLBACK, fetchCallBack);
            message.setData(bundle);
            mHandler.sendMessage(message);
        }
    }

    /**
     * Method to show login  window.
     */

    private void showLoginWindow(){
        // The entered user name and password are trimmed and passed to downloadListOfApps. Its
        // result goes to the handler stored at the time OK is pressed.
        LayoutInflater factory = LayoutInflater.from(mActivity.get());
        View v = factory.inflate(R.layout.login_layout, null);
        final EditText uname = (EditText) v.findViewById(R.id.usernameEditText);
        final EditText pass = (EditText) v.findViewById(R.id.passEditText);
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity.get());
        alert.setView(v);
        alert.setPositiveButton(mLocalization.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = uname.getText().toString().trim();
                String password = pass.getText().toString().trim();
                WorkspaceManager workspaceManager = WorkspaceManager.getInstance(mActivity.get());
                workspaceManager.downloadListOfApps(value, password, mHandler);
            }
        });
        alert.setNegativeButton(mLocalization.getString(R.string.cancel),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    /**
     * Starts the content download when the network is reachable, otherwise offers a retry.
     * @param urlrequested Url that is requested for download.
     * @param pURLParamsMap Map containing URL parameters
     */
    private void handleCategoryDownload(final String urlrequested, final Map<String, String> pURLParamsMap) {

            if (Utility.isNetworkAvailable(mActivity.get()) && Utility.isGarlalixReachable()) {
                mActivity.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startCategoryDownload(urlrequested, pURLParamsMap);
                    }
                });

            } else {
                Utility.displayAlert(mActivity.get(), mLocalization.getString(R.string.connection_error),
                        mLocalization.getString(R.string.connection_error_msg), R.string.retry, android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Utility.dismissAnyOpenAlert();
                                handleCategoryDownload(urlrequested, pURLParamsMap);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int arg1) {
                                mHandler.sendEmptyMessage(FileSystemJsonManager.MSG_CAT_IMAGES_DOWNLOADED_FAILED);
                                dialog.cancel();
                            }
                        });
            }
    }

    /**
     * Shows the download progress and starts the content download.
     * @param pURL Url that is requested for download.
     * @param pURLParamsMap Map containing URL parameters
     */

    private void startCategoryDownload(final String pURL, final Map<String, String> pURLParamsMap) {
            // Sets up the download overlay from the URL parameters, then starts the JSON
            // downloads. Several comma-separated category ids start one download for each category
            // not yet cached; a single id downloads, tops up the cache or preloads images.
            // Orientation is locked for the whole download.
            boolean displayProgressBar = false;

            Activity activity = mActivity.get();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            ProgressBar mDowndloadProgress = (ProgressBar)activity.findViewById(R.id.cat_download_progress);
            RelativeLayout mParentDownloadProgress = (RelativeLayout)activity.findViewById(R.id.parent_download_progress);

            // Marks the event as consumed for the activity while the download overlay is on
            // screen.
            GarlalixCruzActivity.sConsumeEvent = true;

            //Handling custom progress bar
            int downloadProgressX = 0;
            int downloadProgressY = 0;
            int downloadProgressHeight = 0;
            int downloadProgressWidth = 0;
            int downloadProgressXDP = 0;
            int downloadProgressYDP = 0;
            int downloadProgressWidthDP = 0;
            int downloadProgressHeightDP = 0;

            // A custom progress bar needs x, y, w, h, progressTint and progressAlpha in the query.
            // Their numbers are read as floats, rounded and converted from dp to pixels; for
            // example x=12.6 rounds to 13 dp before conversion.
            if(pURLParamsMap.containsKey("displayProgressBar") && pURLParamsMap.get("displayProgressBar").equalsIgnoreCase("true")){

                downloadProgressX = Math.round(Float.parseFloat(pURLParamsMap.get("x")));
                downloadProgressY = Math.round(Float.parseFloat(pURLParamsMap.get("y")));
                downloadProgressHeight = Math.round(Float.parseFloat(pURLParamsMap.get("h")));
                downloadProgressWidth = Math.round(Float.parseFloat(pURLParamsMap.get("w")));
                downloadProgressXDP = Utility.convertDpToPx(downloadProgressX,mActivity.get());
                downloadProgressYDP = Utility.convertDpToPx(downloadProgressY,mActivity.get());
                downloadProgressHeightDP = Utility.convertDpToPx(downloadProgressHeight,mActivity.get());
                downloadProgressWidthDP = Utility.convertDpToPx(downloadProgressWidth,mActivity.get());
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mDowndloadProgress.getLayoutParams();

                lp.height = downloadProgressHeightDP;

                lp.width = downloadProgressWidthDP;

                mDowndloadProgress.setLayoutParams(lp);
                mDowndloadProgress.setActivated(true);
                mDowndloadProgress.setProgress(0);
                mDowndloadProgress.setMax(100);
                mDowndloadProgress.setX(downloadProgressXDP);
                mDowndloadProgress.setY(downloadProgressYDP);

                // Zero radii give square corners. Wrapping the shape in a horizontal ClipDrawable
                // lets the progress level show only the filled part, starting from the left.
                float[] outerR = new float[] {0, 0, 0, 0, 0, 0, 0, 0};
                ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(outerR, null, null));
                // The tint is given without '#': progressTint=FF0000 becomes "#FF0000" for
                // Color.parseColor.
                String MyColor = "#" + pURLParamsMap.get("progressTint");
                shape.getPaint().setColor(Color.parseColor(MyColor));
                ClipDrawable mProgressDrawable = new ClipDrawable(shape, Gravity.LEFT, ClipDrawable.HORIZONTAL);
                mDowndloadProgress.setProgressDrawable(mProgressDrawable);

                mDowndloadProgress.setAlpha(Float.parseFloat(pURLParamsMap.get("progressAlpha")));
                mDowndloadProgress.setProgress(0);
                mDowndloadProgress.setVisibility(View.VISIBLE);
                mDowndloadProgress.invalidate();

                displayProgressBar = true;
                TextView mDownloadProgressTxt = (TextView)activity.findViewById(R.id.download_progress_msg);
                mDownloadProgressTxt.setText("");
                if(pURLParamsMap.containsKey("msg")){
                    mDownloadProgressTxt.setText(pURLParamsMap.get("msg"));
                    mDownloadProgressTxt.setX(0);
                    // The message is placed at the left edge, 100 pixels above the progress bar.
                    mDownloadProgressTxt.setY(downloadProgressYDP-100);
                    if(pURLParamsMap.containsKey("msgColor")){
                        mDownloadProgressTxt.setTextColor(Color.parseColor(pURLParamsMap.get("msgColor")));
                    }

                }
            }

            boolean displayOverlay = false;

            if(pURLParamsMap.containsKey("displayOverlay")){
                displayOverlay = Boolean.parseBoolean(pURLParamsMap.get("displayOverlay"));
            }

            // Without an overlay the parent stays transparent and the bar uses the platform
            // horizontal drawable. With one, the parent is black at alpha 0x80, about half
            // transparent, and the bar gets a white background.
            if (!displayOverlay) {
                mParentDownloadProgress.setBackgroundColor(Color.TRANSPARENT);
                mDowndloadProgress.setBackgroundDrawable(BaseApplication.mAppContext.getResources().getDrawable(android.R.drawable.progress_horizontal));
            } else {
                mParentDownloadProgress.setBackgroundColor(Color.parseColor("#80000000"));
                ColorDrawable colorDrawable = new ColorDrawable(Color.WHITE);
                mDowndloadProgress.setBackgroundDrawable(colorDrawable);
            }


            mParentDownloadProgress.setVisibility(View.VISIBLE);
            mParentDownloadProgress.bringToFront();

            // These flags tell the activity to run its category-download callback and mark the
            // JSON images as not yet cached.
            GarlalixCruzActivity.mInvokeCatDownloadCallback = true;
            PreferencesManager.instance(mActivity.get()).setJsonImagesCached(false);

            boolean cacheImages = Utility.shouldCacheImages(pURL);
            FileSystemJsonManager fsManager = FileSystemJsonManager.getInstance(mActivity.get());
            // The download listener is cleared and the in-progress flag set before any download
            // starts, so the file system manager sees the job as running.
            fsManager.mDownloadListner = null;
            fsManager.mJsonDownloadInProgress = true;
            int readTimeOut = 0;

            // A readTimeOut of 0 is passed on when the query has no value; it is applied only to
            // the multi-category downloads.
            if(pURLParamsMap.containsKey("readTimeOut")){
                readTimeOut = Integer.parseInt(pURLParamsMap.get("readTimeOut"));
            }

            String catId = Utility.getCatIDfromURL(pURL);
            Log.d("PRELOAD", "Cat ID: "+catId);
            // maxArticles is stored as a string and parsed here; it caps how many articles each
            // category download fetches.
            int maxArticleSize = Integer.valueOf(UserSettingManager.getInstance(mActivity.get()).getUserSettings().maxArticles);
            String progressCallback = null;
            if(pURLParamsMap.containsKey("progressCallback")){
                progressCallback = pURLParamsMap.get("progressCallback");
            }

            if(catId.contains(",")){
                // keep the list modifiable so a later single download can clear it
                FileSystemJsonManager.mAllDownloadCatIds = new ArrayList<>(Arrays.asList(catId.split("\\s*,\\s*")));
                // Counts the ids already present in the manager's JSON array. Each missing id
                // starts a download with failure params that restart the same download.
                int mAvailableDownloadCatsCount = 0;
                for(int index = 0; index < FileSystemJsonManager.mAllDownloadCatIds.size(); index++) {
                    final JsonDownloadParams params = new JsonDownloadParams(
                            FileSystemJsonManager.mAllDownloadCatIds.get(index), null,
                            FileSystemJsonManager.MSG_CAT_IMAGES_DOWNLOADED, cacheImages)
                            .setBackgroundImageCaching(false).setDisplayProgressBar(displayProgressBar)
                            .setFetchArticleSize(maxArticleSize).setProgressCallback(progressCallback);
                    params.setMultiCatDownload(true).setBackgroundImageCaching(false)
                            .setReadTimeOut(readTimeOut);

                    if ( ! fsManager.isCatExist(
                            fsManager.getJsonArray(),
                            FileSystemJsonManager.mAllDownloadCatIds.get(index))) {
                        params.setFailureParams(getCategoryDownloadFailureParams(mHandler,params));
                        ModelFactory.getModelInstance(mActivity.get()).downloadSaveJsonData(mActivity.get(),
                                mHandler, params);
                    } else {
                        mAvailableDownloadCatsCount ++;
                    }
                }
                try {
                    // When every id is already cached, no download will report back, so image
                    // preloading starts at once with the category id "-1".
                    if (mAvailableDownloadCatsCount == FileSystemJsonManager.mAllDownloadCatIds.size()) {
                        final JsonDownloadParams params = new JsonDownloadParams("-1", null,
                                FileSystemJsonManager.MSG_CAT_IMAGES_DOWNLOADED, cacheImages)
                                .setBackgroundImageCaching(false).setDisplayProgressBar(displayProgressBar)
                                .setFetchArticleSize(maxArticleSize).setProgressCallback(progressCallback);
                        fsManager.startPreloadImages(mHandler, params);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                // A single download resets the shared id list to hold only this category.
                FileSystemJsonManager.mAllDownloadCatIds.clear();
                FileSystemJsonManager.mAllDownloadCatIds.add(catId);

                final JsonDownloadParams params = new JsonDownloadParams(catId, null,
                        FileSystemJsonManager.MSG_CAT_IMAGES_DOWNLOADED, cacheImages)
                        .setBackgroundImageCaching(false).setDisplayProgressBar(displayProgressBar)
                        .setFetchArticleSize(maxArticleSize).setProgressCallback(progressCallback);
                if (fsManager.isCatExist(fsManager.getJsonArray(), catId)) {
                    try {
                        JSONArray jsonArray = FileSystemJsonManager.getInstance(mActivity.get()).getCategoryBy(catId);
                        // Downloads more when the first element's total_records is larger than the
                        // number of cached entries and the cache is still below the user maximum.
                        // For example, total 50, cached 20 and max 30 fetch again; cached 30
                        // preloads images instead. An empty array throws a JSONException, which is
                        // caught, so nothing starts.
                        if(jsonArray != null && jsonArray.getJSONObject(0) != null) {
                            int countFromJson = FileSystemJsonManager.getInstance(mActivity.get())
                                    .getCategoryBy(catId).getJSONObject(0).getInt("total_records");
                            int articleSizeInCache = FileSystemJsonManager.getInstance(mActivity.get())
                                    .getCategoryBy(catId).length();
                            if (countFromJson > articleSizeInCache && articleSizeInCache < maxArticleSize) {
                                params.setFetchArticleSize(maxArticleSize);
                                params.setFailureParams(getCategoryDownloadFailureParams(mHandler, params));
                                ModelFactory.getModelInstance(mActivity.get()).downloadSaveJsonData(mActivity.get(),
                                        mHandler, params);
                            } else {
                                fsManager.startPreloadImages(mHandler, params);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    params.setFailureParams(getCategoryDownloadFailureParams(mHandler,params));
                    ModelFactory.getModelInstance(mActivity.get()).downloadSaveJsonData(mActivity.get(),
                            mHandler, params);
                }
            }
        }

    /**
     *@return failure params whose wait and retry callbacks restart the category download
     */
    private HttpFailureParams getCategoryDownloadFailureParams(final Handler handler,
                                                               final JsonDownloadParams jsonDownloadParams) {

        // The wait and retry callbacks both run the same download again with the original params
        // and handler. A wait timeout does not cancel the request, and the failure timer is
        // started by force.
        HttpFailureParams params = new HttpFailureParams();
        params.setCancelOnWaitTimeout(false);
        params.setWaitCallback(new HttpFailureParams.HttpFailureCallback() {

            @Override
            public void callback(HttpTask.HttpResponse response, long timeTaken) {
                ModelFactory.getModelInstance(mActivity.get()).
                        downloadSaveJsonData(mActivity.get(), handler, jsonDownloadParams);
            }
        });
        params.setRetryCallback(new HttpFailureParams.HttpFailureCallback() {

            @Override
            public void callback(HttpTask.HttpResponse response, long timeTaken) {
                ModelFactory.getModelInstance(mActivity.get()).
                        downloadSaveJsonData(mActivity.get(), handler, jsonDownloadParams);
            }
        });
        params.setForceInitTimer(true);
        return params;
    }

    /**
     * Parses the Url and returns message for QR Reader.
     * @param callback
     * @return true if Handled.
     */
    private boolean handleQRReader(String callback){
        // The page's callback goes to the handler under CALLBACK so the QR result can be returned
        // to the page later.
        Bundle bundle = new Bundle();
        bundle.putString(CALLBACK, callback);
        Message msg = new Message();
        msg.setData(bundle);
        msg.what = HANDLE_QR_READER;
        mHandler.sendMessage(msg);

        return true;
    }

    public void handleVideos(String url, String temp_url) {
        // A decoded URL that mentions youtube has its "link=" prefix removed from the query to get
        // the player URL, so a query of "link=X" plays X. Every other video opens in the
        // standalone video activity with the raw URL.
        if (temp_url.contains("youtube")) {
            try{
                URL lURL = new URL(temp_url);
                String lnVideoUrl = lURL.getQuery().replace("link=", "");
                handleYoutubeVideo(lnVideoUrl);
            }catch (MalformedURLException e) {
                e.printStackTrace();
            }

        }
        else
            handleVideoUrl(url);
    }

    /**
     * Sends the message that adds the item to the favorites.
     * @param url i.e http://appsurl/addFav?item_id=<json_id>
     * @param view
     */
    private void handleAddFav(String url, WebView view){
        // Builds HANDLE_ADD_FAV with the web view and the parsed query, and stores both in
        // mMessage and mMap for a later retry. Online, a query sends the message and no query asks
        // for the favorites action. Offline, a parsed query opens the retry dialog and otherwise
        // the offline alert is shown. The "Add" analytics event is reported in every case.
        String query = null;
        Map<String, String> map = null;
        Message msg=new Message();
        try{
            URL lURL = new URL(url);
            query=lURL.getQuery();
            if(!TextUtils.isEmpty(query)){
                map = Utility.parseUrl(query);
                msg.what = HANDLE_ADD_FAV;
                Bundle bundle = new Bundle();
                bundle.putSerializable(WEBVIEW_TYPE, (Serializable) view);
                bundle.putSerializable(FAV_TAG_MAP, (Serializable) map);
                msg.setData(bundle);
            }
            mMessage = msg;
            mMap = map;
        }catch (MalformedURLException e) {
            e.printStackTrace();
        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (Utility.isNetworkAvailable(mActivity.get())) {
            if (!TextUtils.isEmpty(query)) {
                mHandler.sendMessage(msg);
            }else {
                mHandler.sendEmptyMessage(HANDLE_FAVORITES);
            }
        }else
        if(map!=null)
        {
            showRetryAndCancelMsg();
        }else {
            showOfflineMsg(mLocalization.getString(R.string.article_to_fav_offline_msg));
        }

        Uri uri = Uri.parse(url);

        AnalyticsFactory.getAnalyticsInstance().reportFavoriteUpdate("Add", uri.getQueryParameter("item_id"));

    }


    private void showRetryAndCancelMsg() {
        // When the network is back and not marked as bad, the stored request is replayed without a
        // dialog. Otherwise Retry calls this method again, and Cancel hides the progress dialog
        // and tells the page the request failed.
        if (Utility.isNetworkAvailable(mActivity.get()) && ! HttpTask.isBadNetwork) {
            proceedFavorites();
        } else {

            AlertDialog.Builder alert = new AlertDialog.Builder(mActivity.get());
            alert.setTitle(mLocalization.getString(R.string.connection_error));
            alert.setMessage(mLocalization.getString(R.string.connection_error_msg));
            alert.setCancelable(false);
            alert.setPositiveButton(mLocalization.getString(R.string.retry), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    showRetryAndCancelMsg();
                }
            });
            alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                    Utility.hideProgressDialog(true);
                    handleCancel();
                }
            });

            // Back cancels the dialog without calling handleCancel, so the page gets no failure
            // callback in that case.
            alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                        dialog.cancel();
                        return true;
                    }
                    return false;
                }
            });

            AlertDialog alertDialog = alert.create();
            alertDialog.show();

        }
    }
    protected void handleCancel() {
        // Answers the page with {"item_id": <stored id>, "result": false} through the callback
        // held in mMap from the last favorite request.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("item_id",mMap.get("item_id"));
            jsonObject.put("result", false);

            String js = mActivity.get().getString(R.string.js_fav_cb, mMap.get("callback"), jsonObject.toString());
            Log.d(TAG, "addfav js: " + js);
            Utility.executejavaScript(js, mWebView, mActivity.get());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    protected void proceedFavorites() {
        // Replays the last favorite request using the decoded URL of the last dispatch. Any what
        // value other than add or delete counts as an is-fav check. Analytics are reported only
        // for add and delete.
        String operation = null;
        if (mMessage.what == HANDLE_ADD_FAV) {
            handleAddFav(mOriginalUrl, mWebView);
            operation = "Add";
        } else if (mMessage.what == HANDLE_DEL_FAV) {
            handleDelFav(mOriginalUrl, mWebView);
            operation = "Remove";
        }else {
            handleIsFav(mOriginalUrl, mWebView);
        }

        if (AnalyticsFactory.getAnalyticsInstance() != null && operation != null) {
            Uri uri = Uri.parse(mOriginalUrl);
            AnalyticsFactory.getAnalyticsInstance().reportFavoriteUpdate(operation, uri.getQueryParameter("item_id"));
        }
    }

    private void handleDelFav(String url, WebView view){
        // Works like handleAddFav but builds HANDLE_DEL_FAV. Online with no query, it removes the
        // current page from favorites through handleRemoveFavourites. The "Remove" analytics event
        // is always reported.
        String query = null;
        Map<String, String> map = null;
        Message msg=new Message();
        try{
            URL lURL = new URL(url);
            query=lURL.getQuery();
            if(!android.text.TextUtils.isEmpty(query)){
                map = Utility.parseUrl(query);
                msg.what = HANDLE_DEL_FAV;
                Bundle bundle = new Bundle();
                bundle.putSerializable(WEBVIEW_TYPE, (Serializable) view);
                bundle.putSerializable(FAV_TAG_MAP, (Serializable) map);
                msg.setData(bundle);
            }
            mMessage = msg;
            mMap = map;

        }catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (Utility.isNetworkAvailable(mActivity.get())) {
            if (!TextUtils.isEmpty(query)) {
                mHandler.sendMessage(msg);

            }else {
                handleRemoveFavourites();
            }
        }else {
            if(map!=null)
            {
                showRetryAndCancelMsg();
            } else {
                showOfflineMsg(mLocalization.getString(R.string.delete_fav_article_offline_msg));
            }
        }

        Uri uri = Uri.parse(url);
        AnalyticsFactory.getAnalyticsInstance().reportFavoriteUpdate("Remove", uri.getQueryParameter("item_id"));
    }


    /**
     * Simple favorites alert with one OK button that only closes the dialog.
     */
    private void showOfflineMsg(String msg) {

        Utility.displayAlert(mActivity.get(), mLocalization.getString(R.string.favorite_title), msg, android.R.string.ok,
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which){
                 dialog.dismiss();
                }
        });


    }

    private void handleFavouriteCount(String url, WebView view) {
    	// Uses the in-memory favorites JSON, loads it again from the cache when it is missing, and
    	// passes "[]" when there is still none. The page's callback comes from the query.
    	FavoriteHtmlJsonManager favoriteHtmlJsonManager = FavoriteHtmlJsonManager.getInstance(mActivity.get());
        Object favoritesData = favoriteHtmlJsonManager.getmJsonData();

        if (favoritesData == null) {
            favoriteHtmlJsonManager.restoreFromCache();
            favoritesData = favoriteHtmlJsonManager.getmJsonData();
        }
    	try{
            URL lURL = new URL(url);
            String query=lURL.getQuery();
            Map<String, String> map = Utility.parseUrl(query);
            String js = mActivity.get().getString(R.string.js_fav_cb, map.get(CALLBACK),
            		favoritesData == null ? new JSONArray().toString() : favoritesData);
            Log.d(TAG, "fav count js: " + js);
            Utility.executejavaScript(js, view, mActivity.get());
        }catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    private void handleIsFav(String url, WebView view) {
        // Builds HANDLE_IS_FAV with the web view and the query map under IS_FAV, and sends it with
        // no network check. mMap changes only when a query is present; mMessage changes every
        // time.
        String query = null;
        Map<String, String> map = null;
        Message msg = new Message();
        try{
            URL lURL = new URL(url);
            query=lURL.getQuery();
            if(!android.text.TextUtils.isEmpty(query)){
                map = Utility.parseUrl(query);
                msg.what = HANDLE_IS_FAV;
                Bundle bundle = new Bundle();
                bundle.putSerializable(WEBVIEW_TYPE, (Serializable) view);
                bundle.putSerializable(IS_FAV, (Serializable) map);
                msg.setData(bundle);
                mMap = map;
            }
            mMessage = msg;

        }catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        mHandler.sendMessage(msg);

    }
    /**
     * Online, it asks the handler to add the current page to favorites and shows the added
     * message; offline it shows only the offline alert. It always returns true, so the URL is
     * consumed.
     */
    public boolean handleFavorites(){
        String message = null;
        if(Utility.isNetworkAvailable(mActivity.get())){
            mHandler.sendEmptyMessage(HANDLE_FAVORITES);
            message = mLocalization.getString(R.string.post_added_to_fav_msg);
        }
        else{
            message = mLocalization.getString(R.string.article_to_fav_offline_msg);
        }
        Utility.displayAlert(mActivity.get(), mLocalization.getString(R.string.favorite_title), message, android.R.string.ok,
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which){
                 dialog.dismiss();
                }
        });
        return true;
    }

    private boolean handleRemoveFavourites(){
        String message = null;

        if(Utility.isNetworkAvailable(mActivity.get())){
            // The decoded URL of the last dispatch goes under ORIGINAL_URL so the handler knows
            // which page to remove.
            Message handleRemoveFavouritesMsg = new Message();
            handleRemoveFavouritesMsg.what = REMOVE_FAVOURITES;
            Bundle data = new Bundle();
            data.putString(ORIGINAL_URL, mOriginalUrl);
            handleRemoveFavouritesMsg.setData(data);
            mHandler.sendMessage(handleRemoveFavouritesMsg);
            message = mLocalization.getString(R.string.post_removed_from_fav_msg);

        }else{
            message = mLocalization.getString(R.string.remove_fav_article_offline_msg);
        }
        Utility.displayAlert(mActivity.get(), mLocalization.getString(R.string.favorite_title), message, android.R.string.ok,
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which){
                 dialog.dismiss();
                }
        });


        return true;
    }

    private void handleInAppBilling(String pUrl){
        try{
            URL lURL = new URL(pUrl);
            Map<String, String> lDataMap = Utility.parseUrl(lURL.getQuery());
            // type=info sends the SKU info request (5029), and type=purchase sends the purchase
            // request (5030), each with the whole query map. A missing or unknown type sends
            // nothing.
            if(lDataMap.containsKey(TYPE)){
                if(lDataMap.get(TYPE).equalsIgnoreCase(REQUEST_SKU_INFO)){
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(WebViewHelper.IN_APP_BILLING, (Serializable) lDataMap);
                    Message message = new Message();
                    message.setData(bundle);
                    message.what = 5029;
                    mHandler.sendMessage(message);
                }else if(lDataMap.get(TYPE).equalsIgnoreCase(PROCESS_SKU_PURCHASE)){
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(WebViewHelper.IN_APP_BILLING, (Serializable) lDataMap);
                    Message message = new Message();
                    message.setData(bundle);
                    message.what = 5030;
                    mHandler.sendMessage(message);
                }
            }
        }catch(MalformedURLException e){
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * The parsed query goes to the handler as code 5032 under the receipts key.
     */
    private void handlePurchaseReceits(String pUrl) {
        try{
            URL lURL = new URL(pUrl);
            Map<String, String> lDataMap = Utility.parseUrl(lURL.getQuery());
            Bundle bundle = new Bundle();
            bundle.putSerializable(WebViewHelper.PURCHASE_RECEIPTS, (Serializable) lDataMap);
            Message message = new Message();
            message.what = 5032;
            message.setData(bundle);
            mHandler.sendMessage(message);
        }catch(MalformedURLException e){
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Products (5037) and purchase (5033) both send the query map under the same
     * PROCESS_SKU_PURCHASE key; only the message code tells them apart.
     */
    private void handlePurchaseProducts(String pUrl){
        try{
            URL lURL = new URL(pUrl);
            Map<String, String> lDataMap = Utility.parseUrl(lURL.getQuery());

            Bundle bundle = new Bundle();
            bundle.putSerializable(WebViewHelper.PROCESS_SKU_PURCHASE, (Serializable) lDataMap);
            Message message = new Message();
            message.what = 5037;
            message.setData(bundle);
            mHandler.sendMessage(message);
        }catch(MalformedURLException e){
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    private void handlePurchase(String pUrl){
        try{
            URL lURL = new URL(pUrl);
            Map<String, String> lDataMap = Utility.parseUrl(lURL.getQuery());

            Bundle bundle = new Bundle();
            bundle.putSerializable(WebViewHelper.PROCESS_SKU_PURCHASE, (Serializable) lDataMap);
            Message message = new Message();
            message.what = 5033;
            message.setData(bundle);
            mHandler.sendMessage(message);
        }catch(MalformedURLException e){
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Queries the calendar events in the requested date range and passes them
     * as a json array to the javascript callback.
     *
     * @param url
     * @param view
     */
    @SuppressLint("NewApi")
    private void handleNativeQuery(String url, WebView view) {

        // "select" is a comma-separated list of fields, "where" is JSON with startDate and endDate
        // in DATE_PATTERN_2, and "from" is read but not used. Instances are queried for calendar
        // id 1 between the two dates, with start and end in milliseconds appended to the URI. The
        // events go to the page as a JSON array.
        String[] projection = null;
        String[] projectionList = null;
        int calID;
        calID = 1;
        Uri.Builder uriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        JSONArray eventlist = new JSONArray();
        String startDateString = null;
        String endDateString = null;
        SimpleDateFormat dateFormat = null;
        Map<String, String> queryParams = null;
        String fromQry = null;
        String jsonParameter = null;
        try {
            URL localURL = new URL(url);
            queryParams = Utility.parseUrl(localURL.getQuery());
            fromQry = queryParams.get(FROM);
            jsonParameter = queryParams.get(SELECT);
            String whereParams = queryParams.get(WHERE);
            projection = jsonParameter.split(",");
            int lenth = projection.length;
            // The page's own field names are cloned before extractProjection rewrites the array in
            // place, so the JSON keys keep those names while the query uses provider column names.
            projectionList = projection.clone();
            projection = extractProjection(projection, lenth);
            JSONObject whereObj = new JSONObject(whereParams);
            startDateString = whereObj.getString(START_DATE);
            endDateString = whereObj.getString(END_DATE);
            dateFormat = new SimpleDateFormat(DATE_PATTERN_2, Locale.US);
            Date startDate = dateFormat.parse(startDateString);
            Date endDate = dateFormat.parse(endDateString);
            ContentUris.appendId(uriBuilder, startDate.getTime());
            ContentUris.appendId(uriBuilder, endDate.getTime());
            Cursor cursor = mActivity.get().getContentResolver().query(uriBuilder.build(), projection, "calendar_id = ?",
                    new String[]{calID + ""}, null, null);

            int cnt = cursor.getCount();
            eventlist = constructEventArray(projectionList, cursor, eventlist, dateFormat, cnt);
            cursor.close();

            String js = mActivity.get().getString(R.string.js_added_calendar_cb, queryParams.get(CALLBACK), eventlist.toString());
            System.out.println(js);
            Utility.executejavaScript(js, view, mActivity.get());
        } catch (NoSuchMethodError e) {
            // A NoSuchMethodError leads to a second attempt through the older managedQuery with
            // the same URI and projection.
            e.printStackTrace();
            Cursor cursor = mActivity.get().managedQuery(uriBuilder.build(), projection, "calendar_id = ?",
                    new String[]{"1"}, null);
                int cnt = cursor.getCount();
            try {
                eventlist = constructEventArray(projectionList, cursor, eventlist, dateFormat, cnt);
                String js = mActivity.get().getString(R.string.js_added_calendar_cb, queryParams.get(CALLBACK), eventlist.toString());
                System.out.println(js);
                Utility.executejavaScript(js, view, mActivity.get());
            } catch (Exception e1) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects the first four columns in the order title, date, start time and end time, holding
     * millisecond values as strings. Rows with no date are skipped. Times are hour and minute in
     * the device time zone with no padding, so 09:05 becomes "9:5". Start and end are empty
     * strings when missing.
     */
    private JSONArray constructEventArray(String[] projectionList, Cursor cursor, JSONArray eventlist,
                                          SimpleDateFormat dateFormat, int cnt) throws JSONException {
        for (int index = 0; index < cnt; index++) {
            cursor.moveToPosition(index);
            String title = cursor.getString(0);
            Date dtstart = null;
            Date startTime = null;
            Date endTime = null;
            if (!TextUtils.isEmpty(cursor.getString(1))) { // date
                dtstart = new Date(Long.parseLong(cursor.getString(1)));
            }
            if (!TextUtils.isEmpty(cursor.getString(2))) { //starttime
                startTime = new Date(Long.parseLong(cursor.getString(2)));
            }
            if (!TextUtils.isEmpty(cursor.getString(3))) { //endtime
                endTime = new Date(Long.parseLong(cursor.getString(3)));
            }
            if (dtstart != null) {
                String date = dateFormat.format(dtstart);
                JSONObject obj = new JSONObject();
                obj.put(projectionList[0], title);
                obj.put(projectionList[1], date);
                obj.put(projectionList[2], startTime != null ? (startTime.getHours() + ":" + startTime.getMinutes()) : "");
                obj.put(projectionList[3], endTime != null ? (endTime.getHours() + ":" + endTime.getMinutes()) : "");
                eventlist.put(obj);
            }
        }
        return eventlist;
    }

    /**
     * Maps page field names to CalendarContract.Instances columns in place: "title" to TITLE,
     * "date" and "startTime" both to DTSTART, "endTime" to DTEND. Other names pass through
     * unchanged, so "title,date,startTime,endTime" queries TITLE, DTSTART, DTSTART, DTEND.
     */
    private String[] extractProjection(String[] projection, int lenth) {

        for(int index =0;index<lenth;index++){
            if(projection[index].equalsIgnoreCase("title")){
                projection[index]= CalendarContract.Instances.TITLE;
            }else if(projection[index].equalsIgnoreCase(DATE)){
                projection[index]=CalendarContract.Instances.DTSTART;
            }else if(projection[index].equalsIgnoreCase("startTime")){
                projection[index]=CalendarContract.Instances.DTSTART;
            }else if(projection[index].equalsIgnoreCase(END_TIME)){
                projection[index]=CalendarContract.Instances.DTEND;
            }

        }

        return projection;
    }

    /**
     *
     * @param url
     * @return true if event handled.
     * Parses the Url  and extracts the alert message.
     * Displays Pop up there after.
     */
    private boolean handleAlert(String url) {
        // The msg parameter name is matched ignoring case. If it occurs more than once the last
        // name seen wins, and if it is missing the dialog shows no message.
        Uri uri = Uri.parse(url);
        Set<String> params = uri.getQueryParameterNames();
        String alertMessage = null;
        for(String param :params){
            if(param.equalsIgnoreCase(MSG)){
                alertMessage = uri.getQueryParameter(param);
            }
        }
        new AlertDialog.Builder(mActivity.get())
                .setMessage(alertMessage)
                .setPositiveButton(mLocalization.getString(R.string.ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .create()
                .show();

        return true;
    }

    /**
     * Handles the Native Search URLS
     * @param url, String, URL Constructed from the template
     * @return true, if event is handled by this method.
     */
    public boolean handleSearch(String url) {
        // The whole search URL goes under "search_url" for the handler to show native search
        // results.
        Message message = new Message();
        message.what = HANDLE_SEARCH;
        Bundle bundle = new Bundle();
        bundle.putString("search_url", url);
        message.setData(bundle);
        mHandler.sendMessage(message);

        return true;
    }

    private void handleUpdateUrl(String url, WebView view) {
        try {
            URL lURL;
            // The whole URL is decoded before parsing. Every query parameter is copied into the
            // bundle as a string, and the page's oTmpl callback runs right away, without waiting
            // for the handler to act on the update.
            String decodeURL = URLDecoder.decode(url, "UTF-8");
            lURL = new URL(decodeURL);
            Map<String, String> paramMaps = Utility.parseUrl(lURL.getQuery());
            Iterator it = paramMaps.entrySet().iterator();
            Bundle bundle = new Bundle();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                bundle.putString((String) pairs.getKey(), (String) pairs.getValue());
            }
            Message msg = new Message();
            msg.setData(bundle);
            msg.what = WEBVIEW_UPDATE_MSG;
            mHandler.sendMessage(msg);
            String js = "oTmpl." + bundle.getString(CALLBACK) + "()";
            Utility.executejavaScript(js, view, mActivity.get());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    private void handlePublishUrl(String url, WebView view) {

        try {
            URL lURL = new URL(url);
            Map<String, String> paramMaps = Utility.parseUrl(lURL.getQuery());
            Bundle bundle = new Bundle();
            bundle.putSerializable(WebViewHelper.PUBLISH, (Serializable) paramMaps);
            Message message = new Message();
            message.setData(bundle);
            message.what = WEBVIEW_PUBLISH_MSG;
            mHandler.sendMessage(message);

            String js = "oTmpl." + paramMaps.get(CALLBACK) + "()";
            Log.d(TAG, ":js: " + js);
            Utility.executejavaScript(js, view, mActivity.get());

        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
    }

    private void handleSectionUrl(String url) {
        // The section id is the last path segment before the query: ".../sections/42?x=1" gives
        // "42". If the remembered section URL contains this path, message 4003 goes straight to
        // the handler; otherwise the URL is remembered and the activity loads the section from
        // cache before sending that message.
        String trimmedUrl = url.split("\\?")[0];
        String[] strings = trimmedUrl.split(File.separator);
        //section id
        String catid = strings[strings.length - 1];
        Bundle bundle = Utility.parseUrl(mActivity.get(), url);
        bundle.putString("section_url", url);
        Message message = new Message();
        message.setData(bundle);
        message.what = 4003;
        if (PagerFragment.mPreviousSectionUrl != null && PagerFragment.mPreviousSectionUrl.contains(trimmedUrl)) {
            mHandler.sendMessage(message);
        } else {
            PagerFragment.mPreviousSectionUrl = url;
            ((GarlalixCruzActivity) mActivity.get()).loadSectionDataFromCache(catid, mHandler, message);
        }
    }

    private void handlePrev() {
        mHandler.sendEmptyMessage(PREV_URL_MSG);
    }

    private void handleNext() {
        mHandler.sendEmptyMessage(NEXT_URL_MSG);

    }

    public void handleAddHash(String url, WebView view){
        // Reads key, value and callback from the query, ignoring case, and stores the pair through
        // PreferencesManager.addHash. The callback gets 1 through js_addhash_cb once the value is
        // stored.
        String key = "";
        String value = "";
        String callback="";
        try {
            URL lURL = new URL(url);
            String query=lURL.getQuery();
            Map<String, String> map = Utility.parseUrl(query);

            Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, String> pairs = iterator.next();
                if (pairs.getKey().equalsIgnoreCase(KEY))
                    key = pairs.getValue();
                if(pairs.getKey().equalsIgnoreCase(CALLBACK))
                    callback = pairs.getValue();
                if(pairs.getKey().equalsIgnoreCase(VALUE))
                    value = pairs.getValue();

            }

            PreferencesManager.instance(mActivity.get()).addHash(key, value);
            if(!TextUtils.isEmpty(callback)) {
                Utility.executejavaScript(mActivity.get().getString(R.string.js_addhash_cb, callback, 1), view, mActivity.get());
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if(!TextUtils.isEmpty(callback)) {
                Utility.executejavaScript(mActivity.get().getString(R.string.js_addhash_cb, callback, 0), view, mActivity.get());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            if(!TextUtils.isEmpty(callback)) {
                Utility.executejavaScript(mActivity.get().getString(R.string.js_addhash_cb, callback, 0), view, mActivity.get());
            }
        }
    }


    private void handleGetHash(String url, WebView view){
        // With no query the key is the last path segment, so ".../gethash/token" looks up "token"
        // and sends an empty callback. With a query, key and callback are read from it, ignoring
        // case. The stored value goes to the handler with the web view for a reply.
        String key = "";
        String hash = "";
        String callback="";
        try {

            URL lURL = new URL(url);
            String query=lURL.getQuery();
            if(TextUtils.isEmpty(query)){ // no query: the key is the last path segment
                String[] strings = url.split(File.separator);
                key = strings[strings.length - 1];
                hash = PreferencesManager.instance(mActivity.get()).getHash(key);
            }else {

                Map<String, String> map = Utility.parseUrl(query);

                Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();

                while (iterator.hasNext()) {
                    Map.Entry<String, String> pairs = iterator.next();
                    if (pairs.getKey().equalsIgnoreCase(KEY))
                        key = pairs.getValue();
                    if (pairs.getKey().equalsIgnoreCase(CALLBACK))
                        callback = pairs.getValue();
                }
                hash = PreferencesManager.instance(mActivity.get()).getHash(key);
            }

            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putString(GET_HASH, hash);
            bundle.putSerializable(WEBVIEW_TYPE, (Serializable) view);
            bundle.putString(CALLBACK, callback);

            message.setData(bundle);
            message.what = GET_HASH_MSG;
            mHandler.sendMessage(message);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }



    /**
     * Parses startDate and endDate with DATE_PATTERN and adds an event with the given title to
     * calendar id 1 in the device's default time zone. The callback gets true when the provider
     * returns a URI and false when it returns null. Parse or URL errors are only logged.
     */
    private void handleCalenderEvent(String url, WebView view) {
        Map<String, String> params = null;
        try {
            URL lURL = new URL(url);
            params = Utility.parseUrl(lURL.getQuery());
            String startDateString = params.get(START_DATE);
            String endDateString =  params.get(END_DATE);
            final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN, Locale.US);
            Date startDate = dateFormat.parse(startDateString);
            Date endDate = dateFormat.parse(endDateString);

            TimeZone timeZone = TimeZone.getDefault();

            int calID = 1;

            ContentResolver cr = mActivity.get().getContentResolver();
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.DTSTART, startDate.getTime());
            values.put(CalendarContract.Events.DTEND, endDate.getTime());
            values.put(CalendarContract.Events.TITLE, params.get(TITLE));
            values.put(CalendarContract.Events.CALENDAR_ID, calID);
            values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());

            Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);

            if(uri != null) {
                String js = mActivity.get().getString(R.string.js_calendar_cb, params.get(CALLBACK), true);
                Utility.executejavaScript(js, view, mActivity.get());
            }else {
                String js = mActivity.get().getString(R.string.js_calendar_cb, params.get(CALLBACK), false);
                Utility.executejavaScript(js, view, mActivity.get());
            }
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * The document link is both inside the params and passed to execute as the download target.
     */
    private void handlePdf(FileDownloadParams pDocParams) {
        new FileDownloader(mActivity.get(), pDocParams).execute(pDocParams.pdfLink);
    }

    /**
     * Reports the analytics for the last viewed page before the player activity takes over the
     * screen.
     */
    private void handleYoutubeVideo(String url) {
        ((GarlalixCruzActivity) mActivity.get()).reportLastViewAnalytics();
        Intent intent = new Intent(mActivity.get(), YouTubePlayerActivity.class);
        intent.putExtra(YOUTUBE_URL, url);
        mActivity.get().startActivity(intent);
    }

    /**
     * Any open album screen is closed first, so only one viewer exists at a time. Both branches
     * start the same activity with the URL under ALBUM_URL. The return value is false only when
     * the activity is gone.
     */
    private boolean handleImageViewerUrl(String pURL) {
        ((GarlalixCruzActivity) mActivity.get()).reportLastViewAnalytics();
        boolean urlHandled;
        if (mActivity != null && mActivity.get() != null) {
            if (AlbumsActivity.getInstance() != null)
                AlbumsActivity.getInstance().finish();
            Log.d("IMAGEVIEWER", "URL :" + pURL);
            if (pURL.contains("sdcard")) {
                Intent intent = new Intent(mActivity.get(), AlbumsActivity.class);
                intent.putExtra(ALBUM_URL, pURL);
                mActivity.get().startActivity(intent);
            } else {
                Intent intent = new Intent(mActivity.get(), AlbumsActivity.class);
                intent.putExtra(ALBUM_URL, pURL);
                mActivity.get().startActivity(intent);
            }
            urlHandled = true;
        } else {
            Log.d("tag", "mactivity is null");
            urlHandled = false;
        }

        return urlHandled;
    }

    private void showNetworkError() {
        Utility.displayAlert(mActivity.get(), R.string.error_title, R.string.no_internet_msg,
                android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });

    }

    /**
     * Opens links that do not belong to the app.
     * @param url
     * @return true if the link was handled
     */
    public boolean handleExternalLinks(String url) {
    	// Reports the last-view analytics and opens the link through Utility.launchExternalLink.
    	// Returns false, leaving the URL unhandled, when the activity has been recycled.
    	if(!Utility.isActivityRecycled(mActivity)){
            ((GarlalixCruzActivity)mActivity.get()).reportLastViewAnalytics();
    		Utility.launchExternalLink(url, mActivity.get());
    		return true;
    	}else{
    		return false;
    	}
	}

    /**
     * Returning true stops the WebView from loading any URL by itself; navigations are routed only
     * when the owner passes them to the three-argument overload with its handler.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // Allow this to load in original webview.
        return true;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);

    }

    public void handleVideoUrl(String url) {
        ((GarlalixCruzActivity) mActivity.get()).reportLastViewAnalytics();
        Intent videoIntent = new Intent(mActivity.get(), VideoActivity.class);
        videoIntent.putExtra("video_url", url);
        mActivity.get().startActivity(videoIntent);
    }

    /**
     * When search results are shown outside the favorites page, the category of the target URL is
     * resolved to its root. A /categories/ URL becomes the home page, and a root category that
     * differs from home is loaded into the model from its JSON file if the model lacks it. A
     * category that is still missing triggers a timestamp download when online, or a connection
     * alert offline; otherwise the URL is sent to the handler as WEBVIEW_HELPER_MSG.
     */
    public void handleUrlRedirect(Context pContext, String pUrl, boolean pVideoRedirect) {
        String homeCatID = null;
        String currentCatID = null;
        String curCatID = null;
        boolean isCatExistInCache = false;

        // We need to check the latest JSON object which is downloaded recently for getting skeleton data
        // to comfirm about the json object existance when we are navigating to different menu item from search fragment
        ModelConnector modelInstance = ModelFactory.getModelInstance(mActivity.get());

        // we are triggering, clicking on cateories.
        if (!PagerFragment.mIsFavoritesFragment && GarlalixCruzActivity.sDisplayedSearch) {
            // Outside this branch currentCatID stays null, so the download check below fails and
            // the URL goes straight to the handler.
            currentCatID = Utility.getCatIDfromURL(pUrl);

            curCatID = Utility.getRootCatOfJSONArray(currentCatID, modelInstance.getJSONSkeletonArray());

            // Backup or save as home page start
            String orginalUrl = PreferencesManager.instance(mActivity.get()).getOriginalHomePageUrl();
            // here we are taking homepage.
            homeCatID = Utility.getCatIDfromURL(orginalUrl);
            if (pUrl.contains("/categories/"))
                PreferencesManager.instance(mActivity.get()).setHomePageUrl(pUrl);
            // Backup or save as home page end

            // if we are not on the home category, load that category json from the cached files.
            if (homeCatID != null && currentCatID != null && currentCatID.length() > 0 && !curCatID.equalsIgnoreCase(homeCatID)) {
                isCatExistInCache = FileSystemJsonManager.getInstance(mActivity.get()).isCatExist(modelInstance.getJsonArray(), curCatID);
                if (! isCatExistInCache) {
                    File dir = FileManager.getJsonDataDirectory(mActivity.get());
                    File[] catFiles = dir.listFiles();

                    // A cached category file is named after its root category id. Its first array
                    // element, or the whole object when the data is not an array, is added to the
                    // model's JSON array so later lookups find it.
                    for (int indexfile = 0; indexfile < catFiles.length; indexfile++) {
                        try {
                            if (catFiles[indexfile].getName().equalsIgnoreCase(curCatID)) {
                                isCatExistInCache = true;

                                String data = FileManager.getJsonFile(catFiles[indexfile]);
                                try {
                                    JSONArray tempArray = new JSONArray(data);
                                    modelInstance.getJsonArray().put(tempArray.get(0));
                                } catch (org.json.JSONException e) {
                                    JSONObject jsonData = new JSONObject(data);
                                    modelInstance.getJsonArray().put(jsonData);

                                    JSONArray tempArray = new JSONArray();
                                    tempArray.put(jsonData);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                    }
                }
            }
        }

        // Downloading is needed only when the URL names a category, the directory scan found no
        // file for it, and the model still lacks its root category.
        if (currentCatID!=null && currentCatID.length() > 0 && ! isCatExistInCache &&
                ! FileSystemJsonManager.getInstance(mActivity.get()).isCatExist(modelInstance.getJsonArray(), curCatID)) {

            if (Utility.isNetworkAvailable(mActivity.get())) {
                TimeStampChecker timeStampChecker = TimeStampChecker.instance(mActivity.get());
                timeStampChecker.downloadTimstamp(mHandler, false, true, pUrl, null);
            } else {
                Utility.displayAlert(mActivity.get(), mLocalization.getString(R.string.connection_error),
                        mLocalization.getString(R.string.connection_error_msg), android.R.string.ok, null);
            }
        } else {
            if (! pUrl.startsWith("file://")) {

            	// Links from web views tagged as the top or bottom toolbar are marked as toolbar
            	// navigation for the activity.
            	if(mWebView.getTag() != null && (mWebView.getTag().toString().equals(BOTTOMWEB) || mWebView.getTag().toString().equals(TOPWEB))){
            		GarlalixCruzActivity.mUrlFromToolbar = true;
            	}
                // The bundle carries the parsed URL, the video flag, the decoded URL as both
                // VIDEO_LINK and SOURCE_URL, and whether the request came from the pager's main
                // web view.
                Bundle tempBundle = Utility.parseUrl(mActivity.get(), pUrl);
                Message lMessage = new Message();
                lMessage.setData(tempBundle);
                lMessage.what = WebViewHelper.WEBVIEW_HELPER_MSG;
                tempBundle.putBoolean(VIDEO_REDIRECT, pVideoRedirect);
                tempBundle.putString(VIDEO_LINK,mOriginalUrl);
                tempBundle.putString(SOURCE_URL, mOriginalUrl);

                tempBundle.putBoolean(IS_MAIN_WEBVIEW, mWebView == ((GarlalixCruzActivity) mActivity.get()).mPagerFragment.getMainWebView());
                mHandler.sendMessage(lMessage);
            }
        }
    }


    /**
     * The URL passed in was decoded once already, and an explicit msg is decoded a second time.
     * With no msg, a back stack of zero or one entry shows the home template error and deeper
     * stacks show the generic one. OK sends message 5040 to the handler.
     */
    public void handleTemaplteError(String pUrl) {
        Log.d(TAG, "inside temaplate error");
        String templateErrorStr = Uri.parse(pUrl).getQueryParameter(MSG);
        if (android.text.TextUtils.isEmpty(templateErrorStr)) {
        	int entryCount = ((FragmentActivity)mActivity.get()).getSupportFragmentManager().getBackStackEntryCount();
        	if(entryCount == 1 || entryCount == 0){
        		templateErrorStr = mLocalization.getString(R.string.template_home_error_msg);
        	}else{
        		templateErrorStr = mLocalization.getString(R.string.template_error_msg);
        	}
        } else {
            try {
                templateErrorStr = URLDecoder.decode(templateErrorStr, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // a message that does not decode again is shown as it came
                e.printStackTrace();
            }
        }
        new AlertDialog.Builder(mActivity.get())
                .setTitle(mLocalization.getString(R.string.err_title))
                .setMessage(templateErrorStr)
                .setPositiveButton(mLocalization.getString(R.string.ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    	dialog.dismiss();
                        mHandler.sendEmptyMessage(5040);

                    }
                })
                .setCancelable(false)
                .create()
                .show();

    }

    /**
     * Parse JSON String received from server and get the redirect link for the item.
     * @param jsonString json object holding the redirect link
     */
    public void handleRedirectionUrl(String jsonString){
		// The redirect target is checked in this order: document command, video viewer, image
		// viewer, then any http link. A JSON parse failure gives an empty string, which matches
		// none of these, so nothing happens.
		if (jsonString!=null && jsonString.length()>0) {
			String redirectionLink = getRedirectionlink(jsonString);
			if (redirectionLink.contains(PDF_URL)) {
				handlePdfAppsUrl(redirectionLink);
			}else if (redirectionLink.contains(VIDEO_URL)) {
                if (Utility.isNetworkAvailable(mActivity.get())) {
                    handleVideos(redirectionLink, redirectionLink);
                } else {
                    showNetworkError();
                }
			}else if (redirectionLink.contains(IMAGE_VIEWER_URL)) {
				handleImageViewerUrl(redirectionLink);
			}else if (redirectionLink.startsWith("http")) {
				handleExternalLinks(redirectionLink);
			}
		}
    }

    /**
     * Reads the "redirect" field and URL-decodes it. Any JSON or decoding error leaves an empty
     * string, or the value before decoding.
     */
    private String getRedirectionlink(String jsonString) {
	   	JSONObject jsonObject;
    	String redirectURl = "";
	   	try {
			jsonObject = new JSONObject(jsonString);
            redirectURl = (String)(jsonObject.get("redirect"));
            redirectURl = URLDecoder.decode(redirectURl, "UTF-8");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return redirectURl;
    }

    /**
     * Each tag handler sends its message only when generateMessgae built one, which needs a
     * parseable URL with a non-empty query.
     */
    public void handleRemoveFavItemFromTag(String url, WebView webview) {
        Log.d(TAG, "handleRemove fav tag");
        Message msg = generateMessgae(url, webview, HANDLE_REMOVE_FAV_ITEM_FROM_TAG);
        if (msg != null) {
            mHandler.sendMessage(msg);
        }
    }

    public void handleDeleteFavTag(String url, WebView webview) {
        Log.d(TAG, "handle delete fav tag");
        Message msg = generateMessgae(url, webview, HANDLE_DEL_FAV_TAG);
        if (msg != null) {
            mHandler.sendMessage(msg);
        }
    }

    public void handleGetAllFavTags(String url, WebView webview) {
        Log.d(TAG, "handle get all  fav tags");
        Message msg = generateMessgae(url, webview, HANDLE_GET_ALL_FAV_TAGS);
        if (msg != null) {
            mHandler.sendMessage(msg);
        }
    }

    public void handlegetFavItemsForTag(String url,WebView webView) {
        Log.d(TAG, "handle fav tag items");
        Message msg=generateMessgae(url,webView, HANDLE_FAV_ITEMS_FOR_TAGS);
        if (msg != null) {
            mHandler.sendMessage(msg);
        }
    }

    private void handleGetTagsofFavItem(String url, WebView webview) {
        Log.d(TAG, "handle get tags of a fav item");
        Message msg = generateMessgae(url, webview, HANDLE_GET_FAV_TAGS_FOR_ITEM);
        if (msg != null) {
            mHandler.sendMessage(msg);
        }
    }

    private void handleAddFavTags(String url, WebView webview) {
        Log.d(TAG, "handle add favorite tags");
        Message msg=generateMessgae(url,webview, HANDLE_ADD_FAV_TO_TAG);
        if (msg != null) {
            mHandler.sendMessage(msg);
        }
    }

    private void handleRenameFavTag(String url) {
        Log.d(TAG, "handle rename favorite tag");
        Message msg=generateMessgae(url,mWebView, HANDLE_RENAME_FAV_TAG);
        if (msg != null) {
            mHandler.sendMessage(msg);
        }
    }

    private void handleGetAllFavorites(String url, WebView webview) {
        Log.d(TAG, "handleGetAllFavorites");
        generateMessgae(url,webview, HANDLE_GET_ALL_FAV);
    }

    /**
     * Returns a message with the given code, holding the web view under WEBVIEW_TYPE and the
     * parsed query under FAV_TAG_MAP. Returns null when the query is empty or any step throws,
     * including a web view that cannot be cast to Serializable.
     */
    public   Message generateMessgae(String url, WebView webview, int what) {
        Message msg = new Message();
        try {
            URL lURL = new URL(url);
            String query = lURL.getQuery();
            Map<String, String> map = null;
            if (!TextUtils.isEmpty(query)) {
                map = Utility.parseUrl(query);
                msg.what = what;
                Bundle bundle = new Bundle();
                bundle.putSerializable(WEBVIEW_TYPE, (Serializable) webview);
                bundle.putSerializable(WebViewHelper.FAV_TAG_MAP, (Serializable) map);
                msg.setData(bundle);
                return msg;
            }

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Same as generateMessgae, except the parsed query goes under NOTIFICATION_MAP, which the
     * notification handlers read.
     */
    public   Message generateNoficationMessgae(String url, WebView webview, int what) {
        Message msg = new Message();
        try {
            URL lURL = new URL(url);
            String query = lURL.getQuery();
            Map<String, String> map = null;
            if (!TextUtils.isEmpty(query)) {
                map = Utility.parseUrl(query);
                msg.what = what;
                Bundle bundle = new Bundle();
                bundle.putSerializable(WEBVIEW_TYPE, (Serializable) webview);
                bundle.putSerializable(WebViewHelper.NOTIFICATION_MAP, (Serializable) map);
                msg.setData(bundle);
                return msg;
            }

        } catch (Exception e) {
        }
        return null;
    }

	
}
