package com.garlalix.defaultapp.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.RefreshParams;
import com.garlalix.defaultapp.dto.SectionSetting;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.FileSystemJsonManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.manager.UrlManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.settings.activity.SettingsActivity;
import com.garlalix.defaultapp.share.LinkedInShareActivity;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers of the app: network, in-app URLs, JSON content, dialogs, screen and device.
 */
public class Utility {

    private static final String TAG = "Utility";

    private static final String JSON_ID = "jsonId";
    private static final String ARTICLE_JSON_ID = "article_jsonId";
    private static final String TEMPLATE_TYPE = "templateType";
    private static final String PAGE_NAME = "pageName";
    private static final String HIDE_TOOLBAR = "hideToolbar";

    /** page types of the in-app content URLs: <base>[<netId>/]<type>/<catId>[/<itemId>] */
    private static final List<String> PAGE_TYPES = Arrays.asList("categories", "articles", "article");

    /** the section settings of a template: a JSON object in this script element */
    private static final Pattern SECTION_SETTING_PATTERN = Pattern.compile(
            "<script[^>]*id=[\"']sectionSetting[\"'][^>]*>(.*?)</script>",
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /** the start of a whole URL, as opposed to a bare query string */
    private static final Pattern URL_PATTERN = Pattern.compile("[a-zA-Z][a-zA-Z0-9+.-]*://");

    private static AlertDialog sAlertDialog;
    private static ProgressDialog sProgressDialog;
    private static ProgressDialog sLoadingDialog;
    private static Class<?> sActivity;

    // ---------------------------------------------------------------- network

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Whether the content server answers. Makes a request, so not on the main thread.
     */
    public static boolean isGarlalixReachable() {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(ConfigurationManager.getBaseAppUrl(BaseApplication.mAppContext));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            return connection.getResponseCode() > 0;
        } catch (IOException e) {
            Log.d(TAG, "Server not reachable: " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static String getUserAgent(Context context) {
        return Constants.HttpKeys.USER_AGENT;
    }

    public static String convertStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        try {
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[8192];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, count);
            }
            return sb.toString();
        } finally {
            reader.close();
        }
    }

    // ---------------------------------------------------------------- URLs

