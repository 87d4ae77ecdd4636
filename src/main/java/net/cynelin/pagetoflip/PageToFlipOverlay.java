package net.cynelin.pagetoflip;

import android.content.Context;
import android.graphics.RectF;

import net.cynelin.pagecurl.AbstractOverlay;

/**
 * The reader's layer over the pages. It reports the images of each page view to the tracking
 * listener, when there is one.
 */
public class PageToFlipOverlay extends AbstractOverlay {
    private final TrackingListener mTrackingListener;

    public PageToFlipOverlay(Context context, TrackingListener trackingListener) {
        super(context);
        mTrackingListener = trackingListener;
    }

    @Override
    public void onPageNumbers(int... pageNumbers) {
        super.onPageNumbers(pageNumbers);
        if (mTrackingListener != null) {
            mTrackingListener.onPageNumbers(pageNumbers);
        }
    }

    @Override
    protected void placeViews(int[] pageNumbers, RectF[] rects) {
    }
}
