package com.garlalix.defaultapp.manager;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Downloads the HTML templates of the publication and holds them by type and name.
 * <p>
 * The server gives the active template list (active_templates_url), a JSON array of
 * {"name", "type", "setting", "toolbarSetting"} entries, and each template's HTML
 * (template_name_url with its name). The list is kept in Templates/ under "activeTemplate" (and in
 * TempData/), each HTML under its name. A template's section settings are read from its HTML
 * (Utility.getSectionSettings). Types: 1 article, 2 articles, 3 categories, 4 section,
 * 5 favourites, 6 toolbar, 7 search.
 */
public class TemplateManager extends BaseManager {

    private static final String TAG = TemplateManager.class.getSimpleName();

    /** all templates are downloaded */
    public static final int MSG_ALL_TEMPLATES_DOWNLOADED = 112;
    /** the template resources are cached */
    public static final int MSG_TEMPLATES_CACHED = 113;

    /** id of the cached active template list */
    public static final String ACTIVE_TEMPLATE = "activeTemplate";

    private static final int ACTIVE_TEMPLATES_REQUEST_ID = 110;
    private static final int TEMPLATE_REQUEST_ID = 111;

    private static final int TYPE_ARTICLE = 1;
    private static final int TYPE_ARTICLES = 2;
    private static final int TYPE_CATEGORIES = 3;
    private static final int TYPE_SECTION = 4;
    private static final int TYPE_FAVORITES = 5;
    private static final int TYPE_TOOLBAR = 6;
    private static final int TYPE_SEARCH = 7;
    /** tagged favourites are shown with the articles templates */
    private static final int TYPE_TAGGED_FAVORITES = 8;

