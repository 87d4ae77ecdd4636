package net.cynelin.pagetoflip;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Lets a CacheBitmapLoader preload, on its own thread, once no page was asked for a while.
 */
class PreLoadHandler extends Handler {
    private static final long PRELOAD_DELAY = 1000;
    /**
     * A weak reference, so a pending message does not keep the loader alive.
     */
    final WeakReference<CacheBitmapLoader> reference;

    PreLoadHandler(CacheBitmapLoader loader, HandlerThread thread) {
        super(thread.getLooper());
        reference = new WeakReference<>(loader);
    }

    public void startTimer() {
        removeMessages(0);
        sendEmptyMessageDelayed(0, PRELOAD_DELAY);
    }

    public void stopTimer() {
        removeMessages(0);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        CacheBitmapLoader loader = reference.get();
        if (loader != null) {
            loader.preLoad();
        }
    }
}
