package net.cynelin.pagetoflip.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Gets the pushes whose action asks for a sync and queues one. The push's extras (its payload in
 * com.parse.Data) ride along to the SYNC_FINISHED broadcast, where SyncFinishedReceiver makes
 * them a notification.
 */
public class SyncPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SyncTaskQueue.getInstance().add(SyncTask.newInstance(intent.getExtras()), context);
    }
}
