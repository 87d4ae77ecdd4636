package net.cynelin.pagecurl;

import android.graphics.Color;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the curl view with OpenGL ES 1.x, in view pixels with the origin in the middle and y
 * upwards: the sheets the view hands it, bottom first, then the zoom layer over them. It only
 * draws; the CurlView decides what is shown.
 */
public class CurlRenderer implements GLSurfaceView.Renderer {

    /**
     * Draws a layer over the pages while no page is curled.
     */
    public interface OnRenderListener {
        void draw(GL10 gl);
    }

    private volatile float[] mClearColor = {0, 0, 0, 1};
    private volatile AbstractCurlPage[] mPages = new AbstractCurlPage[0];
    private volatile boolean mZoomLayer;
    private volatile OnRenderListener mRenderListener;
    private volatile CurlView.ZoomSwitcher mZoomSwitcher;

    void setBackgroundColor(int color) {
        mClearColor = new float[]{Color.red(color) / 255f, Color.green(color) / 255f,
                Color.blue(color) / 255f, Color.alpha(color) / 255f};
    }

    void setRenderListener(OnRenderListener renderListener) {
        mRenderListener = renderListener;
    }

    /**
     * While the switcher is zoomed, the zoom layer alone is drawn.
     */
    void setZoomSwitcher(CurlView.ZoomSwitcher zoomSwitcher) {
        mZoomSwitcher = zoomSwitcher;
    }

    /**
     * The sheets to draw, bottom first, and whether the zoom layer goes over them.
     */
    void setFrame(AbstractCurlPage[] pages, boolean zoomLayer) {
        mPages = pages;
        mZoomLayer = zoomLayer;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
        BitmapPowerOfTwoRequest.sSupportsNpot = extensions != null
                && (extensions.contains("GL_OES_texture_npot") || extensions.contains("GL_ARB_texture_non_power_of_two"));
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_CULL_FACE);
        // Blending lets the zoom layer's empty stand-in bitmaps show the pages beneath.
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glColor4f(1, 1, 1, 1);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrthof(-width / 2f, width / 2f, -height / 2f, height / 2f, -1, 1);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        float[] c = mClearColor;
        gl.glClearColor(c[0], c[1], c[2], c[3]);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        OnRenderListener renderListener = mZoomLayer ? mRenderListener : null;
        CurlView.ZoomSwitcher zoomSwitcher = mZoomSwitcher;
        if (renderListener == null || zoomSwitcher == null || !zoomSwitcher.isZoomed()) {
            for (AbstractCurlPage page : mPages) {
                page.draw(gl);
            }
        }
        if (renderListener != null) {
            renderListener.draw(gl);
        }
    }
}
