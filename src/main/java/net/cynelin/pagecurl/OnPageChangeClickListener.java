package net.cynelin.pagecurl;

/**
 * Page changes asked for by a click: previous, next, first, last, or the page with an id.
 */
public interface OnPageChangeClickListener {
    void onLeftClick();

    void onRightClick();

    void onFirstClick();

    void onLastClick();

    void onPageIdClicked(long id);
}
