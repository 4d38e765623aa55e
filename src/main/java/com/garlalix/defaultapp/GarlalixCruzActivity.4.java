package com.garlalix.defaultapp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.android.vending.billing.util.IabHelper;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.dto.SectionSetting;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.ToolbarSetting;
import com.garlalix.defaultapp.dto.WebviewDto;
import com.garlalix.defaultapp.io.FavoriteHtmlJsonManager;
import com.garlalix.defaultapp.io.TimeStampChecker;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.net.HttpFailureParams;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.AlbumsActivity;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.ui.PagerFragment;
import com.garlalix.defaultapp.ui.ShareHelper;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.google.gson.Gson;
import java.io.File;
import java.util.Map;
import java.util.Set;
import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

@SuppressLint("NewApi")
public class GarlalixCruzActivity extends BaseActivity implements Constants.HandlerConstants, Constants.BundleKeys,
        View.OnClickListener, Constants.JsonFileWritingState, Constants.IntentFilterKeys {

    public static String mNetID, uniqueId = null;
    private static final String TAG = GarlalixCruzActivity.class.getSimpleName();
    public String mTemplateType = null;
    private boolean mShouldAnimate = false;
    public static boolean mBackPressed;
    private String mPageName;
    public PagerWebView mLefteMenu = null;
    public PagerFragment mPagerFragment;
    private boolean mIsFavoriteCall;

    public int mGalleryInitialBackStackCount;


    public static boolean mShouldDisplayDialog = true;
    private Bundle currentHandlerMsgBundle;
    IabHelper mHelper;
    JSONArray mSkuDetailsInfo = new JSONArray();
    public static boolean sConsumeEvent = true;
    String mSkuIdForItem = null;
    private String mInAppRequestInfoCallback = null;
    private String mInAppProcessPurchaseCallback = null;
    private boolean mIsDownloadTimestampCalled = false;
    String mReceiptsCallback;


    public void updateDelFavoriteToCache(String itemId, String callback, WebView webView) {
        JSONArray array = FavoriteHtmlJsonManager.getInstance(this).getmJsonData();
        int length = array == null ? 0 : array.length();
        boolean isDeleted = false;
        for (int i = 0; i < length; i++) {
            try {
                Set<String> keys = array.getJSONObject(i).keySet();
                for (String key : keys) {
                    if (key.equalsIgnoreCase("item_id")) {
                        String tempValue = array.getJSONObject(i).getString(key);
                        if (tempValue.equalsIgnoreCase(itemId)) {
                            array.remove(i);
                            isDeleted = true;
                            Log.d(TAG, "is id : " + isDeleted);
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONObject responseObj = new JSONObject();
        try {
            responseObj.put("item", itemId);
            responseObj.put("result", isDeleted);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callFavoriteCallback(callback, webView, responseObj);
        FavoriteHtmlJsonManager.getInstance(this).setmJsonData(array);
        FavoriteHtmlJsonManager.getInstance(this).saveFavJsondata();
        sConsumeEvent = false;
    }

    public void callFavoriteCallback(String callback, WebView webView, JSONObject responseObj) {
        String favoriteCbJs = getString(R.string.js_fav_cb, callback, responseObj.toString());
        Log.d(TAG, "js : " + favoriteCbJs);
        Utility.executejavaScript(favoriteCbJs, webView, this);
    }

    protected void handleAddFavorite(Bundle bundle) {
        sConsumeEvent = true;
        Map<String, String> dataMap = (Map<String, String>)bundle.getSerializable("FAV_TAG_MAP");
        WebView webView = (WebView)bundle.getSerializable("webview_type");
        final String callback = dataMap.get("callback");
        String[] ids = dataMap.get("item_id").split(",");
        for(int i=0;i<ids.length; i++) {
            final String itemId = ids[i];
            boolean isExists = FavoriteHtmlJsonManager.getInstance(this).isFavoriteExists(itemId);
            if (isExists) {
                Log.v("123456", "this article already exists in favorites");
                if (i == ids.length-1) {
                    sConsumeEvent = false;
                }
            } else {
                final WebView tag = webView;
                String serverUrl = ConfigurationManager.getBaseAppUrl(this)+getString(R.string.add_fav) + mNetID + File.separator + itemId +File.separator + uniqueId;
                HttpTask.HttpRequest request = new HttpTask.HttpRequest();
                request.url = serverUrl;
                request.method = 1;
                HttpTask<Object> getGPS = new HttpTask<Object>(0, new HttpTask.HttpCallback<Object>() {

                    @Override
                    public void callback(int reqCode, HttpTask.HttpResponse rsp) {
                        mIsFavoriteCall = false;
                        addFavoriteToLocalCache(itemId, callback, tag);
                    }
                }, null, mHandler, this);
                getGPS.setFailureParams(getFavoriteFailureParams(itemId, callback, tag));
                getGPS.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, request);
            }
        }

    }

    private void addFavoriteToLocalCache(String itemId, String callback, WebView tag) {
        mIsFavoriteCall = false;
        if(!FavoriteHtmlJsonManager.getInstance(this).isFavoriteCacheExists()) {
            Message msg = createMessageObject(itemId, callback, tag, "add_fav");
            mHandler.sendMessage(msg);

        }else {
            updateAddFavoriteToCache(itemId, callback, tag);
        }
    }

    private HttpFailureParams getFavoriteFailureParams(final String itemId, final String callback, final WebView webview) {
        HttpFailureParams failureParams = new HttpFailureParams();
        failureParams.setCancelOnWaitTimeout(true);
        failureParams.setTotalTimeout(5000);
        failureParams.setForceInitTimer(true);
        failureParams.setWaitCallback(new HttpFailureParams.HttpFailureCallback() {
            @Override
            public void callback(HttpTask.HttpResponse response, long waitTime) {
                addFavoriteToLocalCache(itemId, callback, webview);
            }
        });
        return failureParams;
    }

    protected void startPurchaseFlow(Bundle bundle) {
        Map<String, String> dataMap = (Map<String, String>)bundle.getSerializable("purchase");
        mSkuIdForItem = dataMap.get("id");
        mInAppProcessPurchaseCallback = dataMap.get("callback");
        String type = getSKUPurchaseType(mSkuIdForItem);
        if (type == null) {
            Log.d(TAG, "Unable to proceed as purchase type could not be identified.");
        } else {
            if (type.equals("subs")) {
                launchSubscriptionPurchaseFlow();
            } else if (type.equals("inapp")) {
                launchIndividualItemPurchaseFlow();
            }
        }
    }

    protected void sendPurchaseReciepts(Bundle bundle) {
        Map<String, String> dataMap = (Map<String, String>)bundle.getSerializable("purchase_receitps");
        final String callback = dataMap.get("callback");
        mReceiptsCallback = callback;
        String purchaseDetails = null;
        JSONArray ownedPurchaseDetails = getOwnedItemReceipt();
        if (ownedPurchaseDetails.length() > 0) {
            purchaseDetails = ownedPurchaseDetails.toString();
        }else {
            purchaseDetails = "";
        }
        String cb = getString(R.string.js_purchase_receipt_cb, callback, purchaseDetails);
        Log.d(TAG, "Purchase details : " + cb);
        mPagerFragment.loadTheUrlInRightPane(cb);
    }

    private JSONArray getOwnedItemReceipt() {
        JSONArray returnArray = new JSONArray();
        try {
            for(int i=0; i< mSkuDetailsInfo.length(); i++) {
                int purchaseState = mSkuDetailsInfo.getJSONObject(i).getInt("purchaseState");
                if (purchaseState == 0) {
                    returnArray.put(mSkuDetailsInfo.getJSONObject(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return returnArray;
    }

    public void updateAddFavoriteToCache(String itemId, final String callback, final WebView tag) {
        try {
            JSONObject jobject = null;
            WebviewDto dto = (WebviewDto) mPagerFragment.getMainWebView().getTag(R.string.json_data);
            if (mTemplateType.equalsIgnoreCase("article")) {

                Template t = TemplateManager.getInstance(this).getTemplateBy(
                        mPagerFragment.mTemplateType, mPagerFragment.mPageName);
                if (t != null && t.setting != null && t.setting.isPaging) {
                    jobject = (JSONObject) dto.jsonArray.getJSONObject(0);
                } else if (dto != null && dto.jsonData != null) {
                    jobject = getJsonDataOfItem(itemId, dto.jsonArray);
                }

            } else if (mTemplateType.equalsIgnoreCase("articles")) {
                jobject = getJsonDataOfItem(itemId, dto.jsonArray);
            } else if (mTemplateType.equalsIgnoreCase("categories")) {
                jobject = getJsonDataOfItemInCategory(itemId, dto.jsonArray);
            }
            if (jobject == null) {
                try {
                    HttpTask.HttpRequest favReq = FavoriteHtmlJsonManager.getInstance(this)
                            .ConstructFavoriteReqUrl();
                    HttpTask<Object> addToFav = new HttpTask<Object>(0x0, new HttpTask.HttpCallback<Object>() {

                        @Override
                        public void callback(int MODE, HttpTask.HttpResponse mResponse) {

                            try {
                                FavoriteHtmlJsonManager.getInstance(GarlalixCruzActivity.this)
                                        .persistFavorites(mResponse);
                                callAddFavoriteWebviewCallback(itemId, callback, tag, true);
                            } catch (Exception e) {
                                callAddFavoriteWebviewCallback(itemId, callback, tag, false);
                                e.printStackTrace();
                            }
                        }
                    }, null, new Handler(), this);
                    addToFav.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, favReq);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                addJsonToFavoriteCache(itemId, callback, tag, jobject);
            }
        } catch (JSONException e) {
            callAddFavoriteWebviewCallback(itemId, callback, tag, false);
            e.printStackTrace();
        }
    }

    private void callAddFavoriteWebviewCallback(String itemId, String callback, WebView tag, boolean success) {
        JSONObject responseObj = new JSONObject();
        try {
            responseObj.put("item", itemId);
            responseObj.put("result", true);
            if (currentHandlerMsgBundle != null && currentHandlerMsgBundle.containsKey("FAV_TAG_MAP")) {
                Map<String, String> dataMap = (Map<String, String>) currentHandlerMsgBundle.getSerializable("FAV_TAG_MAP");
                responseObj.put("tag", dataMap.get("tag"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callFavoriteCallback(callback, tag, responseObj);
        sConsumeEvent = false;
    }

    private void addJsonToFavoriteCache(String itemId, String callback,
            WebView tag, JSONObject obj) {
        if (FavoriteHtmlJsonManager.getInstance(GarlalixCruzActivity.this).getmJsonData() != null) {
            FavoriteHtmlJsonManager.getInstance(GarlalixCruzActivity.this).getmJsonData()
                    .put(obj);
        }
        FavoriteHtmlJsonManager.getInstance(GarlalixCruzActivity.this).saveFavJsondata();
        callAddFavoriteWebviewCallback(itemId, callback, tag, true);
    }

    private JSONObject getJsonDataOfItem(String itemId, JSONArray array) {
        int length = array.length();
        JSONObject obj = null;
        for (int i = 0; i < length; i++) {
            try {

                String id = array.getJSONObject(i).getString("item_id");
                if (id.equalsIgnoreCase(itemId)) {
                    obj = array.getJSONObject(i);
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return obj;
    }

    private JSONObject getJsonDataOfItemInCategory(String itemId,
            JSONArray array) {
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject catObj = array.getJSONObject(i);
                    String catId = catObj.get("cid").toString();
                    JSONArray jCatItemsArray = catObj.getJSONArray(catId);
                    for (int j = 0; j < jCatItemsArray.length(); j++) {
                        JSONObject obj = jCatItemsArray.getJSONObject(j);
                        String id = obj.getString("item_id");
                        if (id.equalsIgnoreCase(itemId)) {
                            return obj;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    private void startInAppBillingInfoFlow(Bundle bundle) {
        Map<String, String> dataMap = (Map<String, String>)bundle.get("in_app_billing");
        mInAppRequestInfoCallback = dataMap.get("callback");
        JSONObject skuIdInfo = new JSONObject();
        try {
            skuIdInfo.put("skuIdInfo", mSkuDetailsInfo);
            Log.d(TAG, skuIdInfo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void startInAppBillingPurchaseFlow(Bundle bundle) {
        Map<String, String> dataMap = (Map<String, String>)bundle.get("in_app_billing");
        mSkuIdForItem = dataMap.get("skuId");
        mInAppProcessPurchaseCallback = dataMap.get("callback");
        String type = getSKUPurchaseType(mSkuIdForItem);
        if (type == null) {
            Log.d(TAG, "Unable to proceed as purchase type could not be identified.");
        } else {
            if (type.equals("subs")) {
                launchSubscriptionPurchaseFlow();
            } else if (type.equals("inapp")) {
                launchIndividualItemPurchaseFlow();
            }
        }
    }

    private String getSKUPurchaseType(String skuForItem) {
        String returnValue = null;
        int availableSkus = mSkuDetailsInfo.length();
        for (int i = 0; i < availableSkus; i ++) {
            JSONObject skuObj;
            try {
                skuObj = mSkuDetailsInfo.getJSONObject(i);
                String productId = skuObj.getString("productId");
                if (productId.equals(skuForItem)) {
                    returnValue = skuObj.getString("type");
                    Log.d(TAG, "Purchase type is: "+returnValue);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return returnValue;
    }

    private void launchSubscriptionPurchaseFlow() {
        String payload = "";
        Log.d(TAG, "Launching purchase flow for: "+mSkuIdForItem);
        mHelper.launchSubscriptionPurchaseFlow(this, mSkuIdForItem, 10001,
                mPurchaseFinishedListener, payload);
    }

    private void launchIndividualItemPurchaseFlow() {
        String payload = "";
        Log.d(TAG, "Launching purchase flow for: "+mSkuIdForItem);
        mHelper.launchPurchaseFlow(this, mSkuIdForItem, 10001,
                mPurchaseFinishedListener, payload);
    }

    public void doType2Refresh() {
        Log.d("CATSTORE", "Making type 2 refresh");
        mIsDownloadTimestampCalled = false;
        TimeStampChecker mTimeStampChecker = TimeStampChecker.instance(this);
        JSONArray mUpdatedJsonArray = mTimeStampChecker.getUpdatedJsonArray();
        if(mUpdatedJsonArray!=null)
            Log.d("REFRESHED","From doType2Refresh mUpdatedJsonArray length :"+mUpdatedJsonArray.length());
        else
            Log.d("REFRESHED","From doType2Refresh mUpdatedJsonArray is null");
        try {
            JSONObject refreshTabsObject = new JSONObject();
            refreshTabsObject.put("tab3","");
            refreshTabsObject.put("tab4", "");
            refreshTabsObject.put("tab5", "");
            refreshTabsObject.put("tab2", "");

            for (int jsonNumber = 0; mUpdatedJsonArray != null && jsonNumber < mUpdatedJsonArray.length(); jsonNumber++) {
                JSONObject jsonObject = mUpdatedJsonArray.getJSONObject(jsonNumber);

                if(jsonObject.getInt("tab")== 3){
                    refreshTabsObject.put("tab3", "true");
                }else if(jsonObject.getInt("tab")== 4){
                    refreshTabsObject.put("tab4", "true");
                }else if(jsonObject.getInt("tab")== 5){
                    refreshTabsObject.put("tab5", "true");
                    refreshTabsObject.put(jsonObject.get("category_id").toString(), "true");
                }
                else if(jsonObject.getInt("tab")== 2){
                    refreshTabsObject.put("tab2", "true");

                }
            }
            
            Log.d("REFRESHED","From doType2Refresh sending refreshTabsObject to template :"+refreshTabsObject);
            String url = getString(R.string.js_update, refreshTabsObject.toString());
            mPagerFragment.loadTheUrlInRightPane(url);
            sConsumeEvent = false;
            Utility.dissmissLoadingDialog();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        completePullDown();
        mPopUpWindowController.clear();
        
    }
    
    protected void handleUpdate(Bundle extras) {
        String regSetg = extras.getString("registerSettings");
        extras.getString("callback");

        if (regSetg.contains("sections")) {
            try {
                JSONArray array = new JSONArray(regSetg);
                JSONObject object = (JSONObject)array.get(0);
                Gson gson = new Gson();
                SectionSetting setting = gson.fromJson(object.toString(), SectionSetting.class);
                TemplateManager.getInstance(this).getSectionTemplate().sectionSetting = setting;
                updateSetionWebview();
            } catch (Exception e) {

            }
        } else if (regSetg.contains("toolbar")) {
            try {
                Gson gson = new Gson();
                JSONArray array = new JSONArray(regSetg);
                JSONObject object = (JSONObject)array.get(0);
                ToolbarSetting setting = gson.fromJson(object.toString(), ToolbarSetting.class);
                setting.jsonObject = object;
                String position = null;
                if (IS_TABLET) {
                    position = setting.tablet.position;
                } else {
                    position = setting.smartphone.position;
                }
                if (position.equalsIgnoreCase("top")) {
                    mTopWebviewController.upadateRegSetting(setting, position);
                } else if (position.equalsIgnoreCase("bottom")) {
                    mBottomWebviewController.upadateRegSetting(setting, position);
                }
            } catch (Exception e) {

            }
        }
    }

    private void updateSetionWebview() {
        RelativeLayout.LayoutParams params;
        String sectionWidth = extractSectionWidth();
        String sectionHeight = extractSectionHeight();
        if(!TextUtils.isEmpty(sectionWidth)) {
            int width = Integer.parseInt(sectionWidth);
            int height = Integer.parseInt(sectionHeight);
            if(width != -1) {
                width = Utility.convertPixToDp(width,this);
            }
            if (height != -1) {
                height = Utility.convertPixToDp(height,this);
            }
            params = new RelativeLayout.LayoutParams(width, height);
        } else {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        }
        mLefteMenu.setLayoutParams(params);
    }

    protected void callSetHash(Bundle msg) {
        String cb = msg.getString("callback");
        WebView showCommentsWebview = (WebView) msg.getSerializable("webview_type");
        if (TextUtils.isEmpty(cb)) {
            String setHash = getString(R.string.js_set_hash, msg.getString("gethash"));
            Log.d(TAG, "events : " + setHash);
            Utility.executejavaScript(setHash, showCommentsWebview, this);
        } else {
            String setHash = getString(R.string.js_gethash_cb, cb, msg.getString("gethash"));
            Log.d(TAG, "events : " + setHash);
            Utility.executejavaScript(setHash, showCommentsWebview, this);
        }
    }

    private void handleBackPressed() {
        if (mPagerFragment != null) {
            mPagerFragment.cancelTimers();
        }
        if (AlbumsActivity.getInstance() != null
                && AlbumsActivity.getInstance().getBackStackCount() == getSupportFragmentManager().getBackStackEntryCount() - 1) {

            Intent intent = new Intent(this, AlbumsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            getSupportFragmentManager().popBackStack();

        } else if (mGalleryInitialBackStackCount > 0 && AlbumsActivity.getInstance() == null) {
            mBackPressed = true;
            mShouldAnimate = false;
            // 1 = POP_BACK_STACK_INCLUSIVE
            getSupportFragmentManager().popBackStackImmediate(getSupportFragmentManager().getBackStackEntryAt(
                    mGalleryInitialBackStackCount).getName(), 1);
            mGalleryInitialBackStackCount = 0;
        } else {
            mBackPressed = true;
            animateBackStackPop();
            slideSectionAndToolbars();
            mShouldDisplayDialog = false;
        }
    }
    
    
    private void animateBackStackPop(){
        mShouldAnimate = true;
        switchFrames(true);
    }

    
    private void sendEmail(Bundle extras) {
        ShareHelper shrhelp = new ShareHelper();
        String socialMsg = extras.getString("url_from_webviewHelper");
        shrhelp.share(socialMsg, this);
    }

}
