package com.garlalix.defaultapp;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.android.vending.billing.util.IabHelper;
import com.androidquery.util.AQUtility;
import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.customview.SlidingPanel;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.gcm.InitGCM;
import com.garlalix.defaultapp.io.FavoriteHtmlJsonManager;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.io.TimeStampChecker;
import com.garlalix.defaultapp.io.WebViewChromeHelper;
import com.garlalix.defaultapp.io.WebViewHelper;
import com.garlalix.defaultapp.manager.DownloadManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.FileSystemJsonManager;
import com.garlalix.defaultapp.manager.MergerManager;
import com.garlalix.defaultapp.manager.NotificationManager.NotificationDataManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.manager.UrlManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.ui.PagerFragment;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.gps.GarlalixLocationService;
import com.garlalix.localization.Localization;
import com.garlalix.model.ModelFactory;
import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import java.io.File;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.json.douglascrockford.JSONArray;

/**
 * This is the main activity
 * 
 * 
 */
@SuppressLint("NewApi")
public class GarlalixCruzActivity extends BaseActivity implements Constants.HandlerConstants, Constants.BundleKeys, View.OnClickListener, Constants.JsonFileWritingState, Constants.IntentFilterKeys {

	private static final String TAG = GarlalixCruzActivity.class.getSimpleName();
	public static PreferencesManager mPreferencesManager;
	public PagerFragment mPagerFragment;
	public static boolean mBackPressed;
	public FrameLayout mCurrentFrame, mPreviousFrame;
	public static LinearLayout mWSTabMenuPopover = null;
	public static boolean mIsFirstLaunch = true;
	public static boolean mIsDeeplinking = false;
	public static boolean sIsInAppBillingSetUp = false;
	public static boolean mIsTabPopOverVisible = false;
	public static boolean sDisplayedFavorites = false;

	public static SlidingPanel mRootLayout;
	public String mTemplateType = null;
	// Stores pageName of current page.
	private String mPageName;
	public String mSourceUrl;
	// to store the categories json id
	public String mCategoriesJsonID;
	// Stores article json id of current page.
	public String mArticleJsonID;
	// Stores whether the toolbars are to be hidden or not
	public boolean mHideToolbar = false;
	// Stores whether the top toolbar is to be hidden or not
	public boolean mIsTopToolbarHidden = false;
	// Stores whether the bottom toolbar is to be hidden or not
	public boolean mIsBottomToolbarHidden = false;

	public DownloadManager mDownloadManager;

	IabHelper mHelper;
	private TimeStampChecker mTimeStampChecker;
	public MergerManager mMergerManager;
	private boolean mShouldAnimate = false;

	private boolean mHandleVieoRedirect;
	private String mVideoUrl;
	private String mDocumentUrl;
	private Date mDocumentOpenTime;
	public boolean mIsRefreshed = false;
	private boolean mIsHomeClciked = false;
	private WebViewHelper mWebViewHelper;
	private Localization mLocalization;

	public static boolean sBackUpCreated = false;
	public PagerWebView mTopWebView;
	public PagerWebView mLefteMenu = null;
	public PagerWebView mBottomWebView;
	private GarlalixLocationService locationService;
	private float x, y;
	private Map<Integer, List<WebviewDto>> swipeNavMergedLists = new TreeMap<Integer, List<WebviewDto>>();
	/**
	 * Flag to check whether to count the page view
	 */
	private boolean shouldCountPageView = true;

	/**
	 * Get the list of ordered fragments
	 * 
	 * @return
	 */
	private List<Fragment> getOrderedFragments() {
		List<Fragment> fragments = new ArrayList<Fragment>();
		int fragmentsCount = getSupportFragmentManager().getBackStackEntryCount();
		FrameLayout targetFrame;
		PagerFragment fragment;

		for (int i = 0; i < fragmentsCount; i++) {
			// Each back stack entry name is also the tag of the frame holding its fragment.
			// Entries are read from index 0, so the list starts with the oldest.
			targetFrame = (FrameLayout) mRootLayout.findViewWithTag(getSupportFragmentManager().getBackStackEntryAt(i).getName());
			fragment = (PagerFragment) getSupportFragmentManager().findFragmentById(targetFrame.getId());
			fragments.add(fragment);
		}

		return fragments;
	}

