/*
 * Started service that runs the queued sync tasks one at a time and publishes the results. A
 * successful body is written through DocumentHelper.update and announced with an ordered
 * ACTION_SYNC_FINISHED broadcast that carries the counts. A 401 answer queues a new login, whose
 * success in LoginTaskService queues a fresh sync.
 */
package net.cynelin.pagetoflip.network;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.net.HttpURLConnection;

import net.cynelin.pagetoflip.content.DocumentHelper;

public class SyncTaskService extends Service implements SyncTask.Callbacks {
    public static final String ACTION_SYNC_FINISHED = "net.cynelin.pagetoflip.SYNC_FINISHED";
    public static final String EXTRA_NUM_NEW = "net.wissenwserft.pagetoflip.EXTRA_NUM_NEW";
    public static final String EXTRA_NUM_UPDATED = "net.wissenwserft.pagetoflip.EXTRA_NUM_UPDATED";
    private SyncTaskQueue mQueue;

    private boolean mRunning;

    private SharedPreferences mPrefs;

    @Override
    public void onCreate() {
        super.onCreate();
        mQueue = SyncTaskQueue.getInstance();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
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

    private void executeNext() {
        if (!mRunning) {
            SyncTask task = mQueue.peek();
            if (task != null) {
                mRunning = true;
                task.execute(this);
            } else {
                stopSelf();
            }
        }
    }

    @Override
    public void onSuccess(String json, Bundle extras) {
        mQueue.onSuccess();
        // Index 0 of the result is read as the count of updated documents and index 1 as the count
        // of new ones.
        int[] rc = DocumentHelper.update(this, json);
        int numUpdates = rc[0];
        int numNews = rc[1];

        Log.i("SyncTaskService", "Updated documents");

        Intent syncFinished = new Intent(ACTION_SYNC_FINISHED);
        // replaceExtras copies the task's extras first, so the two counts put after it win over
        // any keys with the same names.
        if (extras != null)
            syncFinished.replaceExtras(extras);
        syncFinished.putExtra(EXTRA_NUM_UPDATED, numUpdates);
        syncFinished.putExtra(EXTRA_NUM_NEW, numNews);
        sendOrderedBroadcast(syncFinished, null);
        // mRunning is cleared and the head removed before executeNext, so the next queued task
        // starts or the service stops.
        mRunning = false;
        mQueue.remove();
        executeNext();
    }

    @Override
    public void onError(Throwable t) {
        mRunning = false;
        // A 401 clears the stored token and queues a login built from the saved credentials
        // without reporting an error, while other HTTP codes are reported. Either way the task is
        // dropped. Network failures keep the task at the head for the next start command.
        if (t instanceof HttpResponseException) {
            if (((HttpResponseException) t).getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                mPrefs.edit().remove(LoginTask.PREF_KEY_ACCESS_TOKEN).commit();
                LoginTaskQueue.getInstance().add(LoginTask.newInstance(this), this);
            }
            else
                mQueue.onError(t);

            mQueue.remove();
        }
        else {
            ConnectivityChangedReceiver.enable(this);
            mQueue.onError(t);
        }
    }
}
