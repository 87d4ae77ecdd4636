package net.cynelin.pagetoflip.global;

import android.graphics.Bitmap;

/**
 * Receives a page's bitmap from a BitmapProviderInterface, null when it could not be drawn.
 */
public interface OnBitmapProviderListener {
    void onBitmap(int pageNumber, Bitmap bitmap, Object tag);
}
