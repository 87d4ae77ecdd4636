/*
 * Started service that runs the login tasks of LoginTaskQueue one at a time. executeNext peeks at
 * the head, mRunning keeps a second start from running another task while one is in flight, and an
 * empty queue stops the service. Callbacks arrive on the task's worker thread, so the methods that
 * touch mRunning and the queue are synchronized.
 */
package net.cynelin.pagetoflip.network;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.net.HttpURLConnection;

public class LoginTaskService extends Service implements LoginTask.Callbacks {

    private LoginTaskQueue mQueue;

    private SharedPreferences mPrefs;

    private boolean mRunning;

    @Override
    public void onCreate() {
        super.onCreate();
        mQueue = LoginTaskQueue.getInstance();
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

    private synchronized void executeNext() {
        if (!mRunning) {
            LoginTask task = mQueue.peek();
            if (task != null) {
                mRunning = true;
                task.execute(this);
            } else {
                stopSelf();
            }
        }
    }

    @Override
    public synchronized void onSuccess(String accessToken) {
        // On success the token is stored and added as a header field, and a new SyncTask is
        // queued, which also starts the sync service.
        mPrefs.edit().putString(LoginTask.PREF_KEY_ACCESS_TOKEN, accessToken).commit();
        HeaderProvider.addHeaderField("X-AccessCode", accessToken);
        // mRunning is cleared and the head removed before executeNext; otherwise it would skip the
        // next task or run the same one again.
        mRunning = false;
        mQueue.remove();
        executeNext();
        mQueue.onSuccess();
        SyncTaskQueue.getInstance().add(SyncTask.newInstance(), this);
    }

    @Override
    public synchronized void onError(Throwable t) {
        mRunning = false;
        Log.e("LoginTaskService", "onError", t);
        // An HTTP error drops the task, after clearing the saved login on 403. Any other failure
        // leaves the task at the head, so the next start command runs it again.
        if (t instanceof HttpResponseException) {
            if (((HttpResponseException) t).getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN)
                mPrefs.edit().remove(LoginTask.PREF_KEY_LOGIN).commit();
            mQueue.remove();
            executeNext();
        }
        else {
            ConnectivityChangedReceiver.enable(this);
        }
        mQueue.onError();
    }
}
