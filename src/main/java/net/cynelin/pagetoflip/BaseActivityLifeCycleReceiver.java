package net.cynelin.pagetoflip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Base of receivers that follow the state of the app's screens: the browser and the reader report
 * each change with notifyChange, as the broadcast ACTION with the state (0 created, 1 started,
 * 2 stopped) under EXTRA_STATE.
 */
public abstract class BaseActivityLifeCycleReceiver extends BroadcastReceiver {
    public static final String ACTION = "net.cynelin.pagetoflip.ACTIVITY_LIFE_CYCLE";
    public static final String EXTRA_STATE = "state";

    public static void notifyChange(Context context, int state) {
        Intent intent = new Intent(ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_STATE, state);
        context.sendBroadcast(intent);
    }
}
