/*
 * Keeps one shared instance that builds HTML/JSON pages for categories, article lists, single
 * articles, search and favorites, handing each request to a merger object held in a field. A
 * caller gets the instance through getInstance and then calls a create method, which stores the
 * listener and starts the matching merger. Later, the record-count getters and setters read
 * whichever merger field is non-null and matches the requested type. The sendRequestFor methods
 * instead run a FilesPathsTask that asks FileManager for page paths and returns them to a
 * PageListener. clear drops the mergers, while cleanup also resets the shared instance.
 */
package com.garlalix.defaultapp.manager;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.garlalix.defaultapp.dto.MergeProperty;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.io.ArticleHTMLJSONMerger;
import com.garlalix.defaultapp.io.ArticlesHTMLJSONMerger;
import com.garlalix.defaultapp.io.CatHTMLJSONMerger;
import com.garlalix.defaultapp.io.FavoriteHtmlJsonManager;
import com.garlalix.defaultapp.io.merger.impl.SearchHtmlJSONMerger;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A common Manager for different Templates Mergers
 */

public class MergerManager extends BaseManager {

    /**
     * These are public key constants; this class itself never reads them.
     */
    public static final String CURRENT_INDEX = "currentIndex";
    public static final String ARTICLES_COUNT = "articlesCount";
    public ArticlesHTMLJSONMerger mArticlesHTMLJSONMerger;
    public ArticleHTMLJSONMerger mArticleHTMLJSONMerger;
    public FavoriteHtmlJsonManager mFavoriteHtmlJsonManager;
    public CatHTMLJSONMerger mCatHTMLJSONMerger;
    /**
     * Created empty in the constructor and emptied by cleanup; nothing else in this class writes
     * to it.
     */
    public HashMap<String, ArrayList<WebviewDto>> mAllMergedTemplates;
    /**
     * Held weakly so the shared instance does not keep an Activity alive. get() may return null
     * once the Activity is gone: FilesPathsTask checks for that, while the create methods pass
     * whatever get() returns to the new merger.
     */
    private WeakReference<Activity> mActivity;
    private MergeListener mMergeListener;
    private MergeAllPagesListener mAllPagesListener;
    private PageListener mPageListener;
    private SearchHtmlJSONMerger mSearchHtmlJSONMerger;

    /**
     * The single shared instance; cleanup sets it back to null so the next getInstance builds a
     * new one.
     */
    private static MergerManager sMergerManager;
    private static final String TAG = MergerManager.class.getSimpleName();

    /**
     * Clears the webDTO list.
     */

    public void clear() {
        // Each merger that is nulled here is rebuilt by the next matching create call. The
        // articles and category mergers are emptied only through their mWebviewDtos list, and
        // their fields are nulled only when that list exists. The favorites manager and
        // mAllMergedTemplates are left untouched.
        Log.d(TAG, "clear in MergeManger");

        if (mArticleHTMLJSONMerger != null) {
            mArticleHTMLJSONMerger.clear();
            mArticleHTMLJSONMerger = null;
        }

        if (mArticlesHTMLJSONMerger != null) {
            if (mArticlesHTMLJSONMerger.mWebviewDtos != null) {
                mArticlesHTMLJSONMerger.mWebviewDtos.clear();
                mArticlesHTMLJSONMerger = null;
            }
        }

        if (mCatHTMLJSONMerger != null) {
            if (mCatHTMLJSONMerger.mWebviewDtos != null) {
                mCatHTMLJSONMerger.mWebviewDtos.clear();
                mCatHTMLJSONMerger = null;
            }
        }

        if (mSearchHtmlJSONMerger != null) {
            mSearchHtmlJSONMerger.clear();
            mSearchHtmlJSONMerger = null;
        }

    }

    /**
     * Listener which supports the communication with the activity which implements it.
     */

    public interface MergeListener {
        void onMergeFinished(int totalPages, List<WebviewDto> mWebviewDtos);

        void onMergeFaild(String error);
    }

    /**
     * Listener which support the communication with the activity which implements it.
     */

    public interface FavoriteMergeListener {
        void onMergeFinished(String JsonID);

        void onMergeFaild(String error);

    }

    /**
     * Listener which support the communication with the activity which implements it.
     */

    public interface MergeAllPagesListener {
        void onMergingcomplete(int totalPages, List<WebviewDto> mWebviewDtos);
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private MergerManager(Activity activity) {
        this.mActivity = new WeakReference<Activity>(activity);
        mAllMergedTemplates = new HashMap<String, ArrayList<WebviewDto>>();
    }

