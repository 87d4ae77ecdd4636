package net.cynelin.pagecurl;

import android.app.Activity;

/**
 * The pages of a document for the curl view. The view asks it to fill each sheet it shows; the
 * provider has its loader fetch the bitmaps and reports when it is ready.
 */
public interface PageProvider {

    /**
     * Asked to draw again when a bitmap is in, told when one cannot be had.
     */
    interface RequestRendererListener {
        void requestRenderer();

        void onError();
    }

    interface OnLoadFinishedListener {
        void onLoadFinished(PageProvider pageProvider);
    }

    /**
     * The number of sheets in the current view mode.
     */
    int getPageCount();

    /**
     * The highest page index the view may show.
     */
    int getMaxPageIndex();

    /**
     * 1 shows one image a page, 2 two images.
     */
    void setViewMode(int viewMode);

    /**
     * Fills the sheet with this index: sets its image indices and loads them at width x height.
     */
    void updatePage(AbstractCurlPage page, int width, int height, int index);

    boolean isLandscapeFormat();

    int getImageCount();

    /**
     * The document's page width; only its ratio to the height counts.
     */
    int getWidth();

    int getHeight();

    AbstractBitmapLoader getBitmapLoader();

    /**
     * The view laid over the pages, or null.
     */
    AbstractOverlay getOverlay();

    void setMultiProgressbar(MultiProgressbar multiProgressbar);

    /**
     * Shows the user that the document cannot be shown.
     */
    void resolveError(Activity activity);

    /**
     * The listener is told once the provider is ready, at once if it already is.
     */
    void setOnLoadFinishedListener(OnLoadFinishedListener listener);

    /**
     * The index of the image with this page id, or -1.
     */
    int findPageNumberForId(long id);

    void onDestroy();
}
