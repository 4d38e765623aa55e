/*
 * Builds the list of article pages (WebviewDto) that the pager shows when an article is opened. It
 * picks a source array for the category and finds the opened article in it. It then merges a
 * template for each article from the offset, with interstitial ad pages inserted, or merges only
 * the opened article. The work runs in MergeTask or FetchTask on
 * BaseApplication.MAIN_THREAD_EXECUTOR, and the results build up in the shared mWebviewDtos list
 * that the listener receives in onPostExecute. When the article is not in any array, more records
 * are fetched over the network and createArticlePages runs again from the fetch callback;
 * isFetchingMoreArticle keeps the merge listener silent until then.
 */
package com.garlalix.defaultapp.io;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.cache.JsonDataCacher;
import com.garlalix.defaultapp.dto.MergeProperty;
import com.garlalix.defaultapp.dto.SectionSetting;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.io.merger.impl.SearchHtmlJSONMerger;
import com.garlalix.defaultapp.json.dto.SwipeCategoryInfo;
import com.garlalix.defaultapp.manager.BaseManager;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.manager.DownloadManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.FileSystemJsonManager;
import com.garlalix.defaultapp.manager.GarlalixAdsManager;
import com.garlalix.defaultapp.manager.MergerManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.model.ModelFactory;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleHTMLJSONMerger extends BaseManager {
	protected static final String TAG = ArticleHTMLJSONMerger.class
			.getSimpleName();

	/**
	 * Array pushed in by the page. While non-null, getExplicitCategoryArray returns it ahead of
	 * every other source; setArticleArrayCallback and clear reset it.
	 */
	private JSONArray articleSwipeArray;

	private String mMergedTemplate;
	private String mSourceUrl;
	private String mPageName;
	private FileSystemJsonManager mJsonManager;
	private UserSettingManager mUserSettingManager;
	private boolean mIsFavorites;
	/**
	 * Held weakly so this object does not keep the activity alive; setActivity swaps in a new one.
	 */
	private WeakReference<Activity> mActivity;
	private int mTotalRecordCount;
	private int mAvailableRecordCount;
	DownloadManager mDownloadManager;
	/**
	 * Filled with article file paths by the favorites merge and returned by getPortraitPathList.
	 */
	private ArrayList<String> mPortraitFilePaths = new ArrayList<String>();
	private ArrayList<String> mLandScapePaths = new ArrayList<String>();
	/**
	 * Shared result list: the merge steps add pages to it and the tasks hand it to the listeners
	 * in onPostExecute.
	 */
	public List<WebviewDto> mWebviewDtos = new ArrayList<WebviewDto>();
	private Template mTemplate;
	private static final String DEFAULT_DIR = "/user/ipad/";
	/**
	 * Merge tasks keyed by their hashCode, so each can remove itself when done and
	 * cancelPreviousAsynctasks can cancel the rest. FetchTask is not registered here.
	 */
	private Map<Integer, AsyncTask> mAsyncTasksMap = new HashMap<Integer, AsyncTask>();
	private MergerManager.MergeListener mMergeListener;
	private MergerManager.FetchListener mFetchListener;
	private MergerManager.MergeAllPagesListener mAllPagesListener;
	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * builds this object; incrementalFetch passes it to the fetch.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Only the fetch of more articles reports here, and only when it ends without its
			// callback's data (no network, bad network, or the cache restored instead).
			isFetchingMoreArticle = false;
		}

	};
	/**
	 * Set to the category id each time a MergeTask starts.
	 */
	public static String sPreviousJsonId;
	private SwipeCategoryInfo swipeCategoriesInfo;
	/**
	 * The current* fields and mCurrentOffset keep the last request so reInitMergeTask can repeat
	 * it and the fetch callback can rebuild pages for the same category.
	 */
	public String mCurrentArticleJsonId = null;
	public String mCurrentCatJsonId = null;
	private int mCurrentOffset = 0;
	/**
	 * Name of a page script; while set, createArticlePages for the main webview asks the page for
	 * the array instead of merging.
	 */
	private String articleArrayCallback;
	/**
	 * True while more articles are being fetched; MergeTask then skips onMergeFinished. Cleared by
	 * mHandler, the fetch callback, openLinkInWebView and the no-network branch.
	 */
	private boolean isFetchingMoreArticle = false;
	/**
	 * Index of the opened article in the page list after ad pages are inserted.
	 */
	public static int mArticleFinalPosition = 0;
	/**
	 * Built on the first call that needs it and reused from then on, because the build branches
	 * only run while it is empty.
	 */
	public static String mInterstitialTemplate = "";
	private JsonDataCacher mJsonDataCacher;

	/**
	 * Gets the shared JSON, cache, download and user-setting helpers for this activity; the JSON
	 * manager is also given the activity.
	 */
	public ArticleHTMLJSONMerger(Activity activity) {
		mActivity = new WeakReference<Activity>(activity);
		mJsonManager = FileSystemJsonManager.getInstance(activity);
		mJsonManager.setActivity(activity);
		mJsonDataCacher = new JsonDataCacher(activity);
		mDownloadManager = new DownloadManager(activity);
		mUserSettingManager = UserSettingManager.getInstance(activity);
	}
	
	public void setActivity(Activity activity) {
		mActivity = new WeakReference<Activity>(activity);
	}

	public void setSwipeCategories(SwipeCategoryInfo swipeCategoriesInfo) {
		this.swipeCategoriesInfo = swipeCategoriesInfo;
	}

	public void setArticleArray(JSONArray articleArray) {
		this.articleSwipeArray = articleArray;
	}

	/**
	 * Clears any earlier array, so getExplicitCategoryArray will not return it until the page
	 * supplies a new one through setArticleArray.
	 */
	public void setArticleArrayCallback(String callback) {
		this.articleArrayCallback = callback;
		this.articleSwipeArray = null;
	}

	public ArrayList<String> getPortraitPathList() {
		return mPortraitFilePaths;
	}

	public ArrayList<String> getLandScapePathList() {
		return mLandScapePaths;
	}
	
	private void setTotalRecordCount(int count) {
		mTotalRecordCount = count;
	}
	
	public int getTotalRecordCount() {
		return mTotalRecordCount;
	}
	
	public void setAvailableRecordCount(int count) {
		mAvailableRecordCount = count;
	}
	
	public int getAvailableRecordCount() {
		return mAvailableRecordCount;
	}
	
	/**
	 * Requires the activity to be a GarlalixCruzActivity. The page is asked to supply the array
	 * through setArticleArray instead of merging here.
	 */
	private void callArticlesArrayCallback() {
		GarlalixCruzActivity garlalixCruzActivity = ((GarlalixCruzActivity) mActivity
				.get());
		Utility.executejavaScript(garlalixCruzActivity.getString(
				R.string.js_trigger, articleArrayCallback),
				garlalixCruzActivity.mPagerFragment.getMainWebView(),
				garlalixCruzActivity);
	}

	/**
	 * Stores every argument as the current request, then merges here unless a callback is
	 * registered and the target is the main webview. A null mergeProperty counts as the main
	 * webview, so with a callback set it leads to the page script.
	 */
	public void createArticlePages(String articlejsonId, String jsonId,
			int offset, final MergerManager.MergeListener listener,
			final MergerManager.MergeAllPagesListener allPagesListener,
			final String sourceUrl, final String pageName,
			boolean isFavorites, MergeProperty mergeProperty) {
		mMergeListener = listener;
		mAllPagesListener = allPagesListener;
		mIsFavorites = isFavorites;
		mCurrentArticleJsonId = articlejsonId;
		mCurrentCatJsonId = jsonId;
		mCurrentOffset = offset;
		mSourceUrl = sourceUrl;
		mPageName = pageName;

		if (articleArrayCallback == null
				|| (mergeProperty != null && !mergeProperty.isMainWebview)) {

			createMergeTask(articlejsonId, jsonId, offset, sourceUrl, pageName);
		} else {
			this.callArticlesArrayCallback();
		}
	}

	/**
	 * Repeats the last createArticlePages request with the stored ids, offset, URL and page name,
	 * skipping the callback check.
	 */
	public void reInitMergeTask() {

		createMergeTask(mCurrentArticleJsonId, mCurrentCatJsonId,
				mCurrentOffset, mSourceUrl, mPageName);
	}

	/**
	 * The category id goes in as the task parameter; "-1" makes the task show the source URL as a
	 * single page.
	 */
	private void createMergeTask(final String articlejsonId,
			final String jsonId, int offset, final String sourceUrl,
			final String pageName) {
		MergeTask task = new MergeTask(offset, articlejsonId, sourceUrl,
				pageName);
		mAsyncTasksMap.put(task.hashCode(), task);
		task.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, jsonId);
		mAsyncTasks.add(task);
	}

	/**
	 * Returns the pages with an ad page after every displayCounter-th page, counting from
	 * articlePosition. The ad markup is adPage when set. Otherwise it is the "interstitialad.html"
	 * article template with {jsonStr} set to [] and {adStr} set to the ad JSON. With inline ads
	 * off, it returns dtos itself. displayCounter must parse as a positive integer: text throws
	 * NumberFormatException and 0 makes the modulo throw ArithmeticException.
	 */
	private List<WebviewDto> getInterstitialAddedDtos(String sourceUrl,
			List<WebviewDto> dtos, int articlePosition) {
		TemplateManager templateManager = TemplateManager
				.getInstance(mActivity.get());
		UserSettings settings = UserSettingManager.getInstance(mActivity.get())
				.getUserSettings();
		List<WebviewDto> newDtoList = new ArrayList<WebviewDto>();
		if (settings.interstitialAd != null
				&& settings.interstitialAd.adPage == null
				&& TextUtils.isEmpty(mInterstitialTemplate)
				&& settings.interstitialAd.enableInline) {
			Template template = templateManager.getTemplateBy(
					"article", "interstitialad.html");
			mInterstitialTemplate = template.data.replace("{jsonStr}", "[]");
			mInterstitialTemplate = mInterstitialTemplate.replace(
					"{adStr}", GarlalixAdsManager.sAdJson.toString());
		} else if (settings.interstitialAd != null
				&& TextUtils.isEmpty(mInterstitialTemplate)
				&& settings.interstitialAd.enableInline) {
			mInterstitialTemplate = settings.interstitialAd.adPage;
		}
		// Kept when no ads are inserted; the loop below overwrites it with the article's shifted
		// index.
		mArticleFinalPosition = articlePosition;
		if (settings.interstitialAd != null
				&& settings.interstitialAd.enableInline) {
			int adSwipePosition = Integer
					.valueOf(settings.interstitialAd.displayCounter);
			// an ad page is inserted after every adSwipePosition-th page counted from the opened article
			for (int m = 0; m < dtos.size(); m++) {
				newDtoList.add(dtos.get(m));
				if (Math.abs(m - articlePosition) != 0) {
					if (Math.abs(m + 1 - articlePosition) % adSwipePosition == 0
							&& settings.interstitialAd != null
							&& settings.interstitialAd.enableInline) {

						WebviewDto webviewDto = new WebviewDto();
						webviewDto.templateType = 6;
						webviewDto.url = sourceUrl;
						if (settings.interstitialAd.adPage != null) {
							webviewDto.mergedTemplateData = settings.interstitialAd.adPage;
						} else {
							webviewDto.mergedTemplateData = mInterstitialTemplate;
						}
						newDtoList.add(webviewDto);
					}
				} else {
					// The article was just added, so its new index is the last slot of the list.
					mArticleFinalPosition = newDtoList.size() - 1;
				}
			}
		} else {
			newDtoList = dtos;
		}
		return newDtoList;
	}
	
	/**
	 * Finds the element whose "cid" equals id and appends to jsonData the array each of its
	 * subcategories holds under that subcategory's own cid. It returns null when no element
	 * matches or jsonData is null. Elements that fail to parse are skipped.
	 */
	JSONArray getDataFromArray(JSONArray arrObj, String id, JSONArray jsonData) {
		int ln = arrObj.length();
		if (arrObj instanceof JSONArray && ln > 0) {
			for (int m = 0; m < arrObj.length(); m++) {
				try {
					JSONObject obj = (JSONObject) arrObj.get(m);
					String cid = obj.getString("cid");
					if (cid.equals(id) && jsonData != null) {
						JSONArray subcats = obj.getJSONArray("subcats");
						for (int z = 0; z < subcats.length(); z++) {
							JSONObject cidobj = (JSONObject) subcats.get(z);
							JSONArray tmpSubcats = cidobj.getJSONArray(cidobj.getString("cid"));
							jsonData.put(tmpSubcats);
							Log.d("array", "" + tmpSubcats.toString());
						}
						return jsonData;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return null;

	}

	/**
	 * Copies the query parameters of dto.url into the analytics info, then the article's category
	 * and item fields. A missing key stops the remaining params, but the event type is still set
	 * because setType sits outside the try.
	 */
	private void addAnalyticsParamsForArticlePage(WebviewDto dto,
			JSONObject articleJsonObject) {
		try {
			Map<String, String> queryParameterMap = Utility
					.parseUrl(dto.url);
			Set<String> paramKeys = queryParameterMap.keySet();
			Iterator<String> keysIterator = paramKeys.iterator();
			while (keysIterator.hasNext()) {
				String param = keysIterator.next();
				dto.analyticsInfo.setParam(param,
						queryParameterMap.get(param));
			}
			if (articleJsonObject != null) {
				dto.analyticsInfo.setParam(
						"GarlalixEventCategoryTitle",
						articleJsonObject.getString("category_title"));
				dto.analyticsInfo.setParam(
						"GarlalixEventArticleTitle",
						articleJsonObject.getString("item_title"));
				dto.analyticsInfo.setParam(
						"GarlalixEventArticleId",
						articleJsonObject.getString("item_id"));
				dto.analyticsInfo.setParam(
						"GarlalixEventCategoryId",
						articleJsonObject.getString("category_id"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		dto.analyticsInfo
				.setType("GarlalixArticleDisplay");
	}

	/**
	 * Source order: the pushed-in array, then articles built from the swipe categories. It returns
	 * null when neither is set or building fails; jsonId plays no part.
	 */
	private JSONArray getExplicitCategoryArray(String jsonId) {
		try {
			if (articleSwipeArray != null) {
				return articleSwipeArray;
			} else if (swipeCategoriesInfo != null
					&& swipeCategoriesInfo.categoryIdArray != null) {
				List<JSONObject> subCategories = new ArrayList<JSONObject>();
				mJsonManager.getSwipeArticlesFor(swipeCategoriesInfo,
						subCategories);
				return new JSONArray(subCategories);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads this category's array from the stored JSON. It returns an empty array rather than null
	 * on a miss or error, so callers can call length() directly.
	 */
	private JSONArray getJsonArrayForCategory(String jsonId) {
		try {
			JSONObject data = mJsonManager.getJsonDataForMerging(
					mJsonManager.getJsonArray(), jsonId, true);
			if (data != null) {
				return data.getJSONArray(jsonId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return new JSONArray();
	}

	/**
	 * The page the pager shows now, or null when the activity is not a GarlalixCruzActivity or has
	 * no pager fragment.
	 */
	private WebviewDto getCurDto() {
		if (mActivity.get() instanceof GarlalixCruzActivity) {
			GarlalixCruzActivity activity = ((GarlalixCruzActivity) mActivity.get());
			if (activity.mPagerFragment != null) {
				return activity.mPagerFragment.getCurDto();
			}
		}

		return null;
	}

	/**
	 * Runs on a task thread. It fills mWebviewDtos with the article pages or the no-content page.
	 * If the article is not found, it schedules a fetch or URL page on the UI thread and leaves
	 * the list empty for now.
	 */
	private void createAndSaveArticlePages(final String jsonId, int offset,
			final String articleJsonId,
			final String sourceUrl, final String pageName) {
		String requestParms = null;
		mWebviewDtos.clear();
		TemplateManager templateManager = TemplateManager.getInstance(mActivity
				.get());
		final WebviewDto curDto = getCurDto();
		JSONArray jsonArray = null;
		// The source URL's query parameters are turned into JSON for setOIPParams; requestParms
		// stays null if the URL is malformed.
		try {
			Map<String, String> parms = Utility.parseUrl(new URL(sourceUrl)
					.getQuery());
			Gson gson = new Gson();
			requestParms = gson.toJson(parms);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Search results (type 7), favorites (type 5) and tagged favorites (type 8) are used only
		// when no explicit array exists; other page types leave jsonArray null.
		if (getExplicitCategoryArray(jsonId) != null) {
			jsonArray = getExplicitCategoryArray(jsonId);
		} else if (curDto != null && curDto.templateType == 7){
			jsonArray = SearchHtmlJSONMerger.getInstance(mActivity.get()).getData();
		} else if (curDto != null && curDto.templateType == 5) {
			jsonArray = FavoriteHtmlJsonManager.getInstance(mActivity.get()).getmJsonData();
		} else if (curDto != null && curDto.templateType == 8) {
			jsonArray = FavTaggedJsonManager.getInstance(mActivity.get())
					.getData();
		}
		int idx = mJsonManager.getArticlePositionFromArray(articleJsonId,
				jsonArray);
		// A missed lookup falls back to the category's stored array when an article id was given.
		if (idx == -1 && !TextUtils.isEmpty(articleJsonId)) {
			jsonArray = getJsonArrayForCategory(jsonId);
			idx = mJsonManager.getArticlePositionFromArray(articleJsonId,
					jsonArray);
		}
		
		// The flag is raised before the UI-thread work is posted, so a MergeTask finishing
		// meanwhile does not report the empty list.
		if (idx == -1) {
			isFetchingMoreArticle = true;
			// Alerts and network work are posted to the UI thread because this method runs on a
			// task thread.
			mActivity.get().runOnUiThread(new Runnable() {

				@Override
				public void run() {

					if (!Utility.isNetworkAvailable(mActivity.get())) {
						Utility.displayAlert(mActivity.get(),
								R.string.network_error,
								R.string.no_internet_msg, R.string.ok, null);
						GarlalixCruzActivity.sConsumeEvent = false;
						isFetchingMoreArticle = false;
					} else if (curDto != null && curDto.templateType == 7) {
						openLinkInWebView(sourceUrl);
					} else {
						JSONArray jsonArray = getJsonArrayForCategory(jsonId);
						int size = jsonArray.length();
						int maxArticles = Integer.valueOf(UserSettingManager
								.getInstance(mActivity.get())
								.getUserSettings().maxArticles);
						int totalRecords = 0;
						// total_records comes from the first element. On an empty array
						// getJSONObject(0) throws, totalRecords stays 0, and the URL page is
						// opened instead of a fetch.
						try {
							totalRecords = jsonArray.getJSONObject(0).getInt(
									"total_records");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (size < totalRecords && size < maxArticles) {

							// Keeps the fetch within maxArticles. Example: size 20, totalRecords 100,
							// maxArticles 50 gives rem 80, cut to 30, so the fetch ends at 50.
							int rem = totalRecords - size;
							if (rem > maxArticles || (rem + size) > maxArticles) {
								rem = maxArticles - size;
							}
							// Fetches records from index size up to rem + size; the callback
							// stores them and restarts createArticlePages.
							incrementalFetch(articleJsonId, pageName,
									mActivity.get(), mHandler, jsonId, size,
									rem + size, null, mSourceUrl, true);
						} else {
							openLinkInWebView(sourceUrl);
						}
					}
				}
			});

		} else {
			try {
				List<WebviewDto> mergedTemplates;
				mWebviewDtos = new ArrayList<WebviewDto>();
				int length = 0;
				if (jsonArray != null) {
					length = jsonArray.length();
				}

				if (length > 0) {
					setAvailableRecordCount(length);
					// Favorites keep the earlier total; other sources take total_records from the
					// first element when present.
					if (!mIsFavorites) {
						if (jsonArray.getJSONObject(0).has("total_records")) {
							setTotalRecordCount(jsonArray.getJSONObject(0).getInt("total_records"));
						}
					}
					// A given page name overrides the template named by the opened article.
					if (pageName != null) {
						mTemplate = templateManager.getTemplateBy(
								"article", pageName);
					} else {
						mTemplate = templateManager.getTemplate(mJsonManager
								.getArticleTemplateName(jsonArray
										.getJSONObject(idx)));
					}
					SectionSetting settings = Utility.getSectionSettings(curDto == null ? null : curDto.mergedTemplateData);

					// One page per article unless the template settings turn paging off or the
					// current page's section settings set articlePaging to false.
					if ((mTemplate == null || mTemplate.setting == null
							|| mTemplate.setting.isPaging) &&
							(settings == null || settings.articlePaging == true)) {
						mergedTemplates = new ArrayList<WebviewDto>();
						for (int m = offset; m < length; m++) {

							JSONObject jsonObject = jsonArray.getJSONObject(m);
							// Writes currentIndex and articlesCount into the shared JSON object
							// itself, so each merged page sees its position.
							addIndexMetaData(jsonObject, m, length);
							// Only the opened article uses pageName; the others use the template
							// named in their own JSON.
							if (pageName != null && m == idx) {
								mTemplate = templateManager.getTemplateBy(
										"article", pageName);
							} else {
								mTemplate = templateManager.getTemplateBy(
										"article",
										mJsonManager
												.getArticleTemplateName(jsonObject));
							}
							JSONArray tmpArr = new JSONArray();
							tmpArr.put(jsonObject);
							mergeAndSaveTemplate(mTemplate, tmpArr, jsonId
									+ "_" + (m + 1000), m, mPortraitFilePaths,
									mergedTemplates, requestParms);

						}
						mWebviewDtos = getInterstitialAddedDtos(sourceUrl,
								mergedTemplates, idx);
					} else {
						// Non-paged mode merges just the article at idx into one page.
						mergeAndSaveTemplates(sourceUrl, mTemplate, jsonArray,
								jsonId + "_" + (jsonArray.length() + 1000), 0,
								jsonArray.length(), mPortraitFilePaths,
								requestParms, idx);
					}
				} else {
					// noContentTemplate is used only when the array exists and is empty; otherwise
					// path stays null.
					String path = null;
					if (jsonArray != null && jsonArray.length() == 0
							&& !TextUtils.isEmpty(mUserSettingManager
									.getUserSettings().noContentTemplate)) {
						path = mUserSettingManager
								.getUserSettings().noContentTemplate;
					}
					Template template = templateManager.getTemplateBy("articles", path);
					if (template != null) {
						WebviewDto webviewDto = new WebviewDto();
						webviewDto.mergedTemplateData = template.data;
						webviewDto.url = sourceUrl;
						// The array is empty or null here, so getJSONObject(0) throws and the
						// catch leaves this page without analytics.
						try {
							addAnalyticsParamsForArticlePage(webviewDto,
									jsonArray.getJSONObject(0));
						} catch (Exception e) {
							e.printStackTrace();
						}
						mWebviewDtos.add(webviewDto);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows sourceUrl itself as a page, with the URL stored in mergedTemplateData. Clearing the
	 * flag first lets MergeTask report this page.
	 */
	private void openLinkInWebView(String sourceUrl) {
		isFetchingMoreArticle = false;
		String url = sourceUrl;

		// On phones a smart-phone query is added: joined with "&" when the URL already has a
		// query, else the smart_phone_query_param string is appended as is.
		if (!BaseActivity.IS_TABLET) {

			if (url.contains("?")) {
				url = url
						+ "&"
						+ mActivity.get().getString(
								R.string.smart_phone_query);
			} else {
				url = url
						+ mActivity.get().getString(
								R.string.smart_phone_query_param);
			}
		}

		WebviewDto webviewDto = new WebviewDto();
		webviewDto.mergedTemplateData = url;
		webviewDto.url = url;
		webviewDto.sourceUrl = mSourceUrl;
		addAnalyticsParamsForArticlePage(webviewDto, null);
		mWebviewDtos.add(webviewDto);
	}

	/**
	 * Asks the JSON manager for records start to end of the category; cb plays no part. A response
	 * is merged into the stored data and the whole model array is saved.
	 */
	public void incrementalFetch(final String articleJsonId,
			final String pageName, final Activity activity,
			final Handler handler, final String jsonId, int start, int end,
			String cb, final String sourceUrl, final boolean showDialog) {
		HttpTask.HttpCallback httpcallback = new HttpTask.HttpCallback() {

			@Override
			public void callback(int httpResponseCode, HttpTask.HttpResponse response) {
				// Cleared whatever the answer, so a failed fetch does not keep later merges silent.
				isFetchingMoreArticle = false;
				if (response != null && response.response != null) {
					mJsonManager.addIncrementalFetchData(jsonId,
							response.response);
					Utility.saveJsonArray(activity, ModelFactory
							.getModelInstance(activity).getJsonArray());
					// Rebuilds from offset 0 as non-favorites with a null mergeProperty, so with a
					// page callback set the page is asked for the array again.
					createArticlePages(articleJsonId, mCurrentCatJsonId, 0,
							mMergeListener, mAllPagesListener, mSourceUrl,
							pageName, false, null);
				}

			}
		};
		mJsonManager.incrementalFetchArticles(activity, handler, jsonId, start,
				end, httpcallback, showDialog);
	}

	/**
	 * Changes the object in place; a failed put is only logged.
	 */
	private void addIndexMetaData(JSONObject jsonObject, int idx, int size) {
		try {
			jsonObject.put("currentIndex", idx);
			jsonObject.put("articlesCount", size);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Merges only the article at idx, using the given template, and adds one page whose URL is
	 * sourceUrl.
	 */
	private void mergeAndSaveTemplates(String sourceUrl, Template template,
			JSONArray jsonArray, String jsonId, int size, int length,
			ArrayList<String> portraitFilePaths, String requestParms, int idx) {
		try {
			TemplateManager templateManager = TemplateManager
					.getInstance(mActivity.get());
			JSONObject jsonObject = jsonArray.getJSONObject(idx);
			JSONArray tmpArr = new JSONArray();
			tmpArr.put(jsonObject);
			// The regex turns "<br" plus any two characters plus ">" into "<br>"; for example "<br
			// />" becomes "<br>".
			String jsonData = tmpArr.toString().replaceAll("<br..>", "<br>");
			String mergeData = templateManager.getMergedData(template, jsonData);
			mergeData = templateManager.setOIPParams(requestParms, mergeData);
			WebviewDto webviewDto = new WebviewDto();
			webviewDto.mergedTemplateData = mergeData;
			webviewDto.jsonData = jsonData;
			webviewDto.jsonArray = tmpArr;
			webviewDto.templateName = template.name;
			webviewDto.templateType = template.type;
			webviewDto.url = sourceUrl;
			addAnalyticsParamsForArticlePage(webviewDto, jsonObject);
			mWebviewDtos.add(webviewDto);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Merges each favorite with the template named by its "article_tmpl" and saves it as file
	 * "fav_" + (index + 1000), collecting the paths. Both counts are set to the favorites count,
	 * and an entry that fails to parse is skipped.
	 */
	public void createAndSaveFavoritesArticlePages() {
		JSONArray jsonArray = FavoriteHtmlJsonManager.getInstance(mActivity.get()).getmJsonData();
		TemplateManager templateManager = TemplateManager.getInstance(mActivity
				.get());
		int length = jsonArray.length();
		if (jsonArray != null && jsonArray.length() > 0) {
			setAvailableRecordCount(length);
			setTotalRecordCount(length);
			for (int m = 0; m < jsonArray.length(); m++) {

				Template template;
				try {
					JSONObject jsonObject = (JSONObject) jsonArray.get(m);
					template = templateManager.getTemplateBy(
							"article",
							jsonObject.getString("article_tmpl"));
					JSONArray tmpArr = new JSONArray();
					tmpArr.put(jsonArray.getJSONObject(m));
					mergeAndSaveTemplate(template, tmpArr, "fav_" + (m + 1000),
							m, mPortraitFilePaths);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * If FileManager already has a file for this id, that path is reused as is and nothing is
	 * merged again. Otherwise {jsonStr} is replaced with the JSON and the result is saved, and the
	 * path is added only if saving returns one.
	 */
	private void mergeAndSaveTemplate(Template template, JSONArray jsonArray,
			String jsonId, int size, ArrayList<String> portraitFilePaths) {
		String landscapePath = FileManager.getArticleFilePath(
				mActivity.get(), jsonId);

		if (landscapePath == null) {
			String jsonData = jsonArray.toString();
			String mergedTemplateData = template.data.replace("{jsonStr}",
					jsonData);
			String portraitPath = FileManager.saveDataToArticle(jsonId,
					mergedTemplateData, mActivity.get());
			if (portraitPath != null) {
				portraitFilePaths.add(portraitPath);
			}
		} else {
			portraitFilePaths.add(landscapePath);
		}

	}

	/**
	 * Builds one page from the template and a single-article array. The page URL is the base app
	 * URL plus the article's "article_url". On a JSON error the URL and analytics are left unset,
	 * but the page is still added.
	 */
	private void mergeAndSaveTemplate(Template template, JSONArray jsonArray,
			String jsonId, int size, ArrayList<String> portraitFilePaths,
			List<WebviewDto> mergedTemplates, String requestParms) {
		String jsonData = jsonArray.toString();
		TemplateManager templateManager = TemplateManager.getInstance(mActivity
				.get());
		String mergeData = templateManager.getMergedData(template, jsonData);
		mergeData = templateManager.setOIPParams(requestParms, mergeData);
		WebviewDto webviewDto = new WebviewDto();
		webviewDto.mergedTemplateData = mergeData;
		webviewDto.jsonData = jsonData;
		webviewDto.jsonArray = jsonArray;

		try {
			JSONObject jsonArticle = jsonArray.getJSONObject(0);
			webviewDto.url = ConfigurationManager.getBaseAppUrl(mActivity
					.get()) + jsonArticle.getString("article_url");
			webviewDto.sourceUrl = mSourceUrl;
			addAnalyticsParamsForArticlePage(webviewDto, jsonArticle);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		webviewDto.templateName = template.name;
		webviewDto.templateType = template.type;
		mergedTemplates.add(webviewDto);
	}

	/**
	 * Drops the current article, the pages and any pushed-in array or page callback, then cancels
	 * registered merge tasks.
	 */
	public void clear() {
		mCurrentArticleJsonId = null;
		mWebviewDtos.clear();
		articleArrayCallback = null;
		articleSwipeArray = null;
		cleanup();
		cancelPreviousAsynctasks();
	}

	/**
	 * FetchTask takes jsonId, path, sourceUrl and articleJsonID in that order; path becomes the
	 * page name. Position and size play no part.
	 */
	public void createArticleSectionPage(final String jsonId,
			final MergerManager.FetchListener fetchListener, int position, int size,
			String path, final String sourceUrl, final String articleJsonID) {
		this.mFetchListener = fetchListener;
		FetchTask fetchTask = new FetchTask();
		fetchTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR,
				jsonId, path, sourceUrl, articleJsonID);
		mAsyncTasks.add(fetchTask);
	}

	/**
	 * A cancelled AsyncTask gets onCancelled instead of onPostExecute, so it stays in the map and
	 * is cancelled again on later calls, with no further effect.
	 */
	public void cancelPreviousAsynctasks() {
		Collection<AsyncTask> tasks = mAsyncTasksMap.values();
		if (tasks.size() > 0) {
			for (AsyncTask task : tasks) {
				task.cancel(true);
			}
		}
	}

	/**
	 * Builds the pages from offset 0 with the given page name. It reports with code 2 without
	 * checking cancellation or isFetchingMoreArticle.
	 */
	private class FetchTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			createAndSaveArticlePages(params[0], 0, params[3], params[2],
					params[1]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mFetchListener.onFetch(2, mWebviewDtos);
			super.onPostExecute(result);
		}
	}

	/**
	 * Keeps its own offset, article id, source URL and page name, fixed when the task is created,
	 * apart from the outer fields that later requests may change.
	 */
	class MergeTask extends AsyncTask<String, Void, String> {

		int mOffset;
		private String mSourceUrl = null;
		String mArticlejsonId;
		private String mPageName;

		/**
		 * Leaves the article id, source URL and page name null.
		 */
		MergeTask(int offset) {

			mOffset = offset;
		}

		public MergeTask(int offset, String articleJsonId,
				String sourceUrl, String pageName) {
			mOffset = offset;
			mArticlejsonId = articleJsonId;
			mSourceUrl = sourceUrl;
			mPageName = pageName;
		}

		@Override
		protected String doInBackground(String... params) {
			String jsonId = params[0];
			sPreviousJsonId = jsonId;
			// "-1" means there is no category: the list is emptied and only the source URL page is
			// shown.
			if (!jsonId.equals("-1")) {
				createAndSaveArticlePages(jsonId, mOffset, mArticlejsonId,
						mSourceUrl, mPageName);

			} else {
				mWebviewDtos.clear();
				openLinkInWebView(mSourceUrl);
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mAsyncTasksMap.remove(Integer.valueOf(hashCode()));
			// Reports with code 1 only when not cancelled and no fetch is pending; the fetch
			// callback starts a new task, and that task reports once the fetch is done.
			if (!isCancelled() && !isFetchingMoreArticle) {

				mMergeListener.onMergeFinished(1,
						mWebviewDtos);
			}
		}
	}
}
