package net.cynelin.pagetoflip;

import android.content.Context;
import android.graphics.RectF;

import java.util.Arrays;

import net.cynelin.pagecurl.AbstractOverlay;
import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.content.xml.Hotspot;
import net.cynelin.pagetoflip.hotspots.ArticleHotSpot;
import net.cynelin.pagetoflip.hotspots.BaseHotSpot;
import net.cynelin.pagetoflip.hotspots.VideoHotSpot;
import net.cynelin.pagetoflip.hotspots.YoutubeHotSpot;

/**
 * The reader's layer over the pages. It holds the hotspots of the pages shown, a video hotspot for
 * type "video", a YouTube one for "youtube" and an article one for "article", over their part of
 * the pages; and it reports the images of each page view and each hotspot tapped to the tracking
 * listener, when there is one.
 */
public class PageToFlipOverlay extends AbstractOverlay {
    private final TrackingListener mTrackingListener;
    private final Document mDocument;
    private final PageToFlipPageProvider mPageProvider;
    private int[] mShownPages = new int[0];

    public PageToFlipOverlay(Context context, Document document, PageToFlipPageProvider pageProvider,
                             TrackingListener trackingListener) {
        super(context);
        mDocument = document;
        mPageProvider = pageProvider;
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
        // rects of the pages shown before a turn, told after the new page numbers
        if (rects.length != pageNumbers.length) {
            return;
        }
        if (!Arrays.equals(pageNumbers, mShownPages)) {
            // other pages: their hotspots replace the ones shown, and a video on the page ends
            mShownPages = pageNumbers;
            removeAllViews();
            for (int i = 0; i < pageNumbers.length; i++) {
                for (Hotspot hotspot : mDocument.getPage(pageNumbers[i]).getHotspots()) {
                    BaseHotSpot view = "youtube".equals(hotspot.type) ? new YoutubeHotSpot(getContext(), hotspot)
                            : "video".equals(hotspot.type) ? new VideoHotSpot(getContext(), hotspot)
                            : "article".equals(hotspot.type) ? new ArticleHotSpot(getContext(), hotspot) : null;
                    if (view != null) {
                        view.attach(mActivityProvider, mPageProvider, pageNumbers[i], mTrackingListener);
                        view.setTag(i);
                        addView(view);
                    }
                }
            }
        }
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof BaseHotSpot) {
                ((BaseHotSpot) getChildAt(i)).place(rects[(Integer) getChildAt(i).getTag()], getWidth(), getHeight());
            }
        }
    }
}