    /**
     * Creates the instance lazily. The Activity passed on later calls is ignored until cleanup
     * resets sMergerManager, so the weak reference stays on the first caller's Activity.
     */
    public static MergerManager getInstance(Activity activity) {
        if (sMergerManager == null) {
            sMergerManager = new MergerManager(activity);
        }
        return sMergerManager;
    }

    /**
     * @param tmplatePageName
     * @param listener description to prepare the category page
     */

    public void createCatPages(String tmplatePageName, MergeListener listener, String mJsonID, String mSourceUrl) {
        // Overwrites whichever listener an earlier create call stored, and a new CatHTMLJSONMerger
        // replaces any previous one.
        mMergeListener = listener;
        mCatHTMLJSONMerger = new CatHTMLJSONMerger(mActivity.get());
        mCatHTMLJSONMerger.createCatPages(tmplatePageName, 0, mMergeListener, mJsonID, mSourceUrl);
    }

    public void createSectionPages(String tmplatePageName, MergeListener listener, String mJsonID) {

    }

    /**
     * Prepares the article list pages.
     */

    public void createArticlesPages(String categories, String articles, MergeListener listener, int totalcount, int offset, String pageName
            , final String sourceUrl) {
        // Each call builds a new articles merger and discards the previous one, so the record
        // counters read afterwards come from this new merger.
        mMergeListener = listener;
        mArticlesHTMLJSONMerger = new ArticlesHTMLJSONMerger(mActivity.get());
        mArticlesHTMLJSONMerger.createArticlesPages(categories, articles, mMergeListener, totalcount, offset, pageName
                , sourceUrl);
    }

    public void createArticlesPages(String categories, MergeListener listener, int totalcount, int offset, String pageName
            , final String sourceUrl) {
        mMergeListener = listener;
        mArticlesHTMLJSONMerger = new ArticlesHTMLJSONMerger(mActivity.get());
        // Same as the overload above, with null for the articles argument.
        mArticlesHTMLJSONMerger.createArticlesPages(categories, null, mMergeListener, totalcount, offset, pageName
                , sourceUrl);
    }

    public void createArticlePages(String articleId, String categories, int counter,
                                   MergeListener mergeFinishedListener, MergeAllPagesListener mergeAllPagesListener,
                                   String mSourceUrl, String pageName, boolean isFavoritesFragment,MergeProperty mergeProperty) {
        mMergeListener = mergeFinishedListener;
        mAllPagesListener = mergeAllPagesListener;
        // Unlike the other create methods, this one reuses the single-article merger while it
        // exists. Only clear or cleanup null it, so the same object serves consecutive calls.
        if (mArticleHTMLJSONMerger == null) {
            mArticleHTMLJSONMerger = new ArticleHTMLJSONMerger(mActivity.get());
        }
        mArticleHTMLJSONMerger.createArticlePages(articleId, categories, counter, mMergeListener, this.mAllPagesListener
                , mSourceUrl, pageName, isFavoritesFragment,mergeProperty);
    }

    public void createSearchPage(MergeListener listener, String mJsonID, Handler handler) {
        // The search and favorites helpers come from their own getInstance methods rather than
        // being constructed here.
        mSearchHtmlJSONMerger = SearchHtmlJSONMerger.getInstance(mActivity.get());
        mSearchHtmlJSONMerger.prepareSearchPage(listener, mJsonID, handler);
    }

    public void createFavoritePage(MergeListener listener, boolean isStoreFavCall, Bundle bundle, Handler handler) {
        mFavoriteHtmlJsonManager = FavoriteHtmlJsonManager.getInstance(mActivity.get());
        mFavoriteHtmlJsonManager.constructFavoritesTemplate(listener, isStoreFavCall, bundle, handler);
    }

    /**
     * @param templateType
     * @return Total no of records
     */
    public int getTotalRecordsCount(String templateType) {
        // Starts at -1 and stays there unless the type matches and its merger exists. For example,
        // "article" while only the articles merger is set gives -1, because each branch checks
        // both the merger and the type.
        int totalCount = -1;
        if ((mArticlesHTMLJSONMerger != null) && ("articles".equals(templateType))) {
            totalCount = mArticlesHTMLJSONMerger.getTotalRecordCount();
        } else if ((mArticleHTMLJSONMerger != null) && ("article".equals(templateType))) {
            totalCount = mArticleHTMLJSONMerger.getTotalRecordCount();
        }
        return totalCount;
    }

    /**
     * @param templateType
     * @return no of records will get displayed at a time
     */

