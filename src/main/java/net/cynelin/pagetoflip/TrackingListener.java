package net.cynelin.pagetoflip;

import android.os.Parcelable;

/**
 * Told what the reader shows: the images of each page view and each hotspot clicked. It travels in
 * the reader's intent.
 */
public interface TrackingListener extends Parcelable {
    void onPageNumbers(int... pageNumbers);

    void onHotspotClicked(int pageNumber, long hotSpotId, String label);
}