	/**
	 * used to set a value to the field of an object
	 * 
	 * @param theClass
	 * @param i
	 * @param p
	 * @param val
	 */
	private void setValueToField(Class<?> theClass, Object i, String p, Object val) {
		Field f;
		// getDeclaredField finds only fields declared on exactly this class, so pass the declaring
		// class for inherited fields. If theClass is null, i must be non-null.
		Class c = theClass == null ? i.getClass() : theClass;
		try {
			f = c.getDeclaredField(p);
			f.setAccessible(true);
			f.set(i, val);
		} catch (Exception e) {
			// Failures are only printed, so the field is simply left unchanged.
			e.printStackTrace();
		}
	}

	/**
	 * used to get the field value from the object
	 * 
	 * @param theClass
	 * @param i
	 * @param p
	 * @return
	 */
	private Object getValueFromField(Class<?> theClass, Object i, String p) {
		Field f;
		Object valObj = null;

		// A null result means a null object, a missing field, a failed access or a field that
		// holds null. Callers cannot tell these apart.
		if (i != null) {
			Class c = theClass == null ? i.getClass() : theClass;
			try {
				f = c.getDeclaredField(p);
				f.setAccessible(true);
				valObj = f.get(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return valObj;
	}

	/**
	 * Invoking Set Context
	 */
	private void invokeSetContext() {
		mIsHomeClciked = false;
		Log.d("Invoke Context Frame", "True");
		// Check if the user settings has invoke get context set to true
		Boolean shouldInvokeContext = UserSettingManager.getInstance(this).getUserSettings().invokeGetContext;
		// invokeGetContext is unboxed here, so it must be non-null.
		if (shouldInvokeContext) {
			if (mPagerFragment != null) {
				if (null != mPagerFragment.getMainWebView()) {
					mPagerFragment.getMainWebView().getJsInterface().setInvokeContextOnLoad(true);
					mPagerFragment.getMainWebView().getJsInterface().invokeSetContext();
				}
			}
		}
	}

	/**
	 * Handle video redirect if flag is true
	 */
	private void handleVideoRedirect() {
		if (mHandleVieoRedirect) {
			// The flag is cleared first, so each request is handled once.
			mHandleVieoRedirect = false;
			mWebViewHelper.handleVideos(mVideoUrl, mVideoUrl);
		}
	}

	/**
	 * This method will populate the values of template and store it as field variables for later use
	 */
	private void extractTemplateDetails() {
		mPageName = mPagerFragment.mPageName;
		mTemplateType = mPagerFragment.mTemplateType;
		mCategoriesJsonID = mPagerFragment.mCategoriesJsonID;
		mArticleJsonID = mPagerFragment.mArticleJsonID;
	}

	/**
	 * On Destroy is called from OS, note the onDestroy in activity is not reliable and shouldn't be used to store information
	 */
	@Override
	protected void onDestroy() {
		//Before clearing the analytics information report the session statistics
		if(AnalyticsFactory.getAnalyticsInstance() != null){
			// Session statistics are reported before clean() runs, because clean() destroys the
			// AnalyticsFactory and the instance would no longer be available.
			AnalyticsFactory.getAnalyticsInstance().reportSessionStatistics(getSessionTime(), true);
		}
		NotificationDataManager.getInstance(this).cleanup();
		clean();
		mPreferencesManager.setCurrentAnalyticInfo(null);
		TemplateManager.getInstance(this).destroy();
		InitGCM.destroy();
		super.onDestroy();
	}

	/**
	 * This function is to perform last level of cleaning operations
	 */
	private void clean() {
		AnalyticsFactory.destroy();

		UserSettingManager.destroy();

		FileSystemJsonManager.destroy();
		ModelFactory.destroy();
		
		mPreferencesManager.saveDeeplinkData(null);
		// Delete the vcard files if available
		FileManager.deleteDirectory(FileManager.getVCardsDirectory(this));
		com.garlalix.defaultapp.util.Log.d(TAG, "On Destroy Called");
		mIsDeeplinking = false;
		mEnableType2Refresh = false;
		if (null != mPreferencesManager) {
			mPreferencesManager.setSectionMenustyle(null);
			mPreferencesManager.setSectionWidth(null);
			mPreferencesManager.setSectionHeight(null);
			mPreferencesManager.setInsideTheApp(false);
			// The home page URL goes back to the original, undoing any per-session override.
			mPreferencesManager.setHomePageUrl(PreferencesManager.instance(this).getOriginalHomePageUrl());
		}
		// Stop the location service
		if (locationService != null) {
			locationService.stop();
		}

		if (null != mHandler) {
			// A null argument removes every pending callback and message on this handler.
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}

		// If Download Manager is not null
		if (null != mDownloadManager) {
			// Destroy the download manager
			mDownloadManager.destroy();
		}

		mTimeStampChecker = TimeStampChecker.instance(this);
		if (null != mTimeStampChecker) {
			mTimeStampChecker.clear();
		}

		if (null != mMergerManager) {
			mMergerManager.cleanup();
			mMergerManager = null;
		}

		UrlManager.getInstance(this).cleanup();
		com.garlalix.defaultapp.util.Log.d(TAG, "Destroying helper.");
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
		// These static fields outlive the activity instance, so they are reset here; a new launch
		// in the same process would otherwise start with the previous session's state.
		mBackPressed = false;
		mLefteMenu = null;
		mIsFirstLaunch = true;
		sBackUpCreated = false;
		sIsInAppBillingSetUp = false;
		PagerFragment.sPreviousCategoryUrl = null;

		com.garlalix.defaultapp.util.Log.d(TAG, "ondestroy completed");

		System.gc();
		FileManager.CleanUp();
	}

	/**
	 * This method registers a listener for changes of the fragment back stack
	 */
	public void backStackListener() {
		final GarlalixCruzActivity activity = this; 
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				Log.d("FRAGMENT", "Count :" + getSupportFragmentManager().getBackStackEntryCount());
				// Skip when the home button was clicked
				if (!mIsHomeClciked) {
					Log.d(TAG, "BackstackCount: " + getSupportFragmentManager().getBackStackEntryCount());
					// An empty back stack after the first launch closes the activity, unless a
					// refresh is in progress.
					if ((getSupportFragmentManager().getBackStackEntryCount() == 0) && (!mIsFirstLaunch)) {
						if (!mIsRefreshed) {
							finish();
						}
					} else {
						// mBackPressed is set in onBackPressed and consumed once here to pick up
						// the template state of the fragment now shown.
						if (mBackPressed) {
							mBackPressed = false;
							if (mPagerFragment != null) {
								// set template type
								mTemplateType = mPagerFragment.mTemplateType;
								mPageName = mPagerFragment.mPageName;
								mHideToolbar = mPagerFragment.mHideToolbar;
							}

						}

						if (null != mPagerFragment && mPagerFragment.getMainWebView() != null) {
							if (mPagerFragment.getMainWebView().getJsInterface().isPageShown()) {
								WebviewDto curDto = mPagerFragment.getCurDto();

								// With one entry left and stored deeplink data, the callback gets
								// the deeplink map. The data is then cleared so this happens only
								// once.
								if (getSupportFragmentManager().getBackStackEntryCount() == 1 && mPreferencesManager.getDeeplinkData() != null) {
									PagerFragment.callCallbackOnBackShow(activity, mSourceUrl, getDeeplinkMap());
									mPreferencesManager.saveDeeplinkData(null);
								} else if (curDto != null && curDto.templateType == 5) {
									JSONArray favJsonArray = FavoriteHtmlJsonManager.getInstance(GarlalixCruzActivity.this).getmJsonData();
									Map map = new HashMap();
									// The favorites JSON is passed to the page callback under the
									// key "json".
									map.put("json", favJsonArray);
									PagerFragment.callCallbackOnBackShow(activity, mSourceUrl, map);
								} else {
									PagerFragment.callCallbackOnBackShow(activity, mSourceUrl);
								}
							}
						}
						// Set page started to be as false again
						WebViewHelper.sPageStarted = false;
						sDisplayedFavorites = false;
						invokeContextAfterDelay();
					}
				}
			}
		});
	}

