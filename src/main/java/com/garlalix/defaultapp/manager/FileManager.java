/*
 * Keeps the app's on-disk cache in external app storage, grouped per net id. Each directory getter
 * builds a path under getBaseDirectory/<netId>/ and creates it when it is missing. Save and get
 * methods come in pairs that write and read string, JSON or stream content there, usually under
 * the MD5 hex of a URL or id, so the same key finds the same file again. Some writes run on the
 * caller's thread and others on a shared static cached thread pool (mExecutor), which getFile and
 * saveFile recreate after a shutdown and which CleanUp winds down together with the static
 * splash-path map. Most directory getters cast the Context to Activity to get the net id, so they
 * need an Activity.
 */
package com.garlalix.defaultapp.manager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.androidquery.util.AQUtility;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileLock;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All File related operation needs to be done with this class
 */
public class FileManager implements Constants.JsonFileWritingState {
    /**
     * Fixed file names inside the TempData folder: saveJsonDataToTemp writes them, and
     * getTempJsonSkeleton and getTempJsonData read them back.
     */
    public static final String SKELETON_JSON = "skeleton.json";
    public static final String DATA_JSON = "data.json";

    private static final String TAG = FileManager.class.getSimpleName();
    public static final String NOTIFICATION_JSON = "notif.json";
    public static final String PORTRAIT_FILE = "";
    public static final String LAND_SCAPE_FILE = "";
    /**
     * GECache sits directly under the base directory, not under a net id;
     * isGECacheDirectoryAvailable looks for a net id folder inside it.
     */
    public static final String GE_CACHE = "GECache";
    /**
     * Sibling of GECache under the base directory, created by getGECacheBackupDirectory.
     */
    private static final String GE_CACHE_BACKUP = "_GECache";
    public static final String TEMPLATES_JSON = "templates.json";
    /**
     * Several of these subfolder names end with a slash; joined after File.separator they give a
     * doubled separator, which java.io.File collapses when it normalises the path.
     */
    public static final String TEMP = "Temp/";
    private static final String TEMPLATES = "Templates/";
    /**
     * Two levels below the net id folder; mkdirs in getGallaryTemplateDirectory creates Templates
     * and Gallery together.
     */
    private static final String GALLARY_TEMPLATES = "Templates/Gallery";
    private static final String TEMP_DATA = "TempData";
    private static final String CATEGORIES = "Categories/";
    /**
     * Orientation folders chosen by getCateDirOnOrientation; CATEGORIES is their common parent and
     * is used to delete both at once.
     */
    private static final String CATEGORIES_PORT = "Categories/portrait/";
    private static final String CATEGORIES_LAND = "Categories/landScape/";
    private static final String ARTICLES = "Articles/";
    /**
     * Orientation folders chosen by getArticlesDirOnOrientation; ARTICLES is their shared parent,
     * which deleteArticles removes.
     */
    private static final String ARTICLES_PORT = "Articles/portrait/";
    private static final String ARTICLES_LAND = "Articles/landScape/";
    private static final String ARTICLE = "Article/";
    private static final String FAVOURITES = "Favourites/";
    private static final String USER_SETTING = "UserSetting/";
    private static final String JSON_DATA = "JsonData/";
    private static final String VCARDS = "VCards/";
    private static final String SECTION = "Section/";
    private static final String TIMESTAMP = "TimeStamp/";
    private static final String SPLASH_DATA = "SplashData/";
    private static final String GARLALIX_ADS = "GarlalixAds/";
    public static final String APP_DEFAULT_SPLASH_IMAGE = "default_launcher.png";
    public static final String ANDROID_SPLASH_ASSETS_FOLDER = "assets_Android_";
    /**
     * Shared by getFile and saveFile; it is created lazily and rebuilt whenever it is null or shut
     * down.
     */
    private static ExecutorService mExecutor = null;
    /**
     * Maps the MD5 hex of a splash file name to its path under SplashData; filled by
     * getLocalPathInSplashData and emptied by CleanUp.
     */
    private static HashMap<String, String> mJsonImageUrlHashMap = new HashMap<String, String>();
    public static final int FILE_NAME_START = 1000;

    public static final String CATEGORY_PAGE = "Category";

    public static final String NOTIFICATION = "Notification/";

    /**
     * Define file related state
     */
    public static final int NO_SD_CARD = 0;
    /**
     * Return codes of getSDcardInfo; every state other than mounted or mounted read-only gives
     * NO_SD_CARD (0).
     */
    public static final int SD_CARD_READ_ONLY = 1;
    public static final int SD_CARD_READ_WRITE = 2;
    /**
     * Scheme prefix that turns an absolute local path into a file URL.
     */
    public static final String FILE = "file://";

