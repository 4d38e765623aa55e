/*
 * Stand-in for the in-app billing helper IabHelper (com.android.vending.billing.util), which no
 * registry serves. No Play billing service is reached here: set-up succeeds, an inventory query
 * answers the requested SKUs' details (a title and a price per SKU) with no purchase, and a purchase
 * flow ends without a purchase (user cancelled). Every answer is posted on the main looper.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final String ITEM_TYPE_INAPP = "inapp";
    static final String STAND_IN_PRICE = "$0.99";

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The public key would check the store's signatures; this stand-in gets no signed data.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        if (querySkuDetails && moreSkus != null) {
            try {
                for (String sku : moreSkus) {
                    JSONObject details = new JSONObject();
                    details.put("productId", sku);
                    details.put("type", ITEM_TYPE_INAPP);
                    details.put("price", STAND_IN_PRICE);
                    details.put("title", sku);
                    details.put("description", sku);
                    inventory.mSkuMap.put(sku, new SkuDetails(details.toString()));
                }
            } catch (JSONException e) {
                result = new IabResult(-1, "Error building product details.");
            }
        }
        final IabResult queryResult = result;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(queryResult, inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        endPurchaseUnpaid(listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        endPurchaseUnpaid(listener);
    }

    /**
     * No purchase screen is started by this stand-in, so no activity result is ever its own.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * No billing service is bound by this stand-in, so there is nothing to release.
     */
    public void dispose() {
    }

    private void endPurchaseUnpaid(final OnIabPurchaseFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(
                        new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
            }
        });
    }
}
