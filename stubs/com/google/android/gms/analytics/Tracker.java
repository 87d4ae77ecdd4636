package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Google Analytics tracker: logs each hit under the tag "GoogleAnalytics", with
 * the screen name it was sent from, unless the app opted out.
 */
public class Tracker {
    private final GoogleAnalytics mAnalytics;
    private final String mTrackingId;
    private String mScreenName;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        mTrackingId = trackingId;
    }

    public void setAnonymizeIp(boolean anonymize) {
    }

    public void setAppName(String appName) {
    }

    public void setSessionTimeout(long sessionTimeout) {
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        if (!mAnalytics.getAppOptOut())
            Log.i("GoogleAnalytics", mTrackingId + " screen=" + mScreenName + " " + hit);
    }
}
