/*
 * Runs on a worker thread and opens the zip request. It copies the body into a .zip file next to
 * the document's folder while reporting progress, unpacks it, and writes the downloaded state,
 * entry page, version, size and purchase id to the document row. It deletes the zip on every path.
 * cancel only raises a flag that the copy loop checks between blocks. Progress and the single end
 * callback are posted to the main thread. The end first removes the task from
 * DocumentDownloadManager, which tells the manager's listeners, and then tells this task's own
 * listeners.
 */
package net.cynelin.pagetoflip.network.zip;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.cynelin.billing.utils.Purchase;
import net.cynelin.pagetoflip.network.ExternalLoadingTools;
import net.cynelin.pagetoflip.util.IOUtils;

/**
 * Downloads a document's zip and unpacks it into a folder named after the document under the
 * app's external files folder, then marks the document as downloaded in that version. Listeners
 * hear of progress and of the end on the main thread.
 */
public class DocumentDownloadTask implements Runnable {
    /**
     * The application context is kept so a download that outlives a screen holds no activity.
     */
    private final Context mContext;
    private final long mDocumentId;
    private final ZipRequest mRequest;
    private final String mPurchaseIdServer;
    private final int mVersionServer;
    private final List<OnProgressUpdateListener> mListeners = new ArrayList<OnProgressUpdateListener>();
    /**
     * Bound to the main looper, so every listener call runs on the main thread whichever thread
     * runs the task.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Written by the worker after each block and read by getProgress from any thread; it stays 0
     * when the server sends no length.
     */
    private volatile float mProgress;
    /**
     * Set by cancel from any thread and read by the worker in load; volatile makes the change seen
     * without a lock.
     */
    private volatile boolean mCancelled;

    public DocumentDownloadTask(Context context, long documentId, String zipUrl, ContentResolver contentResolver,
                                String authority, String login, Purchase purchase, String purchaseIdServer,
                                int versionServer) {
        mContext = context.getApplicationContext();
        mDocumentId = documentId;
        mRequest = new ZipRequest(documentId, zipUrl, contentResolver, authority, login, purchase);
        mPurchaseIdServer = purchaseIdServer;
        mVersionServer = versionServer;
    }

    public synchronized void addListener(OnProgressUpdateListener listener) {
        mListeners.add(listener);
    }

    public synchronized void removeListener(OnProgressUpdateListener listener) {
        mListeners.remove(listener);
    }

    /**
     * From 0 to 1.
     */
    public float getProgress() {
        return mProgress;
    }

    /**
     * Stops the download at its next block; the listeners then hear onCancel.
     */
    public void cancel() {
        mCancelled = true;
    }

    @Override
    public void run() {
        // With document id 42 the folder is the external files folder plus "/42", and the zip is
        // "42.zip" beside it, not inside it.
        File folder = new File(mContext.getExternalFilesDir(""), String.valueOf(mDocumentId));
        File zip = new File(folder.getPath() + ".zip");
        HttpURLConnection connection = null;
        try {
            connection = mRequest.open();
            InputStream in = ExternalLoadingTools.getHttpUrlConnectionInputStream(connection);
            // This is -1 when the answer carries no length, and load then skips progress.
            int size = connection.getContentLength();
            if (load(in, zip, size)) {
                unzip(zip, folder);
                ContentValues values = new ContentValues();
                values.put("downloaded", true);
                // The entry page is stored relative to the external files folder, e.g.
                // "/42/mobile.html".
                values.put("sd_url", "/" + folder.getName() + "/mobile.html");
                values.put("version_client", mVersionServer);
                // The size is read here, before the finally block deletes the zip.
                values.put("filesize", zip.length());
                // The purchase id is written only for a request that carried a purchase.
                if (mRequest.mPurchase != null)
                    values.put("purchase_id", mPurchaseIdServer);
                mRequest.updateDocument(values);
                end(folder.getPath(), null);
            } else {
                // load returned false, so this run was cancelled. end reports neither a folder nor
                // an error, and the manager hears onDownloadCancelled.
                end(null, null);
            }
        } catch (IOException e) {
            // This also catches failures while unpacking, so listeners get onError and the manager
            // counts the download as not finished.
            end(null, e);
        } finally {
            // The zip is deleted on success, cancel and error alike. Only the unpacked folder
            // stays.
            zip.delete();
            IOUtils.closeQuietly(connection);
        }
    }

    /**
     * Returns false when cancelled.
     */
    private boolean load(InputStream in, File zip, int size) throws IOException {
        // Creates the external files folder if it does not yet exist, so the FileOutputStream can
        // be opened.
        zip.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(zip);
        try {
            byte[] buffer = new byte[8192];
            long loaded = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                // The flag is checked after each read and before its write, so a cancel stops
                // within one 8192-byte block and leaves the partial zip for run to delete.
                if (mCancelled)
                    return false;
                out.write(buffer, 0, read);
                loaded += read;
                // For size 100000, the first full block reports 8192 / 100000 = 0.08192. Every
                // block posts one message to the main thread.
                if (size > 0)
                    progress((float) loaded / size);
            }
            return true;
        } finally {
            // Both streams are closed on cancel and on error too. A failure while closing the
            // output is thrown to run.
            IOUtils.closeQuietly(in);
            out.close();
        }
    }

    private static void unzip(File zip, File folder) throws IOException {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        try {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Entry names are taken as paths under the folder, e.g. "img/p1.jpg" becomes
                // "42/img/p1.jpg".
                File file = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are created for each file because a zip need not list its
                // directory entries, or may list them after the files.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    // On a ZipInputStream, read returns -1 at the end of the current entry, so
                    // this loop copies exactly one file.
                    while ((read = in.read(buffer)) != -1)
                        out.write(buffer, 0, read);
                } finally {
                    out.close();
                }
            }
        } finally {
            in.close();
        }
    }

    private void progress(final float progress) {
        // mProgress always holds the latest value. Each posted runnable reports the value captured
        // when it was posted.
        mProgress = progress;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnProgressUpdateListener listener : listeners())
                    listener.onProgressUpdate(mDocumentId, progress);
            }
        });
    }

    /**
     * Ends with the unpacked folder, an error, or neither when cancelled.
     */
    private void end(final String filePath, final Exception error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The manager entry goes first, so a listener that calls
                // DocumentDownloadManager.find during its callback no longer finds this task.
                DocumentDownloadManager.remove(mDocumentId, filePath != null);
                for (OnProgressUpdateListener listener : listeners()) {
                    // A folder path means finished, even if an error was also given. Otherwise an
                    // error means onError, and neither means onCancel.
                    if (filePath != null)
                        listener.onFinished(mDocumentId, filePath);
                    else if (error != null)
                        listener.onError(mDocumentId, error);
                    else
                        listener.onCancel(mDocumentId);
                }
            }
        });
    }

    /**
     * Returns a copy, so a listener can remove itself inside its callback without breaking the
     * loop. It takes the same lock as addListener and removeListener.
     */
    private synchronized List<OnProgressUpdateListener> listeners() {
        return new ArrayList<OnProgressUpdateListener>(mListeners);
    }

    /**
     * All four methods are called on the main thread. Exactly one of onFinished, onError and
     * onCancel ends each run.
     */
    public interface OnProgressUpdateListener {
        void onProgressUpdate(long documentId, float progress);

        void onFinished(long documentId, String filePath);

        void onError(long documentId, Exception e);

        void onCancel(long documentId);
    }
}
