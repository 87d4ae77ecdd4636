/*
 * Everything runs on a worker thread of its own. execute keeps the queue's callbacks, copies the
 * source into folder()/issue.pdf and hands the file to PdfWrapperUtils.importPdf, with itself as
 * both listeners. The parse reports back through onPdfToXmlParseSuccess or onPdfToXmlParseError.
 * Both are synchronized and both clear mCallbacks, so only the first report reaches the queue. A
 * loading failure takes the same error path as a parse failure.
 */
package net.cynelin.pagetoflip.generation;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.webkit.URLUtil;

import com.squareup.tape.Task;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import net.cynelin.pagetoflip.OnPdfToXmlParseListener;
import net.cynelin.pagetoflip.PdfImportCallback;
import net.cynelin.pagetoflip.PdfWrapperUtils;
import net.cynelin.pagetoflip.content.DocumentsProvider;
import net.cynelin.pagetoflip.content.xml.Data;
import net.cynelin.pagetoflip.content.xml.SearchPages;
import net.cynelin.pagetoflip.network.ExternalLoadingTools;
import net.cynelin.pagetoflip.util.IOUtils;

import org.simpleframework.xml.core.Persister;

/**
 * Imports a pdf from a file, content or http uri as a downloaded issue of the import category:
 * loads it into an issue folder, parses it (thumbnails, cover, page sizes and text), writes
 * mobile.xml and search.xml beside it and stores the issue. The parse's first report ends the task.
 */
public class DocumentGenerationTask implements Task<DocumentGenerationTask.Callbacks>, OnPdfToXmlParseListener, PdfImportCallback {
    private static final String PDF = "issue.pdf";
    private final Context mContext;
    private final String mSourceUri;
    /**
     * Issue id, also its folder name under the external files dir and the row's KEY_ID. A hashCode
     * of -1 masks to 2147483647, so it is never negative.
     */
    private final long mId;
    private Callbacks mCallbacks;

    public DocumentGenerationTask(Context context, String sourceUri) {
        // The application context is kept because the worker thread may outlive the caller's
        // activity.
        mContext = context.getApplicationContext();
        mSourceUri = sourceUri;
        // The same source gives the same issue again; positive, as the provider's uris need.
        mId = sourceUri.hashCode() & Integer.MAX_VALUE;
    }

    @Override
    public void execute(Callbacks callbacks) {
        mCallbacks = callbacks;
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream in = null;
                try {
                    String pdf = folder() + "/" + PDF;
                    // http and https sources are downloaded; file and content uris are read
                    // through the content resolver.
                    if (URLUtil.isNetworkUrl(mSourceUri)) {
                        if (!ExternalLoadingTools.loadHTTP(mSourceUri, pdf))
                            throw new IOException("cannot load " + mSourceUri);
                    } else {
                        in = mContext.getContentResolver().openInputStream(Uri.parse(mSourceUri));
                        if (!ExternalLoadingTools.writeStreamToFile(in, pdf))
                            throw new IOException("cannot read " + mSourceUri);
                    }
                    // The file name and its folder are passed apart; this task is both the parse
                    // listener and the import callback.
                    PdfWrapperUtils.importPdf(mContext, PDF, folder(), DocumentGenerationTask.this, DocumentGenerationTask.this);
                } catch (Exception e) {
                    // A loading failure is reported like a parse error, so the queue hears of this
                    // task exactly once.
                    onPdfToXmlParseError(e, DocumentGenerationTask.this);
                } finally {
                    IOUtils.closeQuietly(in);
                }
            }
        }, "DocumentGenerationTask").start();
    }

    private File folder() {
        return new File(mContext.getExternalFilesDir(""), String.valueOf(mId));
    }

    @Override
    public synchronized void onPdfToXmlParseSuccess(String coverUri, SearchPages searchPages, Data data, PdfImportCallback pdfImportCallback) {
        // A report after the first one finds mCallbacks cleared and is dropped.
        if (mCallbacks == null)
            return;
        try {
            Persister persister = new Persister();
            persister.write(data, new File(folder(), "mobile.xml"));
            if (searchPages != null)
                persister.write(searchPages, new File(folder(), "search.xml"));
            ContentValues values = new ContentValues();
            values.put(DocumentsProvider.KEY_ID, mId);
            // the import category, which Application creates when R.bool.import_category_enabled is set
            values.put(DocumentsProvider.KEY_CATEGORY_ID, -1);
            // The title is the uri's last path segment, e.g. ".../docs/report.pdf" gives
            // "report.pdf".
            values.put(DocumentsProvider.KEY_TITLE, Uri.parse(mSourceUri).getLastPathSegment());
            values.put(DocumentsProvider.KEY_LOGO, coverUri);
            values.put(DocumentsProvider.KEY_LANGUAGE, "");
            values.put(DocumentsProvider.KEY_LASTUPDATE, System.currentTimeMillis());
            values.put(DocumentsProvider.KEY_DOWNLOADED, true);
            // Path of the issue below the external files dir, starting with its id folder.
            values.put(DocumentsProvider.KEY_SD, "/" + mId + "/mobile.html");
            // no server holds it: deleting it removes its row
            values.put(DocumentsProvider.KEY_SERVER_DELETED, true);
            mContext.getContentResolver().insert(new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(mContext.getPackageName() + ".documents")
                    .appendPath(DocumentsProvider.DOCUMENTS_TABLE).build(), values);
            mCallbacks.onSuccess(mSourceUri, mId);
        } catch (Exception e) {
            // A failed xml write or insert turns the success into an error for the queue.
            mCallbacks.onError(mSourceUri, e);
        }
        // Cleared after either outcome, so no later report reaches the queue.
        mCallbacks = null;
    }

    @Override
    public synchronized void onPdfToXmlParseError(Throwable t, PdfImportCallback pdfImportCallback) {
        if (mCallbacks != null)
            mCallbacks.onError(mSourceUri, t);
        mCallbacks = null;
    }

    public interface Callbacks {
        void onSuccess(String sourceUri, long documentId);

        void onError(String sourceUri, Throwable t);
    }
}