    /** the resources a template loads: src attributes and link hrefs */
    private static final Pattern SRC_PATTERN = Pattern.compile("\\bsrc\\s*=\\s*[\"']([^\"']+)[\"']",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern LINK_PATTERN = Pattern.compile("<link\\b[^>]*\\bhref\\s*=\\s*[\"']([^\"']+)[\"']",
            Pattern.CASE_INSENSITIVE);

    private static TemplateManager sInstance;

    private WeakReference<Activity> mActivity;
    private DownloadManager.DownloadListener mDownloadListener;

    private LinkedHashMap<String, Template> mArticleTemplates = new LinkedHashMap<String, Template>();
    private LinkedHashMap<String, Template> mArticlesTemplates = new LinkedHashMap<String, Template>();
    private LinkedHashMap<String, Template> mCategoriesTemplates = new LinkedHashMap<String, Template>();
    private LinkedHashMap<String, Template> mSectionTemplates = new LinkedHashMap<String, Template>();
    public LinkedHashMap<String, Template> mFavouriteTemplate = new LinkedHashMap<String, Template>();
    private LinkedHashMap<String, Template> mToolbarTemplates = new LinkedHashMap<String, Template>();
    private LinkedHashMap<String, Template> mSearchTemplates = new LinkedHashMap<String, Template>();

    /** all templates of the active list are in */
    public boolean mIsAllTemplatesDownloaded = false;

    private TemplateManager(Activity activity) {
        mActivity = new WeakReference<Activity>(activity);
    }

    /**
     * The instance keeps the activity it was made with, and takes the given one when that is gone.
     */
    public static synchronized TemplateManager getInstance(Activity activity) {
        if (sInstance == null) {
            sInstance = new TemplateManager(activity);
        } else if (sInstance.mActivity.get() == null) {
            sInstance.mActivity = new WeakReference<Activity>(activity);
        }
        return sInstance;
    }

    public void setActivity(Activity activity) {
        mActivity = new WeakReference<Activity>(activity);
    }

    /**
     * Drops the instance and its templates; the next getInstance() starts empty.
     */
    public void destroy() {
        cleanup();
        synchronized (TemplateManager.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    public void setDownloadListener(DownloadManager.DownloadListener downloadListener) {
        mDownloadListener = downloadListener;
    }

    /**
     * @return the type name of a template type: "article", "articles", "categories", "section",
     * "favorites", "toolbar" or "search"; null for another type
     */
    public static String getTemplateNameByTemplateType(int templateType) {
        switch (templateType) {
            case TYPE_ARTICLE:
                return "article";
            case TYPE_ARTICLES:
            case TYPE_TAGGED_FAVORITES:
                return "articles";
            case TYPE_CATEGORIES:
                return "categories";
            case TYPE_SECTION:
                return "section";
            case TYPE_FAVORITES:
                return "favorites";
            case TYPE_TOOLBAR:
                return "toolbar";
            case TYPE_SEARCH:
                return "search";
            default:
                return null;
        }
    }

    /**
     * Downloads the active template list and then every template. When all are in, they replace
     * the templates held, the listener hears onCompleteofTemplateDownload() and the handler gets
     * 112. Each file saved counts in DownloadManager.mTemplateProgress and is told to the
     * listener as onDownload(4, 1, name). A failed request is told to the handler by HttpTask.
     *
     * @param isRefresh an update of the templates, told to the listener set before; without it
     *                  no listener is told, and templates already cached are restored instead
     */
    public void downloadAllTemplates(final Handler handler, boolean isRefresh) {
        final Activity activity = mActivity.get();
        if (activity == null) {
            return;
        }
        if (!isRefresh) {
            mDownloadListener = null;
            if (FileManager.getTemplateFile(ACTIVE_TEMPLATE, activity) != null) {
                // a relaunch: the cached templates serve until the timestamp marks them updated
                restoreTemplatesFromCache(handler);
                return;
            }
        }
        HttpTask.HttpCallback callback = new HttpTask.HttpCallback() {
            @Override
            public void callback(int requestId, HttpTask.HttpResponse response) {
                if (response == null) {
                    return;
                }
                try {
                    JSONArray list = new JSONArray(response.response);
                    FileManager.cacheTemplateFile(ACTIVE_TEMPLATE, response.response, activity);
                    FileManager.cacheTemplateFileToTemp(ACTIVE_TEMPLATE, response.response, activity);
                    onFileDownloaded(ACTIVE_TEMPLATE);
                    downloadTemplates(activity, handler, list);
                } catch (JSONException e) {
                    Log.d(TAG, "Bad active template list: " + e);
                }
            }
        };
        execute(activity, handler, ACTIVE_TEMPLATES_REQUEST_ID, callback, ConfigurationManager.getBaseAppUrl(activity)
                + activity.getString(R.string.active_templates_url, UrlManager.getInstance(activity).getNetId()));
    }

    private void downloadTemplates(final Activity activity, final Handler handler, JSONArray list) throws JSONException {
        final LinkedHashMap<String, Template> templates = readTemplateList(list);
        final int[] pending = {templates.size()};
        if (pending[0] == 0) {
            onAllTemplatesDownloaded(handler, templates);
            return;
        }
        for (final Template template : templates.values()) {
            HttpTask.HttpCallback callback = new HttpTask.HttpCallback() {
                @Override
                public void callback(int requestId, HttpTask.HttpResponse response) {
                    if (response == null) {
                        return;
                    }
                    template.data = response.response;
                    template.sectionSetting = Utility.getSectionSettings(template.data);
                    FileManager.cacheTemplateFile(template.name, template.data, activity);
                    onFileDownloaded(template.name);
                    pending[0]--;
                    if (pending[0] == 0) {
                        onAllTemplatesDownloaded(handler, templates);
                    }
                }
            };
            execute(activity, handler, TEMPLATE_REQUEST_ID, callback, ConfigurationManager.getBaseAppUrl(activity)
                    + activity.getString(R.string.template_name_url, UrlManager.getInstance(activity).getNetId(),
                    template.name));
        }
    }

    private void execute(Activity activity, Handler handler, int requestId, HttpTask.HttpCallback callback, String url) {
        HttpTask.HttpRequest request = new HttpTask.HttpRequest();
        request.method = 1;
        request.url = url;
        HttpTask task = new HttpTask(requestId, callback, Utility.getUserAgent(activity), handler, activity);
        task.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, request);
        mAsyncTasks.add(task);
    }

    private void onFileDownloaded(String name) {
        DownloadManager.mTemplateProgress++;
        if (mDownloadListener != null) {
            mDownloadListener.onDownload(4, 1, name);
        }
    }

    private void onAllTemplatesDownloaded(Handler handler, LinkedHashMap<String, Template> templates) {
        setTemplates(templates);
        if (mDownloadListener != null) {
            mDownloadListener.onCompleteofTemplateDownload();
        }
        handler.sendEmptyMessage(MSG_ALL_TEMPLATES_DOWNLOADED);
    }

    /**
     * @return the templates of the list by name, without their HTML
     */
    private LinkedHashMap<String, Template> readTemplateList(JSONArray list) throws JSONException {
        LinkedHashMap<String, Template> templates = new LinkedHashMap<String, Template>();
        Gson gson = new Gson();
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            Template template = gson.fromJson(entry.toString(), Template.class);
            if (template.toolbarSetting != null) {
                template.toolbarSetting.jsonObject = entry.getJSONObject("toolbarSetting");
            }
            templates.put(template.name, template);
        }
        return templates;
    }

    private synchronized void setTemplates(LinkedHashMap<String, Template> templates) {
        LinkedHashMap<String, Template> article = new LinkedHashMap<String, Template>();
        LinkedHashMap<String, Template> articles = new LinkedHashMap<String, Template>();
        LinkedHashMap<String, Template> categories = new LinkedHashMap<String, Template>();
        LinkedHashMap<String, Template> section = new LinkedHashMap<String, Template>();
        LinkedHashMap<String, Template> favourite = new LinkedHashMap<String, Template>();
        LinkedHashMap<String, Template> toolbar = new LinkedHashMap<String, Template>();
        LinkedHashMap<String, Template> search = new LinkedHashMap<String, Template>();
        for (Template template : templates.values()) {
            switch (template.type) {
                case TYPE_ARTICLE:
                    article.put(template.name, template);
                    break;
                case TYPE_ARTICLES:
                    articles.put(template.name, template);
                    break;
                case TYPE_CATEGORIES:
                    categories.put(template.name, template);
                    break;
                case TYPE_SECTION:
                    section.put(template.name, template);
                    break;
                case TYPE_FAVORITES:
                    favourite.put(template.name, template);
                    break;
                case TYPE_TOOLBAR:
                    toolbar.put(template.name, template);
                    break;
                case TYPE_SEARCH:
                    search.put(template.name, template);
                    break;
                default:
                    Log.d(TAG, "Template of unknown type " + template.type + ": " + template.name);
                    break;
            }
        }
        mArticleTemplates = article;
        mArticlesTemplates = articles;
        mCategoriesTemplates = categories;
        mSectionTemplates = section;
        mFavouriteTemplate = favourite;
        mToolbarTemplates = toolbar;
        mSearchTemplates = search;
        mIsAllTemplatesDownloaded = true;
    }

    /**
     * Builds the templates from a cached active template list and the cached HTML of each.
     */
    public void constructTemplates(String activeTemplateJson) throws JSONException {
        Activity activity = mActivity.get();
        if (activity == null) {
            return;
        }
        LinkedHashMap<String, Template> templates = readTemplateList(new JSONArray(activeTemplateJson));
        for (Template template : templates.values()) {
            template.data = FileManager.getTemplateFile(template.name, activity);
            template.sectionSetting = Utility.getSectionSettings(template.data);
        }
        setTemplates(templates);
    }

    /**
     * Builds the templates from the files cache (on a background thread). When they are in and a
     * handler is given, it gets 113 and 112.
     */
    public void restoreTemplatesFromCache(Handler handler) {
        Activity activity = mActivity.get();
        if (activity == null) {
            return;
        }
        String activeTemplate = FileManager.getTemplateFile(ACTIVE_TEMPLATE, activity);
        if (activeTemplate == null) {
            return;
        }
        try {
            constructTemplates(activeTemplate);
        } catch (JSONException e) {
            Log.d(TAG, "Bad cached template list: " + e);
            return;
        }
        if (handler != null) {
            handler.sendEmptyMessage(MSG_TEMPLATES_CACHED);
            handler.sendEmptyMessage(MSG_ALL_TEMPLATES_DOWNLOADED);
        }
    }

    /**
     * Makes the temp copy of the template list (TempData/) the cached one and builds the templates
     * from it.
     */
    public void restoreFromTemp() {
        Activity activity = mActivity.get();
        if (activity == null) {
            return;
        }
        String activeTemplate = FileManager.getTempTemplate(activity);
        if (activeTemplate == null) {
            return;
        }
        FileManager.cacheTemplateFile(ACTIVE_TEMPLATE, activeTemplate, activity);
        try {
            constructTemplates(activeTemplate);
        } catch (JSONException e) {
            Log.d(TAG, "Bad temp template list: " + e);
        }
    }

    public boolean isAllTemplatesDownloaded() {
        return mIsAllTemplatesDownloaded;
    }

    /**
     * Downloads the resources the templates load (src attributes and stylesheet links, relative
     * ones against the page base URL) into the files cache that the web views read, then sends
     * 113 to the handler.
     */
    public void cacheTemplates(Activity activity, Handler handler) {
        CacheTemplatesTask task = new CacheTemplatesTask(activity, handler);
        task.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR);
        mAsyncTasks.add(task);
    }

