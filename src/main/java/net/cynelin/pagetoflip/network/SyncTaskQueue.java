/*
 * Process-wide in-memory queue of sync tasks that also remembers the last sync error. Every add
 * also starts SyncTaskService, because the one-argument add is refused. onError stores the error
 * and notifies the listener, and onSuccess clears it.
 */
package net.cynelin.pagetoflip.network;

import android.content.Context;
import android.content.Intent;

import com.squareup.tape.InMemoryObjectQueue;
import com.squareup.tape.ObjectQueue;
import com.squareup.tape.TaskQueue;

public class SyncTaskQueue extends TaskQueue<SyncTask> {
    private static SyncTaskQueue sInstance;
    private OnErrorSyncListener mOnErrorSyncListener;
    private Throwable mThrowable;

    public static SyncTaskQueue getInstance() {
        // Created on first use. Tasks live only in memory, so they are lost when the process ends.
        if (sInstance == null)
            sInstance = new SyncTaskQueue(new InMemoryObjectQueue<SyncTask>());
        return sInstance;
    }

    public static void startWith(final Context context) {
        context.startService(new Intent(context, SyncTaskService.class));
    }

    private SyncTaskQueue(ObjectQueue<SyncTask> delegate) {
        super(delegate);
    }

    public void add(SyncTask entry, Context context) {
        super.add(entry);
        startWith(context);
    }

    @Override
    public void add(SyncTask entry) {
        throw new UnsupportedOperationException("Use add(SyncTask, Context) instead");
    }

    public void onSuccess() {
        mThrowable = null;
    }

    public void onError(Throwable t) {
        mThrowable = t;
        if (mOnErrorSyncListener != null)
            mOnErrorSyncListener.onError(t);
    }

    public void setOnErrorSyncListener(OnErrorSyncListener onErrorSyncListener) {
        mOnErrorSyncListener = onErrorSyncListener;
        // Example: onError(e) with no listener set, then setOnErrorSyncListener(l), calls
        // l.onError(e) at once. Had onSuccess come in between, l would hear nothing.
        if (mThrowable != null && onErrorSyncListener != null)
            onErrorSyncListener.onError(mThrowable);
    }

    public interface OnErrorSyncListener {
        void onError(Throwable throwable);
    }
}
