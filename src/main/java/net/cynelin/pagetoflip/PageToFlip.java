/*
 * Reads the API key from the app's manifest metadata and restores a saved access code as a request
 * header. It then queues an initial sync and checks whether the optional push helper class can be
 * loaded. The push methods forward to ParsePushHelper only when that check passed. Call init
 * first: sApiKey stays null and sParsePushHelperIncluded stays false until init has run.
 */
package net.cynelin.pagetoflip;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import net.cynelin.pagetoflip.network.HeaderProvider;
import net.cynelin.pagetoflip.network.SyncTask;
import net.cynelin.pagetoflip.network.SyncTaskQueue;

public class PageToFlip {
    public static final String SERVER = "http://distserver.example";

    private static final String META_API_KEY = "net.cynelin.pagetoflip.API_KEY";

    private static final String FAIL_MESSAGE = "page2flip API Key not found in manifest. Please make sure to add <meta-data android:name=\"net.cynelin.pagetoflip.API_KEY\" android:value=\"your-api-key\" /> to your manifest file.";

    private static String sApiKey;

    public static void init(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // A missing package manager returns quietly, leaving sApiKey unset and skipping the
            // header, the sync and push detection, with no exception.
            if (packageManager == null) {
                return;
            }
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo == null || applicationInfo.metaData == null) {
                // This throw is caught just below and rethrown with FAIL_MESSAGE, so every
                // metadata failure reports the same hint.
                throw new IllegalStateException();
            }
            sApiKey = applicationInfo.metaData.getString(META_API_KEY);
        } catch (Throwable t) {
            throw new IllegalStateException(FAIL_MESSAGE, t);
        }
        // A key that is missing and a key that is an empty string both fail here.
        if (TextUtils.isEmpty(sApiKey)) {
            throw new IllegalStateException(FAIL_MESSAGE);
        }
        // The header is added only when a non-empty token was stored under this preference key;
        // otherwise requests go out without X-AccessCode.
        String accessCode = PreferenceManager.getDefaultSharedPreferences(context).getString("net.cynelin.pagetoflip.ACCESS_TOKEN", null);
        if (!TextUtils.isEmpty(accessCode)) {
            HeaderProvider.addHeaderField("X-AccessCode", accessCode);
        }
        SyncTaskQueue.getInstance().add(SyncTask.newInstance(), context);
        // Push support is only available when the optional push module is on the classpath
        try {
            Class.forName("net.cynelin.pagetoflip.ParsePushHelper");
            sParsePushHelperIncluded = true;
        } catch (ClassNotFoundException ignored) {
            Log.w("PageToFlip", "Push disabled because of missing net.cynelin.pagetoflip.android:push-parse dependency");
            sParsePushHelperIncluded = false;
        }
        if (sParsePushHelperIncluded) {
            ParsePushHelper.synchronizePushState(context);
        }
    }

    public static String getApiKey() {
        return sApiKey;
    }

    /**
     * Stays false until init runs, and while it is false the push methods below do nothing and
     * isPushEnabled returns false.
     */
    private static boolean sParsePushHelperIncluded;

    public static void setPushEnabled(Context context, Class<? extends Activity> callbackActivity) {
        if (sParsePushHelperIncluded) {
            ParsePushHelper.setPushEnabled(context, callbackActivity);
        }
    }

    public static void setPushDisabled(Context context) {
        if (sParsePushHelperIncluded) {
            ParsePushHelper.setPushDisabled(context);
        }
    }

    public static boolean isPushEnabled() {
        // The short-circuit keeps ParsePushHelper from being touched when the push module was not
        // found.
        return sParsePushHelperIncluded && ParsePushHelper.isPushEnabled();
    }
}
