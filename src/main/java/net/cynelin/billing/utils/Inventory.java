package net.cynelin.billing.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The store details of the products a query asked about.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuDetails = new HashMap<String, SkuDetails>();

    void add(SkuDetails skuDetails) {
        mSkuDetails.put(skuDetails.mSku, skuDetails);
    }

    /**
     * Null when the store does not know the product.
     */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuDetails.get(sku);
    }
}
