package net.cynelin.billing.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store describes it, with its price formatted for the user.
 */
public class SkuDetails {
    final String mSku;
    private final String mPrice;

    SkuDetails(String json) throws JSONException {
        JSONObject details = new JSONObject(json);
        mSku = details.getString("productId");
        mPrice = details.getString("price");
    }

    public String getPrice() {
        return mPrice;
    }
}
