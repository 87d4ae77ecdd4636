package net.cynelin.pagetoflip.network;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

/**
 * Receiver to call when a download is complete.
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {

    private final long mDownloadId;
    private final DownLoadCompleteHandler mCompleteHandler;

    /**
     * One receiver per download id. It unregisters itself after the broadcast for its own download.
     */
    public DownloadCompleteReceiver(long downloadId,DownLoadCompleteHandler completeHandler) {
        mDownloadId = downloadId;
        mCompleteHandler = completeHandler;
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != mDownloadId) {
            return;
        }
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // An empty cursor or a download that did not succeed skips both the listing and the handler.
        Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(mDownloadId));
        if (c != null) {
            try {
                if (c.moveToFirst() && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                    String title = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));

                    String path = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    long length = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    // Lists the file in the system downloads as a media-scannable PDF with a
                    // notification. The package name serves as its description.
                    downloadManager.addCompletedDownload(title, context.getApplicationInfo().packageName,
                            true, "application/pdf", path, length, true);
                    if (mCompleteHandler != null) {
                        mCompleteHandler.onDownloadComplete(mDownloadId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                c.close();
            }
        }
        // Runs even when the query throws or finds no row, so the receiver is removed once its
        // download has ended.
        finish(context);
    }

    private void finish(Context context) {
        // Must be the application context, because that is where download registered the receiver.
        context.getApplicationContext().unregisterReceiver(this);
    }

    interface DownLoadCompleteHandler {
        void onDownloadComplete(long downloadId);
    }
}
