package net.cynelin.pagetoflip.content.xml;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs the queued XML loading tasks one after another and stops when the queue is empty.
 */
public class XmlLoadingService extends Service implements XmlLoadingTask.Callback {
    private XmlLoadingQueue mQueue;
    private boolean mRunning;

    @Override
    public void onCreate() {
        super.onCreate();
        mQueue = XmlLoadingQueue.getInstance();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        executeNext();
        return START_STICKY;
    }

    /**
     * Tasks are added from sync threads under the class lock of XmlLoadingQueue, so the queue is
     * read under the same lock.
     */
    private void executeNext() {
        synchronized (XmlLoadingQueue.class) {
            if (!mRunning) {
                XmlLoadingTask task = mQueue.peek();
                if (task != null) {
                    mRunning = true;
                    task.execute(this);
                } else {
                    stopSelf();
                }
            }
        }
    }

    @Override
    public void onLoaded() {
        synchronized (XmlLoadingQueue.class) {
            mRunning = false;
            mQueue.remove();
        }
        executeNext();
    }
}
