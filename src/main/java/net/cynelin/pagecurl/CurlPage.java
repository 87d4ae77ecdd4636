package net.cynelin.pagecurl;

import android.graphics.RectF;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * The mesh of a sheet: a grid over the sheet's rect in GL coordinates. Where the sheet is curled,
 * the grid wraps round a cylinder lying on the page and beyond it lies flat again, turned over, so
 * the back shows. Shapes are set on the UI thread and drawn on the GL thread.
 */
class CurlPage extends AbstractCurlPage {
    private static final int CELLS = 16;
    private static final int SIDE = CELLS + 1;

    /**
     * The provider's sheet index this page is filled with, -1 for none; used on the UI thread.
     */
    int sheet = -1;

    private final float[] mFlat = new float[SIDE * SIDE * 2];
    private final FloatBuffer mVertices = Texture.floats(SIDE * SIDE * 2);
    private final FloatBuffer mTexCoords = Texture.floats(SIDE * SIDE * 2);
    private final ShortBuffer mIndices;
    private float mLeft;

    CurlPage() {
        mIndices = ByteBuffer.allocateDirect(CELLS * CELLS * 12).order(ByteOrder.nativeOrder()).asShortBuffer();
        for (int j = 0; j < SIDE; j++) {
            for (int i = 0; i < SIDE; i++) {
                mTexCoords.put(i / (float) CELLS).put(j / (float) CELLS);
                if (i < CELLS && j < CELLS) {
                    // Two counter-clockwise triangles a cell, so the front faces the viewer.
                    short a = (short) (j * SIDE + i);
                    mIndices.put(a).put((short) (a + SIDE)).put((short) (a + 1));
                    mIndices.put((short) (a + 1)).put((short) (a + SIDE)).put((short) (a + SIDE + 1));
                }
            }
        }
        mTexCoords.position(0);
        mIndices.position(0);
    }

    /**
     * Lays the grid over the rect, whose top is above its bottom (y grows upwards).
     */
    void setRect(RectF rect) {
        mLeft = rect.left;
        for (int j = 0, k = 0; j < SIDE; j++) {
            for (int i = 0; i < SIDE; i++) {
                mFlat[k++] = rect.left + rect.width() * i / CELLS;
                mFlat[k++] = rect.top + (rect.bottom - rect.top) * j / CELLS;
            }
        }
    }

    void flat() {
        curl(1, 0, Float.MAX_VALUE, 0);
    }

    /**
     * Turned over its left edge, as the left page of a double page.
     */
    void turn() {
        curl(1, 0, mLeft, 0);
    }

    /**
     * Curls the part of the sheet beyond the line {p : p.n = d}, n pointing to that part, round a
     * cylinder of radius r; the part beyond half the cylinder lies turned over.
     */
    synchronized void curl(float nx, float ny, float d, float r) {
        for (int k = 0; k < mFlat.length; k += 2) {
            float s = mFlat[k] * nx + mFlat[k + 1] * ny - d;
            float shift = 0;
            if (s > 0) {
                shift = (s < Math.PI * r ? r * (float) Math.sin(s / r) : (float) Math.PI * r - s) - s;
            }
            mVertices.put(k, mFlat[k] + nx * shift);
            mVertices.put(k + 1, mFlat[k + 1] + ny * shift);
        }
    }

    /**
     * Draws the front-facing triangles with the front image, then the turned ones with the back
     * image over them.
     */
    @Override
    synchronized void draw(GL10 gl) {
        mFront.load(gl);
        mBack.load(gl);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mVertices);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoords);
        gl.glCullFace(GL10.GL_BACK);
        mFront.bind(gl);
        gl.glDrawElements(GL10.GL_TRIANGLES, CELLS * CELLS * 6, GL10.GL_UNSIGNED_SHORT, mIndices);
        gl.glCullFace(GL10.GL_FRONT);
        mBack.bind(gl);
        gl.glDrawElements(GL10.GL_TRIANGLES, CELLS * CELLS * 6, GL10.GL_UNSIGNED_SHORT, mIndices);
        gl.glCullFace(GL10.GL_BACK);
    }
}
