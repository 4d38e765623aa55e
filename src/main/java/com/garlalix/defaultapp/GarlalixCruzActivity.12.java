package com.garlalix.defaultapp;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.customview.SlidingPanel;
import com.garlalix.defaultapp.dto.UniqueID;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.io.FavTaggedJsonManager;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.io.WebViewHelper;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.FileSystemJsonManager;
import com.garlalix.defaultapp.manager.NotificationManager.NotificationDataManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.ui.PagerFragment;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Decompress;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.localization.Localization;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class GarlalixCruzActivity extends BaseActivity implements Constants.HandlerConstants, Constants.BundleKeys,
		View.OnClickListener, Constants.JsonFileWritingState, Constants.IntentFilterKeys {

	public static PreferencesManager mPreferencesManager;
	public static SlidingPanel mRootLayout;
	public static boolean mHandleVisibility = true;
	public static boolean mIsFirstLaunch = true;
	public static boolean sConsumeEvent = true;

	private Localization mLocalization;
	private ProgressDialog mNetIDPopupProgressDialog;

	public PagerFragment mPagerFragment;

	private WebViewHelper mWebViewHelper;

	private String mDisplayNetIDVal = null;
	private Map<Integer, List<WebviewDto>> swipeNavMergedLists = new TreeMap<Integer, List<WebviewDto>>();

	public void handleArticlesGetjson(final WeakReference<PagerWebView> pagerWebviewReference, final Message msg,
			final Bundle bundle, boolean offlineCallback) {
		String articlesFetchCallBack = null;
		int noOfArticles = -1;
		String catID = null;

		final boolean showOfflineAlert = bundle.getBoolean("alertNoInternet");

		if (bundle.containsKey("articles_fetch_size")) {
			noOfArticles = bundle.getInt("articles_fetch_size");
		}

		if (bundle.containsKey("callback")) {
			articlesFetchCallBack = bundle.getString("callback");
		}

		if (bundle.containsKey("catid")) {
			catID = bundle.getString("catid");
		}

		try {
			FileSystemJsonManager fileManager = FileSystemJsonManager.getInstance(this);

			org.json.douglascrockford.JSONArray jsonArray2 = fileManager.getJsonDataForMerging(fileManager.getJsonArray(),
					catID, true).getJSONArray(catID);

			Log.d("Get Articles", "Calling callback to " + pagerWebviewReference.get());

			final JSONArray jsonArray;

			if (mPagerFragment == null) {
				return;
			}
			jsonArray = jsonArray2;
			// Not enough cached data for the requested count: fetch more
			if (jsonArray.length() < noOfArticles && noOfArticles != -1) {

				// If no internet available call the callback immediately with
				// whatever data available
				if (!Utility.isNetworkAvailable(this)) {

					// Just call the callback
					callCallbackOnOfflineForGetArticlesJson(msg, bundle, offlineCallback, articlesFetchCallBack,
							showOfflineAlert, jsonArray, pagerWebviewReference);
				} else {
					// make the call to get more articles data.
					Handler someHandler = new Handler() {
						@Override
						public void handleMessage(Message nhmsg) {

							final String articlesFetchCallBackFinal = bundle.getString("callback");

							// 506 / 505: fetch finished or returned nothing
							if (nhmsg.what == 506 || nhmsg.what == 505) {

								callCallbackOnOfflineForGetArticlesJson(nhmsg, bundle, true, articlesFetchCallBackFinal,
										showOfflineAlert, jsonArray, pagerWebviewReference);

							} else {

								// Call this method recursively.
								handleArticlesGetjson(pagerWebviewReference, nhmsg, bundle, true);
							}
						}
					};

					int offset = jsonArray.length();
					int count = noOfArticles - offset;
					Log.d("ARTICLES_FETCH", "Downloading Articles Data Local data lenght :" + jsonArray.length()
							+ "Requested No of articles :" + noOfArticles);
					FileSystemJsonManager.getInstance(this).incrementalFetch(this, someHandler, catID,
							jsonArray.length(), count, articlesFetchCallBack);
				}
			} else {

				Log.d("ARTICLES_FETCH", "Getting Articles data from cache. " + "Local data lenght :" + jsonArray.length()
						+ "Requested No of articles :" + noOfArticles);
				callCallbackOnOfflineForGetArticlesJson(msg, bundle, true, articlesFetchCallBack, false, jsonArray,
						pagerWebviewReference);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void callCallbackOnOfflineForGetArticlesJson(final Message msg, final Bundle bundle,
			final boolean offlineCallback, final String articlesFetchCallBack, final boolean showOfflineAlert,
			final JSONArray jsonArray, final WeakReference<PagerWebView> pagerWebviewReference) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (GarlalixCruzActivity.this == null) {
					return;
				}
				if (offlineCallback && pagerWebviewReference != null && pagerWebviewReference.get() != null) {
					String javascriptCallback = getString(R.string.js_deviceinfo_callback, articlesFetchCallBack,
							jsonArray);
					Utility.executejavaScript(javascriptCallback, (WebView) pagerWebviewReference.get(),
							GarlalixCruzActivity.this);

				}
				if (showOfflineAlert) {

					showNetworkAlertForGetArticlesJson(msg, bundle, pagerWebviewReference);

				}
			}

		});

	}

	private void showNetworkAlertForGetArticlesJson(final Message msg, final Bundle bundle,
			final WeakReference<PagerWebView> pagerWebviewReference) {
		Utility.displayAlert(this, mLocalization.getString(R.string.connection_error),
				mLocalization.getString(R.string.connection_error_msg), R.string.retry, android.R.string.cancel,
				// on 'retry' button click
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, final int which) {
						dialog.cancel();
						handleArticlesGetjson(pagerWebviewReference, msg, bundle, false);
					}
				}, // on 'cancel' button click
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
	}

	public void handleExternalLinks(final String url) {
		mWebViewHelper.handleExternalLinks(url);
	}

	@Override
	protected void onRestart() {

		super.onRestart();
	}

	private void postFirstLaunch() {

		handleNotification();
		mPreferencesManager.setFirstLaunch(false);
		swipeNavMergedLists.clear();
		PreferencesManager.instance(this).setJsonImagesCached(false);
		UserSettingManager userSettingManager = UserSettingManager.getInstance(this);
		UserSettings userSettings = userSettingManager.getUserSettings();
		mIsFirstLaunch = false;
		if (userSettings != null && userSettings.enableCaching.equalsIgnoreCase("true") && Utility.isNetworkAvailable(this)
				&& !mPreferencesManager.isTemplateCached()) {
			TemplateManager.getInstance(this).cacheTemplates(this, mHandler);
		}
		mHandleVisibility = true;

		mRootLayout.setBackgroundResource(0);
		Log.d("UNIQUEID", UniqueID.getGobalUniqueAppID(this));

		String mSectionMenustyle = PreferencesManager.instance(getApplicationContext()).getSectionMenustyle();

		if (mSectionMenustyle == null) {
			mSectionMenustyle = Utility.extractSectionStyle(this);
			PreferencesManager.instance(getApplicationContext()).setSectionMenustyle(mSectionMenustyle);
		}

		if (mSectionMenustyle.equalsIgnoreCase("1")) {
			initSlidingMenuViews();
			loadSectionDataFromCache();
		}
	}

	private void handleNotification() {
		try {
			NotificationDataManager.getInstance(this).startFetchingNotifications();
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					try {
						NotificationDataManager.getInstance(GarlalixCruzActivity.this).loadBadgeCount();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}, 2000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void completePullDown() {
		try {
			if (mPagerFragment != null) {
				PagerWebView mainWebView = mPagerFragment.getMainWebView();
				if (mainWebView != null) {

					mainWebView.post(new Runnable() {
						@Override
						public void run() {

							mPagerFragment.getMainWebView().completeRefresh();
						}
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void handleRedirectionUrl(final String jsonString) {
		mWebViewHelper.handleRedirectionUrl(jsonString);
	}

	public String getFirstEntryTagFromBackStack() {
		FragmentManager manager = getSupportFragmentManager();
		String entryTag = "";
		if (manager.getBackStackEntryCount() > 1) {
			entryTag = manager.getBackStackEntryAt(1).getName();
		}
		return entryTag;
	}

	public void refreshToolBars() {
		mTopWebviewController.loadToolbar(true);
		mBottomWebviewController.loadToolbar(true);
	}

	private void handleAddFavoriteToTags(final Bundle bundle) {

		FavTaggedJsonManager.getInstance(this).addFavorite(bundle);
		Message msg = new Message();
		msg.what = 5034;
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		sConsumeEvent = false;
	}

	private void handleRenameFavoriteTag(final Bundle bundle) {
		FavTaggedJsonManager.getInstance(this).handleRenameFavTag(bundle);
		sConsumeEvent = false;

	}

	private void handleGetAllFavTags(final Bundle bundle) {
		FavTaggedJsonManager.getInstance(this).getTagsList(bundle);
		sConsumeEvent = false;
	}

	private void handleGetFavTagsForItem(Bundle bundle) {
		FavTaggedJsonManager.getInstance(this).getTagsForItem(bundle);
		sConsumeEvent = false;
	}

	private void handleDeleteFavTag(final Bundle bundle) {

		FavTaggedJsonManager.getInstance(this).handleDeleteFavTag(bundle);
		sConsumeEvent = false;
	}

	private void handleFavItemForTag(final Bundle bundle) {
		FavTaggedJsonManager.getInstance(this).handlegetFavItemsForTag(bundle);
		sConsumeEvent = false;
	}

	private void handleRemoveFavItemFromTag(final Bundle bundle) {
		FavTaggedJsonManager.getInstance(this).handleRemoveFavItemFromTag(bundle);
		sConsumeEvent = false;
	}

	public JSONObject getArticleData(String articleId) {

		try {
			JSONArray array = new JSONArray(mPagerFragment.getCurDto().jsonData);
			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonObject = array.getJSONObject(i);
				if (jsonObject.has("item_id")) {
					String id = jsonObject.getString("item_id");

					if (id.equalsIgnoreCase(articleId)) {
						return jsonObject;
					}
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void callCallback(String js) {
		Utility.executejavaScript(js, mPagerFragment.getMainWebView(), GarlalixCruzActivity.this);
	}

	class DownloadSpalshImage extends AsyncTask<String, Integer, Void> {

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPreExecute() {

			sConsumeEvent = true;
			Utility.displayDialog(GarlalixCruzActivity.this);
		}

		public void saveUrlToFile(final String urlString, final String file) throws IOException {
			String encodedUrl = urlString.replaceAll(" ", "%20");
			URL url = new URL(encodedUrl);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(5000);
			urlConnection.connect();

			InputStream input = new BufferedInputStream(urlConnection.getInputStream());

			File baseDir = FileManager.getBaseDirectory(getApplicationContext());

			if (baseDir != null) {
				File splashDirectory = new File(baseDir.getPath() + File.separator + "SplashScreen");
				if (!splashDirectory.exists()) {
					splashDirectory.mkdir();

				} else {
					Log.d("Workspace", "splashDirectory not created");
				}

				if (splashDirectory.exists()) {

					OutputStream output = new FileOutputStream(file);

					byte data[] = new byte[1024];
					long total = 0;
					int count;
					urlConnection.getContentLength();
					while ((count = input.read(data)) != -1) {
						total += count;
						output.write(data, 0, count);
					}

					output.flush();
					output.close();

				} else {
					Log.d("Workspace", "splashDirectory does not exist");
				}
			}

			input.close();
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				String hashUrl = params[2];

				FileSystemJsonManager.getInstance(GarlalixCruzActivity.this).cleanup();
				clean();

				String splashDirPath = FileManager.getBaseDirectory(getApplicationContext()).getPath() + File.separator
						+ "SplashScreen";

				String masterNetId = mPreferencesManager.getMasterNetId();

				// Clear only the listed preference keys, or everything when none are given
				if (!TextUtils.isEmpty(hashUrl)) {
					String[] valueArray = hashUrl.split(",");

					for (int i = 0; i < valueArray.length; i++) {
						PreferencesManager.instance(GarlalixCruzActivity.this).remove(valueArray[i]);
					}

				} else {
					PreferencesManager.instance(GarlalixCruzActivity.this).clearData();
				}

				mPreferencesManager.setNetid(params[0]);
				mPreferencesManager.setAppVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
				mPreferencesManager.setFirstLaunch(true);
				mPreferencesManager.setMasterNetId(masterNetId);

				// need to unzip the file and set the path
				if (!TextUtils.isEmpty(params[1])) {

					File file = new File(splashDirPath);
					if (!file.exists()) {
						file.mkdirs();
					}
					FileUtils.cleanDirectory(file);
					String zipFileLocation = file.getAbsolutePath() + File.separator + "splashScreen_"
							+ mPreferencesManager.getNetid() + ".zip";

					saveUrlToFile(params[1], zipFileLocation);
					String unzipLocation = file.getAbsolutePath();

					Decompress d = new Decompress(zipFileLocation, unzipLocation);
					d.unzip();

					// Store the splash image path
					mPreferencesManager.setSplashScreenUrl(unzipLocation);
				}

			} catch (SocketTimeoutException s) {
				Log.d("Workspace Splash", s.getStackTrace().toString());
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (!isCancelled()) {
							Utility.displayAlert(GarlalixCruzActivity.this, R.string.network_error, R.string.no_internet_msg, R.string.ok,
									null);
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(null);
			sConsumeEvent = false;
			Utility.hideProgressDialog(true);
			Utility.restartApplication(GarlalixCruzActivity.this);
			System.exit(0);
		}

	}

	class CheckNetIDAvailablity extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			int resCode = -1;
			if (Utility.isNetworkAvailable(GarlalixCruzActivity.this)) {
				try {
					HttpURLConnection con = connectToServer("http://app.publisher.example/4.0/home/" + params[0]);
					resCode = con.getResponseCode();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return resCode;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(null);

			if (result == 404) {
				if (mNetIDPopupProgressDialog.isShowing()) {
					mNetIDPopupProgressDialog.dismiss();
				}
				Utility.displayAlert(GarlalixCruzActivity.this, "", mLocalization.getString(R.string.invalid_garlalix_net_id_msg),
						android.R.string.ok, null);
			} else {
				mPreferencesManager.setNetid(mDisplayNetIDVal);
				startServerCalls();
			}

		}

	}
}
