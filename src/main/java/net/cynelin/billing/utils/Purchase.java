package net.cynelin.billing.utils;

/**
 * A product the user owns, as the store signed it. The distribution server takes both as proof
 * of the purchase.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;

    Purchase(String originalJson, String signature) {
        mOriginalJson = originalJson;
        mSignature = signature;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
