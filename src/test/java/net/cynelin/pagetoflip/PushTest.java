/*
 * Delivers pushes as broadcasts of the action net.cynelin.pagetoflip.SYNC, with a JSON payload in
 * the com.parse.Data extra, and checks the notification the app posts. mDevice serves here only
 * for its waitFor and idle helpers. started() starts TestServer and waits for SyncTaskQueue to
 * empty. push sends the broadcast, then idles, waits for the queue to drain and idles again, so
 * the notification posted after the sync is in place before it reads notification id 0.
 */
package net.cynelin.pagetoflip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import net.cynelin.pagecurl.CurlFragment;
import net.cynelin.pagetoflip.network.SyncTaskQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Pushes as the push library delivers them, while the app is not in front: its payload in
 * com.parse.Data and its action as the broadcast's.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final MainScreen mDevice = new MainScreen();
    private final NotificationManager mNotifications =
            (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * The app's start has synced the sample catalogue; push is on from the start.
     */
    private void started() throws Exception {
        TestServer.start();
        // The start's sync must be finished, or a later push would queue behind it.
        mDevice.waitFor(() -> SyncTaskQueue.getInstance().size() == 0);
    }

    private Notification push(String payload) throws Exception {
        mContext.sendBroadcast(new Intent("net.cynelin.pagetoflip.SYNC").putExtra("com.parse.Data", payload));
        mDevice.idle();
        mDevice.waitFor(() -> SyncTaskQueue.getInstance().size() == 0);
        mDevice.idle();
        // This is null when no notification with id 0 is showing, which the second test relies on.
        return shadowOf(mNotifications).getNotification(0);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void messageOpensTheIssueAtItsPage() throws Exception {
        started();
        // The payload carries a message, a document id and page 2. The message becomes the
        // notification's text.
        Notification notification = push("{\"action\":\"net.cynelin.pagetoflip.SYNC\",\"message\":\"See page 3\",\"document_id\":101,\"page\":2}");
        assertEquals("See page 3", text(notification));
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        // The content intent is resolved through the package manager, so this checks where it
        // lands rather than an explicit component.
        assertEquals(CurlActivity.class.getName(), mContext.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        CurlActivity reader = Robolectric.buildActivity(CurlActivity.class, intent).setup().get();
        mDevice.waitFor(() -> reader.findViewById(R.id.progress_view).getVisibility() == View.GONE);
        CurlFragment fragment = (CurlFragment) reader.getSupportFragmentManager().findFragmentById(R.id.curl_fragment);
        // The reader opens at page index 2, taken as it stands from the payload.
        assertArrayEquals(new int[]{2}, fragment.getCurrentPages());
    }

    @Test
    public void syncTellsWhatChangedOnce() throws Exception {
        started();
        // The device last told of version 1 of issue 101, not downloaded; the server has version 2.
        ContentValues values = new ContentValues();
        values.put("version_notify", 1);
        // The row is addressed through the package name's documents authority.
        mContext.getContentResolver().update(Uri.parse("content://" + mContext.getPackageName() + ".documents/documents/101"), values, null, null);
        // A payload with only the action triggers a sync with no message, so the app writes the
        // notification text itself.
        String payload = "{\"action\":\"net.cynelin.pagetoflip.SYNC\"}";
        Notification notification = push(payload);
        assertEquals(mContext.getString(R.string.notification_new_document), text(notification));
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        // A new-document notice opens the category browser rather than the reader.
        assertEquals(CategoryBrowser.class.getName(), intent.getComponent().getClassName());

        mNotifications.cancelAll();
        // The same push again posts nothing, so each change is told only once.
        assertNull(push(payload));
    }
}
