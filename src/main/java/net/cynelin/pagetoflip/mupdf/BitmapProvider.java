/*
 * Turns a page of a Document into a Bitmap through the static MuPDFCoreWrapper. Every getBitmap
 * overload ends in the six-argument one. That one checks its arguments and builds a
 * DocumentPdfToBytesRequest that knows whether the document is online. It passes the page, the
 * size and the part, plus a MuPDFCoreWrapperTag that pairs the caller's listener and tag. The
 * wrapper calls back onBitmap, which unwraps that pair and hands the bitmap to the caller.
 */
package net.cynelin.pagetoflip.mupdf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.webkit.URLUtil;

import net.cynelin.mupdf.CoreToBitmapRequest;
import net.cynelin.mupdf.MuPDFCoreWrapper;
import net.cynelin.mupdf.PdfSizeRect;
import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.global.BitmapProviderInterface;
import net.cynelin.pagetoflip.global.OnBitmapProviderListener;

/**
 * Main entry for getting an PDF Page as {@link android.graphics.Bitmap}
 */
public class BitmapProvider implements BitmapProviderInterface, CoreToBitmapRequest.OnBitmapListener {
    /**
     * Size used by the overloads that take no width and height. It is 0 when the short constructor
     * is used, so those overloads then fail the width check.
     */
    private final int mDefaultWidth;
    private final int mDefaultHeight;
    private final Document mDocument;
    private final Context mContext;


    public BitmapProvider(Activity activity, Document document) {
        this(activity, document, 0, 0);
    }

    public BitmapProvider(Activity activity, Document document, int defaultWidth, int defaultHeight) {
        mDefaultWidth = defaultWidth;
        mDefaultHeight = defaultHeight;
        mDocument = document;
        // Only the application context is kept, not the activity itself.
        mContext = activity.getApplicationContext();
        MuPDFCoreWrapper.setLoadOrder(1);
    }

    @Override
    public void getBitmap(final int pageNumber, Object tag, OnBitmapProviderListener listener) {
        getBitmap(pageNumber, mDefaultWidth, mDefaultHeight, new Rect(0, 0, mDefaultWidth, mDefaultHeight), tag, listener);
    }

    @Override
    public void getBitmap(int pageNumber, int width, int height, Object tag, OnBitmapProviderListener listener) {
        getBitmap(pageNumber, width, height, new Rect(0, 0, width, height), tag, listener);
    }

    @Override
    public void getBitmap(int pageNumber, int width, int height, Rect part, Object tag, OnBitmapProviderListener listener) {
        // Pages are zero-based, so a 10-page document accepts 0 to 9. Every failed check throws
        // before any request is made.
        if (pageNumber < 0 || pageNumber >= mDocument.getPageCount()) {
            throw new IllegalArgumentException("pageNumber:" + pageNumber);
        }
        if (width <= 0) {
            throw new IllegalArgumentException("width:" + width);
        }
        if (height <= 0) {
            throw new IllegalArgumentException("height:" + height);
        }
        if (part.width() <= 0 || part.height() <= 0) {
            throw new IllegalArgumentException("part:" + part);
        }
        final boolean online = URLUtil.isNetworkUrl(mDocument.getBaseUri(mContext));
        DocumentPdfToBytesRequest documentPdfToBytesRequest = new DocumentPdfToBytesRequest(mContext, mDocument, pageNumber, online);
        // The output size comes first, then the part's offset and size. For example, width 800,
        // height 1200 and Rect(0, 600, 800, 1200) give PdfSizeRect(800, 1200, 0, 600, 800, 600).
        PdfSizeRect pdfSizeRect = new PdfSizeRect(width, height, part.left, part.top, part.width(), part.height());

		/*
         * use the pageNumber for each online document because every page is loaded individually
		 * use the constant -1 for each local document because local documents are loaded with one request
		 */
        MuPDFCoreWrapper.getBitmap(online ? pageNumber : -1, documentPdfToBytesRequest, pageNumber, pdfSizeRect, this, new MuPDFCoreWrapperTag(listener, tag));
    }

    @Override
    @Deprecated
    public void onBitmap(Bitmap bitmap, int index, PdfSizeRect pdfSizeRect, Object tag) {
        // The cast holds because getBitmap always passes a MuPDFCoreWrapperTag as the tag.
        MuPDFCoreWrapperTag muPDFCoreWrapperTag = (MuPDFCoreWrapperTag) tag;
        muPDFCoreWrapperTag.listener.onBitmap(index, bitmap, muPDFCoreWrapperTag.tag);
    }

    @Override
    public void onDestroy() {
        MuPDFCoreWrapper.destroy();
    }
}
