package net.cynelin.pagecurl;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A bitmap drawn as a GL texture, of which the part given by the texture coordinates holds the
 * image. The bitmap is kept and never recycled (a cache may share it), so a new GL context loads it
 * again. The owner sets it from any thread and loads and binds it on the GL thread, holding its own
 * lock for both.
 */
class Texture {
    private Bitmap mBitmap;
    private final PointF mCoords = new PointF(1, 1);
    private Bitmap mLoaded;
    private GL10 mGl;
    private final int[] mId = new int[1];

    /**
     * A null bitmap clears the texture; null coordinates mean the whole bitmap.
     */
    void set(Bitmap bitmap, PointF texCoo) {
        mBitmap = bitmap;
        mCoords.set(texCoo != null ? texCoo.x : 1, texCoo != null ? texCoo.y : 1);
    }

    /**
     * Loads a new bitmap into a texture and frees the texture of one that was replaced.
     */
    void load(GL10 gl) {
        if (mGl == gl && mLoaded == mBitmap) {
            return;
        }
        if (mGl == gl && mLoaded != null) {
            gl.glDeleteTextures(1, mId, 0);
        }
        mGl = gl;
        mLoaded = mBitmap;
        if (mBitmap != null) {
            gl.glGenTextures(1, mId, 0);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, mId[0]);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, mBitmap, 0);
        }
    }

    /**
     * Texture coordinates 0..1 then cover the image part. Without a bitmap, shapes are drawn plain
     * white (the page colour while its bitmap loads).
     */
    void bind(GL10 gl) {
        if (mLoaded == null) {
            gl.glDisable(GL10.GL_TEXTURE_2D);
            return;
        }
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, mId[0]);
        gl.glMatrixMode(GL10.GL_TEXTURE);
        gl.glLoadIdentity();
        gl.glScalef(mCoords.x, mCoords.y, 1);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
    }

    static FloatBuffer floats(int count) {
        return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
}
