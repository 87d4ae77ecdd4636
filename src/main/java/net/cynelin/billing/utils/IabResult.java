/*
 * Wraps a raw billing response code so that listeners can test it for success, and so that it
 * reads as a number in the log messages.
 */
package net.cynelin.billing.utils;

/**
 * The response code of a billing request; 0 is success.
 */
public class IabResult {
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    private final int mResponse;

    IabResult(int response) {
        mResponse = response;
    }

    public boolean isSuccess() {
        return mResponse == BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "IabResult " + mResponse;
    }
}