	/**
	 * Creates deeplink map data if any
	 * @return
	 */
	private Map getDeeplinkMap() {
		Gson gson = new Gson();
		// With no stored deeplink data, Gson returns null and the caller gets a null map.
		Map map = gson.fromJson(mPreferencesManager.getDeeplinkData(), Map.class);
		if (null != map) {
			map.put("deeplinkSource", map.get("deeplinkSource"));
			map.put("deeplinkUrl", map.get("deeplinkUrl"));
		}
		return map;
	}

	/**
	 * This method is to invoke set context after a short delay
	 */
	public void invokeContextAfterDelay() {
		// The Handler binds to the calling thread's looper, so this must be called from a looper
		// thread. The context is set 100 ms later.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				invokeSetContext();
			}
		}, 100);
	}

	/**
	 * This method is to show or hide toolbar
	 */
	private void showOrHideToolbar() {

		// mDownloadManager must be non-null before this runs.
		if (mDownloadManager.mIsTopToolbarAvailable) {
			// get template objects and fetch if top bar hide or show
			TemplateManager templateManagerInstance = TemplateManager.getInstance(this);
			Template template = templateManagerInstance.getTemplateBy(mTemplateType, mPageName);
			if (null != template && null != template.setting) {
				Object toolbarTag = mPagerFragment.getMainWebView().getTag();
				// The toolbar shows only if neither the template nor the page hides it and the web
				// view tag is not "Interstitial" (case-insensitive).
				if (!template.setting.hideToolbar && !mHideToolbar && (null == mPagerFragment || toolbarTag == null || !"Interstitial".equalsIgnoreCase(toolbarTag.toString()))) {
					// Show the top toolbar
					mTopWebviewController.setVisibility();
					mIsTopToolbarHidden = false;
				} else {
					// Hide the top toolbar
					mTopWebView.setVisibility(View.GONE);
					mIsTopToolbarHidden = true;
				}
			} else {
				// Show the top toolbar
				mTopWebviewController.setVisibility();
			}
		}
	}

	/**
	 * This method is to show or hide bottom toolbar
	 */
	private void showOrHideBottomToolbar() {

		TemplateManager templateManagerInstance = TemplateManager.getInstance(this);
		if (mDownloadManager.mIsBottomToolbarAvailable) {
			// Get template objects and fetch if bottom bar is hided or shown
			Template template = templateManagerInstance.getTemplateBy(mTemplateType, mPageName);
			// Without template settings the bottom toolbar is left as it is.
			if (null != template && null != template.setting) {
				if (template.setting.hideToolbar || mHideToolbar) {
					// Hide the bottom toolbar
					mBottomWebView.setVisibility(View.GONE);
					mIsBottomToolbarHidden = true;
				} else {
					mBottomWebviewController.setVisibility();
					mIsBottomToolbarHidden = false;
				}
			}
		}

	}

	/**
	 * On Back Button Pressed
	 */
	@Override
	public void onBackPressed() {
		com.garlalix.defaultapp.util.Log.d("BACK", "onBackPressed got called");
		mBackPressed = true;
		// Pages reached by going back are not counted as page views.
		shouldCountPageView = false;
		if (null != mPagerFragment) {
			mPagerFragment.cancelTimers();			
		}
		if (mPopUpWindowController != null)
			mPopUpWindowController.dismissPopUp();

		/**
		 * While deeplinking, only keep the home page from being loaded
		 */
		if (mIsDeeplinking) {
			// While deeplinking, the flag is consumed and the home page load is suppressed. This
			// back press neither navigates nor finishes.
			mIsDeeplinking = false;
			mPagerFragment.shouldLoadHome = false;
		} else {
			WebviewDto currDto = null;
			// The home URL is reset to the original before it is compared with the current page.
			mPreferencesManager.setHomePageUrl(PreferencesManager.instance(this).getOriginalHomePageUrl());
			String homeUrl = mPreferencesManager.getHomePageUrl();

			try {
				// Any failure here (no fragment, no web view, or a tag that is not a WebviewDto)
				// leaves currDto null, which skips the swipe nav branch.
				currDto = (WebviewDto) mPagerFragment.getMainWebView().getTag(R.string.json_data);
			} catch (Exception e) {
			}

			// scroll to swipe nav item on back 
			if (currDto!=null
					&& swipeNavMergedLists.size() > 0 
					&& !homeUrl.equalsIgnoreCase(currDto.url) 
					&& getSupportFragmentManager().getBackStackEntryCount() == 1 
					&& scrollToSwipeNav(mPreferencesManager.getHomePageUrl())) {

				// got back from swipe nav page 
			} else if (mPreferencesManager.getDeeplinkData() != null && getSupportFragmentManager().getBackStackEntryCount() > 1) {
				// for deeplinked webview goto previous entry
				mShouldAnimate = true;
				// With deeplink data and more than one entry, the view switches to the frame
				// tagged with the first back stack entry instead of popping one level.
				switchFrames(true, getFirstEntryTagFromBackStack());
			} else if (getSupportFragmentManager().getBackStackEntryCount() != 1 && getSupportFragmentManager().getBackStackEntryCount() != 0) {
				// goto previous entry
				handleBackPressed();
			} else
				finish();
		}
	}

	/**
	 * onClick of Tab options
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn1) {
			mPreviousFrame.setVisibility(View.VISIBLE);
			mCurrentFrame.setVisibility(View.GONE);
		} else if (id == R.id.btn2) {
			mPreviousFrame.setVisibility(View.GONE);
			mCurrentFrame.setVisibility(View.VISIBLE);
		} else if (id == R.id.ws_tab_menu) {
			// mIsTabPopOverVisible tracks the popover, so each click toggles it.
			if (mIsTabPopOverVisible) {
				mWSTabMenuPopover.setVisibility(View.GONE);
				mIsTabPopOverVisible = false;
			} else {
				mWSTabMenuPopover.setVisibility(View.VISIBLE);
				mIsTabPopOverVisible = true;
			}
		}
	}

	/**
	 * Create a dialog window to load the webview on top ,
	 * 
	 * @param url
	 */
	private void loadWorkspaceWebviewDialog(String url) {

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.webviewdialog);
		// The full-size layout and transparent background make the web view cover the screen.
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		WebView wb = (WebView) dialog.findViewById(R.id.ws_webview);
		wb.getSettings().setUseWideViewPort(true);
		wb.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_INSET);
		wb.setScrollbarFadingEnabled(false);
		wb.getSettings().setLoadWithOverviewMode(true);
		wb.getSettings().setBuiltInZoomControls(true);
		wb.loadUrl(url);
		wb.setWebViewClient(new WebViewHelper(this, mHandler) {
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				// Links are loaded in the same view and true is returned, so navigation stays
				// inside the dialog.
				view.loadUrl(url);
				return true;
			}

		});
		wb.setWebChromeClient(new WebViewChromeHelper(this));
		Button b = (Button) dialog.findViewById(R.id.ws_close_dlg_btn);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				dialog.dismiss();
			}
		});
		dialog.setCancelable(true);
		dialog.show();
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// The last touch coordinates are kept in x and y.
		x = event.getX();
		y = event.getY();

		com.garlalix.defaultapp.util.Log.d(TAG, " ontouch x : " + x + " Y:" + y);

		return super.onTouchEvent(event);
	}

	private boolean mEnableType2Refresh = false;

	/**
	 * to open the pdf in native application
	 * 
	 * @param filePath
	 */
	public void openPDFIntent(String filePath, String url, String mimeType) {
		mDocumentUrl = url;
		mDocumentOpenTime = new Date();
		File file = new File(filePath);
		Intent target = new Intent(Intent.ACTION_VIEW);
		target.setDataAndType(Uri.fromFile(file), mimeType);
		// NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
		target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		Intent intent = Intent.createChooser(target, "Open File");
		try {
			// Request code 3 matches the document analytics branch in onActivityResult, which
			// reads mDocumentUrl and mDocumentOpenTime set above.
			startActivityForResult(intent, 3);
		} catch (final ActivityNotFoundException e) {
			Utility.displayAlert(this, mLocalization.getString(R.string.no_pdf_app_title), mLocalization.getString(R.string.no_pdf_app_available_msg), android.R.string.ok, null);
		}
	}

	/**
	 * On Activity result
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		// The zxing parser returns null for results that are not scan results, so a scan result is
		// checked first and every other result falls through to the branches below.
		IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

		if (scanningResult != null) {

			//we have a result
			String scanContent = scanningResult.getContents();
			String scanFormat = scanningResult.getFormatName();
			Log.d("QR", "***scanFormat*** :" + scanFormat);
			Log.d("QR", "scanContent :" + scanContent);
			try {
				// Only checks that the scanned content is a valid URL
				new URL(scanContent);
				handleExternalLinks(scanContent);
			} catch (MalformedURLException e) {
				if (scanContent != null && scanContent.contains("BEGIN:VCARD")) {
					// The file name is the MD5 hex of the scanned text, so scanning the same card
					// twice writes the same file. clean() deletes this directory on destroy.
					String vcardFileName = AQUtility.getMD5Hex(scanContent);
					FileManager.saveFile(FileManager.getVCardsDirectory(this), vcardFileName + ".vcf", scanContent);
					Intent i = new Intent();
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.setAction(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.parse("file://" + FileManager.getVCardsDirectory(this) + File.separator + vcardFileName + ".vcf"), "text/x-vcard");
					startActivity(i);
				} else if (scanContent != null) {
					Utility.displayAlert(this, mLocalization.getString(R.string.qr_scan_title), mLocalization.getString(R.string.qr_not_supporting_msg), R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
				}
			}
		} else if (resultCode == 2) {
			// Any result with resultCode 2 lands here, whatever the request code, and the page
			// callback receives an empty JSON array ("[]").
			String javascriptCallback = String.format(getString(R.string.js_incremental_callback), "[]");
			Utility.executejavaScript(javascriptCallback, mPagerFragment.getMainWebView(), this);
		} else if (requestCode == 3) {
			Hashtable<String, Object> pdfViewerPdfAnalyticsMap = new Hashtable<String, Object>();
			pdfViewerPdfAnalyticsMap.put("GarlalixEventDocumentViewerURL", mDocumentUrl);
			AnalyticsFactory.getAnalyticsInstance().reportDocumentViewerEvent(mDocumentOpenTime, pdfViewerPdfAnalyticsMap);
		}

		else if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}
