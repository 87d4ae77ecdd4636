/*
 * Exercises the sync service. A full sync from the test server must fill the documents content
 * provider and the enabled languages. A failing sync must reach the listener set on SyncTaskQueue:
 * first as a connection error that enables ConnectivityChangedReceiver, then as an HTTP 404. A
 * token the server rejects must be dropped and lead to a login and then a new sync. SyncTaskQueue
 * and LoginTaskQueue are reached through getInstance and outlive a test, so the tests remove the
 * listener and the task they leave behind.
 */
package net.cynelin.pagetoflip.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.net.ServerSocket;

import net.cynelin.pagetoflip.PageToFlip;
import net.cynelin.pagetoflip.TestServer;
import net.cynelin.pagetoflip.settings.LanguageSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// The plain Application: TestServer.sync runs the app's start steps itself, and a second start
// sync from CommagApplication would run beside it.
@Config(application = android.app.Application.class)
public class SyncTest {

    @Test
    public void syncStoresCatalogueAndLanguages() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestServer.sync(context);

        // Rows are sorted by _id, so positions follow the document ids.
        Cursor c = context.getContentResolver().query(Uri.parse("content://net.cynelin.pagetoflip.commag.documents/documents"),
                new String[]{"_id", "category_id", "purchase_id_server", "version_server", "web"}, null, null, "_id");
        assertEquals(6, c.getCount());
        // Position 3 is the fourth row, issue 104, the issue that DocumentDownloadTest shows needs
        // a login to download.
        c.moveToPosition(3);
        assertEquals(104, c.getLong(0));
        assertEquals(1, c.getInt(1));
        assertEquals("commag_issue_104", c.getString(2));
        c.moveToFirst();
        // Issue 101 has server version 2, the version DocumentDownloadTest expects on the client
        // after downloading it.
        assertEquals(2, c.getInt(3));
        assertEquals("http://dist.example/issue/101/mobile.html", c.getString(4));
        c.close();
        // Lists the children of category 1; the count must agree with the num_child_cat read
        // below.
        c = context.getContentResolver().query(Uri.parse("content://net.cynelin.pagetoflip.commag.documents/categories/1/categories"),
                new String[]{"_id", "title"}, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
        // News has one child category, Local, which holds an issue of its own
        c = context.getContentResolver().query(Uri.parse("content://net.cynelin.pagetoflip.commag.documents/categories"),
                new String[]{"num_child_cat"}, "_id = ?", new String[]{"1"}, null);
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();

        // The languages may be stored after sync returns, so the test waits for their preference
        // key before reading them.
        TestServer.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(context).contains("net.cynelin.pagetoflip.enabled_languages"));
        assertArrayEquals(new String[]{"en"}, LanguageSettings.getEnabledLanguages(context));
    }

    @Test
    public void errorsReachTheSyncErrorListener() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestServer.start();
        // A one-element array, so the lambda can set it; null means no error yet.
        final Throwable[] error = {null};
        SyncTaskQueue.getInstance().setOnErrorSyncListener(t -> error[0] = t);

        // no server: the task stays queued and waits for the network
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        PageToFlip.init(context);
        TestServer.runService(SyncTaskService.class);
        TestServer.waitFor(() -> error[0] != null);
        // A connection failure, not an HTTP status.
        assertFalse(error[0] instanceof HttpResponseException);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context, ConnectivityChangedReceiver.class)));

        // the network is back: the receiver switches itself off and the waiting sync runs again
        TestServer.start();
        // Forgets the services started so far, so getNextStartedService below sees only what the
        // receiver starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // onReceive is called directly with a connectivity intent instead of waiting for a real
        // network change.
        new ConnectivityChangedReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context, ConnectivityChangedReceiver.class)));
        assertEquals(SyncTaskService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // the server does not know the key: an HTTP error, and the tasks are dropped
        error[0] = null;
        // Robolectric's package info lets the test change the API_KEY meta-data before
        // PageToFlip.init runs again.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString("net.cynelin.pagetoflip.API_KEY", "unknown");
        PageToFlip.init(context);
        TestServer.runService(SyncTaskService.class);
        TestServer.waitFor(() -> error[0] != null);
        assertEquals(404, ((HttpResponseException) error[0]).getResponseCode());
        // The queue outlives the test, so the listener holding this test's array is removed.
        SyncTaskQueue.getInstance().setOnErrorSyncListener(null);
    }

    @Test
    public void unknownTokenIsDroppedAndLoginRunsAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes at once, so the stale token is stored before the sync starts.
        prefs.edit().putString(LoginTask.PREF_KEY_ACCESS_TOKEN, "stale").commit();
        TestServer.start();
        PageToFlip.init(context);
        TestServer.runService(SyncTaskService.class);
        // The service forgets the token, then queues the login.
        TestServer.waitFor(() -> !prefs.contains(LoginTask.PREF_KEY_ACCESS_TOKEN) && LoginTaskQueue.getInstance().size() > 0);
        // The rejected token leads to exactly one queued login.
        assertEquals(1, LoginTaskQueue.getInstance().size());

        TestServer.runService(LoginTaskService.class);
        // The service stores the token, sends it, leaves the queue and then queues the sync.
        TestServer.waitFor(() -> LoginTaskQueue.getInstance().size() == 0 && SyncTaskQueue.getInstance().size() > 0);
        // The header now carries the newly stored token.
        assertEquals(prefs.getString(LoginTask.PREF_KEY_ACCESS_TOKEN, null), HeaderProvider.getHeaderField("X-AccessCode"));
        assertEquals(1, SyncTaskQueue.getInstance().size());
        // The queue outlives the test: the next one starts without this sync.
        SyncTaskQueue.getInstance().remove();
    }
}