    public static int getSDcardInfo() {
        // Starts at NO_SD_CARD, so removed, unmounted, shared or any other storage state falls
        // through to 0.
        int externalStorageStatus = NO_SD_CARD;
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            externalStorageStatus = SD_CARD_READ_WRITE;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY
                .equals(externalStorageState)) {
            externalStorageStatus = SD_CARD_READ_ONLY;
        }
        return externalStorageStatus;
    }

    /**
     * Get File folder where All cache related file to GE speciify Activity
     * directory will be saved. And it ll be APP's own management directory.
     *
     * @param ctx
     * @return
     */
    public static synchronized File getBaseDirectory(Context ctx) {
        File folder = null;
        try {
            if (folder == null || !folder.exists()) {
                // getExternalFilesDir returns null when shared storage is not available, and that
                // null is passed on to the caller unchanged.
                folder = ctx.getExternalFilesDir(null);

            }
        } catch (Error e) {
            e.printStackTrace();
            // Only an Error, not an Exception, leads here: the folder comes from the
            // sdcard_app_dir_path string filled with the package name and is created if absent.
            folder = new File(ctx.getString(R.string.sdcard_app_dir_path, ctx.getPackageName()));
            if (!folder.exists()) {
                folder.mkdirs();
            }
        }
        Log.d("External Directory", folder == null ? "External Folder is null" : folder.getPath());
        return folder;
    }

    /**
     * Get File folder where All cache related file to GE speciify Activity
     * directory will be saved. This directory is netId base directory. So every
     * cache files related to an app will be in one specific net ID base folder.
     *
     * @param ctx
     * @return
     */
    public static File getNetIdDirectory(Context ctx, String netId) {
        // For example, a base of .../files and a net id of 42 give .../files/42, created together
        // with any missing parents.
        File tempFolder = new File(getBaseDirectory(ctx).getPath()
                + File.separator + netId);
        if (!tempFolder.exists()) {
            tempFolder.mkdirs();
        }
        return tempFolder;
    }

    public static boolean isTemplateDataExists(Context context) {
        // getTemplateDirectory creates the folder, so exists() is true after it runs; the real
        // test is whether the folder has entries, and that count includes the empty name files
        // from createTemplateNameFiles.
        return getTemplateDirectory(context).exists() && getTemplateDirectory(context).listFiles().length > 0;
    }

    public static boolean isCaptionDataExists(Context context, String id) {
        // Caption files are named by the MD5 hex of the id, the same name saveCaption writes
        // under.
        File tempFile = new File(getGallaryTemplateDirectory(context).getPath()
                + File.separator + AQUtility.getMD5Hex(id));
        return tempFile.exists();
    }

    public static boolean isNotificationDataExists(Context context) {
        // True only when the Notification folder has at least one entry; getNotificationDirectory
        // creates the folder if it is missing.
        return getNotificationDirectory(context).exists() && getNotificationDirectory(context).listFiles().length > 0;
    }

    public static synchronized void saveNotificationData(final String data, final Context context) {
        // Goes through the asynchronous saveFile, so a getNotificationData call right afterwards
        // may not see the new content yet.
        saveFile(getNotificationDirectory(context),
                NOTIFICATION_JSON, data);
    }

    public static String getNotificationData(final Context context) {
        // Returns null if notif.json was never written, because getFileFromCache treats a missing
        // file as no data.
        File skeletonFile = new File(getNotificationDirectory(context).getAbsoluteFile() + File.separator + NOTIFICATION_JSON);
        return getFileFromCache(skeletonFile);
    }

    public static void cacheTemplateFileToTemp(final String id, final String data, Context context) {
        File tempFileDir = getTempDataDirectory(context);
        // The id is only logged; the file is always templates.json in TempData, so each call
        // replaces the previous content, and getTempTemplate reads it back.
        String fileName = TEMPLATES_JSON;
        Log.d(TAG, "url : " + id + " to: " + fileName);
        saveFile(tempFileDir, fileName, data);
    }

    /**
     * Get Templates directory for entire application. From the application folder,
     * subfolder will be created based on net id.
     *
     * @param context
     * @return File object
     */
    public static File getTemplateDirectory(Context context) {
        // The cast means context must be an Activity, or a ClassCastException is thrown. The
        // result is <base>/<netId>/Templates, created on demand; the getters below follow the same
        // pattern.
        File tempFolder = new File(getNetIdDirectory(context, UrlManager.getInstance((Activity) context).getNetId()).getPath()
                + File.separator + TEMPLATES);
        if (!tempFolder.exists()) {
            tempFolder.mkdirs();
        }
        return tempFolder;

    }

    /**
     * Get gallery Templates directory for entire application. From the application folder,
     * subfolder will be created based on net id.
     *
     * @param context
     * @return File object
     */
    public static File getGallaryTemplateDirectory(Context context) {
        // Resolves <base>/<netId>/Templates/Gallery, where captions are stored under hashed ids.
        File tempFolder = new File(getNetIdDirectory(context, UrlManager.getInstance((Activity) context).getNetId()).getPath()
                + File.separator + GALLARY_TEMPLATES);
        if (!tempFolder.exists()) {
            tempFolder.mkdirs();
        }
        return tempFolder;

    }

    /**
     * Get temp data directory (json skeleton, data and templates) for entire application. From the application
     * folder, subfolder will be created based on net id.
     *
     * @param context
     * @return File object
     */
    public static File getTempDataDirectory(Context context) {
        // TempData holds the fixed-name skeleton.json, data.json and templates.json files.
        File tempFolder = new File(getNetIdDirectory(context, UrlManager.getInstance((Activity) context).getNetId()).getPath()
                + File.separator + TEMP_DATA);
        if (!tempFolder.exists()) {
            tempFolder.mkdirs();
        }
        return tempFolder;

    }

    /**
     * Delete Temp Data Directory
     */
    public static void deleteTempDataDirectory(Context context) {
        File tempFolder = getTempDataDirectory(context);
        // Removes TempData recursively; deleteDirectory stops at the first entry it cannot delete,
        // so part of the tree can remain.
        deleteDirectory(tempFolder);
    }

    /**
     * Get favourites directory for entire application. From the application
     * folder, subfolder will be created based on net id.
     *
     * @param context
     * @return File object
     */
    public static File getFavouritesDirectory(Context context) {
        // Favourites files are named by the MD5 hex of the favourites URL or id passed to
        // cacheFavouritesFile.
        File tempFolder = new File(getNetIdDirectory(context, UrlManager.getInstance((Activity) context).getNetId()).getPath()
                + File.separator + FAVOURITES);
        if (!tempFolder.exists()) {
            tempFolder.mkdirs();
        }
        return tempFolder;

    }

    /**
     * Get User Setting Directory
     *
     * @param context
     * @return
     */
    public static File getUserSettingDirectory(Context context) {
        // UserSetting files are named by the MD5 hex of their id; getUserSettingsFile reads them.
        File tempFolder = new File(getNetIdDirectory(context, UrlManager.getInstance((Activity) context).getNetId()).getPath()
                + File.separator + USER_SETTING);
        if (!tempFolder.exists()) {
            tempFolder.mkdirs();
        }
        return tempFolder;

    }

    /**
     * Get json_data directory for entire application. From the application
     * folder, subfolder will be created based on net id.
     *
     * @param context
     * @return File object
     */
    public static File getJsonDataDirectory(Context context) {
        // JsonData holds the hashed skeleton file and the per-id incremental files from
        // saveJsonIncrementalDataFile.
        File tempFolder = new File(getNetIdDirectory(context, UrlManager.getInstance((Activity) context).getNetId()).getPath()
                + File.separator + JSON_DATA);
        if (!tempFolder.exists()) {
            tempFolder.mkdirs();
        }
        return tempFolder;

    }

    public static File getVCardsDirectory(Context context) {
        // VCards folder under the net id, created on demand like the other getters.
        File tempFolder = new File(getNetIdDirectory(context, UrlManager.getInstance((Activity) context).getNetId()).getPath()
                + File.separator + VCARDS);
        if (!tempFolder.exists()) {
            tempFolder.mkdirs();
        }
        return tempFolder;

    }

    /**
     * Retrieve files from backup directory
     */
    public static File getBackupJsonDataDirectory(Context context){
        // Unlike the other getters, nothing is created under the net id here. It returns
        // <backup>/<netId>/JsonData only when both levels already exist and null otherwise, so
        // callers must check for null. getBackupDirectory still creates the _files folder itself.
        File directory =  new File(getBackupDirectory(context).getPath()
                + File.separator + UrlManager.getInstance((Activity) context).getNetId());
        if (directory.exists()){
            File dataFolder = new File(directory.getPath() + File.separator + JSON_DATA);
            if(dataFolder.exists()){
                return dataFolder;
            }
        }
        return null;
    }

    /**
     * Get splash data directory which is for saving assets to file. From the
     * application folder, subfolder will be created based on net id.
     *
     * @param context
     * @return SplashData directory
     */
    public static File getSplashDirectory(Context context) {
        // SplashData is also the folder getLocalPathInSplashData and getSplashDataFile hash names
        // into.
        File tempFolder = new File(getNetIdDirectory(context, UrlManager.getInstance((Activity) context).getNetId()).getPath()
                + File.separator + SPLASH_DATA);
        if (!tempFolder.exists()) {
            tempFolder.mkdirs();
        }
        return tempFolder;
    }

    /**
     * Get timestamp directory which is for saving timestamp. From the
     * application folder, subfolder will be created based on net id.
     *
     * @param context
     * @return timestamp directory
     */
    public static File getTimestampDirectory(Context context) {
        // TimeStamp files keep the name given to saveTimestamp; they are not hashed.
        File tempFolder = new File(getNetIdDirectory(context, UrlManager.getInstance((Activity) context).getNetId()).getPath()
                + File.separator + TIMESTAMP);
        if (!tempFolder.exists()) {
            tempFolder.mkdirs();
        }
        return tempFolder;

    }

    /**
     * Get all directories inside given directory
     *
     * @param file
     * @return
     */
    public static File[] getlistOfDirectories(File file) {

        // listFiles returns null when the path is not a readable directory, so callers must allow
        // for a null array.
        return file.listFiles();
    }

    /**
     * Get Temp Folder inside GE Folder. This is a folder where all the cache
     * files hold together.
     *
     * @param context
     * @return
     */
    public static File getTempDirectory(Context context) {
        // Temp is the parent of the Categories, Articles, Article and Section caches.
        File tempFolder = new File(getNetIdDirectory(context, UrlManager.getInstance((Activity) context).getNetId()).getPath()
                + File.separator + TEMP);
        if (!tempFolder.exists()) {
            tempFolder.mkdirs();
        }
        return tempFolder;
    }

    /**
     * Get category directory, all category files related to cache will be saved
     * on this folder.
     */
    public static File getCategoriesDirectory(Context context) {
        String dir = getCateDirOnOrientation(context);
        // Resolves Temp/Categories/<orientation>/ for the current configuration, so a rotation
        // switches to the other folder.
        File folder = new File(getTempDirectory(context).getPath()
                + File.separator + dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * Get category directory based on orientation
     *
     * @param context
     * @return
     */
    public static String getCateDirOnOrientation(Context context) {
        String dir = "";
        // Portrait is the default: any orientation other than landscape, including undefined, maps
        // to the portrait folder.
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dir = CATEGORIES_LAND;
        } else {
            dir = CATEGORIES_PORT;
        }
        return dir;
    }

    /**
     * Get Articles Directory, all articles related file will be cached on this
     * folder. The folder is created if it doesn't exist.
     */
    public static File getArticlesDirectory(Context context) {
        String dir = getArticlesDirOnOrientation(context);
        // The path comes from the article_dir_format resource, filled by MessageFormat with the
        // temp path, the separator and the orientation folder.
        File folder = new File(MessageFormat.format(context.getString(R.string.article_dir_format), getTempDirectory(context).getPath(), File.separator, dir));
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * Get Article Directory, all article related file will be cached on this
     * folder. The folder is created if it doesn't exist.
     */
    public static File getArticleDirectory(Context context) {
        String dirPath = getArticleDirOnOrientation(context);
        // The Article folder is the same for both orientations.
        File folder = new File(getTempDirectory(context).getPath() + File.separator + dirPath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * Get Section Directory, all section related file will be cached on this
     * folder. The folder is created if it doesn't exist.
     */
    private static File getSectionDirectory(Context context) {
        String dirPath = getSectionDirOnOrientation(context);
        // Private because only saveDataToSections writes here.
        File folder = new File(getTempDirectory(context).getPath() + File.separator + dirPath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * Get json data from cache.
     *
     * @param context
     * @return data file content
     */
    public static String getTempJsonData(Context context) {
        // Reads data.json from TempData, as written by saveJsonDataToTemp; returns null if the
        // file is absent.
        File skeletonFile = new File(getTempDataDirectory(context).getAbsoluteFile() + File.separator + DATA_JSON);
        return getFileFromCache(skeletonFile);
    }

    /**
     * Get json Skeleton data from cache.
     *
     * @param context
     * @return skeleton file content
     */
    public static String getTempJsonSkeleton(Context context) {
        // Reads skeleton.json from TempData; returns null when nothing has been saved.
        File skeletonFile = new File(getTempDataDirectory(context).getAbsoluteFile() + File.separator + SKELETON_JSON);
        return getFileFromCache(skeletonFile);
    }

    /**
     * Get template data from cache.
     *
     * @param context
     * @return templates file content
     */
    public static String getTempTemplate(Context context) {
        // Reads templates.json from TempData, as written by cacheTemplateFileToTemp.
        File templatesFile = new File(getTempDataDirectory(context).getAbsoluteFile() + File.separator + TEMPLATES_JSON);
        return getFileFromCache(templatesFile);
    }

    /**
     * Get Articles Directory based on orientation('port or lan')
     *
     * @param context
     * @return
     */
    private static String getArticlesDirOnOrientation(Context context) {
        String dir = "";
        // Any orientation other than landscape selects the portrait Articles folder.
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            dir = ARTICLES_LAND;
        } else {
            dir = ARTICLES_PORT;
        }
        return dir;
    }

    /**
     * Get Article Directory; the same for every orientation
     *
     * @param context
     * @return
     */
    private static String getArticleDirOnOrientation(Context context) {
        // The context is not consulted; one Article/ folder serves both orientations, unlike
        // Articles/ and Categories/.
        return ARTICLE;
    }

    /**
     * Get Section Directory; the same for every orientation
     *
     * @param context
     * @return
     */
    private static String getSectionDirOnOrientation(Context context) {
        // As with Article, the Section folder does not depend on orientation.
        return SECTION;
    }

    /**
     * Get Categories path list
     *
     * @param android.content.Context
     */
    public static CopyOnWriteArrayList<String> getCategoriesPaths(Context context, String fileExt,
                                                                  String jsonId, String from) {
        String dir = getCateDirOnOrientation(context);
        // Lists files in Temp/Categories/<orientation>/ that end in fileExt, filtered by jsonId as
        // in the four-argument getDirectoryFiles.
        File folder = new File(getTempDirectory(context).getPath() + File.separator + dir);
        return getDirectoryFiles(folder, fileExt, jsonId, from);
    }

    /**
     * Get Articles path list
     *
     * @param android.content.Context
     */
    public static CopyOnWriteArrayList<String> getArticlesPaths(Context context, String fileExt) {
        CopyOnWriteArrayList<String> list = new CopyOnWriteArrayList<String>();
        String dir = getArticlesDirOnOrientation(context);

        // A literal {0}{1}{2} pattern gives temp path + separator + orientation folder.
        File folder = new File(MessageFormat.format("{0}{1}{2}", getTempDirectory(context).getPath(), File.separator, dir));

        // A null id takes the path in getDirectoryFiles that keeps only files whose name contains
        // "null".
        list = getDirectoryFiles(folder, fileExt, null);
        return list;
    }

    /**
     * Get Articles path list using a cat id
     *
     * @param context
     * @param fileExt
     * @param jsonItemId
     * @return
     */
    public static CopyOnWriteArrayList<String> getArticlesPaths(Context context, String fileExt, String jsonItemId) {
        CopyOnWriteArrayList<String> list = new CopyOnWriteArrayList<String>();
        String dir = getArticlesDirOnOrientation(context);

        File folder = new File(MessageFormat.format("{0}{1}{2}", getTempDirectory(context).getPath(), File.separator, dir));

        // A jsonItemId of "-1" is turned into the fav filter inside getDirectoryFiles.
        list = getDirectoryFiles(folder, fileExt, jsonItemId);
        return list;
    }

    /**
     * Get Article path list for an article
     *
     * @param android.content.Context
     */
    public static CopyOnWriteArrayList<String> getArticlePaths(Context context, String fileExt, String catId) {
        CopyOnWriteArrayList<String> list = new CopyOnWriteArrayList<String>();
        String dir = getArticleDirOnOrientation(context);

        File folder = new File(getTempDirectory(context).getPath() + File.separator + dir);
        // Lists Temp/Article/ files ending in fileExt whose path contains catId.
        list = getDirectoryFiles(folder, fileExt, catId);
        return list;
    }

    /**
     * This will return file inside given directory
     *
     * @param dir
     * @param fileExt
     * @param jsonItemId
     * @return
     */
    private static CopyOnWriteArrayList<String> getDirectoryFiles(File dir, String fileExt, String jsonItemId) {
        CopyOnWriteArrayList<String> list = new CopyOnWriteArrayList<String>();
        ArrayList<String> tempList = new ArrayList<String>();
        try {
            String favFilter = "fav";
            if (dir != null) {
                // "-1" is rewritten to "fav", so a favourites request matches paths that contain
                // fav.
                if ("-1".equals(jsonItemId)) {
                    jsonItemId = favFilter;
                }
                // PortFilter keeps names ending in fileExt. If dir is missing, listFiles returns
                // null; the NullPointerException from the loop is caught below, and an empty list
                // is returned.
                File[] fileList = dir.listFiles(new PortFilter(fileExt));
                for (File file : fileList) {
                    if (!TextUtils.isEmpty(jsonItemId)) {
                        // With an id, the match is a substring test on the whole path, including
                        // folder names; without one, both branches below add every file.
                        if (file.getPath().contains(jsonItemId)) {
                            tempList.add(file.getPath());
                        }
                    } else if (file.getPath().contains("null")) {
                        tempList.add(file.getPath());
                    } else {
                        tempList.add(file.getPath());
                    }
                }
                //If no file in fav filter the null path file will be considered for output.
                if (TextUtils.isEmpty(jsonItemId)) {
                    // Each removal restarts the scan with a fresh iterator, because removing
                    // through the list invalidates the old one. Example: [a_null.json, b_7.json]
                    // ends as [a_null.json].
                    Iterator<String> iterator = tempList.iterator();
                    while (iterator.hasNext()) {
                        String str = iterator.next();
                        String realFileName = Utility.getRealFileName(str);
                        // The check uses the name from Utility.getRealFileName, so a "null" in a
                        // folder name does not count.
                        if (!realFileName.contains("null")) {
                            tempList.remove(str);// it will remove not null file.
                            //after removing not null file it again search for item.
                            iterator = tempList.iterator();
                        }
                    }
                }
                // Sorted as strings, so cat_10.json comes before cat_2.json.
                Collections.sort(tempList);
                // Copied into a CopyOnWriteArrayList so callers can iterate it while it is changed
                // without a ConcurrentModificationException.
                for (String str : tempList) {
                    list.add(str);
                }
            }

        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * This will return file inside given directory
     *
     * @param dir
     * @param fileExt
     * @param jsonItemId
     * @param from
     * @return
     */
    private static CopyOnWriteArrayList<String> getDirectoryFiles(File dir, String fileExt, String jsonItemId, String from) {
        CopyOnWriteArrayList<String> list = new CopyOnWriteArrayList<String>();
        ArrayList<String> tempList = new ArrayList<String>();
        try {
            if (dir != null) {
                File[] fileList = dir.listFiles(new FileManager.PortFilter(fileExt));
                for (File file : fileList) {
                    // Here both "-1" and an empty id mean no filtering, and unlike the
                    // three-argument version, no file is dropped for lacking "null".
                    if (!TextUtils.isEmpty(jsonItemId) && !jsonItemId.equalsIgnoreCase("-1")) {
                        if (file.getPath().contains(jsonItemId)) {
                            tempList.add(file.getPath());
                        }
                    } else if (file.getPath().contains("null")) {
                        tempList.add(file.getPath());
                    } else {
                        tempList.add(file.getPath());
                    }
                }
                // Same string ordering as the three-argument version; for example, item_10 sorts
                // before item_9.
                Collections.sort(tempList);
                for (String str : tempList) {
                    list.add(str);
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static void deleteCategories(Context context) {
        File cacheDir = getTempDirectory(context);
        // Deleting Categories/ removes both orientation folders in one call.
        File folder = new File(cacheDir.getPath() + File.separator + CATEGORIES);
        deleteDirectory(folder);
    }

    public static void deleteArticles(Context context) {
        File cacheDir = getTempDirectory(context);
        // Removes Temp/Articles with its portrait and landScape subfolders.
        File folder = new File(cacheDir.getPath() + File.separator + ARTICLES);
        deleteDirectory(folder);
    }

    public static void deleteArticle(Context context) {
        File cacheDir = getTempDirectory(context);
        // Deletes the single Article cache folder shared by both orientations.
        File folder = new File(cacheDir.getPath() + File.separator + ARTICLE);
        deleteDirectory(folder);
    }

    public static void deleteSection(Context context) {
        File cacheDir = getTempDirectory(context);
        File folder = new File(cacheDir.getPath() + File.separator + SECTION);
        // Deletes the Section cache under Temp.
        deleteDirectory(folder);
    }

    public static void deleteJsonData(Context context) {
        Log.d("BACKUP", "Deleting JSON Data");
        File jsonData = getJsonDataDirectory(context);
        deleteDirectory(jsonData);
        // Also removes the OFFLINE_DOWNLOADED_CATS preference, so it is cleared together with the
        // JsonData files.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("OFFLINE_DOWNLOADED_CATS").apply();
    }

    public static void deleteTemplates(Context context, DownloadManager.FileDeleteListneter deleteListneter) {
        // Deletes on the caller's thread and returns after the recursive walk.
        File folder = getTemplateDirectory(context);
        deleteDirectory(folder);
    }

    public static void deleteGallaryTemplates(Context context) {
        File folder = getGallaryTemplateDirectory(context);
        deleteDirectory(folder);
    }

    public static void deleteTempData(Context context) {
        File dir = getTempDirectory(context);
        // Runs the recursive delete on the AsyncTask thread pool with no listener, so this returns
        // before the folder is gone.
        new DeleteDirectoryTask(null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dir);
    }

    public static boolean deleteDirectory(File path) {
        boolean result = false;
        try {
            if (path.exists()) {
                // Children are deleted first because File.delete fails on a directory that is not
                // empty.
                if (path.isDirectory()) {
                    String[] children = path.list();
                    for (int i = 0; i < children.length; i++) {
                        boolean success = deleteDirectory(new File(path, children[i]));
                        // The first child that cannot be deleted ends the walk with false, leaving
                        // later siblings and this directory in place.
                        if (!success) {
                            return result;
                        }
                    }
                }
                result = path.delete();
            } else {
                // A path that does not exist counts as a failure and returns false.
                result = false;
            }
        } catch (Exception e) {
            // Any exception is printed and false is returned.
            e.printStackTrace();
        }
        return result;
    }

    public static String getTemplateFile(String url, Context context) {
        // Looks up the MD5 hex of the URL, the same name cacheTemplateFile uses for that id;
        // returns null when it is not cached.
        String item = AQUtility.getMD5Hex(url);
        File tempJsonSkeletonFile = new File(
                getTemplateDirectory(context).getPath() + File.separator
                        + item);
        return getFileFromCache(tempJsonSkeletonFile);
    }

    public static String getTemplateFilePath(String url, Context context) {
        String item = AQUtility.getMD5Hex(url);
        File tempJsonSkeletonFile = new File(
                getTemplateDirectory(context).getPath() + File.separator
                        + item);
        // Returns the path even if no file exists there.
        return tempJsonSkeletonFile.getPath();
    }

    public static String getCaptionData(Activity ctx,
                                        final String id) {
        File tempJsonSkeletonFile = new File(
                getGallaryTemplateDirectory(ctx).getPath() + File.separator
                        + AQUtility.getMD5Hex(id));
        String jsonData = null;
        // Returns null when no caption is cached; otherwise the whole file is read with
        // commons-io.
        if (tempJsonSkeletonFile.exists()) {
            jsonData = getJsonFile(tempJsonSkeletonFile);
        }

        return jsonData;
    }

    public static String saveCaption(final String id, String jsonData,
                                     Context ctx) {
        File galleryTemplateDirectory = getGallaryTemplateDirectory(ctx);
        // Writes synchronously and returns the path of the hashed caption file.
        String catcheJsonFile = saveFileToCache(galleryTemplateDirectory, AQUtility.getMD5Hex(id),
                jsonData);
        return catcheJsonFile;
    }

    public static void saveTempDataFiles(Context context) {
    }

    public static String cacheTemplateFile(String id, String data,
                                           Context context) {
        File templateDirectory = getTemplateDirectory(context);
        // The name is the MD5 hex of id, so getTemplateFile(id) finds the file. The write runs
        // through saveFile, so the value returned is saveFile's null.
        String fileName = AQUtility.getMD5Hex(id);
        Log.d(TAG, "url : " + id + "file name " + TEMPLATES_JSON);
        return saveFile(templateDirectory, fileName, data);
    }

    public static String getUserSettingsFile(final String id, Context context) {
        // The lookup key is the MD5 hex of id, matching how user setting files are named.
        String item = AQUtility.getMD5Hex(id);
        File tempFile = new File(
                getUserSettingDirectory(context).getPath() + File.separator
                        + item);

        return getFileFromCache(tempFile);
    }

    /**
     * Get garlalix ads file
     *
     * @param id
     * @param context
     * @return
     */
    public static String getGarlalixAdsFile(final String id, Context context) {
        // Reads the GarlalixAds file named by the MD5 hex of id; returns null when it is absent.
        String item = AQUtility.getMD5Hex(id);
        File tempFile = new File(
                getGarlalixAdsDirectory(context).getPath() + File.separator
                        + item);
        return getFileFromCache(tempFile);
    }

    public static String getTimstampFile(Context context, final String timeStampFileName) {

        String timeFile = null;

        // Existence is checked first, so a missing timestamp returns null without opening the
        // file.
        if (isTimestampExist(context, timeStampFileName)) {
            File tempTimestampFile = new File(
                    getTimestampDirectory(context).getPath() + File.separator
                            + timeStampFileName);
            timeFile = getFileFromCache(tempTimestampFile);
        }

        return timeFile;
    }

    public static String getFavouritesFile(Context context) {
        // The file name hashes the full favourites URL built from the base app URL, the net id and
        // GarlalixCruzActivity.uniqueId; cacheFavouritesFile must be given that same URL as its id
        // for the two to meet.
        String uniqueId = GarlalixCruzActivity.uniqueId;
        String origFileUrl = ConfigurationManager.getBaseAppUrl(context)
                + context.getString(R.string.favourite_json_url,
                UrlManager.getInstance((Activity) context).getNetId(),
                uniqueId);
        String item = AQUtility.getMD5Hex(origFileUrl);

        File tempJsonSkeletonFile = new File(
                getFavouritesDirectory(context).getPath() + File.separator
                        + item);
        Log.e(TAG, "FAV FILE PATH : " + getFavouritesDirectory(context).getPath() + File.separator
                + item);

        // Reads the file with commons-io; a missing file prints the IOException and yields null.
        return getFavouritesFile(tempJsonSkeletonFile);
    }

    /**
     * It creates three different empty files for the categories, articles
     * and article template names.
     *
     * @param context
     */
    public static void createTemplateNameFiles(final Context context) {
        // Runs on a new thread, so the files may not exist yet when this returns; createNewFile
        // leaves existing files untouched.
        new Thread(new Runnable() {

            @Override
            public void run() {
                File categories_file = new File(getTemplateDirectory(context)
                        .getPath()
                        + File.separator
                        + "categories.txt");
                File articles_file = new File(getTemplateDirectory(context)
                        .getPath()
                        + File.separator
                        + "articles.txt");
                File article_file = new File(getTemplateDirectory(context)
                        .getPath()
                        + File.separator
                        + "article.txt");
                try {
                    // If one createNewFile throws, the remaining files are not attempted.
                    categories_file.createNewFile();
                    articles_file.createNewFile();
                    article_file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static String getFile(File path) {
        // The pool is created on first use, and again after CleanUp or an out-of-memory shutdown.
        if (mExecutor == null || mExecutor.isShutdown()) {
            mExecutor = Executors.newCachedThreadPool();
        }
        List<Future<String>> futures = new ArrayList<Future<String>>();
        String data = null;
        // The read runs on a pool thread, but get() below blocks the caller until it finishes.
        Callable<String> worker = new GetCacheFileCallable(path);
        Future<String> submit = mExecutor.submit(worker);
        futures.add(submit);
        for (int i = 0; i < futures.size(); i++) {
            try {
                // Returns the content on the first success; a missing file gives null, because the
                // callable catches the exception itself.
                data = futures.get(i).get();
                return data;
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                // On OutOfMemoryError the whole shared pool is shut down, interrupting other tasks
                // on it; a collection is requested, and null is returned.
                if (mExecutor != null && !mExecutor.isShutdown()) {
                    try {
                        mExecutor.shutdownNow();
                    } catch (SecurityException e1) {
                        e1.printStackTrace();
                    }
                }
                System.gc();
                break;
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static String getTheme(Activity ctx, String themeFile) {
        String data = null;
        InputStream fis;
        try {
            // Reads from the APK assets, not the cache; a missing asset returns null without
            // logging.
            fis = ctx.getAssets().open(themeFile);
            if (fis != null) {
                data = Utility.convertStreamToString(fis);

            }
        } catch (IOException e) {

        }
        return data;
    }

    public static String getJsonFile(File path) {
        String data = null;
        try {
            // readFileToString without a charset decodes with the platform default charset.
            data = FileUtils.readFileToString(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    public static String getFavouritesFile(File path) {
        String data = null;
        try {
            // Same read as getJsonFile; a missing or unreadable file yields null after printing
            // the error.
            data = FileUtils.readFileToString(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    public static String cacheFavouritesFile(String id, String data,
                                             Context context) {
        File FavouritesDirectory = getFavouritesDirectory(context);
        // The name is the MD5 hex of id; the write is asynchronous through saveFile, which returns
        // null.
        String fileName = AQUtility.getMD5Hex(id);
        return saveFile(FavouritesDirectory, fileName, data);
    }

    public static String catcheJsonDataFile(JSONObject jsonObject, Context context) {
        Log.d("PRELOAD", "***Saving JSONObject into File*** Class name: " + context.getClass().getSimpleName());
        // The name is the MD5 hex of the skeleton URL, so each net id has one cached skeleton file
        // in JsonData.
        String url = ConfigurationManager.getBaseAppUrl(context)
                + context.getString(R.string.json_skeleton_url,
                UrlManager.getInstance((Activity) context).getNetId());
        File jsonDataDirectory = getJsonDataDirectory(context);
        String fileName = AQUtility.getMD5Hex(url);
        return saveJsonFile(jsonDataDirectory, fileName, jsonObject);
    }

    public static void saveJsonDataToTemp(String skeleton, String data, Context context) {
        File jsonDataDirectory = getTempDataDirectory(context);
        // Each part is written only when it is non-null, so passing null keeps the previous file.
        // The writes are synchronous, so getTempJsonSkeleton can read them straight away.
        if (skeleton != null) {
            saveFileSync(jsonDataDirectory, SKELETON_JSON, skeleton);
        }
        if (data != null) {
            saveFileSync(jsonDataDirectory, DATA_JSON, data);
        }
    }

    public static String saveJsonIncrementalDataFile(String data, Context context, String id) {
        // Add the cat id to the list of downloaded cats
        Utility.addDownloadedCat(context, id);
        Log.d("SAVEFILE", "Saving Json file :" + id);
        File jsonDataDirectory = getJsonDataDirectory(context);
        // The id is used as the file name as is, not hashed, unlike most other caches here.
        return saveFileSync(jsonDataDirectory, id, data);
    }

    public static String saveDataToTemp(final String fileName, String data,
                                        Context context) {
        File tempDir = getTempDirectory(context);
        // saveFile writes on the pool and returns null, so this does not report the path.
        return saveFile(tempDir, fileName, data);
    }

    public static String saveDataToCategories(final String fileName,
                                              String data, Context context) {
        File dir = getCategoriesDirectory(context);
        // The category file lands in the folder for the current orientation.
        return saveFile(dir, fileName, data);
    }

    public static String saveDataToArticles(final String fileName,
                                            String data, Context context) {
        File dir = getArticlesDirectory(context);
        // Writes into the orientation-specific Articles folder through the asynchronous saveFile.
        return saveFile(dir, fileName, data);
    }

    public static String saveDataToArticle(String fileName,
                                           String data, Context context) {
        File dir = getArticleDirectory(context);
        // Unlike the Articles save, this writes synchronously and returns the path.
        return saveFileToCache(dir, fileName, data);
    }

    public static String saveDataToSections(String fileName,
                                            String sectionData, Context context) {
        File sectionDir = getSectionDirectory(context);
        // Synchronous write through saveFileToCache; the path is returned.
        return saveFileToCache(sectionDir, fileName, sectionData);
    }

    public static String saveTimestamp(Context context, String data, String toFile) {
        File root = getTimestampDirectory(context);
        // Synchronous, so isTimestampExist and getTimstampFile see the value at once.
        return saveFileSync(root, toFile, data);
    }

    public static String saveJsonFile(File root, String toFile, JSONObject data) {
        String filePath = null;
        BufferedWriter bufferWriter = null;
        Log.d(TAG, "Inside saveJsonFile");
        File file = new File(root.getPath() + File.separator + toFile);
        try {
            // A failed createNewFile is only printed; FileWriter below still tries to open and
            // truncate the file.
            file.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        try {
            bufferWriter = new BufferedWriter(new FileWriter(file), 8192);
            // A null object leaves an empty file, and its path is still returned.
            if (data != null) {
                bufferWriter.write(data.toString());
            }
            filePath = file.getPath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferWriter != null) {
                try {
                    bufferWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed close clears the path so the caller sees null, since buffered
                    // content may not have reached the file.
                    filePath = null;
                }
            }
        }
        return filePath;
    }

    public static String saveJsonArrayToFile(File root, String toFile, JSONArray data) {
        String filePath = null;
        BufferedWriter bufferWriter = null;
        Log.d(TAG, "Inside saveJsonArrayToFile");
        File file = new File(root.getPath() + File.separator + toFile);
        try {
            // Same sequence as saveJsonFile, but it writes the JSONArray's text.
            file.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        try {
            bufferWriter = new BufferedWriter(new FileWriter(file), 8192);
            if (data != null) {
                bufferWriter.write(data.toString());
            }
            filePath = file.getPath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferWriter != null) {
                try {
                    bufferWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // As in saveJsonFile, a close failure makes the method return null.
                    filePath = null;
                }
            }
        }
        return filePath;
    }

    /**
     * Save a file synch, this method can be used if the callee is an
     * asynchronous task.
     *
     * @param dir
     * @param toFile
     * @param data
     * @return
     */
    public static String saveFileSync(File dir, String toFile, String data) {
        BufferedWriter bw = null;
        FileWriter fw = null;
        Log.d(FileManager.class.getSimpleName(), "Saving file '" + dir + File.separator + toFile + "'");
        // Creates the folder chain first, so a cache folder deleted in the meantime does not make
        // the write fail.
        dir.mkdirs();

        File file = new File(dir, toFile);
        try {
            file.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        try {
            fw = new FileWriter(file.getAbsoluteFile());
            bw = new BufferedWriter(fw);
            // data must not be null: BufferedWriter.write throws a NullPointerException that is
            // not caught here.
            bw.write(data);
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The path is returned even when the write failed; only the stack trace shows the error.
        return file.getPath();
    }

    public static String saveFile(File root, String toFile, String data) {
        // Same lazy pool set-up as in getFile, so both methods share one executor.
        if (mExecutor == null || mExecutor.isShutdown()) {
            mExecutor = Executors.newCachedThreadPool();
        }
        List<Future<String>> futures = new ArrayList<Future<String>>();
        // The worker replaces any existing file of that name.
        Callable<String> worker = new FileCacheCallable(root, toFile, data);
        Future<String> submit = mExecutor.submit(worker);
        futures.add(submit);
        for (int i = 0; i < futures.size(); i++) {
        }
        Log.d(TAG, "FILE SAVED : Directory : " + root + " File : " + toFile);
        // Returns without waiting for the worker, so the file may still be written after this
        // returns, and callers always get null rather than the path.
        return null;
    }

    /**
     * @param toFile
     * @param data
     * @param ctx
     */
    public static void saveDataToFile(String toFile, String data, Context ctx) {
        FileOutputStream outputStream;
        try {
            // Writes to the app's private internal files directory, replacing earlier content, not
            // to the external cache folders.
            outputStream = ctx.openFileOutput(toFile,
                    Context.MODE_PRIVATE);
            outputStream.write(data.getBytes());
            outputStream.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Worker used by saveFile: it writes data's bytes, replacing the file, and returns the path,
     * or null when dir is null or the file cannot be opened.
     */
    public static class FileCacheCallable implements Callable<String> {
        private final File dir;
        private final String name;
        private final String data;

        public FileCacheCallable(File dir, String name, String data) {
            this.dir = dir;
            this.name = name;
            this.data = data;
        }

        @Override
        public String call() {
            FileOutputStream outputStream = null;
            String filePath = null;
            try {
                if (dir == null) {
                    return filePath;
                }
                File file = new File(dir.getPath() + File.separator + name);
                outputStream = new FileOutputStream(file);
                // getBytes encodes with the platform default charset; a null data throws a
                // NullPointerException that is not caught.
                outputStream.write(data.getBytes());
                filePath = file.getPath();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                        outputStream.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return filePath;
        }
    }

    public static String getLocalPathInTemplates(Context context, String fileName) {
        String filePath = null;
        File templateDir = getTemplateDirectory(context);
        if (templateDir != null) {
            // The name is used as is, not hashed, and the path is returned only when the file
            // already exists.
            File file = new File(templateDir.getPath() + File.separator
                    + fileName);
            if (file.exists()) {
                filePath = file.getPath();
            }
        }
        return filePath;
    }

    public static String getSplashDataFile(Context context, String fileName) {
        String filePath = null;
        // Unlike getLocalPathInTemplates, the name is hashed, matching how splash files are
        // stored.
        String item = AQUtility.getMD5Hex(fileName);
        File splashDir = getSplashDirectory(context);
        if (splashDir != null) {
            File file = new File(splashDir.getPath() + File.separator + item);
            if (file.exists()) {
                filePath = file.getPath();
            }
        }
        return filePath;
    }

    public static String getFilePath(Context context, String fileName) {
        String filePath = null;
        // fileName is treated as a complete path; the context is not consulted.
        File file = new File(fileName);
        if (file.exists()) {
            filePath = file.getPath();
        }
        return filePath;
    }

    public static String getSplashDataFilePath(String url, Context context) {
        String filePath = null;
        String item = AQUtility.getMD5Hex(url);
        // Reads only the in-memory map, so it returns null until getLocalPathInSplashData has run
        // for the same name since the last CleanUp.
        filePath = mJsonImageUrlHashMap.get(item);
        return filePath;
    }

    public static String getLocalPathInSplashData(Context context, String fileName) {
        String filePath = null;
        String item = AQUtility.getMD5Hex(fileName);
        filePath = mJsonImageUrlHashMap.get(item);
        // The first call for a name stores <SplashData>/<md5> in the map; the path is returned
        // whether or not the file exists.
        if (TextUtils.isEmpty(filePath)) {
            File splashDir = getSplashDirectory(context);
            if (splashDir != null) {
                filePath = splashDir.getPath() + File.separator + item;
                mJsonImageUrlHashMap.put(item, filePath);
            }
        }
        return filePath;
    }

    public static String saveTemplateAssets(Context context, InputStream is, String toFile) {
        String item = AQUtility.getMD5Hex(toFile);
        String filePath = null;
        OutputStream os = null;
        FileOutputStream fileOutput = null;
        try {

            File configDir = FileManager.getTemplateDirectory(context);
            filePath = configDir.getPath() + File.separator + item;
            // Overwrites any earlier file. The bytes go straight to fileOutput in 1 KB chunks; os
            // only wraps it so it can be closed.
            fileOutput = new FileOutputStream(filePath, false);
            os = new BufferedOutputStream(fileOutput);
            byte[] buffer = new byte[1024];

            for (; ; ) {
                int byteRead = is.read(buffer);
                if (byteRead == -1) break;
                fileOutput.write(buffer, 0, byteRead);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes both streams quietly, including the input stream the caller passed in.
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
        }
        return filePath;
    }

    public static String saveAssetFile(Context context, InputStream is, String fileName) {
        // fileName is the full destination path, and it is returned even when the copy failed.
        String filePath = fileName;
        OutputStream outputStream = null;
        File mfile = null;
        try {

            mfile = new File(filePath);
            FileOutputStream fos = new FileOutputStream(mfile, false);
            // Holds an exclusive lock on the file for the whole copy, so another process locking
            // the same file waits until it is released.
            FileLock lock = fos.getChannel().lock();
            outputStream = new BufferedOutputStream(fos);
            byte[] buffer = new byte[8192];
            int byteRead;
            while ((byteRead = is.read(buffer)) != -1) {
                fos.write(buffer, 0, byteRead);
            }
            lock.release();

        } catch (Exception e) {
            Log.d("PRELOAD", "Download corrupted!" + filePath);
            // A failed copy deletes the partial file, so no truncated asset is left behind.
            mfile.delete();
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return filePath;
    }

    public static void deletAssetFile(Context context, String fileName) {
        String filePath = fileName;

        File mfile = new File(filePath);
        // Removes the file at the given full path; delete simply returns false when nothing is
        // there.
        Log.d("PRELOAD", "Download timeout!, deleting files" + filePath);
        if (mfile != null) {
            mfile.delete();
        }
    }

    private static String saveStream(InputStream is, File root, String toFile) {
        OutputStream os = null;
        FileOutputStream fileOutput = null;
        String filePath = null;
        try {

            filePath = root.getPath() + File.separator + toFile;
            File checkFile = new File(filePath);
            // An existing file is kept and its path returned without reading the stream; the
            // finally block still closes the input stream.
            if (checkFile.exists()) {
                return filePath;
            }
            // Append mode, but this is reached only when the file does not exist, so the file
            // starts empty.
            fileOutput = new FileOutputStream(filePath, true);
            os = new BufferedOutputStream(fileOutput);
            byte[] buffer = new byte[8192];

            for (; ; ) {
                int byteRead = is.read(buffer);
                if (byteRead == -1) break;
                fileOutput.write(buffer, 0, byteRead);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
            }
        }
        return filePath;
    }

    public static void saveTemplateNames(final Context context, final String toFileData, final String toFile) {
        new Thread(new Runnable() {

            @Override
            public void run() {

                if (!isTemplateNameDataExist(context)) {

                }
                OutputStream os = null;
                FileOutputStream fileOutput = null;
                try {
                    File configDir = getTemplateDirectory(context);
                    String filePath = configDir.getPath() + File.separator
                            + toFile;

                    // Appends, so repeated calls add more text to the same file in the Templates
                    // folder.
                    fileOutput = new FileOutputStream(filePath, true);
                    os = new BufferedOutputStream(fileOutput);
                    os.write(toFileData.getBytes());
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }).start();
    }

    public static boolean isCacheDataExist(Context context) {
        // Cache presence is decided by the JsonData skeleton check alone.
        return isJsonDataExist(context);
    }

    public static boolean isCatCacheDataExist(Context context) {
        File folder = getJsonDataDirectory(context);
        // True when JsonData holds any entry, whether the skeleton or incremental files.
        return (folder.listFiles() != null && folder.listFiles().length > 0) ? true : false;
    }

    public static boolean isTemplateNameDataExist(Context context) {
        boolean isFileExists = false;
        File categories_file = new File(getTemplateDirectory(context).getPath()
                + File.separator + "categories.txt");
        File articles_file = new File(getTemplateDirectory(context).getPath()
                + File.separator + "articles.txt");
        File article_file = new File(getTemplateDirectory(context).getPath()
                + File.separator + "article.txt");
        try {
            // Any one of the three files is enough to return true.
            if (categories_file.exists() || articles_file.exists() || article_file.exists()) {
                isFileExists = true;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return isFileExists;
    }

    public static String getTemplateNamesBy(Context context, int type) {
        File tempFile = null;

        // Type codes: 1 article.txt, 2 articles.txt, 3 categories.txt, 6 toolbars.txt; any other
        // value leaves tempFile null.
        switch (type) {
            case 1:
                tempFile = new File(
                        getTemplateDirectory(context).getPath()
                                + File.separator
                                + "article.txt");
                break;
            case 2:
                tempFile = new File(
                        getTemplateDirectory(context).getPath()
                                + File.separator
                                + "articles.txt");
                break;
            case 3:
                tempFile = new File(
                        getTemplateDirectory(context).getPath()
                                + File.separator
                                + "categories.txt");
                break;
            case 6:
                tempFile = new File(
                        getTemplateDirectory(context).getPath()
                                + File.separator
                                + "toolbars.txt");
                break;
            default:
                break;
        }

        String jsonData = getFileFromCache(tempFile);

        return jsonData;
    }

    public static boolean isJsonDataExist(Context context) {
        boolean isFileExists = false;
        String url = ConfigurationManager.getBaseAppUrl(context)
                + context.getString(R.string.json_skeleton_url,
                UrlManager.getInstance((Activity) context).getNetId());
        String item = AQUtility.getMD5Hex(url);

        // Existence is tested on a file named skeleton inside JsonData.
        File tempJsonSkeletonFile = new File(getJsonDataDirectory(context)
                .getPath()
                + File.separator
                + "skeleton");
        try {
            if (tempJsonSkeletonFile.exists()) {
                isFileExists = true;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        return isFileExists;
    }

    public static boolean isTimestampExist(Context context, String timestampFileName) {
        boolean isFileExists = false;

        File tempJsonSkeletonFile = new File(getTimestampDirectory(context)
                .getPath()
                + File.separator
                + timestampFileName);
        try {
            if (tempJsonSkeletonFile.exists()) {
                isFileExists = true;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        return isFileExists;
    }

    /**
     * Create image/'html' file path/folder structure from the given path,this
     * will create according net id directory where the app is allowed to write.
     *
     * @param android.content.Context
     * @param url
     * @return
     */
    public static String createFileStructure(Context context, String url) {

        URL parsedUrl = null;
        try {
            parsedUrl = new URL(url);
            String host = parsedUrl.getHost();
            String file = "http://" + host;
            url = url.replace(file, "");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (url != null) {
            Pattern p = Pattern.compile("\\.\\.(/|$)");
            Matcher m = p.matcher(url);
            // Repeats until nothing matches, because one removal can create a new match: "..././"
            // becomes "../" after the first pass and "" after the second.
            while (m.find()) {
                url = m.replaceAll("");
                m = p.matcher(url);
            }
        }

        // The root is the external files dir plus the root_path_for_system resource, formatted
        // with the net id twice.
        File file = new File(context.getExternalFilesDir(null) + File.separator
                + context.getString(R.string.root_path_for_system,
                UrlManager.getInstance((Activity) context).getNetId(),
                UrlManager.getInstance((Activity) context).getNetId())
                + File.separator + url);
        if (!file.exists()) {
            // mkdirs makes every segment a directory, including the last one, so even a name like
            // a.png ends up as a folder.
            file.mkdirs();
            Log.d("PATH", file.getPath());
        }
        return file.getPath();

    }

    /**
     * Get offline articles file path
     *
     * @param context
     * @param fileExt
     * @return
     */
    public static String getArticlesFilePath(Context context, String fileExt) {
        String dir = getArticlesDirOnOrientation(context);
        // The orientation folder already ends in a slash, so in landscape a fileExt of x.json
        // resolves to Temp/Articles/landScape/x.json; null if absent.
        File file = new File(getTempDirectory(context).getPath() + File.separator + dir + fileExt);
        if (file.exists()) {
            return file.getPath();
        }
        return null;
    }

    /**
     * Get offline article file path
     *
     * @param context
     * @param fileExt
     * @return
     */
    public static String getArticleFilePath(Context context, String fileExt) {
        String dir = getArticleDirOnOrientation(context);
        // Resolves Temp/Article/<fileExt> and returns it only if it exists.
        File file = new File(getTempDirectory(context).getPath() + File.separator + dir + fileExt);
        if (file.exists()) {
            return file.getPath();
        }
        return null;
    }

    /**
     * Get offline category file path
     *
     * @param context
     * @param fileExt
     * @return
     */
    public static String getCategoryFilePath(Context context, String fileExt) {
        String dir = getCateDirOnOrientation(context);
        // Same lookup in the category folder for the current orientation.
        File file = new File(getTempDirectory(context).getPath() + File.separator + dir + fileExt);
        if (file.exists()) {
            return file.getPath();
        }
        return null;
    }

    /**
     * Get the count of files inside template folder.
     *
     * @param context
     * @return
     */
    public static int getFileCountForTemplates(Context context) {
        File file = getTemplateDirectory(context);
        // The count includes the name .txt files as well as the hashed templates.
        int length = file.listFiles().length;
        return length;
    }

    /**
     * Get the count of files inside json_data folder.
     *
     * @param context
     * @return
     */
    public static int getFileCountForJsonData(Context context) {
        File file = getJsonDataDirectory(context);
        // Counts every entry in JsonData, skeleton and incremental files alike.
        int length = file.listFiles().length;
        return length;
    }

    /**
     * Delete the GE cache folder.
     *
     * @param activity
     */
    public static void deleteAssetsFolder(Context activity) {
        File folder = getGECacheDirectory(activity);
        // Removes the whole GECache folder for every net id, not just the current one.
        deleteDirectory(folder);
    }

    /**
     * Get GE Assets folder directory from sd card location
     *
     * @param ctx
     * @return
     */
    public static File getGECacheDirectory(Context ctx) {
        File folder = new File(getBaseDirectory(ctx) + File.separator
                + GE_CACHE);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * Check whether the GE Assets folder of the current net id exists
     *
     * @param ctx
     * @return
     */
    public static boolean isGECacheDirectoryAvailable(Context ctx) {
        // Unlike getGECacheDirectory, this creates nothing and uses Utility.getNetId, so any
        // Context works.
        File folder = new File(getBaseDirectory(ctx) + File.separator
                + GE_CACHE + File.separator + Utility.getNetId(ctx));
        return folder != null && folder.exists();
    }

    /**
     * Get GE Assets backup folder directory from sd card location
     *
     * @param ctx
     * @return
     */

    public static File getGECacheBackupDirectory(Context ctx) {
        File folder = new File(getBaseDirectory(ctx) + File.separator
                + GE_CACHE_BACKUP);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * Get GE Backup folder directory from sd card location
     *
     * @param ctx
     * @return
     */
    public static File getBackupDirectory(Context ctx) {
        File androidFolder = getBaseDirectory(ctx);
        // The backup folder is a _files folder inside the path Utility.getParentPath derives from
        // the base directory, outside the base itself.
        String androidPath = Utility.getParentPath(androidFolder.getPath());
        File backupFolder = new File(androidPath + File.separator + "_files");
        if (!backupFolder.exists()) {
            backupFolder.mkdirs();
        }
        return backupFolder;
    }

    /**
     * Delete GE Backup folder directory from sd card location
     *
     * @param ctx
     */
    public static void deleteBackupDirectory(Context ctx) {
        File androidFolder = getBaseDirectory(ctx);
        String androidPath = Utility.getParentPath(androidFolder.getPath());
        File backupFolder = new File(androidPath + File.separator + "_files");
        // Builds the same _files path as getBackupDirectory, without creating it, and deletes it
        // recursively.
        deleteDirectory(backupFolder);
    }

    /**
     * Delete GE Base folder and all files.
     *
     * @param ctx
     */
    public static void deleteBaseDirectory(Context ctx) {
        File baseFolder = getBaseDirectory(ctx);
        // Removes everything under the base directory, including every net id folder and GECache.
        deleteDirectory(baseFolder);
    }

    /**
     * Save a json file to cache
     *
     * @param root
     * @param toFile
     * @param jsonData
     * @return
     */
    public static String saveFileToCache(File root, String toFile,
                                         String jsonData) {
        String filePath = null;
        // A null root returns null; otherwise the path is returned even when the write failed.
        if (root != null) {
            File file = new File(root.getPath() + File.separator
                    + toFile);
            FileOutputStream fileOutputStream;
            try {
                fileOutputStream = new FileOutputStream(file);
                // Replaces any earlier content with the default-charset bytes of jsonData.
                fileOutputStream.write(jsonData.getBytes());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            filePath = file.getPath();
        }
        return filePath;
    }

    /**
     * Get file from cache
     *
     * @param path
     * @return
     */
    public static String getFileFromCache(File path) {

        String data = null;
        FileInputStream fileInputStream;
        try {
            fileInputStream = new FileInputStream(path);
            // A missing file returns null without logging; other read errors are printed.
            data = Utility.convertStreamToString(fileInputStream);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Reads a cached file; used by getFile on an executor thread.
     */
    public static class GetCacheFileCallable implements Callable<String> {
        private final File file;

        public GetCacheFileCallable(File file) {
            this.file = file;
        }

        @Override
        public String call() {
            String data = null;
            FileInputStream fileInputStream;
            try {
                fileInputStream = new FileInputStream(file);
                data = Utility.convertStreamToString(fileInputStream);
            } catch (FileNotFoundException e) {
                // Unlike getFileFromCache, a missing file here prints its stack trace before null
                // is returned.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return data;
        }
    }

    public static void CleanUp() {
        // After the map is cleared, getSplashDataFilePath returns null until
        // getLocalPathInSplashData fills it again.
        if (mJsonImageUrlHashMap != null) {
            mJsonImageUrlHashMap.clear();
        }
        if (mExecutor != null) {
            Log.d(TAG, "FileManager CleanUp");
            try {
                // No shutdown is requested first, so this waits the full second unless the pool is
                // already shut down. shutdownNow then interrupts running tasks, and the next
                // getFile or saveFile builds a new pool.
                if (!mExecutor.awaitTermination(1, TimeUnit.SECONDS)) {
                    mExecutor.shutdownNow();
                    if (!mExecutor.awaitTermination(1, TimeUnit.SECONDS)) {
                        Log.d(TAG, "mExecutor did not terminate");
                    }
                }
            } catch (InterruptedException ie) {
                mExecutor.shutdownNow();
                // Restores the interrupt flag for the caller after forcing the shutdown.
                Thread.currentThread().interrupt();
                ie.printStackTrace();
                Log.d(TAG,
                        "mExecutor.awaitTermination caught exception:"
                                + ie.getMessage());
            }
        }
    }


    public static class PortFilter implements FilenameFilter {

        private String mFileExt;

        public PortFilter(String fileExt) {
            mFileExt = fileExt;
        }

        public boolean accept(File dir, String name) {
            // Suffix match: the filter ".json" accepts a.json but not a.json.bak.
            return (name.endsWith(mFileExt));
        }
    }

    public static class PortFilterForRightSwipe implements FilenameFilter {

        private String mFileExt;

        public PortFilterForRightSwipe(String fileExt) {
            mFileExt = fileExt;
        }

        public boolean accept(File dir, String name) {
            // Substring match anywhere in the name, so "12" also accepts cat_120.json.
            return (name.contains(mFileExt));
        }
    }

    /**
     * Get Garlalix ads directory; subfolder of the net id directory
     *
     * @param context
     * @return
     */
    public static File getGarlalixAdsDirectory(Context context) {
        File tempFolder = new File(getNetIdDirectory(context, UrlManager.getInstance((Activity) context).getNetId()).getPath()
                + File.separator + GARLALIX_ADS);
        if (!tempFolder.exists()) {
            tempFolder.mkdirs();
        }
        return tempFolder;

    }

    static class DeleteDirectoryTask extends AsyncTask<File, Void, Void> {
        private DownloadManager.FileDeleteListneter mDeleteListneter;

        public DeleteDirectoryTask(DownloadManager.FileDeleteListneter deleteListneter) {
            mDeleteListneter = deleteListneter;
        }

        @Override
        protected Void doInBackground(File... params) {
            // Only the first File is deleted; any further arguments are ignored.
            deleteDirectory(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the main thread, so the listener may update UI; a null
            // listener is skipped.
            if (mDeleteListneter != null) {
                mDeleteListneter.onDelete();
            }
        }
    }

    /**
     * Get notification.json directory for entire application.
     * From the application folder, subfolder will be created based on net id.
     */
    public static File getNotificationDirectory(Context context) {
        // Uses Utility.getNetId instead of UrlManager, so no Activity cast is needed here.
        File tempFolder = new File(getNetIdDirectory(context, Utility.getNetId(context)).getPath()
                + File.separator + NOTIFICATION);
        if (!tempFolder.exists()) {
            tempFolder.mkdirs();
        }
        return tempFolder;
    }

    /**
     * Get user setting data.
     *
     * @param fileName
     * @param ctx
     * @return
     */
    public static String getUserSettingsData(final String fileName, Context ctx) {
        String item = AQUtility.getMD5Hex(fileName);
        // Builds <base>/<netId>/UserSetting with Utility.getNetId, so a plain Context is enough;
        // getUserSettingsFile gets its folder through UrlManager instead.
        File tempFolder = new File(getNetIdDirectory(ctx, Utility.getNetId(ctx)).getPath()
                + File.separator + USER_SETTING);
        if (!tempFolder.exists()) {
            tempFolder.mkdirs();
        }
        File tempJsonSkeletonFile = new File(tempFolder.getPath()
                + File.separator + item);
        return getFileFromCache(tempJsonSkeletonFile);
    }

}
