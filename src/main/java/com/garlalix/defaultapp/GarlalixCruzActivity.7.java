package com.garlalix.defaultapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.io.JavaScriptInterface;
import com.garlalix.defaultapp.io.ObserverCallback;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.io.SectionHTMLJSONMerger;
import com.garlalix.defaultapp.io.WebViewChromeHelper;
import com.garlalix.defaultapp.io.WebViewHelper;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.manager.MergerManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.manager.UrlManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.ui.PagerFragment;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import java.net.URL;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

@SuppressLint("NewApi")
public class GarlalixCruzActivity extends BaseActivity implements Constants.HandlerConstants,
		Constants.BundleKeys, View.OnClickListener, Constants.JsonFileWritingState, Constants.IntentFilterKeys {

	private static final String TAG = GarlalixCruzActivity.class.getSimpleName();
	public PagerFragment mPagerFragment;
	public PagerWebView mLefteMenu = null;
	public static boolean mBackPressed = false;
	private WebViewHelper mWebViewHelper;
	public static String mNetID;
	public String mCategoriesJsonID;
	
	public FrameLayout mCurrentFrame;
	public MergerManager mMergerManager;
	public static PreferencesManager mPreferencesManager;
	JSONArray mSkuDetailsInfo = new JSONArray();

	IabHelper mHelper;
	public static boolean sIsInAppBillingSetUp = false;
	List<String> mSkuIds;

	public void setupInAppBilling() 
	{
		if (!Utility.isNetworkAvailable(this) || sIsInAppBillingSetUp) {
			return;
		}
		sIsInAppBillingSetUp = true;
		UserSettingManager userSettingManager = UserSettingManager.getInstance(this);
		UserSettings userSettings = userSettingManager.getUserSettings();
		if (userSettings.inAppPurchase == null || (userSettings.inAppPurchase != null && userSettings.inAppPurchase.enabled.equalsIgnoreCase("false")) ) {
			Log.d(TAG, "In app billing is not supported in this application.");
			return;
		}
		
		
		ArrayList<String> googleAcList = checkGoogleAccountAdded();
		if(googleAcList.isEmpty()) {
			Log.d(TAG, "No Google Account added");
			return;
		}
		
		Log.d(TAG, "In app billing is supported in this application.");
		mSkuIds = userSettings.inAppPurchase.productIds.android;

		int totalSkuIds = mSkuIds.size();
		if(totalSkuIds == 0) {
			Log.d(TAG, "SKU IDs are missing but in app billing is enabled. Please check template app settings.");
			return;
		}
		String base64EncodedPublicKey = userSettings.inAppPurchase.secretKey.android;

		Log.d(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		mHelper.enableDebugLogging(false);
		
		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");
				if (!result.isSuccess()) {
					Log.d(TAG,
							"Problem setting up in-app billing: " + result);
					return;
				} else {
					Log.d(TAG, "Setup successful. Querying inventory.");
					mHelper.queryInventoryAsync(true, mSkuIds,
							mGotInventoryListener);
				}
			}
		});
	}

	private ArrayList<String> checkGoogleAccountAdded() {
		AccountManager am = AccountManager.get(this);
		Account[] accounts = am.getAccounts();
		ArrayList<String> googleAccounts = new ArrayList<String>();
		for(Account ac : accounts) {
			String acname = ac.name;
			String actype = ac.type;
			if(ac.type.equals("com.google")) {
				googleAccounts.add(ac.name);
			}
			Log.d(TAG, "accountInfo: " + acname + ":" + actype);
		}
		return googleAccounts;
	}

	private void saveSkuDataToSharedPreferences() {
	}

	 protected long computeExpireDate(Purchase purchase) {
		long purchaseTime = purchase.getPurchaseTime();
		String sku = purchase.getSku();
		long expireTimeInMillis = 0;
		if(sku.contains("month") || sku.contains("year")) {
			String skuPart [] = sku.split("\\.");
			for(String nextToken: skuPart) {
				if(nextToken.contains("month")) {
					int expireTimeInMonth = Integer.parseInt(nextToken.replaceAll("[\\D]", ""));
					expireTimeInMillis = TimeUnit.MILLISECONDS.convert(30*expireTimeInMonth, TimeUnit.DAYS);
					break;
				} else if(nextToken.contains("year")) {
					int expireTimeInyear = Integer.parseInt(nextToken.replaceAll("[\\D]", ""));
					expireTimeInMillis = TimeUnit.MILLISECONDS.convert(365*expireTimeInyear, TimeUnit.DAYS);
					break;
				}
			}
		}
		expireTimeInMillis = expireTimeInMillis + purchaseTime;
		Date expireDate = new Date(expireTimeInMillis);
		return expireDate.getTime();
	}


	 public JSONObject recreateJsonStructure(SkuDetails skuDetails, int purchaseState) {
			JSONObject updateStructureOfJosn = null;
			try {
				updateStructureOfJosn = new JSONObject(skuDetails.getJsonString());
				updateStructureOfJosn.put("productIdentifier", skuDetails.getSku());
				updateStructureOfJosn.put("type", skuDetails.getType());
				updateStructureOfJosn.put("purchaseState", purchaseState);
				updateStructureOfJosn.put("productTitle", skuDetails.getTitle());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return updateStructureOfJosn;

	 }
	
	private void updateProductDetails() {
		JSONObject jsonObject;


		Currency currency = Currency.getInstance(Locale.getDefault());
		String symbol = currency.getSymbol();

		try {
			for (int i = 0; i < mSkuDetailsInfo.length(); i++) {
				jsonObject = mSkuDetailsInfo.getJSONObject(i);
				String price = jsonObject.getString("price");
				price = price.replaceAll("[^(0-9.)]", "");
				price = price.replaceFirst("\\.", "");

				double price2 = Double.parseDouble(price);

				jsonObject.put("productPrice", "" + price2);
				jsonObject.put("priceLocale", symbol);
				jsonObject.put("productDescription",
						jsonObject.get("description"));
				jsonObject.put("productIdentifier", jsonObject.get("productId"));
			}
		} catch (JSONException e) {
		}

	}

	// The developer payload is not checked; every purchase is accepted.
	boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();

		return true;
	}

	/**
	 * Initializes the left sliding menu views
	 */

	public void initSlidingMenuViews() {
		mLefteMenu = (PagerWebView) findViewById(R.id.webview1);
		mLefteMenu.setBackgroundColor(Color.argb(1, 0, 0, 0));
		RelativeLayout.LayoutParams topBarLayoutParams = null;

		String sectionWidth = extractSectionWidth();
		String sectionHeight = extractSectionHeight();

		if (TextUtils.isEmpty(sectionWidth))
			topBarLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		else {
			int width = Integer.parseInt(sectionWidth);
			int height = Integer.parseInt(sectionHeight);
			if (width != -1)
				width = Utility.convertPixToDp(width, this);
			if (height != -1)
				height = Utility.convertPixToDp(height, this);
			
			topBarLayoutParams = new RelativeLayout.LayoutParams(width, height);
		}
		mLefteMenu.setLayoutParams(topBarLayoutParams);
		final JavaScriptInterface js = new JavaScriptInterface(this, mHandler,
				mLefteMenu);
		mLefteMenu.addJavascriptInterface(js, "GarlalixAndroid");
		mLefteMenu.setJsInterface(js);
		initializeWebviewhelper();
		mLefteMenu.getSettings().setJavaScriptEnabled(true);
		mLefteMenu.getSettings().setUseWideViewPort(true);
		((RelativeLayout) mLefteMenu.getParent()).requestFocus(130);
		mLefteMenu.getSettings().setLoadWithOverviewMode(true);
		mLefteMenu.setWebViewClient(mWebViewHelper);
		mLefteMenu.setWebChromeClient(new WebViewChromeHelper(GarlalixCruzActivity.this));

		mLefteMenu.setObsever();
		mLefteMenu.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mLefteMenu.setObserverCallback(new ObserverCallback() {
			@Override
			public void handleCallback(Bundle bundle) {
				Log.d("OBSERVER", " tag : " + (String) mLefteMenu.getTag());
				Template template = TemplateManager.getInstance(
						GarlalixCruzActivity.this).getSectionTemplate();
				if (template != null && template.sectionSetting != null) {
					try {
						Log.d("OBSERVER", " tag : "
								+ (String) mLefteMenu.getTag());

						JSONObject jObj = (JSONObject) template.sectionSetting.jsonObject
								.get("subscribe");
						Map<String, String> observerMap = (Map<String, String>) bundle
								.get("publish");
						Set<Map.Entry<String, String>> set = observerMap.entrySet();
						Iterator<Map.Entry<String, String>> iterator = set
								.iterator();
						while (iterator.hasNext()) {
							Map.Entry<String, String> mentry = iterator.next();
							String key = mentry.getKey();
							String val = mentry.getValue();
							if (key.equalsIgnoreCase("event")) {
								if (jObj.has(val)) {
									String value = (String) jObj.get(val);

									String url = getString(
											R.string.js_publish,
											value,
											observerMap
													.get("json"));
									Log.d(TAG, ": " + url + ": " + mLefteMenu.getTag());
									Utility.executejavaScript(url, mLefteMenu,
											GarlalixCruzActivity.this);
								}
							}
						}

					} catch (JSONException e) {
					}
				}
			}

		});
	}

	private int getDeviceWidth() {
		Display display = getWindowManager().getDefaultDisplay();
		return display.getWidth();
	}

	private Map<Integer, List<WebviewDto>> swipeNavMergedLists = new TreeMap<Integer, List<WebviewDto>>();

	public MergerManager.MergeListener getSwipeNavMergeListener(final int index, final String url) {
		return new MergerManager.MergeListener() {
			@Override
			public void onMergeFinished(int pageType, List<WebviewDto> webviewDtoList) {
				swipeNavMergedLists.put(new Integer(index), webviewDtoList);
				Log.d("Merge Task", "Merging completed for swipe nav index: " + index + " url: " + url);
				if (swipeNavMergedLists.size() == JavaScriptInterface.sSwipeNavJSONArray.length()) {
					Log.d("Merge Task", "All swipe nav merging task completed. initiating adapter refresh...");
					displaySwipeNavPager();
				}
			}

			@Override
			public void onMergeFaild(String errMsg) {
				Log.d("MergeTask", "Couldn't prepare page for url: " + url + " Error: " + errMsg);
			}
		};
	}

	private void displaySwipeNavPager() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				List<WebviewDto> temp = new ArrayList<WebviewDto>();
				Set<Integer> keys = swipeNavMergedLists.keySet();
				Iterator<Integer> iterator = keys.iterator();
				while (iterator.hasNext()) {
					temp.addAll(swipeNavMergedLists.get(iterator.next()));
				}
				mPagerFragment.getMainWebView().setTag(R.string.json_data, mMergerManager.mAllMergedTemplates.get(mPreferencesManager.getHomePageUrl()).get(0));
				mPagerFragment.updateViewPagerAdapter(temp, false);
			}
		});

	}

	public void prepareSwipeNav(JSONArray urls) {
		try {

			WebviewDto curDto = mPagerFragment.getCurDto();
			int curPageIndex = getSwipeNavIndex(curDto.url);

			Log.d("SWIPE NAV", "Merged swipe nav size " + swipeNavMergedLists.size());

			if (curPageIndex >= 0 && swipeNavMergedLists.size() == 0) {
				Log.d("SWIPE NAV", "Preparing for swipe nav merging");
				swipeNavMergedLists.clear();
				int homeIndex = getSwipeNavIndex(mPreferencesManager.getOriginalHomePageUrl());
				swipeNavMergedLists.put(
						new Integer(homeIndex),
						mMergerManager.mAllMergedTemplates.get(mPreferencesManager
								.getOriginalHomePageUrl()));
				List<WebviewDto> temp = new ArrayList<WebviewDto>();
				for (int i = 0; i < urls.length(); i++) {		

					if (!mPreferencesManager.getHomePageUrl().equals(urls.getString(i))) {

						Message message = getURLMessage(urls.getString(i));

						processWebviewHelperMsg(message, getSwipeNavMergeListener(i, urls.getString(i)));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void loadSectionDataFromCache() {

		PagerFragment.mPreviousSectionUrl = ConfigurationManager
				.getBaseAppUrl(GarlalixCruzActivity.this)
				+ getString(R.string.section_template_url,
						UrlManager.getInstance(this).getNetId(),
						mCategoriesJsonID);

		TemplateManager templateManager = TemplateManager
				.getInstance(GarlalixCruzActivity.this);
		Template template = templateManager.getSectionTemplate();
		if (template != null) {
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					String content = "";
					try {
						SectionHTMLJSONMerger sectionHTMLJSONMerger = new SectionHTMLJSONMerger(
								GarlalixCruzActivity.this);
						content = sectionHTMLJSONMerger
								.createAndMergeSectionPage(mCategoriesJsonID);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return content;
				}

				@Override
				protected void onPostExecute(String result) {
					if (mLefteMenu != null) {
						Log.d(TAG, "url loaded in left menu : ");
						mLefteMenu.loadDataWithBaseURL(getString(R.string.base_resources_url) + mNetID,
								result, "text/html", "UTF-8", null);
					}
				};

			}.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR);
		}
	}

	public void initializeWebviewhelper() {
		mWebViewHelper = new WebViewHelper(GarlalixCruzActivity.this, mHandler) {
			@Override
			public void onPageFinished(WebView view, String url) {
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				WebviewDto curDto = null;
				String paths = null;
				Log.d(TAG, "url should : " + url);
				try {
					curDto = (WebviewDto) (mPagerFragment.getMainWebView())
							.getTag(R.string.json_data);
					URL url2 = new URL(url);
					paths = url2.getPath();
				} catch (Exception exE) {
					exE.printStackTrace();
				}
				if (curDto != null && curDto.url.equalsIgnoreCase(url)) {
					slide();					
					return true;
				} else if (url.contains("http://appsurl/QRReader")) {
					slideSectionAndToolbars();
					initQRReader();
					return true;
				} else if (curDto != null
						&& (curDto.url == null || !curDto.url
								.equalsIgnoreCase(url))) {
					Log.d(TAG, "url : " + url);

					if (scrollToSwipeNav(url)) {
						return true;
					}

					if (url.equalsIgnoreCase(PreferencesManager.instance(
							GarlalixCruzActivity.this).getOriginalHomePageUrl())) {
						GarlalixCruzActivity.this.mHandler.sendEmptyMessage(5025);
						return true;
					} else if (url.contains("http://appsurl") || url.contains(ConfigurationManager.getBaseAppUrl(GarlalixCruzActivity.this))) {

					} else {
						Log.d("SECTIONS", "Loading External link from sections menu");
						if (mWebViewHelper != null) {
							slideSectionAndToolbars();
							mWebViewHelper.handleExternalLinks(url);
							return true;
						}
					}

					if (url.contains("http://appsurl/gethash")) {
						GarlalixCruzActivity.this.handleGetHash(url, view);
						return true;
					} else if (url.contains("http://appsurl/addhash")) {
						handleAddHash(url, view);
						return true;
					} else if (url.startsWith("http://appsurl/popover/")) {

						Message msgg = new Message();
						msgg.what = 5014;
						Bundle bgg = new Bundle();
						bgg.putString("pop_over_url", url);
						msgg.setData(bgg);
						GarlalixCruzActivity.this.mHandler.sendMessage(msgg);
						slideSectionAndToolbars();
						
						
						
						return true;
					}

					else if (url.contains("http://appsurl/close")) {
						closeSections(false, 50);
					} else if (url.contains("http://appsurl/update")
							|| url.contains("http://appsurl/clearwebviews")
							|| url.contains("http://appsurl/refresh?type")
							|| paths.contains("favorites")) {
						
						PagerFragment.sPreviousCategoryUrl = url;
						if(url.contains("http://appsurl/refresh?type"))							
							slide();
						
						return super.shouldOverrideUrlLoading(view,
								url, GarlalixCruzActivity.this.mHandler);
					} else {
						return super.shouldOverrideUrlLoading(view,
								url, GarlalixCruzActivity.this.mHandler);
					}
				} else if (url.contains("http://appsurl")
						|| url.contains("http://appsurl/clearwebviews")
						|| url.contains("http://appsurl/refresh?type")) {

					return true;
				} else {
					slide();
					return true;
				}
				return true;
			}
		};
	}

	private boolean scrollToSwipeNav(String url) {
		try {
			 mBackPressed = false;
			if (mPagerFragment != null && mPagerFragment.getMainWebView() != null
					&& swipeNavMergedLists.size() > 1) {

				int index = getSwipeNavIndex(url);

				if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
					// 1 = POP_BACK_STACK_INCLUSIVE
					getSupportFragmentManager().popBackStackImmediate(
							getFirstEntryTagFromBackStack(),
							1);
				}

				mPagerFragment = (PagerFragment) getSupportFragmentManager().findFragmentById(mCurrentFrame.getId());
				if (mPagerFragment.mPagerAdapter.getCount() <= 1) {
					displaySwipeNavPager();
					mPagerFragment.mViewPager.setAdapter(mPagerFragment.mPagerAdapter);
				}
				if (index != -1 && index < mPagerFragment.mPagerAdapter.getCount()) {

					mPagerFragment.mViewPager.setCurrentItem(index, false);
					mPagerFragment = (PagerFragment) getSupportFragmentManager().findFragmentById(mCurrentFrame.getId());
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							invokeContextAfterDelay();
							slide();
						}
					}, 1500);
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private int getSwipeNavIndex(String url) throws JSONException {
		int index = -1;
		for (int i = 0; i < JavaScriptInterface.sSwipeNavJSONArray.length(); i++) {
			if (url.equals(JavaScriptInterface.sSwipeNavJSONArray.getString(i))) {
				index = i;
			}
		}
		return index;
	}

}
