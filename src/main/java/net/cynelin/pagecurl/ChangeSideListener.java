package net.cynelin.pagecurl;

/**
 * Moves the reader to an image and tells which images it shows.
 */
public interface ChangeSideListener {
    /**
     * Shows the page that holds the image with this index.
     */
    void setPage(int index);

    /**
     * The indices of the images shown now: one, or two in two-page mode.
     */
    int[] getCurrentPages();

    void setOnPageChangedListener(OnPageChangedListener onPageChangedListener);

    /**
     * Shows the given images side by side over the pages, to be zoomed, until stopCompare.
     */
    void startCompare(int[] pages);

    void stopCompare();
}
