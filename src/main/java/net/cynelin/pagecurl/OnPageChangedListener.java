package net.cynelin.pagecurl;

/**
 * Told the images shown after a page change. middlePage is the left image of a double page
 * (Integer.MIN_VALUE in one-page mode); rightPage is -1 when a double page has no right image.
 */
public interface OnPageChangedListener {
    void onPageChanged(int middlePage, int rightPage);
}
