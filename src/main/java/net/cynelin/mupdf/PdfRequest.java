/*
 * Ties a PDF id to the job that loads its bytes and to an optional job that uses the opened core,
 * and starts each of them on its own thread. Equality and hash use only the id and the core
 * request, so two requests for the same work match whichever byte loader they carry.
 */
package net.cynelin.mupdf;

import com.artifex.mupdfdemo.MuPDFCore;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class PdfRequest {

    private final int mPdfId;
    private final AbstractPdfToBytesRequest mPdfToBytesRequest;
    private final AbstractCoreRequest mCoreRequest;

    public PdfRequest(int pdfId, AbstractPdfToBytesRequest pdfToBytesRequest, AbstractCoreRequest coreRequest) {
        mPdfId = pdfId;
        mPdfToBytesRequest = pdfToBytesRequest;
        mCoreRequest = coreRequest;
    }

    int getPdfId() {
        return mPdfId;
    }

    AbstractPdfToBytesRequest getPdfToBytesRequest() {
        return mPdfToBytesRequest;
    }

    void executePdfToBytesRequest() {
        // Each call starts a new thread.
        new Thread(mPdfToBytesRequest).start();
    }

    boolean hasCoreRequest() {
        return mCoreRequest != null;
    }

    void executeCoreRequest(AbstractCoreRequest.OnCoreRequestFinishedListener listener, MuPDFCore core) {
        // The core and the listener are set before the thread starts, so that run sees them.
        mCoreRequest.setCore(core);
        mCoreRequest.setListener(listener);
        new Thread(mCoreRequest).start();
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = false;
        if (obj instanceof PdfRequest) {
            PdfRequest pr = (PdfRequest) obj;
            equals = mPdfId == pr.mPdfId;
            equals = equals && ObjectUtils.equals(mCoreRequest, pr.mCoreRequest);
        }
        return equals;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(mPdfId)
                .append(mCoreRequest).toHashCode();
    }

    /**
     * Both this and merge call straight through to the core request, so callers check
     * hasCoreRequest first.
     */
    boolean isSimilar(PdfRequest other) {
        return mCoreRequest.similar(other.mCoreRequest);
    }

    void merge(PdfRequest other) {
        mCoreRequest.merge(other.mCoreRequest);
    }

}
