/*
 * Loads a page thumbnail from the network or from a file, decrypts it when the document has pass
 * bytes, and decodes and scales it to the requested size. If decoding or scaling fails, it retries
 * at smaller sizes. The listener is called exactly once, on the thread that runs this Runnable,
 * with the bitmap or null.
 */
package net.cynelin.pagetoflip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.URLUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.crypt.CryptUtils;
import net.cynelin.pagetoflip.network.ExternalLoadingTools;
import net.cynelin.pagetoflip.util.IOUtils;

public class PreViewRequest implements Runnable {
    private final Context mContext;
    private final Document mDocument;
    private final int mPageNumber;
    private final int mWidth;
    private final int mHeight;
    private final OnPreViewListener mOnPreViewListener;

    public PreViewRequest(Context context, Document document, int pageNumber, int width, int height, OnPreViewListener onPreViewListener) {
        // Holds the application context so a queued or slow request does not keep an Activity
        // alive.
        mContext = context.getApplicationContext();
        mDocument = document;
        mPageNumber = pageNumber;
        mWidth = width;
        mHeight = height;
        mOnPreViewListener = onPreViewListener;
    }

    @Override
    public void run() {
        InputStream inputStream = null;
        HttpURLConnection connection = null;
        Bitmap bitmap = null;
        int scale = 1;
        // on failure (e.g. out of memory) retry with half the target size
        while (bitmap == null && scale < mWidth && scale < mHeight) {
            try {
                // The URL and stream are rebuilt on every attempt, because the previous stream was
                // closed in finally.
                String thumbnailUrl = mDocument.getBaseUri(mContext) + "/" + mDocument.getPage(mPageNumber).getThumbnailUri();
                byte[] passBytes = CryptUtils.getDocumentPassBytes(mContext, mDocument);
                if (URLUtil.isNetworkUrl(thumbnailUrl)) {
                    connection = ExternalLoadingTools.openGetTokenConnection(thumbnailUrl);
                    inputStream = ExternalLoadingTools.getHttpUrlConnectionInputStream(connection);
                } else {
                    inputStream = new FileInputStream(thumbnailUrl);
                }

                // Null pass bytes mean the thumbnail is stored unencrypted and is decoded as read.
                if (passBytes != null) {
                    inputStream = CryptUtils.decrypt(inputStream, passBytes);
                }

                Bitmap originalBitmap = BitmapFactory.decodeStream(inputStream);
                if (originalBitmap != null) {
                    bitmap = Bitmap.createScaledBitmap(originalBitmap, mWidth / scale, mHeight / scale, true);
                    // createScaledBitmap can return the same object when the size already matches,
                    // so the original is recycled only when it is a different bitmap.
                    if (bitmap != originalBitmap) {
                        originalBitmap.recycle();
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
                // Requests a collection so the next, smaller attempt has a better chance after an
                // out-of-memory failure.
                System.gc();
            } finally {
                IOUtils.closeQuietly(inputStream);
                IOUtils.closeQuietly(connection);
                scale *= 2;
            }
        }
        // Called after the loop even if every attempt failed, in which case bitmap is null.
        mOnPreViewListener.onPreView(bitmap);
    }

    public interface OnPreViewListener {
        void onPreView(Bitmap bitmap);
    }
}
