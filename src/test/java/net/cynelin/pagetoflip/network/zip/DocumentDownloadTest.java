/*
 * Downloads issues through Document.download and judges each one by the events its listener
 * records. A free issue is unpacked into the app's external files folder and the documents
 * provider is updated. A paid issue fails with 403 until the right login is given, and a task
 * cancelled before it runs reports only a cancel. The download helper waits until
 * DocumentDownloadManager no longer finds the id and returns the last event.
 */
package net.cynelin.pagetoflip.network.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.cynelin.pagetoflip.TestServer;
import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.content.xml.XmlProvider;
import net.cynelin.pagetoflip.network.HttpResponseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// The plain Application: TestServer.sync runs the app's start steps itself, and a second start
// sync from CommagApplication would run beside it.
@Config(application = android.app.Application.class)
public class DocumentDownloadTest {
    /**
     * Events in the order they came; progress is recorded only once, so the list does not depend
     * on how many updates arrive.
     */
    private final List<String> mEvents = new ArrayList<String>();

    private final DocumentDownloadTask.OnProgressUpdateListener mListener = new DocumentDownloadTask.OnProgressUpdateListener() {
        @Override
        public void onProgressUpdate(long documentId, float progress) {
            if (!mEvents.contains("progress"))
                mEvents.add("progress");
        }

        @Override
        public void onFinished(long documentId, String filePath) {
            mEvents.add("finished " + filePath);
        }

        @Override
        public void onError(long documentId, Exception e) {
            // Every error is expected to be an HttpResponseException, so only its status code is
            // logged.
            mEvents.add("error " + ((HttpResponseException) e).getResponseCode());
        }

        @Override
        public void onCancel(long documentId) {
            mEvents.add("cancel");
        }
    };

    private String download(Context context, long id, String login) throws Exception {
        mEvents.clear();
        Document.get(context, id).download(context, login).addListener(mListener);
        TestServer.waitFor(() -> DocumentDownloadManager.find(id) == null);
        // The last event is the outcome; if no event came, get(-1) throws.
        return mEvents.get(mEvents.size() - 1);
    }

    @Test
    public void downloadUnpacksIssueForOfflineReading() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestServer.sync(context);
        final int[] size = {0};
        // The size comes through a callback, so it stays 0 until then and the test polls for it.
        Document.get(context, 101).getFileSize(context, null, s -> size[0] = s);
        TestServer.waitFor(() -> size[0] > 0);

        File folder = new File(context.getExternalFilesDir(""), "101");
        assertEquals("finished " + folder.getPath(), download(context, 101, null));
        assertEquals("progress", mEvents.get(0));
        Document document = Document.get(context, 101);
        assertTrue(document.isDownloaded());
        // The client version now matches server version 2 from the sync.
        assertEquals(2, document.getVersionClient());
        assertEquals(folder.getPath(), document.getBaseUri(context));
        XmlProvider offline = new XmlProvider();
        offline.loadXmlData(context, document.getBaseUri(context), null);
        // Read back from the folder alone, the issue has three pages and three search pages.
        assertEquals(3, offline.data.size());
        assertEquals(3, offline.searchPages.mSearchPage.size());
        assertTrue(new File(folder, "pages/3.pdf").exists());
        Cursor c = context.getContentResolver().query(Uri.parse("content://net.cynelin.pagetoflip.commag.documents/documents/101"),
                new String[]{"filesize", "sd_url"}, null, null, null);
        c.moveToFirst();
        // The stored filesize equals the size reported before the download.
        assertEquals(size[0], c.getInt(0));
        assertEquals("/101/mobile.html", c.getString(1));
        c.close();
    }

    @Test
    public void paidIssueNeedsLoginAndDownloadCanBeCancelled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestServer.sync(context);
        // Issue 104 answers 403 without a login and with another Basic value, and downloads with
        // the same Basic value that LoginTest stores.
        assertEquals("error 403", download(context, 104, null));
        assertFalse(Document.get(context, 104).isDownloaded());
        assertEquals("error 403", download(context, 104, "Basic cmVhZGVyQGV4YW1wbGUub3JnOndyb25n"));
        assertTrue(download(context, 104, "Basic cmVhZGVyQGV4YW1wbGUub3JnOnNlY3JldA==").startsWith("finished"));

        mEvents.clear();
        Document document = Document.get(context, 102);
        DocumentDownloadTask task = new DocumentDownloadTask(context, 102, document.getZipUrl(), context.getContentResolver(),
                "net.cynelin.pagetoflip.commag.documents", null, null, "", 1);
        task.addListener(mListener);
        // Cancelled before run, so run, called here on the test thread, must end with a cancel
        // event and leave the issue not downloaded.
        task.cancel();
        task.run();
        TestServer.waitFor(() -> !mEvents.isEmpty());
        assertEquals("cancel", mEvents.get(0));
        assertNull(DocumentDownloadManager.find(102));
        assertFalse(Document.get(context, 102).isDownloaded());
    }
}
