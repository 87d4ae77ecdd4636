package net.cynelin.mupdf;

import com.artifex.mupdfdemo.MuPDFCore;

/**
 * A job on an opened core, run on its own thread; the finished-listener hears when it is done,
 * whatever happened.
 */
public abstract class AbstractCoreRequest implements Runnable {

    public interface OnCoreRequestFinishedListener {
        void onCoreRequestFinished(AbstractCoreRequest request);
    }

    private MuPDFCore mCore;
    private OnCoreRequestFinishedListener mListener;

    void setCore(MuPDFCore core) {
        mCore = core;
    }

    void setListener(OnCoreRequestFinishedListener listener) {
        mListener = listener;
    }

    @Override
    public void run() {
        try {
            useCore(mCore);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            mListener.onCoreRequestFinished(this);
        }
    }

    /**
     * The core is null when the pdf could not be loaded or opened.
     */
    protected abstract void useCore(MuPDFCore core);

    /**
     * True when the other request, waiting for the same pdf, can be answered by this one.
     */
    protected abstract boolean similar(AbstractCoreRequest other);

    /**
     * Takes over the similar request's callers.
     */
    protected abstract void merge(AbstractCoreRequest other);
}
