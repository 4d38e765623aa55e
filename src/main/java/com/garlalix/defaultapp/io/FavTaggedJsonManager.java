/*
 * Keeps favourite tags, each a named list of item ids, in one JSON object that is read lazily from
 * favtags.json on first use and rewritten whole after each change. A single shared instance holds
 * that object, a weak reference to the activity and the items of the tag page being shown. Page
 * requests reach the handle* and list methods as a bundle carrying the query map and the web view,
 * and most of them end by calling back into that web view with a JSON answer. Item ids are
 * compared ignoring case throughout.
 */
package com.garlalix.defaultapp.io;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.UrlManager;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

/**
 * Favourite tags ("books"): each tag names a list of favourite item ids. The tags are kept as a
 * JSON object {tag: [item ids]} in favtags.json in the Favourites folder. The handle* methods get
 * the WebViewHelper bundle (webview_type, FAV_TAG_MAP) and answer the page through js_fav_cb.
 */
public class FavTaggedJsonManager {

    private static final String TAG = FavTaggedJsonManager.class.getSimpleName();
    private static final String TAGS_FILE = "favtags.json";
    private static final String ITEM_ID = "item_id";
    private static final String TAG_KEY = "tag";
    private static final String NEW_TAG = "new_tag";
    private static final String CALLBACK = "callback";
    private static final String RESULT = "result";

    private static FavTaggedJsonManager sFavTaggedJsonManager;

    private WeakReference<Activity> mActivity;
    /** tag -> JSONArray of item ids */
    private JSONObject mTags;
    /** Items of the tag page being shown. */
    private JSONArray mData;

    private FavTaggedJsonManager(Activity activity) {
        mActivity = new WeakReference<Activity>(activity);
    }

    /**
     * Only the first call builds the instance; later calls with a non-null activity swap in that
     * activity, and a null activity keeps the one held before.
     */
    public static FavTaggedJsonManager getInstance(Activity activity) {
        if (sFavTaggedJsonManager == null) {
            sFavTaggedJsonManager = new FavTaggedJsonManager(activity);
        } else if (activity != null) {
            sFavTaggedJsonManager.mActivity = new WeakReference<Activity>(activity);
        }
        return sFavTaggedJsonManager;
    }

