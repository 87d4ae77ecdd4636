package net.cynelin.pagetoflip.mobi;

import android.app.Activity;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs PdfRequests on the licensed pdf engine, one after another on one thread; the last opened
 * pdf stays open for the next request with the same id. Refuses work until the engine is
 * activated.
 */
public class MobiWrapper {
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    private static boolean sActivated;
    private static Document sDocument;
    private static int sDocumentId;

    public static void init(Activity activity) {
        sActivated = Global.Init(activity);
    }

    public static void addRequest(final PdfRequest request) {
        checkActivated();
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    request.doInBackground(request.needsPDFDocument() ? open(request) : null);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
    }

    static void checkActivated() {
        if (!sActivated)
            throw new IllegalStateException("pdf engine not activated");
    }

    private static Document open(PdfRequest request) {
        if (sDocument == null || sDocumentId != request.mId) {
            if (sDocument != null)
                sDocument.Close();
            sDocument = new Document();
            sDocumentId = request.mId;
            if (sDocument.Open(request.mPdfFilePath, request.mPassword) != 0)
                sDocument = null;
        }
        return sDocument;
    }
}