    private class CacheTemplatesTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<Activity> mTaskActivity;
        private final Handler mHandler;
        private final Set<String> mUrls = new LinkedHashSet<String>();

        CacheTemplatesTask(Activity activity, Handler handler) {
            mTaskActivity = new WeakReference<Activity>(activity);
            mHandler = handler;
            String base = activity.getString(R.string.base_resources_url) + UrlManager.getInstance(activity).getNetId();
            for (LinkedHashMap<String, Template> templates : getAllTemplates()) {
                for (Template template : templates.values()) {
                    addUrls(base, template.data, SRC_PATTERN);
                    addUrls(base, template.data, LINK_PATTERN);
                }
            }
        }

        private void addUrls(String base, String html, Pattern pattern) {
            if (html == null) {
                return;
            }
            Matcher matcher = pattern.matcher(html);
            while (matcher.find()) {
                try {
                    URL url = new URL(new URL(base), matcher.group(1).trim());
                    if (url.getProtocol().startsWith("http") && !"appsurl".equals(url.getHost())) {
                        mUrls.add(url.toString());
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Not a resource URL: " + matcher.group(1));
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (String url : mUrls) {
                Activity activity = mTaskActivity.get();
                if (isCancelled() || activity == null) {
                    return null;
                }
                String path = FileManager.getLocalPathInSplashData(activity, url);
                if (path == null || new File(path).exists()) {
                    continue;
                }
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(HttpTask.getTimeout(activity));
                    connection.setReadTimeout(HttpTask.getTimeout(activity));
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        FileManager.saveAssetFile(activity, connection.getInputStream(), path);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Template resource not cached: " + url);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mHandler != null) {
                mHandler.sendEmptyMessage(MSG_TEMPLATES_CACHED);
            }
        }
    }

    private LinkedHashMap<String, Template>[] getAllTemplates() {
        return new LinkedHashMap[]{mArticleTemplates, mArticlesTemplates, mCategoriesTemplates, mSectionTemplates,
                mFavouriteTemplate, mToolbarTemplates, mSearchTemplates};
    }

    private LinkedHashMap<String, Template> getTemplates(String type) {
        if ("article".equalsIgnoreCase(type)) {
            return mArticleTemplates;
        } else if ("articles".equalsIgnoreCase(type)) {
            return mArticlesTemplates;
        } else if ("categories".equalsIgnoreCase(type)) {
            return mCategoriesTemplates;
        } else if ("section".equalsIgnoreCase(type)) {
            return mSectionTemplates;
        } else if ("favorites".equalsIgnoreCase(type)) {
            return mFavouriteTemplate;
        } else if ("toolbar".equalsIgnoreCase(type)) {
            return mToolbarTemplates;
        } else if ("search".equalsIgnoreCase(type)) {
            return mSearchTemplates;
        }
        return null;
    }

    /**
     * @param type      "article", "articles", "categories", "section", "favorites", "toolbar" or
     *                  "search"
     * @param pageName  the template name; empty gives the first template of the type
     * @return the template, null when there is none
     */
    public Template getTemplateBy(String type, String pageName) {
        LinkedHashMap<String, Template> templates = getTemplates(type);
        if (templates == null) {
            return null;
        }
        if (TextUtils.isEmpty(pageName)) {
            return templates.isEmpty() ? null : templates.values().iterator().next();
        }
        return templates.get(pageName);
    }

    /**
     * As getTemplateBy(String, String), with the type as a number (WebviewDto.templateType).
     */
    public Template getTemplateBy(int type, String pageName) {
        return getTemplateBy(getTemplateNameByTemplateType(type), pageName);
    }

    /**
     * @return the template of that name, whatever its type; null when there is none
     */
    public Template getTemplate(String name) {
        for (LinkedHashMap<String, Template> templates : getAllTemplates()) {
            Template template = templates.get(name);
            if (template != null) {
                return template;
            }
        }
        return null;
    }

    /**
     * @return the name of the first template of the type, null when there is none
     */
    public String getDefalutPageName(String type) {
        Template template = getTemplateBy(type, null);
        return template == null ? null : template.name;
    }

    public Template getSectionTemplate() {
        return getTemplateBy(TYPE_SECTION, null);
    }

    public Template getSearchTemplate() {
        return getTemplateBy(TYPE_SEARCH, null);
    }

    public LinkedHashMap<String, Template> getToolbarTemplates() {
        return mToolbarTemplates;
    }

    public LinkedHashMap<String, Template> getCategoriesTemplates() {
        return mCategoriesTemplates;
    }

    public LinkedHashMap<String, Template> getArticlesTemplates() {
        return mArticlesTemplates;
    }

    public LinkedHashMap<String, Template> getArticleTemplates() {
        return mArticleTemplates;
    }

    /**
     * @return the template's HTML with its {jsonStr} marker replaced by the JSON
     */
    public String getMergedData(Template template, String jsonData) {
        return template.data.replace(DownloadManager.TEMPLATE_REPLACEMENT, jsonData);
    }

    /**
     * @param queryParamJson the page URL's query parameters as a JSON object, may be null
     * @return the HTML with "oIP.params = {}" set to those parameters; unchanged without them
     */
    public String setOIPParams(String queryParamJson, String html) {
        if (queryParamJson == null || html == null) {
            return html;
        }
        return html.replace(DownloadManager.OIP_PARAM, "oIP.params = " + queryParamJson);
    }
}
