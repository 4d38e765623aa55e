/*
 * Registers a device account, launches the app and reads product details and receipts through
 * appsurl links answered by StartApp.ask. It checks that a purchase which ends unpaid tells the
 * page nothing. It checks that the in-app billing link leaves the current frame and source URL
 * alone. It then swaps the activity's private billing helper for one that reports every purchase
 * as paid at once, and checks the order reaches the page and the receipts. The swap must come
 * after launch, so that the activity's own billing set-up does not replace it.
 */
package com.garlalix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.host.StartApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Billing set-up from the user settings, product details, receipts and the purchase flow. */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {

    private static final String ISSUE = "com.garlalix.sample.issue";

    @Test
    public void productsReceiptsAndPurchaseFlow() throws Exception {
        // Added before launch, so the account already exists when the activity sets up billing
        // from the user settings.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("reader@example.com", "com.google"));
        GarlalixCruzActivity activity = (GarlalixCruzActivity) StartApp.launch();
        assertTrue(StartApp.waitFor(() -> StartApp.pageShown(activity)));
        WebView page = StartApp.currentPage(activity);
        WebViewClient client = shadowOf(page).getWebViewClient();

        // both products of the settings' inAppPurchase entry, none owned
        JSONArray products = new JSONArray(StartApp.ask(page, "purchase/products?callback=products"));
        assertEquals(2, products.length());
        assertEquals(ISSUE, products.getJSONObject(0).getString("productId"));
        // A purchaseState of -1 marks a product not owned; with nothing owned, receipts answers an
        // empty string.
        assertEquals(-1, products.getJSONObject(0).getInt("purchaseState"));
        assertEquals("", StartApp.ask(page, "purchase/receipts?callback=receipts"));
        // the stand-in's purchase flow ends unpaid: the page is told nothing
        int from = StartApp.given(page);
        // true means the app handled the link and the web view does not load it.
        assertTrue(client.shouldOverrideUrlLoading(page, "http://appsurl/purchase?id=" + ISSUE + "&callback=unpaid"));
        // Runs the tasks posted to the main thread, so any callback would already be recorded
        // before since() is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(StartApp.since(page, from).stream().noneMatch(u -> u.contains("unpaid(")));

        // the in-app billing link is handled, not loaded in the page, and answers the products' details
        Object frame = activity.mCurrentFrame;
        String source = activity.mSourceUrl;
        assertEquals(2, new JSONObject(StartApp.ask(page, "inAppBilling?type=info&callback=info")).getJSONArray("skuIdInfo").length());
        // The frame is compared by identity: the link must neither replace the frame object nor
        // change the source URL.
        assertTrue(frame == activity.mCurrentFrame && source.equals(activity.mSourceUrl));

        // the test makes the store answer paid
        List<String> skus = new ArrayList<>();
        // mHelper is private, so it is replaced by reflection after launch.
        Field helper = GarlalixCruzActivity.class.getDeclaredField("mHelper");
        helper.setAccessible(true);
        // The subclass finishes synchronously, inside launchPurchaseFlow, so the answer reaches
        // the page before ask returns.
        helper.set(activity, new IabHelper(activity, "key") {
            @Override
            public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                    OnIabPurchaseFinishedListener listener, String extraData) {
                skus.add(sku);
                try {
                    // The purchase JSON carries purchaseState 0 and orderId o1. Building a
                    // Purchase can throw, so the exception is rethrown as an AssertionError to
                    // fail the test.
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "ok"),
                            new Purchase(ITEM_TYPE_INAPP, "{\"orderId\":\"o1\",\"productId\":\"" + sku
                                    + "\",\"purchaseTime\":5,\"purchaseState\":0}"));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        // an id the settings do not list starts no purchase
        assertTrue(client.shouldOverrideUrlLoading(page, "http://appsurl/purchase?id=com.garlalix.unknown&callback=p"));
        JSONArray bought = new JSONArray(StartApp.ask(page, "inAppBilling?type=purchase&skuId=" + ISSUE + "&callback=bought"));
        // Only ISSUE was recorded, which proves the unknown id never reached launchPurchaseFlow.
        assertEquals(List.of(ISSUE), skus);
        assertEquals("o1", bought.getJSONObject(0).getString("orderId"));
        JSONArray receipts = new JSONArray(StartApp.ask(page, "purchase/receipts?callback=owned"));
        // The paid product now shows up in the receipts.
        assertEquals(ISSUE, receipts.getJSONObject(0).getString("productId"));
    }
}
