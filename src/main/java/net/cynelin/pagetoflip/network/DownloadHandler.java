/*
 * getInstance builds one handler per download, keeping the application context and the file. When
 * the download completes, it starts a chooser for viewing that file as application/pdf.
 */
package net.cynelin.pagetoflip.network;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import net.cynelin.pagetoflip.R;

/**
 * Offers to open a PDF once it is in the downloads folder, downloaded or copied there.
 */
public class DownloadHandler implements DownloadCompleteReceiver.DownLoadCompleteHandler {
    private final Context mContext;
    private final File mFile;

    private DownloadHandler(Context context, File file) {
        mContext = context;
        mFile = file;
    }

    public static DownloadHandler getInstance(Context context, long downloadId, File file) {
        // downloadId is not stored; the application context is kept rather than the context the
        // caller passes.
        return new DownloadHandler(context.getApplicationContext(), file);
    }

    @Override
    public void onDownloadComplete(long downloadId) {
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(Uri.fromFile(mFile), "application/pdf");
        Intent chooser = Intent.createChooser(view, mContext.getString(R.string.downloadmanager_download_chooser_message));
        // Needed because the chooser is started from the application context, not from an
        // activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(chooser);
    }
}
