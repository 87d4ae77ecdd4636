package com.crashlytics.android;

import android.content.Context;

/**
 * Stand-in for the Crashlytics crash reporter: a crash reporting service cannot be had here, so
 * starting it does nothing and crashes go to the log as usual.
 */
public class Crashlytics {

    public static void start(Context context) {
    }
}
