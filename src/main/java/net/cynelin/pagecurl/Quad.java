package net.cynelin.pagecurl;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * The zoom layer: pages drawn side by side at a zoom and centre over the curl view, each with a
 * sharp tile of its visible part over it. The tile is dropped when the zoom changes. Set from the
 * UI and loader threads, drawn on the GL thread.
 */
abstract class Quad {
    private final Texture[] mBitmaps;
    private final Texture[] mTiles;
    private final Rect[] mTileRects;
    private int[] mPageNumbers;
    private float mWidthFactor;
    private float mHeightFactor;
    private final Rect mMaxSize = new Rect();
    private int mPageBitmapWidth;
    private int mPageBitmapHeight;
    private float mZoom = 1;
    private final PointF mCenter = new PointF();
    private final FloatBuffer mVertices = Texture.floats(8);
    private final FloatBuffer mTexCoords = Texture.floats(8);

    Quad(int pages) {
        mBitmaps = new Texture[pages];
        mTiles = new Texture[pages];
        mTileRects = new Rect[pages];
        mPageNumbers = new int[pages];
        for (int i = 0; i < pages; i++) {
            mBitmaps[i] = new Texture();
            mTiles[i] = new Texture();
        }
        mTexCoords.put(new float[]{0, 0, 0, 1, 1, 0, 1, 1}).position(0);
    }

    synchronized void setBitmap(int index, Bitmap bitmap, PointF texCoo) {
        mBitmaps[index].set(bitmap, texCoo);
    }

    /**
     * The sharp tile of the part getBitCoo gives now.
     */
    synchronized void setBitmapHd(int index, Bitmap bitmap, PointF texCoo) {
        mTiles[index].set(bitmap, texCoo);
        mTileRects[index] = bitmap != null ? getBitCoo()[index] : null;
    }

    /**
     * A page's size as a part of the view's, at zoom 1.
     */
    synchronized void setSizeFactors(float widthFactor, float heightFactor) {
        mWidthFactor = widthFactor;
        mHeightFactor = heightFactor;
    }

    /**
     * The view's bounds, centred on the origin.
     */
    synchronized void setMaxSize(Rect maxSize) {
        mMaxSize.set(maxSize);
    }

    /**
     * The size of the page bitmaps at zoom 1.
     */
    synchronized void setPageBitmapSize(int width, int height) {
        mPageBitmapWidth = width;
        mPageBitmapHeight = height;
    }

    synchronized void setPageNumbers(int[] pageNumbers) {
        mPageNumbers = pageNumbers;
        clearTiles();
    }

    synchronized int getPageNumber(int index) {
        return mPageNumbers[index];
    }

    synchronized int getIndexForPageNumber(int pageNumber) {
        for (int i = 0; i < mPageNumbers.length; i++) {
            if (mPageNumbers[i] == pageNumber) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The centre of the pages is given in GL coordinates: origin in the middle, y upwards.
     */
    synchronized void setZoomAndCenter(float zoom, PointF center) {
        if (zoom != mZoom) {
            clearTiles();
        }
        mZoom = zoom;
        mCenter.set(center);
    }

    private void clearTiles() {
        for (int i = 0; i < mTiles.length; i++) {
            mTiles[i].set(null, null);
            mTileRects[i] = null;
        }
    }

    /**
     * The size the pages are drawn at, in bitmap pixels.
     */
    synchronized PointF getZoomedPageSize() {
        return new PointF(mPageBitmapWidth * mZoom, mPageBitmapHeight * mZoom);
    }

    /**
     * Each page's rect in the view's pixels, y downwards.
     */
    synchronized RectF[] getZoomedPageRects() {
        float width = mWidthFactor * mMaxSize.width() * mZoom;
        float height = mHeightFactor * mMaxSize.height() * mZoom;
        float left = mCenter.x + mMaxSize.width() / 2f - width * mBitmaps.length / 2;
        float top = mMaxSize.height() / 2f - mCenter.y - height / 2;
        RectF[] rects = new RectF[mBitmaps.length];
        for (int i = 0; i < rects.length; i++) {
            rects[i] = new RectF(left + i * width, top, left + (i + 1) * width, top + height);
        }
        return rects;
    }

    /**
     * The visible part of each page, in the pixels of the page drawn at getZoomedPageSize; empty
     * for a page off screen.
     */
    synchronized Rect[] getBitCoo() {
        RectF[] pages = getZoomedPageRects();
        Rect[] parts = new Rect[pages.length];
        for (int i = 0; i < pages.length; i++) {
            RectF part = new RectF(0, 0, mMaxSize.width(), mMaxSize.height());
            parts[i] = new Rect();
            if (part.intersect(pages[i])) {
                part.offset(-pages[i].left, -pages[i].top);
                part.round(parts[i]);
            }
        }
        return parts;
    }

    /**
     * Loads the bitmaps set since the last frame; runs on the GL thread.
     */
    synchronized void init(GL10 gl) {
        for (int i = 0; i < mBitmaps.length; i++) {
            mBitmaps[i].load(gl);
            mTiles[i].load(gl);
        }
    }

    synchronized void draw(GL10 gl) {
        RectF[] pages = getZoomedPageRects();
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoords);
        for (int i = 0; i < pages.length; i++) {
            mBitmaps[i].bind(gl);
            drawRect(gl, pages[i]);
            if (mTileRects[i] != null) {
                mTiles[i].bind(gl);
                RectF tile = new RectF(mTileRects[i]);
                tile.offset(pages[i].left, pages[i].top);
                drawRect(gl, tile);
            }
        }
    }

    // Draws a rect given in view pixels as a textured strip in GL coordinates.
    private void drawRect(GL10 gl, RectF rect) {
        float x = mMaxSize.width() / 2f;
        float y = mMaxSize.height() / 2f;
        mVertices.put(new float[]{rect.left - x, y - rect.top, rect.left - x, y - rect.bottom,
                rect.right - x, y - rect.top, rect.right - x, y - rect.bottom}).position(0);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mVertices);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    }
}
