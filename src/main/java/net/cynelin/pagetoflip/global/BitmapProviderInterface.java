package net.cynelin.pagetoflip.global;

import android.graphics.Rect;

/**
 * Draws a document's pages, whole or a part, into bitmaps, whatever pdf engine does it.
 */
public interface BitmapProviderInterface {

    void getBitmap(int pageNumber, Object tag, OnBitmapProviderListener listener);

    void getBitmap(int pageNumber, int width, int height, Object tag, OnBitmapProviderListener listener);

    /**
     * Draws the part of the page drawn at width x height.
     */
    void getBitmap(int pageNumber, int width, int height, Rect part, Object tag, OnBitmapProviderListener listener);

    void onDestroy();
}
