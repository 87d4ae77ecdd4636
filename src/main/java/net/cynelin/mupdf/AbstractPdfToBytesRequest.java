package net.cynelin.mupdf;

/**
 * Turns a pdf into bytes on its own thread and hands them to the listener MuPDFCoreWrapper sets.
 */
public abstract class AbstractPdfToBytesRequest implements Runnable {

    private OnDecodePdfListener mOnDecodePdfListener;

    void setOnDecodePdfListener(OnDecodePdfListener onDecodePdfListener) {
        mOnDecodePdfListener = onDecodePdfListener;
    }

    @Override
    public void run() {
        decodePdf(mOnDecodePdfListener);
    }

    /**
     * Must call the listener exactly once, with null bytes on failure.
     */
    protected abstract void decodePdf(OnDecodePdfListener onDecodePdfListener);
}
