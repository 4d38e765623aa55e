/*
 * Stand-in for the in-app billing helper's Inventory (com.android.vending.billing.util), which no
 * registry serves. Here it holds the product details and owned purchases by SKU; the stand-in
 * IabHelper fills only the details, so no purchase is ever owned.
 */
package com.android.vending.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    Inventory() {
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
