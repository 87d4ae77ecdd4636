/*
 * Sends a HEAD request for the document's zip, with the same access code, login and purchase
 * headers a download uses. It writes the Content-Length it gets into the document row and then
 * posts the value to the listener on the main thread. An IOException from the request or the
 * stream is only logged, so the listener is never called for that run.
 */
package net.cynelin.pagetoflip.network.zip;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import net.cynelin.billing.utils.Purchase;
import net.cynelin.pagetoflip.network.ExternalLoadingTools;

/**
 * Asks the server for the size of a document's zip, stores it as the document's filesize and
 * reports it, in bytes, on the main thread. Nothing is reported when the server refuses.
 */
public class DocumentFileSizeTask implements Runnable {
    private final ZipRequest mRequest;
    private final OnFileSizeListener mListener;

    public DocumentFileSizeTask(long documentId, String zipUrl, ContentResolver contentResolver,
                                String authority, String login, Purchase purchase, OnFileSizeListener listener) {
        mRequest = new ZipRequest(documentId, zipUrl, contentResolver, authority, login, purchase);
        mListener = listener;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = mRequest.open();
            // HEAD makes the server send the headers without the zip itself.
            connection.setRequestMethod("HEAD");
            // Fetching and closing the stream performs the request, so the headers are there for
            // getContentLength.
            ExternalLoadingTools.getHttpUrlConnectionInputStream(connection).close();
            // This is -1 when the answer has no Content-Length, and that value is stored and
            // reported as it is.
            final int size = connection.getContentLength();
            ContentValues values = new ContentValues();
            values.put("filesize", size);
            mRequest.updateDocument(values);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mListener.onFileSize(size);
                }
            });
        } catch (IOException e) {
            Log.w("DocumentFileSizeTask", "no size for " + mRequest.mZipUrl, e);
        } finally {
            // connection is still null when mRequest.open threw.
            if (connection != null)
                connection.disconnect();
        }
    }

    public interface OnFileSizeListener {
        void onFileSize(int size);
    }
}
