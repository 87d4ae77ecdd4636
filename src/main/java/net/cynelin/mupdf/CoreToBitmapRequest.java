/*
 * A bitmap job run by the core wrapper on an opened core. It holds one page number and size rect,
 * plus parallel lists of listeners and tags, so that callers asking for the same page at the same
 * size share one draw. The wrapper uses similar to find a matching waiting request, and merge
 * appends the other request's callers.
 */
package net.cynelin.mupdf;

import android.graphics.Bitmap;

import com.artifex.mupdfdemo.MuPDFCore;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a page, or a part of it, into a bitmap and reports it, null on failure, to each caller.
 */
public class CoreToBitmapRequest extends AbstractCoreRequest {

    public interface OnBitmapListener {
        void onBitmap(Bitmap bitmap, int index, PdfSizeRect pdfSizeRect, Object tag);
    }

    private final int mPageNumber;
    private final PdfSizeRect mPdfSizeRect;
    /**
     * Parallel lists: the tag at index i goes back to the listener at index i.
     */
    private final List<OnBitmapListener> mListeners = new ArrayList<>();
    private final List<Object> mTags = new ArrayList<>();

    CoreToBitmapRequest(int pageNumber, PdfSizeRect pdfSizeRect, OnBitmapListener listener, Object tag) {
        mPageNumber = pageNumber;
        mPdfSizeRect = pdfSizeRect;
        mListeners.add(listener);
        mTags.add(tag);
    }

    @Override
    protected void useCore(MuPDFCore core) {
        // The bitmap stays null when the core is null, because countPages then throws and the
        // throw is caught, or when drawing fails; every caller then hears null.
        Bitmap bitmap = null;
        try {
            // a pdf of one page (an online document's page) holds the asked page
            int page = Math.min(mPageNumber, core.countPages() - 1);
            PdfSizeRect r = mPdfSizeRect;
            // Listeners still hear mPageNumber: asking for page 7 of a one-page pdf draws page 0
            // but reports index 7.
            bitmap = core.drawPage(page, r.pdfWidth, r.pdfHeight, r.extractPositionX, r.extractPositionY,
                    r.extractWidth, r.extractHeight);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onBitmap(bitmap, mPageNumber, mPdfSizeRect, mTags.get(i));
        }
    }

    @Override
    protected boolean similar(AbstractCoreRequest other) {
        // Rects match by PdfSizeRect.equals, so the same page drawn at another size or part is
        // queued separately.
        return other instanceof CoreToBitmapRequest
                && mPageNumber == ((CoreToBitmapRequest) other).mPageNumber
                && mPdfSizeRect.equals(((CoreToBitmapRequest) other).mPdfSizeRect);
    }

    @Override
    protected void merge(AbstractCoreRequest other) {
        mListeners.addAll(((CoreToBitmapRequest) other).mListeners);
        mTags.addAll(((CoreToBitmapRequest) other).mTags);
    }
}