    public int getAvailableRecordsCount(String templateType) {
        // Uses the same -1 default as getTotalRecordsCount; any type other than "articles" or
        // "article" with a live merger, "categories" included, returns -1.
        int availableCount = -1;
        if ((mArticlesHTMLJSONMerger != null) && ("articles".equals(templateType))) {
            availableCount = mArticlesHTMLJSONMerger.getAvailableRecordCount();
        } else if ((mArticleHTMLJSONMerger != null) && ("article".equals(templateType))) {
            availableCount = mArticleHTMLJSONMerger.getAvailableRecordCount();
        } else if ((mCatHTMLJSONMerger != null) && ("categories".equals(templateType))) {

        }
        return availableCount;
    }

    public void setAvailableRecordsCount(String templateType, int availableRecorsCount) {
        // A type with no live merger, or any other type, leaves every merger unchanged.
        if ((mArticlesHTMLJSONMerger != null) && ("articles".equals(templateType))) {
            mArticlesHTMLJSONMerger.setAvailableRecordCount(availableRecorsCount);
        } else if ((mArticleHTMLJSONMerger != null) && ("article".equals(templateType))) {
            mArticleHTMLJSONMerger.setAvailableRecordCount(availableRecorsCount);
        } else if ((mCatHTMLJSONMerger != null) && ("categories".equals(templateType))) {

        }
    }

    public interface PageListener {
        public void onPagesReceived(CopyOnWriteArrayList<String> pages);

        public void onErrorReceived(String error);
    }

    public void sendRequestForCategories(String orientation, MergerManager.PageListener listener,
                                         String mCategoriesID, String pageName) {
        // All three sendRequest methods set mPageListener; each task keeps the listener set for
        // its own request and gives its results to that one.
        mPageListener = listener;
        // This construction must follow the assignment above, because the task's mListener
        // initializer copies mPageListener at this moment.
        FilesPathsTask filesPathsTask = new FilesPathsTask(orientation, mCategoriesID, pageName);
        // The trailing 3 selects the categories branch in doInBackground, the only branch that
        // uses pageName.
        filesPathsTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, 3);
        mAsyncTasks.add(filesPathsTask);

    }

