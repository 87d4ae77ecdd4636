package net.cynelin.pagecurl;

/**
 * Told when the bitmaps of the pages shown are in.
 */
public interface OnProgressFinishedListener {
    void onProgressFinished();
}
