/*
 * Supplies the PDF bytes that the MuPDF wrapper asks for. decodePdf loads either one page or the
 * whole Document, passing itself as the file listener and the wrapper's decode listener as the
 * tag. onFileLoaded then hands the loaded bytes back to that listener.
 */
package net.cynelin.pagetoflip.mupdf;

import android.content.Context;

import net.cynelin.mupdf.AbstractPdfToBytesRequest;
import net.cynelin.mupdf.OnDecodePdfListener;
import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.content.FileRequest;

/**
 * Generate bytes from {@link net.cynelin.pagetoflip.content.Document}
 *
 */
class DocumentPdfToBytesRequest extends AbstractPdfToBytesRequest implements FileRequest.Listener {
    private final Document mDocument;
    private final Context mContext;
    private final int mPageNumber;
    private final boolean mOnline;

    DocumentPdfToBytesRequest(Context context, Document document, int pageNumber, boolean online) {
        mDocument = document;
        mContext = context;
        mPageNumber = pageNumber;
        mOnline = online;
    }

    @Override
    protected void decodePdf(OnDecodePdfListener onDecodePdfListener) {
        if (mOnline) {
            mDocument.loadPage(mContext, mPageNumber, this, onDecodePdfListener);
        } else {
            mDocument.loadComplete(mContext, this, onDecodePdfListener);
        }
    }

    @Override
    public void onFileLoaded(byte[] pdfContent, Object tag) {
        // The tag is the listener passed in decodePdf, so the cast matches.
        OnDecodePdfListener onDecodePdfListener = (OnDecodePdfListener) tag;
        onDecodePdfListener.onDecodePdf(pdfContent);
    }
}
