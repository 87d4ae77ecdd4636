package net.cynelin.mupdf;

import android.util.SparseArray;

import com.artifex.mupdfdemo.MuPDFCore;

import java.util.LinkedList;

/**
 * Runs pdf requests one after another: opens one core per pdf id from the request's bytes, keeps
 * it for the next requests of that pdf, and runs the request's core request on it.
 */
public class MuPDFCoreWrapper {

    private static final LinkedList<PdfRequest> sRequests = new LinkedList<>();
    private static final SparseArray<MuPDFCore> sCores = new SparseArray<>();
    /**
     * The running request, held here because its bytes request may be held only weakly.
     */
    private static PdfRequest sCurrent;
    private static int sLoadOrder;

    /**
     * 0 runs the oldest waiting request first, 1 the newest.
     */
    public static synchronized void setLoadOrder(int loadOrder) {
        sLoadOrder = loadOrder;
    }

    public static void getBitmap(int pdfId, AbstractPdfToBytesRequest pdfToBytesRequest, int pageNumber,
            PdfSizeRect pdfSizeRect, CoreToBitmapRequest.OnBitmapListener listener, Object tag) {
        addRequest(new PdfRequest(pdfId, pdfToBytesRequest,
                new CoreToBitmapRequest(pageNumber, pdfSizeRect, listener, tag)));
    }

    /**
     * Queues the request; an equal waiting one drops it, a similar waiting one takes it over.
     */
    public static synchronized void addRequest(PdfRequest request) {
        if (sRequests.contains(request))
            return;
        if (request.hasCoreRequest()) {
            for (PdfRequest waiting : sRequests) {
                if (waiting.getPdfId() == request.getPdfId() && waiting.hasCoreRequest() && waiting.isSimilar(request)) {
                    waiting.merge(request);
                    return;
                }
            }
        }
        sRequests.add(request);
        next();
    }

    /**
     * Drops the waiting requests and closes every core.
     */
    public static synchronized void destroy() {
        sRequests.clear();
        sCurrent = null;
        for (int i = 0; i < sCores.size(); i++) {
            sCores.valueAt(i).onDestroy();
        }
        sCores.clear();
    }

    private static void next() {
        if (sCurrent != null || sRequests.isEmpty())
            return;
        final PdfRequest request = sLoadOrder == 1 ? sRequests.removeLast() : sRequests.removeFirst();
        sCurrent = request;
        MuPDFCore core = sCores.get(request.getPdfId());
        if (core != null) {
            runCoreRequest(request, core);
        } else {
            request.getPdfToBytesRequest().setOnDecodePdfListener(new OnDecodePdfListener() {
                @Override
                public void onDecodePdf(byte[] pdfBytes) {
                    open(request, pdfBytes);
                }
            });
            request.executePdfToBytesRequest();
        }
    }

    private static synchronized void open(PdfRequest request, byte[] pdfBytes) {
        if (request != sCurrent)
            return;
        MuPDFCore core = null;
        try {
            core = new MuPDFCore(pdfBytes);
            sCores.put(request.getPdfId(), core);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        runCoreRequest(request, core);
    }

    /**
     * A null core (no bytes, or no pdf in them) goes to the core request too, which reports the
     * failure to its caller.
     */
    private static void runCoreRequest(final PdfRequest request, MuPDFCore core) {
        if (!request.hasCoreRequest()) {
            finished(request);
            return;
        }
        request.executeCoreRequest(new AbstractCoreRequest.OnCoreRequestFinishedListener() {
            @Override
            public void onCoreRequestFinished(AbstractCoreRequest coreRequest) {
                finished(request);
            }
        }, core);
    }

    private static synchronized void finished(PdfRequest request) {
        if (request == sCurrent) {
            sCurrent = null;
            next();
        }
    }
}
