package net.cynelin.pagecurl;

/**
 * Told on each page change whether the last image is now shown.
 */
public interface OnLastPageListener {
    void onLastPage();

    void otherPage();
}
