package net.cynelin.pagecurl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Lies over the curl view and routes the touches: each event to the added listeners; a gesture
 * that starts on a view of the overlay to the overlay; one finger on unzoomed pages to the curl
 * view; a pinch, zoomed pages and compared pages to the zoom canvas.
 */
public class TouchView extends View implements CurlView.ZoomSwitcher {
    private static final int NONE = 0;
    private static final int OVERLAY = 1;
    private static final int CURL = 2;
    private static final int ZOOM = 3;

    private final List<View.OnTouchListener> mListeners = new ArrayList<>();
    private CurlView mCurlView;
    private ZoomCanvas mZoomCanvas;
    private AbstractOverlay mOverlay;
    private boolean mComparing;
    private int mTarget = NONE;

    public TouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurlView(CurlView curlView) {
        mCurlView = curlView;
    }

    public void setZoomCanvas(ZoomCanvas zoomCanvas) {
        mZoomCanvas = zoomCanvas;
    }

    public void setOverlay(AbstractOverlay overlay) {
        mOverlay = overlay;
    }

    /**
     * The listener is shown every touch event, whoever handles it.
     */
    public void addListener(View.OnTouchListener listener) {
        mListeners.add(listener);
    }

    /**
     * Drops the gesture under way, after the pages were moved or the zoom reset.
     */
    public void refresh() {
        mTarget = NONE;
    }

    public void setComparing(boolean comparing) {
        mComparing = comparing;
    }

    public boolean isComparing() {
        return mComparing;
    }

    @Override
    public boolean isZoomed() {
        return mComparing || (mZoomCanvas != null && mZoomCanvas.getZoom() > 1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for (View.OnTouchListener listener : mListeners) {
            listener.onTouch(this, event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            boolean overlay = mOverlay != null && mOverlay.getVisibility() == VISIBLE && mOverlay.dispatchTouchEvent(event);
            mTarget = overlay ? OVERLAY : isZoomed() ? ZOOM : CURL;
        } else if (action == MotionEvent.ACTION_POINTER_DOWN && mTarget == CURL) {
            // A second finger turns a curl into a pinch.
            mCurlView.interruptCurl();
            mTarget = ZOOM;
        } else if (mTarget == OVERLAY) {
            mOverlay.dispatchTouchEvent(event);
        }
        if (mTarget == CURL) {
            mCurlView.onTouch(this, event);
        } else if (mTarget == ZOOM && mZoomCanvas != null) {
            mZoomCanvas.onTouch(this, event);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mTarget = NONE;
        }
        return true;
    }
}