    public void sendRequestForArticles(String orientation, MergerManager.PageListener listener,
                                       String mArticlesJsonID) {
        mPageListener = listener;
        // Load type 2 selects FileManager.getArticlesPaths; that branch reads no page name, so
        // null is passed.
        FilesPathsTask filesPathsTask = new FilesPathsTask(orientation, mArticlesJsonID, null);
        filesPathsTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, 2);
        mAsyncTasks.add(filesPathsTask);
    }

    public void sendRequestForArticle(String orientation, MergerManager.PageListener listener,
                                      String mArticleJsonID) {
        mPageListener = listener;
        // Load type 1 selects FileManager.getArticlePaths.
        FilesPathsTask filesPathsTask = new FilesPathsTask(orientation, mArticleJsonID, null);
        filesPathsTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, 1);
        mAsyncTasks.add(filesPathsTask);
    }

    // Load type: 1 = article, 2 = articles, 3 = categories
    class FilesPathsTask extends AsyncTask<Integer, Void, CopyOnWriteArrayList<String>> {
        private String mJsonId;
        private String mOrientation;
        private String mPageName;
        /**
         * Copied from the outer field when the task is constructed, so a later sendRequest call
         * that replaces mPageListener does not redirect this task's result.
         */
        private PageListener mListener = mPageListener;

        FilesPathsTask(String orientation, String jsonID, String pageName) {
            mOrientation = orientation;
            mJsonId = jsonID;
            mPageName = pageName;
        }

        @Override
        protected CopyOnWriteArrayList<String> doInBackground(Integer... loadType) {
            // Stays null when the Activity has been collected or the load type is not 1, 2 or 3.
            // onPostExecute still passes that null on, so onPagesReceived must accept null;
            // onErrorReceived is never called from this task.
            CopyOnWriteArrayList<String> pagesContent = null;
            if (mActivity != null) {
                if (mActivity.get() != null) {

                    // Only the first vararg is read; each of the three sendRequest methods passes
                    // exactly one.
                    switch (loadType[0]) {
                        case 1:
                            pagesContent = FileManager.getArticlePaths(mActivity.get(), mOrientation, mJsonId);
                            break;

                        case 2:
                            pagesContent = FileManager.getArticlesPaths(mActivity.get(), mOrientation,
                                    mJsonId);
                            break;

                        case 3:
                            pagesContent = FileManager.getCategoriesPaths(mActivity.get(), mOrientation,
                                    mJsonId, mPageName);
                            break;
                    }
                }
            }
            return pagesContent;
        }

        @Override
        protected void onPostExecute(CopyOnWriteArrayList<String> strings) {
            super.onPostExecute(strings);
            mListener.onPagesReceived(strings);
        }
    }

    @Override
    public void cleanup() {
        // Because sMergerManager is reset here, the next getInstance builds a new manager with a
        // fresh Activity reference while this object finishes releasing its mergers. Unlike clear,
        // cleanup also ends the favorites manager through onDestroy and empties
        // mAllMergedTemplates.
        mAllMergedTemplates.clear();
        sMergerManager = null;
        if (mFavoriteHtmlJsonManager != null) {
            mFavoriteHtmlJsonManager.onDestroy();

        }
        if (mSearchHtmlJSONMerger != null) {
            mSearchHtmlJSONMerger.clear();
        }
        if (mArticleHTMLJSONMerger != null) {
            mArticleHTMLJSONMerger.clear();
            mArticleHTMLJSONMerger = null;
        }
        if (mCatHTMLJSONMerger != null) {
            mCatHTMLJSONMerger.clear();

        }


    }

    /**
     * The two onFetch overloads tell success (a page list) from failure (error text) by parameter
     * type.
     */
    public interface FetchListener {
        public void onFetch(int totalPages, List<WebviewDto> mWebviewDtos);

        public void onFetch(int totalPages, String error);
    }

    public void createArticlesSectionPages(String categories, FetchListener mergeFinishedListener, int totalcount,
                                           int offset, String pageName, String sourceUrl, String mArticlesJsonID) {
        // The section builders pass their FetchListener straight to the merger and leave
        // mMergeListener untouched. Each one replaces the matching merger field with a new
        // instance.
        mArticlesHTMLJSONMerger = new ArticlesHTMLJSONMerger(mActivity.get());
        mArticlesHTMLJSONMerger.createArticlesSectionPage(categories, mergeFinishedListener, totalcount, offset, pageName
                , sourceUrl, mArticlesJsonID);
    }

    public void createArticleSectionPages(String categories, FetchListener mergeFinishedListener, int totalcount,
                                          int offset, String pageName, String sourceUrl, String articleJsonID) {
        mArticleHTMLJSONMerger = new ArticleHTMLJSONMerger(mActivity.get());
        mArticleHTMLJSONMerger.createArticleSectionPage(categories, mergeFinishedListener, totalcount, offset, pageName
                , sourceUrl, articleJsonID);
    }

    public void createCategoriesSectionPages(String categories, FetchListener mergeFinishedListener, int totalcount,
                                             int offset, String pageName, String sourceUrl) {
        mCatHTMLJSONMerger = new CatHTMLJSONMerger(mActivity.get());
        mCatHTMLJSONMerger.createCateorySectionPage(categories, mergeFinishedListener, totalcount, offset, pageName
                , sourceUrl);
    }

    public int getCurrentlyavailableRecordCount() {
        // Returns 0, not -1, when neither merger exists. The articles merger wins whenever both
        // are set; for the single-article merger the plain available count is used.
        int currentlyAvailableRecordCount = 0;
        if (mArticlesHTMLJSONMerger != null) {
            currentlyAvailableRecordCount = mArticlesHTMLJSONMerger.getCurrentlyAvailableRecordCount();
        } else if (mArticleHTMLJSONMerger != null) {
            currentlyAvailableRecordCount = mArticleHTMLJSONMerger.getAvailableRecordCount();
        }
        return currentlyAvailableRecordCount;
    }

    public void setCurrentlyAvailableRecordsCount(int recorsCount) {
        // Mirrors the getter: the articles merger takes the value if present, otherwise the
        // article merger's available count is overwritten; with neither set, nothing happens.
        if (mArticlesHTMLJSONMerger != null) {
            mArticlesHTMLJSONMerger.setCurrentlyAvailableRecordCount(recorsCount);
        } else if (mArticleHTMLJSONMerger != null) {
            mArticleHTMLJSONMerger.setAvailableRecordCount(recorsCount);
        }
    }

    public void refreshFavoritesList(MergerManager.FetchListener fetchListener) {
        // createFavoritePage must have run first, because mFavoriteHtmlJsonManager is assigned
        // only there and is used here without a null check.
        mFavoriteHtmlJsonManager.refreshFavorites(fetchListener);
    }

    public SearchHtmlJSONMerger getSearchHtmlJSONMerger() {
        // Returns the helper set by createSearchPage or setSearchHtmlJSONMerger; it is null after
        // clear.
        return mSearchHtmlJSONMerger;
    }

    public void setSearchHtmlJSONMerger(SearchHtmlJSONMerger searchHtmlJSONMerger) {
        this.mSearchHtmlJSONMerger = searchHtmlJSONMerger;
    }
}
