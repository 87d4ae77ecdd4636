package net.cynelin.pagetoflip.mobi;

import com.radaee.pdf.Document;

/**
 * A job for the licensed pdf engine on the pdf file at a path; MobiWrapper runs it on its thread.
 */
public class PdfRequest {
    final int mId;
    final String mPdfFilePath;
    final String mPassword;

    public PdfRequest(int id, String pdfFilePath, String password) {
        mId = id;
        mPdfFilePath = pdfFilePath;
        mPassword = password;
    }

    /**
     * Gets the opened pdf when the request needs it, else null; null too when it did not open.
     */
    protected void doInBackground(Document pdfDocument) {
    }

    public boolean needsPDFDocument() {
        return false;
    }
}
