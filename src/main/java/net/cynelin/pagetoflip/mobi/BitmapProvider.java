/*
 * Serves page bitmaps by queueing PdfRequests on MobiWrapper. The two shorter getBitmap overloads
 * fill in the document's size and a rectangle covering the whole page, and the full one draws the
 * asked part on the engine's thread. The bitmap goes to the listener with the caller's tag on that
 * background thread, not on the caller's.
 */
package net.cynelin.pagetoflip.mobi;

import android.app.Activity;
import android.graphics.Rect;

import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.global.BitmapProviderInterface;
import net.cynelin.pagetoflip.global.OnBitmapProviderListener;

/**
 * Draws the pages of a document's pdf file through the licensed pdf engine. Cannot be built while
 * the engine is not activated.
 */
public class BitmapProvider implements BitmapProviderInterface {
    private final Document mDocument;
    private final String mPdfFilePath;

    public BitmapProvider(Activity activity, Document document) {
        // Throws IllegalStateException before any field is set unless MobiWrapper.init has
        // activated the engine.
        MobiWrapper.checkActivated();
        mDocument = document;
        mPdfFilePath = document.getBaseUri(activity) + "/" + document.getFullPdfUri();
    }

    /**
     * Draws the page at the document's size.
     */
    @Override
    public void getBitmap(int pageNumber, Object tag, OnBitmapProviderListener listener) {
        getBitmap(pageNumber, mDocument.getWidth(), mDocument.getHeight(), tag, listener);
    }

    @Override
    public void getBitmap(int pageNumber, int width, int height, Object tag, OnBitmapProviderListener listener) {
        // A rectangle over the whole target: 800x600 gives (0, 0, 800, 600).
        getBitmap(pageNumber, width, height, new Rect(0, 0, width, height), tag, listener);
    }

    @Override
    public void getBitmap(final int pageNumber, final int width, final int height, final Rect part, final Object tag,
            final OnBitmapProviderListener listener) {
        // The document id serves as MobiWrapper's key, so back-to-back requests for one document
        // reuse its open pdf; there is no password.
        MobiWrapper.addRequest(new PdfRequest((int) mDocument.getId(), mPdfFilePath, null) {
            @Override
            protected void doInBackground(com.radaee.pdf.Document pdfDocument) {
                // When the pdf did not open, pdfDocument is null, this call throws, MobiWrapper
                // catches and prints it, and the listener is never called.
                listener.onBitmap(pageNumber, pdfDocument.drawPage(pageNumber, width, height, part.left, part.top,
                        part.width(), part.height()), tag);
            }

            @Override
            public boolean needsPDFDocument() {
                // Makes MobiWrapper open or reuse the pdf before doInBackground runs.
                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
    }
}
