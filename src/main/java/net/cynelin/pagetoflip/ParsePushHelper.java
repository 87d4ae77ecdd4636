/*
 * Turns push on or off by enabling or disabling the Parse push service and the GCM receiver
 * components through the package manager. On enabling, it also initializes Parse with the app id
 * and client key from manifest metadata and saves the current installation. The static block
 * creates the singleton only when the Parse class loads; otherwise sInstance stays null, every
 * static entry point does nothing and isPushEnabled returns false. The sync, enable and disable
 * paths all end in the three-argument setPushEnabledInternal, which alone records mIsPushEnabled.
 */
package net.cynelin.pagetoflip;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.parse.GcmBroadcastReceiver;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.PushService;

public class ParsePushHelper {
    private static final String META_PARSE_CLIENT_KEY = "net.cynelin.pagetoflip.PARSE_CLIENT_KEY";

    private static final String META_PARSE_APP_ID = "net.cynelin.pagetoflip.PARSE_APP_ID";

    /**
     * Held only in memory, so synchronizePushState has to rebuild it from the service's component
     * state on every start.
     */
    private boolean mIsPushEnabled;

    private static ParsePushHelper sInstance;

    static {
        try {
            Class.forName("com.parse.Parse");
            sInstance = new ParsePushHelper();
        } catch (ClassNotFoundException ignored) {
            Log.v("ParsePushHelper", "page2flip push disabled, because of missing Parse.jar");
        }
    }

    public static void synchronizePushState(Context context) {
        if (sInstance != null) {
            sInstance.synchronizePushStateInternal(context);
        }
    }

    public static void setPushEnabled(Context context, Class<? extends Activity> callbackActivity) {
        if (sInstance != null) {
            sInstance.setPushEnabledInternal(context, callbackActivity);
        }
    }

    public static void setPushDisabled(Context context) {
        if (sInstance != null) {
            sInstance.setPushDisabledInternal(context);
        }
    }

    public static boolean isPushEnabled() {
        return sInstance != null && sInstance.isPushEnabledInternal();
    }

    private ParsePushHelper() {
    }

    /**
     * Reapplies the enabled flag reported for the PushService entry, so the receiver and the Parse
     * setup match it. Any lookup failure turns push off, and a null package manager leaves
     * everything unchanged.
     */
    private void synchronizePushStateInternal(Context context) {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            ComponentName componentName = new ComponentName(context, PushService.class);
            try {
                ComponentInfo componentInfo = packageManager.getServiceInfo(componentName, 0);
                // Passes a null callback, so this path never sets a default push callback
                // activity.
                setPushEnabledInternal(context, componentInfo.enabled, null);
            } catch (Throwable t) {
                setPushEnabledInternal(context, false, null);
            }
        }
    }

    private void setPushEnabledInternal(Context context, Class<? extends Activity> callbackActivity) {
        setPushEnabledInternal(context, true, callbackActivity);
    }

    private void setPushDisabledInternal(Context context) {
        setPushEnabledInternal(context, false, null);
    }

    private boolean isPushEnabledInternal() {
        return mIsPushEnabled;
    }

    private void setPushEnabledInternal(Context context, boolean enable, Class<? extends Activity> callbackActivity) {
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                // Without manifest metadata it returns before touching any component, and
                // mIsPushEnabled keeps its previous value.
                if (applicationInfo == null || applicationInfo.metaData == null) {
                    return;
                }
                int state = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

                // Activate/Deactivate Parse Service
                ComponentName component = new ComponentName(context, PushService.class);
                // DONT_KILL_APP keeps the running process alive while the component state changes.
                packageManager.setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP);

                // Activate/Deactivate GCM Receiver
                component = new ComponentName(context, GcmBroadcastReceiver.class);
                packageManager.setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP);

                if (enable) {
                    String parseAppId = applicationInfo.metaData.getString(META_PARSE_APP_ID);
                    String parseClientKey = applicationInfo.metaData.getString(META_PARSE_CLIENT_KEY);
                    // If either key is missing, the components are still enabled and
                    // mIsPushEnabled still becomes true, but Parse is not initialized.
                    if (!TextUtils.isEmpty(parseAppId) && !TextUtils.isEmpty(parseClientKey)) {
                        Parse.initialize(context, parseAppId, parseClientKey);
                        if (callbackActivity != null) {
                            PushService.setDefaultPushCallback(context, callbackActivity);
                        }
                        ParseInstallation.getCurrentInstallation().saveInBackground();
                    }
                }
                mIsPushEnabled = enable;
            }
        } catch (Throwable throwable) {
            // Any failure records push as off, even if one or both components had already been
            // switched.
            mIsPushEnabled = false;
        }
    }
}
