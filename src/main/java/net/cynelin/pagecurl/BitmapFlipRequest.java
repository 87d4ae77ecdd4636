/*
 * Makes a horizontally mirrored copy of a bitmap on a worker thread and hands it, with its index
 * and tag, to the listener.
 */
package net.cynelin.pagecurl;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapFlipRequest implements Runnable {

    public interface OnFlipListener {
        void onFlip(int index, Bitmap bitmap, Object tag);
    }

    private final int mPageNumber;
    private final Bitmap mToFlip;
    private final OnFlipListener mListener;
    private final Object mTag;

    public BitmapFlipRequest(int index, Bitmap toFlip, OnFlipListener listener, Object tag) {
        mPageNumber = index;
        mToFlip = toFlip;
        mListener = listener;
        mTag = tag;
    }

    @Override
    @Deprecated
    public void run() {
        int divider = 1;

        Bitmap bitmap = null;

        // Each failed attempt halves the scale: a 1000×800 bitmap is tried at full size, then at
        // 500×400, and so on until divider reaches a side's length, after which the listener gets
        // null.
        while (bitmap == null && divider < mToFlip.getWidth() && divider < mToFlip.getHeight()) {
            try {
                Matrix m = new Matrix();
                // The negative x scale mirrors the image left to right.
                m.preScale(-1 / (float)divider, 1 / (float)divider);

                bitmap = Bitmap.createBitmap(mToFlip, 0, 0,
                        mToFlip.getWidth(), mToFlip.getHeight(), m, false);
            }
            catch (Throwable e) {
                e.printStackTrace();
                System.gc();
            }

            divider *= 2;
        }

        mListener.onFlip(mPageNumber, bitmap, mTag);
    }

}
