package com.garlalix.defaultapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.customview.SlidingPanel;
import com.garlalix.defaultapp.dto.RefreshParams;
import com.garlalix.defaultapp.dto.UniqueID;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.io.FavoriteHtmlJsonManager;
import com.garlalix.defaultapp.io.JavaScriptInterface;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.io.TimeStampChecker;
import com.garlalix.defaultapp.manager.DownloadManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.FileSystemJsonManager;
import com.garlalix.defaultapp.manager.MergerManager;
import com.garlalix.defaultapp.manager.SectionTemplateController;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.ui.PagerFragment;
import com.garlalix.defaultapp.ui.ShareHelper;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.gps.GarlalixLocationService;
import com.garlalix.localization.Localization;
import com.garlalix.localization.LocalizationFactory;
import com.garlalix.model.ModelFactory;
import com.garlalix.workspace.AppsListActivity;
import com.google.gson.Gson;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

@SuppressLint("NewApi")
public class GarlalixCruzActivity extends BaseActivity implements Constants.HandlerConstants, Constants.BundleKeys,
		View.OnClickListener, Constants.JsonFileWritingState, Constants.IntentFilterKeys {
	private static final String TAG = GarlalixCruzActivity.class.getSimpleName();
	public static SlidingPanel mRootLayout;
	// this flag is to indicate whether currently the search option is displayed
	public static boolean sDisplayedSearch;
	public static String uniqueId = null;

	public static boolean mShouldDisplayDialog = true;

	private boolean mIsAnimationRunning;

	private boolean mShouldAnimate = false;

	public String mArticleJsonID;

	public boolean mIsRefreshed = false;

	public static PreferencesManager mPreferencesManager;

	private GarlalixLocationService locationService;

	private Localization mLocalization;

	public static boolean sConsumeEvent = true;

	//Boolean variable to know deep linking is happening.
	public static boolean mIsDeeplinking=false;
	public static String mDeeplinkingURL=null;

	private TimeStampChecker mTimeStampChecker;

	public MergerManager mMergerManager;

	public DownloadManager mDownloadManager;

	public PagerFragment mPagerFragment;

	private boolean mFromDisplayNetID = false ;

	private RefreshParams mRefreshParams;

	public String mTemplateType =null;

	public boolean mHideToolbar=false;
	public boolean isClearWebview=false;

	private String mPageName;
	public String mSourceUrl;
	public String mCategoriesJsonID;
	public static boolean mFromWorkspace = false;

	/**
	 * style of the section menu currently shown
	 */
	public static String sectionStyle = "1";

	SectionTemplateController mSectioncontroller;
	public PagerWebView mLefteMenu=null;
	private long mAppLaunchStartTime =0;

	public void displayFavorites(boolean isStoreFavCall, final Bundle bundle){
		if ((!Utility.isNetworkAvailable(this) && false == FavoriteHtmlJsonManager.getInstance(this)
				.isFavoriteCacheExists())) {
			Utility.displayAlert(this, mLocalization.getString(R.string.favorite_title), mLocalization
					.getString(R.string.network_error_and_no_favorite_cache), android.R.string.ok, null);
			return;
		}
		mMergerManager.createFavoritePage(new MergerManager.MergeListener() {
			@Override
			public void onMergeFinished(int pageType,List<WebviewDto> dtos) {
				mShouldAnimate = true;
				mPagerFragment.mIsLoadSearchUrl = false;
				mHideToolbar=mPagerFragment.mHideToolbar;
				mSourceUrl=bundle.getString("url_from_webviewHelper");
				MergerManager.getInstance(GarlalixCruzActivity.this).mAllMergedTemplates
						.put(mSourceUrl, new ArrayList<>(dtos));
				sDisplayedSearch = false;

				mShouldDisplayDialog = true;

				display(dtos, sDisplayedSearch,pageType);
			}

			@Override
			public void onMergeFaild(String sketch) {
			}
		}, isStoreFavCall, bundle, mHandler);
	}

	/**
	 * Sends the refreshed data of the current category to the page's
	 * refresh callback and completes the pull down.
	 * @param catId
	 */
	public void callRefreshForCatUpdation(String catId){

		if(mPagerFragment != null){
			if(catId.equalsIgnoreCase(mPagerFragment.mCategoriesJsonID)){
			Log.d("REFRESHED", "callRefreshForCatUpdation() is called");
			try{
				JSONObject json = FileSystemJsonManager.getInstance(this).getJsonDataForMerging(
						ModelFactory.getModelInstance(this).getJsonArray(), mCategoriesJsonID, true);

				JSONArray  jsondtos =json.getJSONArray(""+json.getInt("cid"));
				String  jsRefresh  = getString(R.string.js_cat_refresh_updated_callback, mRefreshParams.callback,jsondtos.toString());
				if (mPagerFragment != null) {
					Log.d(TAG, "Updating page:");
					Utility.executejavaScript(jsRefresh, mPagerFragment.getMainWebView(), this);
				}
			}catch (JSONException e) {
					// ignored
			}

		 }
		}
		completePullDown();
	}

	/**
	 * This method is for reading file data from asset
	 * 
	 * @param fileName
	 *            name of the asset file
	 * @param context
	 *            context used to open the asset
	 * @return Result as string
	 * */
	public String ReadFromfile(String fileName, Context context) {
		StringBuilder ReturnString = new StringBuilder();
		InputStream fIn = null;
		InputStreamReader isr = null;
		BufferedReader input = null;
		try {
			fIn = context.getResources().getAssets().open(fileName, Context.MODE_WORLD_READABLE);
			isr = new InputStreamReader(fIn);
			input = new BufferedReader(isr);
			String line = "";
			while ((line = input.readLine()) != null) {

				ReturnString.append(line);
			}

		} catch (Exception e) {
			e.getMessage();
		} finally {
			try {
				if (isr != null)
					isr.close();
				if (fIn != null)
					fIn.close();
				if (input != null)
					input.close();
			} catch (Exception e2) {
				e2.getMessage();
			}
		}
		return ReturnString.toString();
	}
	
	protected void checkForTimestamp() {						
			if (mDownloadManager == null) {
				mTimeStampChecker = TimeStampChecker.instance(this);
				mDownloadManager = new DownloadManager(this, mTimeStampChecker.getUpdatedJsonArray());
			} else {
				mDownloadManager.setTimestampArry(TimeStampChecker.instance(this).getUpdatedJsonArray());
				mDownloadManager.mJsonUpdatedForrefresh = false;
				mDownloadManager.mTemplateUpdatedForRefresh = false;
				mDownloadManager.mCategoryIdUpdatedForRefresh = false;
				mDownloadManager.mUpdatedCategoryIdList.clear();
				mDownloadManager.sMaxTemplateCount = 0;
				mDownloadManager.startForRefresh(mHandler, mRefreshParams);
			}	
	}	
	protected void doType0OrType1Refresh(Bundle data) {
		String url;
		try {
				    url = data.getString("refreshType");
					Log.d("GarlalixCruzActivity", ">>> refresh url  : " + url);
					
					URL u = new URL(url);					
					String query = u.getQuery();
					Gson gson = new Gson();					
					mRefreshParams = gson.fromJson(new JSONObject(Utility.parseUrl(query)).toString(),
							RefreshParams.class);
			} catch (Exception e) {				
				e.printStackTrace();				
			}							
			if (mRefreshParams.type == 0 && mRefreshParams.tab != null && mDownloadManager != null) {
				mDownloadManager.mJsonUpdatedForrefresh = false;
				mDownloadManager.mTemplateUpdatedForRefresh = false;
				mDownloadManager.mCategoryIdUpdatedForRefresh = false;
				mDownloadManager.mUpdatedCategoryIdList.clear();
				mDownloadManager.sMaxTemplateCount = 0;
				mDownloadManager.startForRefresh(mHandler, mRefreshParams);
				mIsRefreshed = true;
			} else{
				
				//line to set the downloadManager.isTotalRefresh true on total Refresh
				if (mRefreshParams.type == 0) {
					 mDownloadManager.isTotalRefresh = true;
				}
				mIsRefreshed = true;

				if (!Utility.isNetworkAvailable(this) || HttpTask.isBadNetwork) {
					 HttpTask.isBadNetwork = false;
					showNoNetworkDialogWithRetryAndCancel();
					completePullDown();
				}
				if (Utility.isNetworkAvailable(this)) {
					try {
						downloadTimeStamp(true, false, mRefreshParams);
					} catch (Exception e) {				
						e.printStackTrace();				
					}		

				}

			}

	}
	protected void handleClearWebview() {
		if(isClearWebview){			
			mPagerFragment.getMainWebView().reload();
		}		
	}
			
	protected void showShareOption() {
			JavaScriptInterface jsInterface = new JavaScriptInterface(this, mHandler, null);

		String url = jsInterface.getMshareMenu();

		if (!Utility.isNetworkAvailable(this) && !TextUtils.isEmpty(url)) {
			Utility.displayAlert(this, getString(R.string.offline_title), getString(R.string.offline_msg),
					android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			return;
		}
		if (!TextUtils.isEmpty(url)) {
			ShareHelper helper = new ShareHelper();
			helper.share(url, this);
		}

			}

	protected void callTrigger(Bundle data) {
		final String trigger = data.getString("trigger");
		String triggerSplits[]=trigger.split(File.separator);
		String funName =triggerSplits[triggerSplits.length-1];
		Log.d(TAG, ": "+funName);
		String js =getString(R.string.js_trigger,funName);
		Log.d(TAG, ": "+js);
		Utility.executejavaScript(js, mPagerFragment.getMainWebView(), this);
		if (funName.equalsIgnoreCase("showShare") || funName.equalsIgnoreCase("shareMenu")) {
			mHandler.sendEmptyMessageDelayed(1002, 500);
		}
	}

	/*
	* display section page as per the style requested
	* */
	private void displaySectionDialog(Bundle bundle) {
		// styles 1 and 2 open the sliding section menu, otherwise the section dialog is shown
		String style = Utility.extractSectionStyleForMenu(this);
		if(!TextUtils.isEmpty(style)) {
			if (style.equalsIgnoreCase("1")) {
				if (mLefteMenu != null) {
					sectionStyle = "1";
					slide(true,"");
					loadSectionJavascriptCallback(bundle.getString("section_url"));
				}
			} else if (style.equalsIgnoreCase("2")) {
				if (mLefteMenu != null) {
					sectionStyle = "2";
					slide(true,"");
					loadSectionJavascriptCallback(bundle.getString("section_url"));
				}
			}
		}else{
			mSectioncontroller = new SectionTemplateController(this,mHandler);
			mSectioncontroller.show(bundle.getString("section_url"));
		}
	}

	private void loadSectionJavascriptCallback(String url) {
		URL sectionUrl;
		try {
			sectionUrl = new URL(url);
			Map<String,String> map = Utility.parseUrl(sectionUrl.getQuery());
			Gson gson =new Gson();
			String result =gson.toJson(map);
			if(!isFinishing()){
				String js =String.format(getString(R.string.js_section_open_callback),result);
				Log.d(TAG, "url in java script callback :"+js);
				Utility.executejavaScript(js, mLefteMenu , this);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	public void slide() {
		slide(false, "");
	}

	public void slide(boolean open, String url) {
		if (!mIsAnimationRunning && mRootLayout.isDrawerOpen(Gravity.START)) {
			mRootLayout.closeDrawer(Gravity.START);
		} else {
			if (open) {
				mRootLayout.openDrawer(Gravity.START);

				// Record the time the section menu was displayed.
				if (mLefteMenu != null) {
					mLefteMenu.setTag(R.string.json_data, new Date());
				}
			}
		}
		sConsumeEvent = false;
	}

	private void launchCategories(Message msg) {
		Bundle bundle = (Bundle) msg.obj;
		mSourceUrl=bundle.getString("url_from_webviewHelper");
		extractJsonId(bundle);
		mMergerManager.createCatPages(mPageName, getMergeListener(bundle), mCategoriesJsonID,mSourceUrl);
		 
	}
	
	private void launchArticles(Message msg){
		Bundle bundle = (Bundle) msg.obj;		
		mSourceUrl=bundle.getString("url_from_webviewHelper");
		extractJsonId(bundle);
		mMergerManager.createArticlesPages(mCategoriesJsonID, getMergeListener(bundle), 0, 0, mPageName,mSourceUrl);
	}
	private void launchArticle(Message msg) {
		Bundle bundle = (Bundle) msg.obj;
		mSourceUrl=bundle.getString("url_from_webviewHelper");
		if(TextUtils.isEmpty(mSourceUrl)){
			mSourceUrl =mPreferencesManager.getHomePageUrl();
		}
		extractJsonId(bundle);
		mMergerManager.createArticlePages(mArticleJsonID, mCategoriesJsonID, 0, getMergeListener(bundle), null,
				mSourceUrl, mPageName, false,null);
	}

	public void getMergedDtosForUrl(String url, MergerManager.MergeListener listener) {
		Bundle bundle = Utility.parseUrl(this, url);
		String catId = bundle.getString("jsonId");
		String articleId = bundle.getString("article_jsonId");
		String pageType = bundle.getString("templateType");
		String pageName = bundle.getString("pageName");

		if ("categories".equalsIgnoreCase(pageType)) {
			mMergerManager.createCatPages(pageName, listener, catId, url);
		} else if ("articles".equalsIgnoreCase(pageType)) {
			mMergerManager.createArticlesPages(catId, listener, 0, 0, pageName, url);
		} else if ("article".equalsIgnoreCase(pageType)) {
			mMergerManager.createArticlePages(articleId, catId, 0, listener, null, url, pageName, false,null);
		}
	}

	private void extractJsonId(Bundle bundle) {
		mCategoriesJsonID = bundle.getString("json_id");
		mPageName = bundle.getString("page_name");		
		 mTemplateType =bundle.getString("templateType");
		mArticleJsonID = bundle.getString("article_jsonId");
		if (TextUtils.isEmpty(mPageName) && !"favorites".equals(mTemplateType) && !"article".equals(mTemplateType)
				&& !TextUtils.isEmpty(mCategoriesJsonID) && !mCategoriesJsonID.equals("-1"))
			mPageName =FileSystemJsonManager.getInstance(this).getZerothTemplate(Integer.valueOf(mCategoriesJsonID),mTemplateType,null,mArticleJsonID);
	}

	/*
	 * Checks whether the net id of this app matches the requested one
	 */
	private boolean isHomeApp(){
		try{
			ApplicationInfo lApplicationInfo = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);

			int netIdInt = lApplicationInfo.metaData.getInt("net_id");
			String lAppsListActivityNetID = AppsListActivity.mAppsListNetID;
			if(mFromDisplayNetID || (lAppsListActivityNetID == null) ||  Integer.parseInt(lAppsListActivityNetID) == netIdInt ||
					Integer.parseInt(mPreferencesManager.getNetid()) == netIdInt) {
				return true;
			}
		}catch(Exception e){
		}
		return false ;
	}

	public void handleGlobalExceptions() {
		final GarlalixCruzActivity activity = this;
		final AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("Error")
				.setMessage("An unexpected error occurred. Please inform your technical team and try again later.")
				.setPositiveButton(mLocalization.getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						activity.finish();
					}
				}).setCancelable(false).create();

		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, final Throwable ex) {
				Log.d("Exception", "Unhandled Exception occurred. Closing the app.");
				ex.printStackTrace();
				Utility.getDeviceLog(activity, new File(FileManager.getBaseDirectory(activity) + "/carsh_log.log"));
				activity.runOnUiThread(new Runnable() {
					public void run() {
						AnalyticsFactory.getAnalyticsInstance().reportCrashEvent(android.util.Log.getStackTraceString(ex));
						alertDialog.show();
					}
				});
			}
		});
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		Log.d("APPLAUNCHTIME", "App launch started");
		mAppLaunchStartTime = System.currentTimeMillis();

		mLocalization = LocalizationFactory.getInstance(this);
		handleGlobalExceptions();
		Log.d(TAG, "Inside onCreate");
		super.onCreate(savedInstanceState);
		//getting the instance of GeoLocation service and have it started
		locationService = GarlalixLocationService.getInstance();
		locationService.start(this);

		uniqueId = UniqueID.getGobalUniqueDeviceID(this);

		// In this scenario we don't want to reinitialise managers and stuff
		if (isRelaunchingApp(savedInstanceState)) return;


		// Initialize the PreferencesManager.
		mPreferencesManager = PreferencesManager.instance(getApplicationContext());


		if(getIntent().getScheme()!=null) {
			checkForDeeplink(getIntent());

		}

		//Getting the metadata values to set the net id in preferences
		try {

			if(mPreferencesManager.getNetid() == null) {
				ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				String netid = app.metaData.get("net_id").toString();
				if (!TextUtils.isEmpty(netid)) {
					mPreferencesManager.setNetid(netid);
				}
			}
		}

		catch (Exception e) {
			Log.d("Garlalix","Choosing garlalix viewer mode");
		}
		if (!mFromWorkspace) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			sharedPref.edit().putBoolean("preview_mode", getResources().getBoolean(R.bool.preview_mode)).apply();
		}
		initViews();
		proceedNormally();

		// Enable remote debugging
		if (Build.VERSION.SDK_INT >= 19) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		// Observe changes of the auto-rotate setting.
		getContentResolver().registerContentObserver(
				Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true,
				contentObserver);
	}


	private void checkForDeeplink(Intent intent){
		Uri data= intent.getData();
		if(data!=null){
			List<String> params=data.getPathSegments();

			if(params!=null){
				Log.d("DEEPLINKING","The deeplinking URL is :"+ data.getSchemeSpecificPart());
				mIsDeeplinking = true;
				mDeeplinkingURL="http:"+data.getSchemeSpecificPart();
				Utility.saveDeeplinkData(this, intent, mDeeplinkingURL);

			}
		}

	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d("Save Instance State","Saving instance state for GarlalixCruzActivity");
		try {
			super.onSaveInstanceState(outState);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * checks if the app has been relaunched instead of resumed normally
	 * @param savedInstanceState
	 * @return true if the activity is being relaunched
     */
	private boolean isRelaunchingApp(Bundle savedInstanceState) {
		boolean isRelaunch = false;
		if (savedInstanceState != null) {
			//We won't handle app relaunch from back stack rather we'll relaunch the app manually
			finish();
			Utility.restoreHomeActivity(this);
			isRelaunch = true;
		}
		return isRelaunch;
	}


	
}
