package net.cynelin.pagecurl;

import android.graphics.Bitmap;
import android.graphics.PointF;

import javax.microedition.khronos.opengles.GL10;

/**
 * One sheet of the curl view: the indices of the images on its front and back, and their bitmaps.
 * The provider fills it from any thread; a bitmap for an index the sheet no longer shows is
 * dropped, since sheets are reused while loads are under way.
 */
public abstract class AbstractCurlPage {
    /**
     * Lets the power-of-two padding recycle the bitmap it pads. It stays false while bitmaps are
     * shared with a cache.
     */
    public static boolean mustRecycle;

    final Texture mFront = new Texture();
    final Texture mBack = new Texture();
    private int mFrontIndex = -1;
    private int mBackIndex = -1;

    /**
     * Names the images of the two sides and drops the bitmaps shown so far.
     */
    public synchronized void setIndex(int frontIndex, int backIndex) {
        mFrontIndex = frontIndex;
        mBackIndex = backIndex;
        mFront.set(null, null);
        mBack.set(null, null);
    }

    /**
     * Sets the bitmap of an image on side 1 (front), 2 (back) or 3 (both). texCoo is the part of
     * the bitmap that holds the image.
     */
    public synchronized void setTexture(int index, Bitmap bitmap, PointF texCoo, int side) {
        if ((side & 1) != 0 && index == mFrontIndex) {
            mFront.set(bitmap, texCoo);
        }
        if ((side & 2) != 0 && index == mBackIndex) {
            mBack.set(bitmap, texCoo);
        }
    }

    /**
     * Draws the sheet; runs on the GL thread.
     */
    abstract void draw(GL10 gl);
}