    /**
     * Reads an in-app content URL, <base>[<netId>/]<type>/<catId>[/<itemId>]?pageName=..&hideToolbar=..
     * with type categories, articles or article.
     *
     * @return keys jsonId, article_jsonId, templateType, pageName, hideToolbar (absent when the URL
     * does not have them); empty for a null URL
     */
    public static Bundle parseUrl(Context context, String url) {
        Bundle bundle = new Bundle();
        if (url == null) {
            return bundle;
        }
        String path = url.split("\\?")[0];
        String base = ConfigurationManager.getBaseAppUrl(context);
        if (path.startsWith(base)) {
            path = path.substring(base.length());
        }
        List<String> segments = new ArrayList<String>();
        for (String segment : path.split("/")) {
            if (segment.length() > 0) {
                segments.add(segment);
            }
        }
        for (int i = 0; i < segments.size(); i++) {
            String type = segments.get(i);
            if (PAGE_TYPES.contains(type)) {
                bundle.putString(TEMPLATE_TYPE, type);
                if (i + 1 < segments.size()) {
                    bundle.putString(JSON_ID, segments.get(i + 1));
                }
                if ("article".equals(type) && i + 2 < segments.size()) {
                    bundle.putString(ARTICLE_JSON_ID, segments.get(i + 2));
                }
                break;
            }
        }
        try {
            Map<String, String> query = parseUrl(url);
            if (query.containsKey(PAGE_NAME)) {
                bundle.putString(PAGE_NAME, query.get(PAGE_NAME));
            }
            if (query.containsKey(HIDE_TOOLBAR)) {
                bundle.putString(HIDE_TOOLBAR, query.get(HIDE_TOOLBAR));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return bundle;
    }

    /**
     * @param query a query string, or a whole URL whose query is read
     * @return the decoded parameters (a HashMap the caller may change); empty for null
     */
    public static Map<String, String> parseUrl(String query) throws UnsupportedEncodingException {
        HashMap<String, String> map = new HashMap<String, String>();
        if (query == null) {
            return map;
        }
        if (URL_PATTERN.matcher(query).lookingAt()) {
            int start = query.indexOf('?');
            if (start < 0) {
                return map;
            }
            query = query.substring(start + 1);
        }
        for (String pair : query.split(Constants.Delimeters.URL_DELIMETER)) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf(Constants.Delimeters.URL_EQUAL_DELIMETER);
            if (eq < 0) {
                map.put(URLDecoder.decode(pair, "UTF-8"), "");
            } else {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    /**
     * @return the category id of a URL: its last path segment ("12" or "12,15"), or for an
     * article URL (.../article/<catId>/<itemId>) the segment before the item; null for null
     */
    public static String getCatIDfromURL(String url) {
        if (url == null) {
            return null;
        }
        String[] segments = url.split("\\?")[0].split("/");
        int last = segments.length - 1;
        if (last >= 2 && "article".equals(segments[last - 2])) {
            return segments[last - 1];
        }
        return segments[last];
    }

    public static String getPageName(Context context, String url) {
        return parseUrl(context, url).getString(PAGE_NAME);
    }

    /**
     * Two pages are in the same group when they use the same template page.
     */
    public static boolean isSamePageGroup(String pageName, String otherPageName) {
        return pageName != null && pageName.equalsIgnoreCase(otherPageName);
    }

    /**
     * Images of the content are cached unless the URL says cacheImages=false.
     */
    public static boolean shouldCacheImages(String url) {
        try {
            return !"false".equalsIgnoreCase(parseUrl(url).get("cacheImages"));
        } catch (UnsupportedEncodingException e) {
            return true;
        }
    }

    public static String getRealFileName(String path) {
        return new File(path).getName();
    }

    /**
     * @return the folder that holds the given folder (".../x/files" gives ".../x")
     */
    public static String getParentPath(String path) {
        return path.substring(0, path.lastIndexOf(File.separator));
    }

    // ---------------------------------------------------------------- content JSON

    /**
     * @return the cid of the top-level skeleton category whose tree (through "subcats") holds the
     * category, or null
     */
    public static String getRootCatOfJSONArray(String catId, JSONArray skeleton) {
        if (catId == null || skeleton == null) {
            return null;
        }
        for (int i = 0; i < skeleton.length(); i++) {
            JSONObject category = skeleton.optJSONObject(i);
            if (category != null && containsCategory(category, catId)) {
                return category.optString("cid");
            }
        }
        return null;
    }

    private static boolean containsCategory(JSONObject category, String catId) {
        if (catId.equals(category.optString("cid"))) {
            return true;
        }
        JSONArray subcats = category.optJSONArray(FileSystemJsonManager.SUBCATS);
        if (subcats != null) {
            for (int i = 0; i < subcats.length(); i++) {
                JSONObject subcat = subcats.optJSONObject(i);
                if (subcat != null && containsCategory(subcat, catId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return the article with that item_id among the articles of the category (and its
     * subcategories), or null
     */
    public static JSONObject getArticlData(Activity activity, String catId, String articleId) {
        if (catId == null || articleId == null) {
            return null;
        }
        try {
            List<JSONObject> articles = FileSystemJsonManager.getInstance(activity).getMergerdJsonArray(catId);
            if (articles != null) {
                for (JSONObject article : articles) {
                    if (articleId.equalsIgnoreCase(article.optString(FileSystemJsonManager.ITEM_ID_KEY))) {
                        return article;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Saves every top-level category of the array in its own JSON data file, as a one-element
     * array named by its cid.
     */
    public static void saveJsonArray(Context context, JSONArray categories) {
        if (categories == null) {
            return;
        }
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            if (category != null) {
                FileManager.saveJsonIncrementalDataFile(new JSONArray().put(category).toString(), context,
                        category.optString("cid"));
            }
        }
    }

    /**
     * Saves one category (a one-element array) in the JSON data file of that id; an empty array
     * is not saved.
     */
    public static void saveCategoryJsonArray(Context context, JSONArray category, String catId) {
        if (category != null && category.length() > 0) {
            FileManager.saveJsonIncrementalDataFile(category.toString(), context, catId);
        }
    }

    public static void appendToJsonArray(List<JSONObject> target, JSONArray items, String duplicateKey,
                                         Map<String, Boolean> seen) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) {
                list.add(item);
            }
        }
        appendToJsonArray(target, list, duplicateKey, seen);
    }

    /**
     * Appends the items; with a duplicate key, an item whose value of that key is already in seen
     * is left out, and each value appended is added to seen.
     */
    public static void appendToJsonArray(List<JSONObject> target, List<JSONObject> items, String duplicateKey,
                                         Map<String, Boolean> seen) {
        for (JSONObject item : items) {
            if (duplicateKey != null && seen != null) {
                String value = item.optString(duplicateKey);
                if (seen.containsKey(value)) {
                    continue;
                }
                seen.put(value, true);
            }
            target.add(item);
        }
    }

    /**
     * @return a copy of the first object with every key of the second put over it
     */
    public static JSONObject mergeJsonObjects(JSONObject first, JSONObject second) throws JSONException {
        JSONObject merged = new JSONObject(first.toString());
        Iterator<String> keys = second.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            merged.put(key, second.get(key));
        }
        return merged;
    }

    /**
     * Records a category as downloaded, in the list read by PreferencesManager.getAllCatsDownloaded.
     */
    public static void addDownloadedCat(Context context, String catId) {
        List<String> cats = getDownloadedCats(context);
        if (!cats.contains(catId)) {
            cats.add(catId);
            PreferencesManager.instance(context).setAllCatsDownloaded(join(cats));
        }
    }

    public static void removeDowloadedCat(Context context, String catId) {
        List<String> cats = getDownloadedCats(context);
        if (cats.remove(catId)) {
            PreferencesManager.instance(context).setAllCatsDownloaded(join(cats));
        }
    }

    private static List<String> getDownloadedCats(Context context) {
        String cats = PreferencesManager.instance(context).getAllCatsDownloaded();
        List<String> list = new ArrayList<String>();
        if (cats != null && cats.trim().length() > 0) {
            list.addAll(Arrays.asList(cats.split("\\s*,\\s*")));
        }
        return list;
    }

    private static String join(List<String> items) {
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(item);
        }
        return sb.toString();
    }

    public static String getNetId(Context context) {
        return UrlManager.getInstance(context).getNetId();
    }

    /**
     * Adds the title, id and category of the article (looked up in the content) to analytics
     * context data.
     */
    public static void addExtaArticleInfo(Activity activity, Hashtable<String, Object> contextData, String articleId) {
        JSONObject article = findArticle(
                com.garlalix.model.ModelFactory.getModelInstance(activity).getJsonArray(), articleId);
        if (article != null) {
            contextData.put("GarlalixEventCategoryTitle", article.optString("category_title"));
            contextData.put("GarlalixEventArticleTitle", article.optString("item_title"));
            contextData.put("GarlalixEventArticleId", article.optString(FileSystemJsonManager.ITEM_ID_KEY));
            contextData.put("GarlalixEventCategoryId", article.optString("category_id"));
        }
    }

    private static JSONObject findArticle(JSONArray categories, String articleId) {
        if (categories == null || articleId == null) {
            return null;
        }
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            if (category == null) {
                continue;
            }
            JSONArray articles = category.optJSONArray(category.optString("cid"));
            if (articles != null) {
                for (int j = 0; j < articles.length(); j++) {
                    JSONObject article = articles.optJSONObject(j);
                    if (article != null && articleId.equalsIgnoreCase(
                            article.optString(FileSystemJsonManager.ITEM_ID_KEY))) {
                        return article;
                    }
                }
            }
            JSONObject found = findArticle(category.optJSONArray(FileSystemJsonManager.SUBCATS), articleId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- templates and settings

    /**
     * @return the section settings of a template: the JSON object of its
     * &lt;script type="application/json" id="sectionSetting"&gt; element (also kept in jsonObject),
     * or empty settings when it has none
     */
    public static SectionSetting getSectionSettings(String html) {
        if (html != null) {
            Matcher matcher = SECTION_SETTING_PATTERN.matcher(html);
            if (matcher.find()) {
                try {
                    JSONObject object = new JSONObject(matcher.group(1).trim());
                    SectionSetting setting = new Gson().fromJson(object.toString(), SectionSetting.class);
                    setting.jsonObject = object;
                    return setting;
                } catch (Exception e) {
                    Log.d(TAG, "Bad section settings: " + e);
                }
            }
        }
        return new SectionSetting();
    }

    /**
     * @return the menu style ("style" of the section template's settings: "1" or "2"), or ""
     */
    public static String extractSectionStyle(Activity activity) {
        Template template = TemplateManager.getInstance(activity).getSectionTemplate();
        if (template == null) {
            return "";
        }
        SectionSetting setting = getSectionSettings(template.data);
        return setting.jsonObject == null ? "" : setting.jsonObject.optString("style");
    }

    /**
     * @return the menu style the app was set up with, else the section template's
     */
    public static String extractSectionStyleForMenu(Activity activity) {
        String style = PreferencesManager.instance(activity).getSectionMenustyle();
        return style != null ? style : extractSectionStyle(activity);
    }

    /**
     * @return the texts of the user settings' localizationUrl (a JSON object), "{}" when it cannot
     * be read. Downloads, so not on the main thread.
     */
    public static String getLocalizationData(Activity activity) {
        String localizationUrl = UserSettingManager.getInstance(activity).getUserSettings().localizationUrl;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(localizationUrl).openConnection();
            connection.setConnectTimeout(HttpTask.getTimeout(activity));
            connection.setReadTimeout(HttpTask.getTimeout(activity));
            connection.setRequestProperty("User-Agent", getUserAgent(activity));
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return convertStreamToString(connection.getInputStream());
            }
        } catch (IOException e) {
            Log.d(TAG, "Localization data not read: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return "{}";
    }

    public static boolean isPreviewMode(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(Constants.Preferences.PREVIEW, false);
    }

    // ---------------------------------------------------------------- web views

    /**
     * Runs the script in the web view on the main thread; "javascript:" is added when missing.
     * Does nothing without a web view.
     */
    public static void executejavaScript(String js, final WebView view, Activity activity) {
        if (view == null || js == null) {
            return;
        }
        final String script = js.startsWith("javascript:") ? js : "javascript:" + js;
        Runnable load = new Runnable() {
            @Override
            public void run() {
                view.loadUrl(script);
            }
        };
        if (activity != null) {
            activity.runOnUiThread(load);
        } else {
            view.post(load);
        }
    }

    public static void resumeWebViews(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof WebView) {
                ((WebView) child).onResume();
            } else if (child instanceof ViewGroup) {
                resumeWebViews((ViewGroup) child);
            }
        }
    }

    public static void pauseWebViews(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof WebView) {
                ((WebView) child).onPause();
            } else if (child instanceof ViewGroup) {
                pauseWebViews((ViewGroup) child);
            }
        }
    }

    // ---------------------------------------------------------------- dialogs

    public static void displayAlert(Activity activity, int titleRes, int msgRes, int okRes,
                                    DialogInterface.OnClickListener okListener) {
        displayAlert(activity, activity.getString(titleRes), activity.getString(msgRes), okRes, okListener);
    }

    public static void displayAlert(Activity activity, String title, String msg, int okRes,
                                    DialogInterface.OnClickListener okListener) {
        showAlert(activity, new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
                .setPositiveButton(okRes, okListener));
    }

    public static void displayAlert(Activity activity, String title, String msg, int positiveRes, int negativeRes,
                                    DialogInterface.OnClickListener positiveListener,
                                    DialogInterface.OnClickListener negativeListener) {
        showAlert(activity, new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
                .setPositiveButton(positiveRes, positiveListener)
                .setNegativeButton(negativeRes, negativeListener));
    }

    /**
     * No connection: Retry calls the listener; with showQuit a Quit button closes the screen.
     */
    public static void displayBadNetworkAlert(final Activity activity, DialogInterface.OnClickListener retryListener,
                                              boolean showQuit) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.no_connection_title)
                .setMessage(R.string.no_connection_msg)
                .setPositiveButton(R.string.retry, retryListener);
        if (showQuit) {
            builder.setNegativeButton(R.string.no_connection_quit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    activity.finish();
                }
            });
        }
        showAlert(activity, builder);
    }

    /**
     * Shows the alert on the main thread (callers may be on a worker thread), not cancelable; it
     * stays the open alert until dismissAnyOpenAlert.
     */
    private static void showAlert(final Activity activity, final AlertDialog.Builder builder) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sAlertDialog = builder.setCancelable(false).create();
                sAlertDialog.show();
            }
        });
    }

    public static void dismissAnyOpenAlert() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (sAlertDialog != null && sAlertDialog.isShowing()) {
                    sAlertDialog.dismiss();
                }
                sAlertDialog = null;
            }
        });
    }

    /**
     * The progress spinner shown while content is downloaded or a page is prepared.
     */
    public static void displayProgressDailog(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sProgressDialog != null && sProgressDialog.isShowing()) {
                    return;
                }
                sProgressDialog = new ProgressDialog(activity);
                sProgressDialog.setCancelable(false);
                sProgressDialog.show();
            }
        });
    }

    /**
     * The progress dialog of a refresh, with its message, shown at the point (x, y) the page gave.
     */
    public static void displayProgressDailogForRefresh(final Activity activity, RefreshParams refreshParams,
                                                       final String msg, final int x, final int y) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sProgressDialog != null && sProgressDialog.isShowing()) {
                    sProgressDialog.dismiss();
                }
                sProgressDialog = new ProgressDialog(activity);
                sProgressDialog.setCancelable(false);
                if (msg != null && msg.length() > 0) {
                    sProgressDialog.setMessage(msg);
                }
                WindowManager.LayoutParams params = sProgressDialog.getWindow().getAttributes();
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.x = x;
                params.y = y;
                sProgressDialog.getWindow().setAttributes(params);
                sProgressDialog.show();
            }
        });
    }

    /**
     * @param dismiss true to dismiss the progress dialog, false to only hide it
     */
    public static void hideProgressDialog(final boolean dismiss) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (sProgressDialog != null) {
                    if (dismiss) {
                        sProgressDialog.dismiss();
                        sProgressDialog = null;
                    } else {
                        sProgressDialog.hide();
                    }
                }
            }
        });
    }

    /**
     * The loading dialog ("tap to cancel") shown while more content is fetched.
     */
    public static void displayDialog(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sLoadingDialog != null && sLoadingDialog.isShowing()) {
                    return;
                }
                sLoadingDialog = new ProgressDialog(activity);
                sLoadingDialog.setMessage(activity.getString(R.string.loading_with_tap_to_cancel_msg));
                sLoadingDialog.setCanceledOnTouchOutside(true);
                sLoadingDialog.show();
            }
        });
    }

    public static void dissmissLoadingDialog() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (sLoadingDialog != null && sLoadingDialog.isShowing()) {
                    sLoadingDialog.dismiss();
                }
                sLoadingDialog = null;
            }
        });
    }

    public static void displayShortToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    private static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    // ---------------------------------------------------------------- screen and device

    /**
     * @return the size in pixels of a length given in dp
     */
    public static int convertDpToPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * @return the density qualifier of the screen: ldpi, mdpi, hdpi, xhdpi, xxhdpi or xxxhdpi
     */
    public static String getDensityType(Context context) {
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        if (dpi <= DisplayMetrics.DENSITY_LOW) {
            return "ldpi";
        } else if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return "mdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
            return "hdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XHIGH) {
            return "xhdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XXHIGH) {
            return "xxhdpi";
        }
        return "xxxhdpi";
    }

    public static int getScreenWidth(Activity activity, Display display) {
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    public static int getScreenHeight(Activity activity, Display display) {
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    public static boolean isDeviceAutoRotateEnabled(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus()
                : activity.getWindow().getDecorView();
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * @return what a page learns of the device: id, platform, OS, model, app version, net id,
     * screen and network
     */
    public static JSONObject getDeviceInfo(Context context) {
        JSONObject info = new JSONObject();
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            info.put("deviceId", GarlalixCruzActivity.uniqueId);
            info.put("platform", "android");
            info.put("osVersion", Build.VERSION.RELEASE);
            info.put("model", Build.MODEL);
            info.put("appVersion", context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName);
            info.put("netId", getNetId(context));
            info.put("isTablet", PreferencesManager.instance(context).isTablet());
            info.put("screenWidth", metrics.widthPixels);
            info.put("screenHeight", metrics.heightPixels);
            info.put("density", metrics.density);
            info.put("isOnline", isNetworkAvailable(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    public static String getISO8601(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(date);
    }

    /**
     * Writes the device log (logcat) into the file.
     */
    public static void getDeviceLog(Activity activity, File file) {
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d"});
            String log = convertStreamToString(process.getInputStream());
            FileWriter writer = new FileWriter(file);
            try {
                writer.write(log);
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            Log.d(TAG, "Device log not written: " + e);
        }
    }

    // ---------------------------------------------------------------- activities

    /**
     * Records the class of the activity now in front.
     */
    public static void setActivity(Class<?> activityClass) {
        sActivity = activityClass;
    }

    /**
     * @return the class of the activity that was last in front
     */
    public static Class<?> getPreviousActivity() {
        return sActivity;
    }

    /**
     * Stores where a deep link came from (the referring app, when known) and its URL.
     */
    public static void saveDeeplinkData(Activity activity, Intent intent, String url) {
        JSONObject data = new JSONObject();
        try {
            Uri referrer = activity.getReferrer();
            data.put(Constants.DeeplinkKeys.DEEPLINK_SOURCE, referrer != null ? referrer.toString() : "");
            data.put(Constants.DeeplinkKeys.DEEPLINK_URL, url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PreferencesManager.instance(activity).saveDeeplinkData(data.toString());
    }

    /**
     * Starts the app again from its launcher activity, on top of a fresh task.
     */
    public static void restoreHomeActivity(Activity activity) {
        activity.startActivity(getLaunchIntent(activity));
    }

    /**
     * Schedules the launcher activity a moment later; the caller then ends the process.
     */
    public static void restartApplication(Activity activity) {
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, getLaunchIntent(activity),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
    }

    private static Intent getLaunchIntent(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * Drops the downloaded content and starts over as a first launch.
     *
     * @param clearPreferences also forget the stored preferences (net id, login...)
     * @param restart          start the app again from its launcher activity
     */
    public static void resetApp(Activity activity, boolean clearPreferences, boolean restart) {
        FileManager.deleteBaseDirectory(activity);
        PreferencesManager preferences = PreferencesManager.instance(activity);
        if (clearPreferences) {
            preferences.clearData();
        }
        preferences.setAllCatsDownloaded(null);
        preferences.setFirstLaunch(true);
        if (restart) {
            restoreHomeActivity(activity);
            activity.finish();
        }
    }

    public static void launchSetting(Activity activity) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    }

    /**
     * Opens a link that is not the app's in the in-app browser.
     */
    public static void launchExternalLink(String url, Activity activity) {
        Intent intent = new Intent(activity, LinkedInShareActivity.class);
        intent.putExtra(Constants.BundleKeys.EXTERNAL_WEBVIEW_URL, url);
        activity.startActivity(intent);
    }

    /**
     * Hands a URL of another kind (tel:, mailto:, market:, the Play store...) to the app that
     * handles it.
     */
    public static void handleIntentUrls(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "No app for " + url);
        }
    }

    public static boolean isActivityRecycled(WeakReference<Activity> activity) {
        return activity == null || activity.get() == null || activity.get().isFinishing();
    }
}
