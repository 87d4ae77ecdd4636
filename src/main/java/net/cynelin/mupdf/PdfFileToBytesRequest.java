/*
 * Reads a PDF's raw bytes, either over HTTP or through the content resolver, and passes them to
 * the decode listener, with null standing for any failure.
 */
package net.cynelin.mupdf;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.webkit.URLUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;

import net.cynelin.pagetoflip.network.HttpURLConnectionFactory;
import net.cynelin.pagetoflip.util.IOUtils;

public class PdfFileToBytesRequest extends AbstractPdfToBytesRequest {

    private final ContentResolver mContentResolver;
    private final String mUri;

    public PdfFileToBytesRequest(Context context, String uri) {
        mContentResolver = context.getContentResolver();
        mUri = (URLUtil.isValidUrl(uri)) ? uri : "file://" + uri;
    }

    @Override
    protected void decodePdf(OnDecodePdfListener onDecodePdfListener) {
        // load pdf file
        byte[] pdfBytes = null;
        InputStream inputStream = null;
        HttpURLConnection httpConnection = null;
        try {
            if (URLUtil.isNetworkUrl(mUri)) {
                httpConnection = HttpURLConnectionFactory.createConnection(mUri);
                // Statuses of 400 and above leave the stream null, so the listener gets null bytes
                // rather than the server's error body.
                if (httpConnection.getResponseCode() < 400)
                    inputStream = httpConnection.getInputStream();
            } else {
                inputStream = mContentResolver.openInputStream(Uri.parse(mUri));
            }
            if (inputStream != null)
                pdfBytes = IOUtils.toByteArray(inputStream);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(httpConnection);
        }
        // callback
        onDecodePdfListener.onDecodePdf(pdfBytes);
    }

}
