package com.parse;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stands in for Parse's push service, which keeps the connection to the push server. There is no
 * push server here: the service does nothing, and the default callback activity is only kept.
 */
public class PushService extends Service {
    static Class<? extends Activity> sDefaultPushCallback;

    public static void setDefaultPushCallback(Context context, Class<? extends Activity> callbackActivity) {
        sDefaultPushCallback = callbackActivity;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