    /**
     * Adds the items of "item_id" (comma separated) to "tag". The answer to the page is sent by the
     * add-favourite flow that follows.
     */
    public void addFavorite(Bundle bundle) {
        Map<String, String> map = getMap(bundle);
        String tag = map.get(TAG_KEY);
        String itemIds = map.get(ITEM_ID);
        // A missing tag or id list changes nothing, and the file is not rewritten.
        if (TextUtils.isEmpty(tag) || TextUtils.isEmpty(itemIds)) {
            return;
        }
        try {
            JSONArray items = getTags().optJSONArray(tag);
            if (items == null) {
                items = new JSONArray();
                getTags().put(tag, items);
            }
            // Each id is added only if the tag lacks it, ignoring case: adding "a,b,a" to a tag
            // holding ["B"] appends just "a".
            for (String itemId : itemIds.split(",")) {
                if (indexOf(items, itemId) == -1) {
                    items.put(itemId);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even after a JSONException, so whatever was added before the failure is still
        // saved.
        saveTags();
    }

    /**
     * Renames "tag" to "new_tag".
     */
    public void handleRenameFavTag(Bundle bundle) {
        Map<String, String> map = getMap(bundle);
        String tag = map.get(TAG_KEY);
        String newTag = map.get(NEW_TAG);
        boolean result = false;
        // The new name must be non-empty and the old tag must exist; otherwise the page still gets
        // an answer, with result false and nothing saved.
        if (tag != null && !TextUtils.isEmpty(newTag) && getTags().has(tag)) {
            try {
                // The item array moves under the new key, so a tag already called new_tag loses
                // its own items.
                getTags().put(newTag, getTags().remove(tag));
                result = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            saveTags();
        }
        JSONObject response = new JSONObject();
        try {
            response.put(TAG_KEY, newTag);
            response.put(RESULT, result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        answer(bundle, response.toString());
    }

    /**
     * Answers with the array of all tag names.
     */
    public void getTagsList(Bundle bundle) {
        JSONArray tags = new JSONArray();
        // Every key of the tags object is a tag name.
        Iterator<String> keys = getTags().keys();
        while (keys.hasNext()) {
            tags.put(keys.next());
        }
        answer(bundle, tags.toString());
    }

    /**
     * Answers with the array of the tags that hold "item_id".
     */
    public void getTagsForItem(Bundle bundle) {
        // A null or unknown id matches no item, so the answer is then an empty array.
        String itemId = getMap(bundle).get(ITEM_ID);
        JSONArray tags = new JSONArray();
        Iterator<String> keys = getTags().keys();
        while (keys.hasNext()) {
            String tag = keys.next();
            if (indexOf(getTags().optJSONArray(tag), itemId) != -1) {
                tags.put(tag);
            }
        }
        answer(bundle, tags.toString());
    }

    /**
     * Deletes "tag"; the favourites themselves stay.
     */
    public void handleDeleteFavTag(Bundle bundle) {
        String tag = getMap(bundle).get(TAG_KEY);
        // JSONObject.remove returns null for a missing key, which makes result false and skips the
        // save.
        boolean result = tag != null && getTags().remove(tag) != null;
        if (result) {
            saveTags();
        }
        JSONObject response = new JSONObject();
        try {
            response.put(TAG_KEY, tag);
            response.put(RESULT, result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        answer(bundle, response.toString());
    }

    /**
     * Answers with the favourite items (article objects) of "tag".
     */
    public void handlegetFavItemsForTag(Bundle bundle) {
        // An unknown tag yields an empty id list, so the page is answered with "[]".
        setFavoriteTagDataForItemIds(getItemIdsForTag(getMap(bundle).get(TAG_KEY)));
        answer(bundle, mData.toString());
    }

    /**
     * Removes "item_id" from "tag" and answers the page. Without a tag (the delete-favourite
     * flow) the item is removed from every tag and the delete flow answers the page.
     */
    public void handleRemoveFavItemFromTag(Bundle bundle) {
        Map<String, String> map = getMap(bundle);
        String itemId = map.get(ITEM_ID);
        String tag = map.get(TAG_KEY);
        boolean result = false;
        Iterator<String> keys = getTags().keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // A null tag matches every key, so the item leaves all tags; only the first matching
            // entry in each tag is removed, which is enough because addFavorite never stores an id
            // twice.
            if (tag == null || tag.equals(key)) {
                JSONArray items = getTags().optJSONArray(key);
                int index = indexOf(items, itemId);
                if (index != -1) {
                    items.remove(index);
                    result = true;
                }
            }
        }
        if (result) {
            saveTags();
        }
        // Without a tag no answer is sent here, since the delete-favourite flow answers the page
        // itself.
        if (tag != null) {
            JSONObject response = new JSONObject();
            try {
                response.put("item", itemId);
                response.put(TAG_KEY, tag);
                response.put(RESULT, result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            answer(bundle, response.toString());
        }
    }

    /**
     * Downloads the article objects of the comma separated item ids; the callback gets a JSON
     * array.
     */
    public void downloadFavTagItems(String itemIds, HttpTask.HttpCallback callback) {
        Activity activity = mActivity.get();
        HttpTask.HttpRequest request = new HttpTask.HttpRequest();
        // The id list goes into the article path as given, comma separated, together with the
        // network id.
        request.url = ConfigurationManager.getBaseAppUrl(activity) + activity.getString(R.string.get_article_json_path,
                UrlManager.getInstance(activity).getNetId(), itemIds);
        request.method = 1;
        HttpTask task = new HttpTask(0, callback, Utility.getUserAgent(activity), null, activity);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Takes the items to show for a tag page and returns them.
     */
    public JSONArray updateFavJsonData(String tag, JSONArray jsonArray) {
        Log.d(TAG, "Items for tag " + tag);
        // The tag is only logged; the array becomes the page data that getData returns.
        mData = jsonArray;
        return mData;
    }

    public JSONArray getData() {
        return mData;
    }

    public JSONArray getItemIdsForTag(String tag) {
        // Returns the stored array itself, not a copy, so changes to it alter the tags in memory.
        JSONArray items = tag == null ? null : getTags().optJSONArray(tag);
        return items == null ? new JSONArray() : items;
    }

    /**
     * Picks out of the favourites the items whose ids are given, in the favourites' order.
     */
    public void setFavoriteTagDataForItemIds(JSONArray itemIds) {
        // The result follows the order of the favourites, not of the ids: favourites [A, B, C]
        // with ids [C, A] give [A, C]. Ids that are not among the favourites are dropped.
        mData = new JSONArray();
        JSONArray favorites = FavoriteHtmlJsonManager.getInstance(mActivity.get()).getmJsonData();
        int length = favorites == null ? 0 : favorites.length();
        for (int i = 0; i < length; i++) {
            JSONObject item = favorites.optJSONObject(i);
            if (item != null && indexOf(itemIds, item.optString(ITEM_ID)) != -1) {
                mData.put(item);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> getMap(Bundle bundle) {
        // The request parameters arrive in the bundle as a serializable map under FAV_TAG_MAP.
        return (Map<String, String>) bundle.getSerializable(WebViewHelper.FAV_TAG_MAP);
    }

    private void answer(Bundle bundle, String value) {
        // The answer is the js_fav_cb script, filled with the page's callback name and the JSON
        // text, run in the web view passed in the bundle under WEBVIEW_TYPE.
        String callback = getMap(bundle).get(CALLBACK);
        WebView webView = (WebView) bundle.getSerializable(WebViewHelper.WEBVIEW_TYPE);
        String js = mActivity.get().getString(R.string.js_fav_cb, callback, value);
        Log.d(TAG, "js : " + js);
        Utility.executejavaScript(js, webView, mActivity.get());
    }

    private static int indexOf(JSONArray items, String itemId) {
        int length = items == null ? 0 : items.length();
        for (int i = 0; i < length; i++) {
            // A null array counts as empty, so the result is -1.
            if (items.optString(i).equalsIgnoreCase(itemId)) {
                return i;
            }
        }
        return -1;
    }

    private File getTagsFile() {
        return new File(FileManager.getFavouritesDirectory(mActivity.get()), TAGS_FILE);
    }

    private JSONObject getTags() {
        // If the file cannot be parsed, the tags stay as the empty object created just before, and
        // the next save replaces the file with it.
        if (mTags == null) {
            mTags = new JSONObject();
            File file = getTagsFile();
            if (file.exists()) {
                try {
                    mTags = new JSONObject(FileManager.getFileFromCache(file));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return mTags;
    }

    private void saveTags() {
        File file = getTagsFile();
        // The whole tags object is written synchronously on every change.
        FileManager.saveFileSync(file.getParentFile(), file.getName(), getTags().toString());
    }
}
