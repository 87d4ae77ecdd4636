package net.cynelin.pagecurl;

import android.content.Context;
import android.graphics.RectF;
import android.widget.FrameLayout;

/**
 * The layer over the pages that holds views placed on them, such as hotspots. The zoom canvas
 * tells it the pages shown and where they lie; a subclass places its views in placeViews. It is
 * hidden while a page curls. Touches that start on one of its views go to it.
 */
public abstract class AbstractOverlay extends FrameLayout implements ZoomCanvas.OnZoomListener,
        CurlView.AnimationObserver {
    protected ActivityProvider mActivityProvider;
    protected OnPageChangeClickListener mOnPageChangeClickListener;
    private volatile int[] mPageNumbers = new int[0];

    public AbstractOverlay(Context context) {
        super(context);
    }

    public void setActivityProvider(ActivityProvider activityProvider) {
        mActivityProvider = activityProvider;
    }

    /**
     * For views that lead to another page.
     */
    public void setOnPageChangeClickListener(OnPageChangeClickListener onPageChangeClickListener) {
        mOnPageChangeClickListener = onPageChangeClickListener;
    }

    /**
     * Places the views of the given images, whose rects (in this view's pixels) come in the same
     * order. Runs on the UI thread each time the pages are moved or zoomed.
     */
    protected abstract void placeViews(int[] pageNumbers, RectF[] rects);

    @Override
    public void onPageNumbers(int... pageNumbers) {
        mPageNumbers = pageNumbers;
    }

    // Told from the UI thread and the loader's threads alike.
    @Override
    public void onZoom(final RectF... rects) {
        final int[] pageNumbers = mPageNumbers;
        post(new Runnable() {
            @Override
            public void run() {
                placeViews(pageNumbers, rects);
            }
        });
    }

    @Override
    public void onAnimationStart() {
        setVisibility(INVISIBLE);
    }

    @Override
    public void onAnimationEnd() {
        setVisibility(VISIBLE);
    }
}
