package com.parse;

import android.content.Context;

/**
 * Stands in for the Parse push library's entry point. There is no push server here, so it only
 * keeps the keys it was given.
 */
public class Parse {
    static String sApplicationId;
    static String sClientKey;

    public static void initialize(Context context, String applicationId, String clientKey) {
        sApplicationId = applicationId;
        sClientKey = clientKey;
    }
}
