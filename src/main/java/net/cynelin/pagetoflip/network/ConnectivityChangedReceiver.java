package net.cynelin.pagetoflip.network;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Waits for the network after a sync or login failed for want of one, then runs the queued tasks
 * again. It is off in the manifest and switched on only while tasks wait.
 */
public class ConnectivityChangedReceiver extends BroadcastReceiver {

    public static void enable(Context context) {
        setEnabled(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    private static void setEnabled(Context context, int state) {
        ComponentName component = new ComponentName(context, ConnectivityChangedReceiver.class);
        context.getPackageManager().setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectionHandler.isOnline(context)) {
            setEnabled(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
            SyncTaskQueue.startWith(context);
            LoginTaskQueue.startWith(context);
        }
    }
}
