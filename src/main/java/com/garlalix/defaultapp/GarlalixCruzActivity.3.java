package com.garlalix.defaultapp;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.io.FavoriteHtmlJsonManager;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.manager.DownloadManager;
import com.garlalix.defaultapp.manager.FileSystemJsonManager;
import com.garlalix.defaultapp.manager.MergerManager;
import com.garlalix.defaultapp.manager.NotificationManager.NotificationDataManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.ui.PagerFragment;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.localization.Localization;
import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

@SuppressLint("NewApi")
public class GarlalixCruzActivity extends BaseActivity implements Constants.HandlerConstants,
        Constants.BundleKeys, View.OnClickListener, Constants.JsonFileWritingState, Constants.IntentFilterKeys {
    private static final String TAG = GarlalixCruzActivity.class
            .getSimpleName();
    private Localization mLocalization;
    public MergerManager mMergerManager;
    public DownloadManager mDownloadManager;
    public PagerFragment mPagerFragment;
    public FrameLayout mCurrentFrame;

    public static String uniqueId = null;
    /**
     * mHandleVisibility variable keeps track of the visibility of tabs and
     * headers while switching left and right frame.
     */
    public static boolean mHandleVisibility = true;
    /**
     * Static, so it is shared by every instance of this activity.
     */
    public static boolean sConsumeEvent = true;
    public static boolean mIsDeeplinking = false;
    public static String mDeeplinkingURL = null;
    public static String mNetID;
    public String mSourceUrl;
    /**
     * mTargetTag keeps track of target tag for frame switching.
     */
    private String mTargetTag;
    /**
     * mIsFavoriteCall flag is set while a favorite call is in progress.
     */
    private boolean mIsFavoriteCall;
    private boolean mIsAnimationRunning;
    /**
     * mIsSplashDialogShowing flag is set to show the activity splash screen.
     */
    public boolean mIsSplashDialogShowing = true;
    /**
     * mShouldAnimate keeps track of if animation needs to be done while
     * switching left and right frame.
     */
    private boolean mShouldAnimate = false;
    /**
     * preference manager class variable
     */
    public static PreferencesManager mPreferencesManager;
    /**
     * currentHandlerMsgID stores the last passed message in the handler, to be
     * processed after fav call is over
     */
    private int currentHandlerMsgID;
    /**
     * currentHandlerMsgBundle stores the last passed message's bundle in the
     * handler, to be processed after fav call is over
     */
    private Bundle currentHandlerMsgBundle;
    public Inventory mInvntory;
    List<String> mSkuIds;
    JSONArray mSkuDetailsInfo = new JSONArray();
    private String mInAppProcessPurchaseCallback = null;

    private String lastContextUrl = null;
    /**
     * TreeMap keeps the merged lists ordered by their integer key.
     */
    private Map<Integer, List<WebviewDto>> swipeNavMergedLists = new TreeMap<Integer, List<WebviewDto>>();

    //callback for Purchases
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            String message = result.getMessage();
            JSONObject purchaseInfo = new JSONObject();
            if (result.isSuccess()) {
                try {
                    // The symbol comes from the device's default locale, not from the SKU's price
                    // string.
                    Currency currency = Currency.getInstance(Locale.getDefault());
                    String currencySymbol = currency.getSymbol();

                    purchaseInfo.put("purchaseResponse", purchase.getPackageName());
                    purchaseInfo.put("productId", purchase.getSku());
                    purchaseInfo.put("orderId", purchase.getOrderId());
                    purchaseInfo.put("purchaseTime", purchase.getPurchaseTime());
                    purchaseInfo.put("purchaseState", purchase.getPurchaseState());
                    purchaseInfo.put("developerPayload", purchase.getDeveloperPayload());
                    purchaseInfo.put("purchaseToken", purchase.getToken());
                    purchaseInfo.put("packageName", purchase.getPackageName());
                    // mInvntory must already be set by a successful inventory query before any
                    // purchase completes. Otherwise this lookup has nothing to read.
                    SkuDetails skuDetails = mInvntory.getSkuDetails(purchase.getSku());
                    //removing currency
                    String price = skuDetails.getPrice().replaceAll("[^(0-9.)]", "").replaceFirst("\\.", "");
                    double parseDouble = Double.parseDouble(price);
                    purchaseInfo.put("productPrice", parseDouble + "");
                    purchaseInfo.put("priceLocale", currencySymbol);
                    purchaseInfo.put("productDescription", skuDetails.getDescription());
                    purchaseInfo.put("productIdentifier", purchase.getOrderId());
                    purchaseInfo.put("productTitle", skuDetails.getTitle());
                    purchaseInfo.put("purchase-date-ms", purchase.getPurchaseTime());
                    // The purchase is appended to the shared details array, so sendProductInfo
                    // reports it until the next inventory query clears the array.
                    mSkuDetailsInfo.put(purchaseInfo);
                    JSONArray skuInfo = new JSONArray();
                    skuInfo.put(purchaseInfo);
                    // Only this single purchase is passed to the purchase callback, wrapped in a
                    // one-element array.
                    String js = getString(R.string.js_purchase_product_cb, mInAppProcessPurchaseCallback, skuInfo.toString());
                    Log.d(TAG, "After purchase callback: " + js);
                    mPagerFragment.loadTheUrlInRightPane(js);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    purchaseInfo.put("purchaseResponse", message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    };
    //Callback for Consume Purchases
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
        }
    };


    /**
     * Sets the last context URL.
     *
     * @param lastContextUrl
     */
    public void setLastContextUrl(String lastContextUrl) {
        this.lastContextUrl = lastContextUrl;
    }

    /**
     * The Handler is created with the activity, so onChange is delivered on that thread's looper.
     */
    private ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // When auto-rotate is on, the orientation is reapplied only if no event is being
            // consumed. When auto-rotate is off, the current orientation is locked.
            if (Utility.isDeviceAutoRotateEnabled(GarlalixCruzActivity.this)) {
                if (!sConsumeEvent) {
                    mDownloadManager.setOrientation();
                }
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
        }
    };
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            if (result.isFailure()) {
                Log.d(TAG, "Failed to query inventory: " + result);
                return;
            } else {
                Log.d(TAG, "Query inventory was successful.");
                // Clear the details collected by a previous query.
                for (int i = mSkuDetailsInfo.length() - 1; i >= 0; i--) {
                    mSkuDetailsInfo.remove(i);
                }
                mInvntory = inventory;
                for (int i = 0; i < mSkuIds.size(); i++) {
                    Purchase purchaseItem = inventory.getPurchase(mSkuIds.get(i));
                    // -1 marks a SKU with no owned purchase in this inventory.
                    int purchaseState = -1;
                    if (purchaseItem != null) {
                        purchaseState = purchaseItem.getPurchaseState();
                    }

                    JSONObject skuDetailsJsonObject = null;
                    try {
                        SkuDetails skuDetails = inventory.getSkuDetails(mSkuIds.get(i));
                        Purchase purchaseInfo = inventory.getPurchase(mSkuIds.get(i));
                        skuDetailsJsonObject = recreateJsonStructure(skuDetails, purchaseState);

                        JSONObject jsonPurchase = null;
                        if (purchaseInfo != null) {
                            //Get Other Purchase info that is missing from SkuDetails
                            String itemType = purchaseInfo.getItemType();
                            jsonPurchase = new JSONObject(purchaseInfo.toString());
                            jsonPurchase.put("productType", itemType);
                            long expTime = computeExpireDate(purchaseInfo);
                            // A zero from computeExpireDate means there is no expiry, so the
                            // "expires-date" key is left out.
                            if (expTime != 0) {
                                jsonPurchase.put("expires-date", expTime);
                            }
                        }
                        Log.d(TAG, "PurchaseInfo:: " + inventory.getPurchase(mSkuIds.get(i)));
                        if (jsonPurchase != null) {
                            Set keySet = jsonPurchase.keySet();
                            for (Object key : keySet) {
                                String keyName = (String) key;
                                // The purchase keys are merged over the SKU details.
                                // "purchaseTime" is renamed to "purchase-date-ms", and any other
                                // key with the same name overwrites the SKU value.
                                if (keyName.equalsIgnoreCase("purchaseTime")) {
                                    skuDetailsJsonObject.put("purchase-date-ms", jsonPurchase.getLong("purchaseTime"));
                                } else {
                                    skuDetailsJsonObject.put(keyName, jsonPurchase.get(keyName));
                                }
                            }
                        }

                        mSkuDetailsInfo.put(skuDetailsJsonObject);
                        // The product details are updated after every SKU, not once at the end of
                        // the loop.
                        updateProductDetails();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.d(TAG, "Initial inventory query finished; enabling main UI.:: " + mSkuDetailsInfo.toString());
            }
        }
    };
    /**
     * mEnableType2Refresh, when set to true, will handle the refresh for type
     * 2 templates.
     */
    private boolean mEnableType2Refresh = false;
    /**
     * mIsDownloadTimestampCalled boolean variable is added to make sure
     * DownloadTimestampTask should be executed only once.
     */
    private boolean mIsDownloadTimestampCalled = false;

    private void handleGetNotifications(Bundle bundle) {
        NotificationDataManager.getInstance(this).getNotifications(bundle);
        // Events are released once the request has been handed to the notification manager.
        sConsumeEvent = false;
    }

    private void handleToggleReadStatus(Bundle bundle) {
        NotificationDataManager.getInstance(this).toggleReadStatus(bundle);
        sConsumeEvent = false;
    }

    private void handleLanguageChange(Bundle bundle) {
        if (!Utility.isNetworkAvailable(this)) {
            Utility.displayAlert(this,
                    mLocalization.getString(R.string.connection_error),
                    mLocalization.getString(R.string.connection_error_msg),
                    android.R.string.ok, null);
        } else {
            // The new net id is stored before the splash download starts. The download arguments
            // are net id, splash screens and hash keys, in that order.
            mPreferencesManager.setNetid(bundle.getString("netid"));
            new DownloadSpalshImage().execute(bundle.getString("netid"), bundle.getString("splashScreens"), bundle.getString("hashkeys"));
        }
    }

    private void handleSearch(String searchUrl) {
        if (Utility.isNetworkAvailable(this)) {
            mSourceUrl = searchUrl;
            mMergerManager.createSearchPage(
                    new MergerManager.MergeListener() {
                        @Override
                        public void onMergeFinished(int type,
                                                    List<WebviewDto> mergedWebviewDto) {
                            mShouldAnimate = true;
                            display(mergedWebviewDto, true, type);
                        }

                        @Override
                        public void onMergeFaild(String errorMessage) {
                            // A failed search merge is ignored and nothing is shown.
                            return;
                        }
                    }, searchUrl, mHandler);
        } else {
            Utility.displayAlert(this, mLocalization.getString(R.string.search_title),
                    mLocalization.getString(R.string.network_required_on_search_msg),
                    android.R.string.ok, null);
        }
    }

    /**
     * Default target tag for frame switching; none is set.
     */
    private String getTargetTag() {
        // Always null, so a null target tag stays null.
        return null;
    }

    /**
     * This method returns targetTag if it is not null, otherwise the default
     * target tag.
     */
    private String getTargetTag(String targetTag) {
        return targetTag == null ? getTargetTag() : targetTag;
    }

    /**
     * This method starts switching frames by calling another method.
     */
    private void switchFrames(boolean isSwitchLeft) {
        // Requests that arrive while an animation runs are dropped. The two-argument overload does
        // not perform this check.
        if (!mIsAnimationRunning) {
            switchFrames(isSwitchLeft, null);
        }
    }

    /**
     * This method is to switch between left and right frames. The current
     * frame is made visible the first time, when the splash dialog is still
     * showing.
     */
    private void switchFrames(boolean isSwitchLeft, String targetTag) {
        // The frame is revealed and the splash flag is cleared only on the first switch to the
        // right, while exactly one back stack entry exists.
        if (mIsSplashDialogShowing && !isSwitchLeft
                && getSupportFragmentManager().getBackStackEntryCount() == 1) {
            mCurrentFrame.setVisibility(View.VISIBLE);
            mIsSplashDialogShowing = false;
        }

        // Events are consumed from the start of the switch. mHandleVisibility is cleared after the
        // animation starts.
        sConsumeEvent = true;

        mTargetTag = getTargetTag(targetTag);
        startFrameSwitchingAnimation(isSwitchLeft);
        mHandleVisibility = false;
    }

    public void handleHomeUrl() {
        Log.d("LOAD", "In GarlalixCruz HANDLE_HOME_URL_CLICK");
        //Edge case: HOME in deeplinking should kill deeplink action.
        mIsDeeplinking = false;
        // With one back stack entry or none, HOME does nothing except clear the deep-link flag.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            mShouldAnimate = true;
            // Switches left to the first back stack entry, with animation.
            switchFrames(true, getFirstEntryTagFromBackStack());
            if (mPopUpWindowController != null) {
                mPopUpWindowController.dismissPopUp();
            }
            slideSectionAndToolbars();
        }
    }

    private void initQRReader() {
        final IntentIntegrator scanIntegrator = new IntentIntegrator(GarlalixCruzActivity.this);
        // The scan starts after a 100 ms delay rather than immediately.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                scanIntegrator.initiateScan();

            }
        }, 100);
    }

    protected boolean handleDeepLink() {
        boolean isProcessed = false;
        if (mPagerFragment != null) {
            // Pager timers are stopped before the deep link replaces the content.
            mPagerFragment.cancelTimers();
        }
        try {
            getDeeplinkParam();
            com.garlalix.defaultapp.util.Log.d("Deeplink", "Deep link url is : " + mDeeplinkingURL);
            // Merged templates are cleared first, so earlier merges are not reused for the
            // deep-linked page.
            clearMergedTemplates();
            // A null mDeeplinkingURL throws here and is caught, so the method returns false. URLs
            // under the app base URL are handled in-app, and all others are handled as external
            // links.
            if (mDeeplinkingURL.startsWith(ConfigurationManager.getBaseAppUrl(this))) {
                Message msg = getURLMessage(mDeeplinkingURL);
                processWebviewHelperMsg(msg, null);
            } else {
                handleExternalLinks(mDeeplinkingURL);
            }
            // Reached only on success. After an exception, mIsDeeplinking stays set.
            mIsDeeplinking = false;
            isProcessed = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isProcessed;
    }

    private void clearMergedTemplates() {
        Log.d("SWIPE NAV", "Clearing merged templates....");
        if (mMergerManager != null) {
            mMergerManager.clear();
        }
        swipeNavMergedLists.clear();
    }

    /**
     * The message is built for direct processing, not posted to the handler. "video_redirect" is
     * always false.
     */
    private Message getURLMessage(String URL) {
        Bundle bundle = Utility.parseUrl(this, URL);
        Message msg = new Message();
        msg.what = 4001;
        bundle.putBoolean("video_redirect", false);
        bundle.putString("url_from_webviewHelper", URL);
        msg.setData(bundle);
        return msg;
    }

    private void handleIncrementalFetch(final int pageType, boolean fetchSilently) {
        if (!Utility.isNetworkAvailable(this)) {
            // The loading dialog is dismissed even for silent fetches. Only non-silent fetches
            // show the retry alert.
            Utility.dissmissLoadingDialog();

            if (!fetchSilently) {
                Utility.displayAlert(this,
                        getString(R.string.connection_error),
                        getString(R.string.connection_error_msg),
                        R.string.retry, android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // A retry is always non-silent, so repeated failures keep showing
                                // the alert.
                                handleIncrementalFetch(pageType, false);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.cancel();
                            }

                        });
            }
        } else if (mPagerFragment != null) {
            mPagerFragment.sendRequestForIncrementalFetch(pageType);
        }
    }

    public void updateMergedTemplateData() {
        Log.d("PRELOAD", "Updating the home template in updateMergedTemplateData()");
        // The cache is restored before the current page is re-merged.
        FileSystemJsonManager.getInstance(GarlalixCruzActivity.this).restoreFromCache(null);
        WebviewDto curDto = mPagerFragment.getCurDto();
        if (curDto != null) {
            TemplateManager templateManager = TemplateManager.getInstance(GarlalixCruzActivity.this);
            Template template = templateManager.getTemplate(curDto.templateName);
            if (template != null) {
                // Stays "[]" if the URL cannot be parsed. A successful parse gives a JSON object
                // instead.
                String queryParamJson = "[]";
                try {
                    Gson gson = new Gson();
                    Map<String, String> parseUrl = Utility.parseUrl(curDto.url);
                    queryParamJson = gson.toJson(parseUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String mergedTemplateData = templateManager.getMergedData(template, curDto.jsonData);
                mergedTemplateData = templateManager.setOIPParams(queryParamJson, mergedTemplateData);
                WebviewDto webviewDto = new WebviewDto();
                webviewDto.mergedTemplateData = mergedTemplateData;
                webviewDto.jsonData = curDto.jsonData;
                webviewDto.templateName = curDto.templateName;
                webviewDto.templateType = curDto.templateType;
                webviewDto.url = curDto.url;
                ArrayList<WebviewDto> webviewDtoList = new ArrayList<WebviewDto>();
                webviewDtoList.add(webviewDto);
                // Replaces any cached merge for this URL with a single-entry list.
                MergerManager.getInstance(GarlalixCruzActivity.this).mAllMergedTemplates.put(curDto.url, webviewDtoList);
            }
        }
    }

    private void handleDisplayFavorite(Bundle bundle) {
        // We don't need to mark this call as favCall
        boolean isStoreFavCall = false;
        if (bundle != null && bundle.containsKey("favourite")) {
            isStoreFavCall = bundle.getBoolean("favourite");
        }
        displayFavorites(isStoreFavCall, bundle);
    }

    /**
     * Saves the message so it can be processed after the favorite call finishes, and marks that
     * call as running.
     */
    private void setCurrentMessageDetails(Message message) {
        currentHandlerMsgID = message.what;
        currentHandlerMsgBundle = message.getData();
        mIsFavoriteCall = true;
    }

    private void handleShare(final String shareUrl) {
        if (!Utility.isNetworkAvailable(this)) {
            Utility.displayAlert(this, getString(R.string.offline_title),
                    getString(R.string.offline_msg), android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                            // Events are released only when the offline alert is dismissed with
                            // OK.
                            sConsumeEvent = false;
                        }
                    });
        } else {
            shareHelper.share(shareUrl, GarlalixCruzActivity.this);
        }
    }

    protected void sendProductInfo(Bundle bundle) {
        // The bundle must carry a "purchase" map with a "callback" entry.
        Map<String, String> productInfo = (Map<String, String>) bundle.getSerializable("purchase");
        String inAppCallback = productInfo.get("callback");
        // Sends whatever details are held now. This is "[]" before any inventory query has
        // succeeded.
        String finalCallback = getString(R.string.js_product_info_cb, inAppCallback, mSkuDetailsInfo.toString());
        Log.d(TAG, "Purchase details : " + finalCallback);
        mPagerFragment.loadTheUrlInRightPane(finalCallback);
    }

    protected void handleIsFavorite(Bundle bundle) {
        // Events stay consumed until a result is returned. The handler path does not release them
        // here.
        sConsumeEvent = true;
        Message msg;
        Map<String, String> favMap = (Map<String, String>) bundle
                .getSerializable("is_fav");
        String itemId = favMap.get("item_id");
        String callback = favMap.get("callback");
        WebView webViewType = (WebView) bundle
                .getSerializable("webview_type");
        if (Utility.isNetworkAvailable(this)) {
            // When a favorites cache exists, it answers even while online. The server is asked
            // only when there is no cache.
            if (!FavoriteHtmlJsonManager.getInstance(this)
                    .isFavoriteCacheExists()) {
                msg = createMessageObject(itemId, callback, webViewType, "is_fav");
                mHandler.sendMessage(msg);
            } else {
                updateIsFavFromCache(itemId, callback, webViewType);
            }
        } else {
            if (FavoriteHtmlJsonManager.getInstance(this)
                    .isFavoriteCacheExists()) {
                updateIsFavFromCache(itemId, callback, webViewType);
            } else {
                // When offline with no cache, the item is reported as not a favorite.
                JSONObject objToSend = new JSONObject();
                try {
                    objToSend.put("item_id", itemId);
                    objToSend.put("result", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callFavoriteCallback(callback, webViewType, objToSend);
                sConsumeEvent = false;
            }
        }
    }

    /**
     * Builds a handler message flagged as a favorite call. option selects the operation, either
     * "is_fav" or "del_fav".
     */
    private Message createMessageObject(String itemId, String callback, WebView webViewType, String option) {
        Message msg = new Message();
        Bundle mbdl = new Bundle();
        msg.what = 5017;
        mbdl.putBoolean("favourite", true);
        mbdl.putString("item_id", itemId);
        mbdl.putString("option", option);
        mbdl.putString("callback", callback);
        mbdl.putSerializable("webview_type", (Serializable) webViewType);
        msg.setData(mbdl);
        return msg;
    }

    public void updateIsFavFromCache(String itemId, String callback,
                                     WebView webViewType) {
        JSONArray jsonArry = FavoriteHtmlJsonManager.getInstance(this)
                .getmJsonData();
        // A null cache array counts as empty, so the result is false.
        int length = jsonArry == null ? 0 : jsonArry.length();
        boolean isFav = false;
        for (int i = 0; i < length; i++) {
            try {
                // Matches item ids ignoring case and stops at the first match.
                if (jsonArry.getJSONObject(i).getString("item_id")
                        .equalsIgnoreCase(itemId)) {
                    isFav = true;
                    break;
                }
            } catch (JSONException e1) {
                // An entry without a readable "item_id" is skipped and does not end the search.
                e1.printStackTrace();
            }
        }

        JSONObject objToSend = new JSONObject();
        try {
            objToSend.put("item", itemId);
            objToSend.put("result", isFav);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        callFavoriteCallback(callback, webViewType, objToSend);
        sConsumeEvent = false;
    }

    protected void handleDeleteFavorite(final Bundle bundle) {
        sConsumeEvent = true;
        @SuppressWarnings("unchecked")
        Map<String, String> favTagMap = (Map<String, String>) bundle
                .getSerializable("FAV_TAG_MAP");
        final String itemId = favTagMap.get("item_id");
        final String callback = favTagMap.get("callback");
        final WebView webViewType = (WebView) bundle
                .getSerializable("webview_type");
        // The item is removed from its tag locally before the server request is sent.
        handleRemoveFavItemFromTag(bundle);
        // The URL is the base URL, the del_fav path, then net id, item id and uniqueId joined by
        // separators. For example, base + del_fav + "N1/42/U7".
        String url = ConfigurationManager.getBaseAppUrl(this)
                + getString(R.string.del_fav) + mNetID + File.separator
                + itemId + File.separator + uniqueId;
        HttpTask.HttpRequest httpRequest = new HttpTask.HttpRequest();
        httpRequest.url = url;
        httpRequest.method = 1;
        HttpTask loginTask = new HttpTask(0,
                new HttpTask.HttpCallback() {
                    @Override
                    public void callback(int taskId,
                                         HttpTask.HttpResponse response) {
                        // Runs for every response and clears the favorite-call flag before the
                        // result is reported.
                        mIsFavoriteCall = false;
                        Message msg;
                        if (!FavoriteHtmlJsonManager.getInstance(GarlalixCruzActivity.this)
                                .isFavoriteCacheExists()) {
                            msg = createMessageObject(itemId, callback, webViewType, "del_fav");
                            mHandler.sendMessage(msg);
                        } else {
                            updateDelFavoriteToCache(
                                    itemId, callback,
                                    webViewType);
                        }

                    }
                }, null, mHandler, this);
        // Runs on the thread pool, so it does not wait behind other AsyncTasks.
        loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, httpRequest);
    }
}
