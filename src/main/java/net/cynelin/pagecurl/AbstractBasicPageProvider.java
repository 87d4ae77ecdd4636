/*
 * Supplies curl pages with textures by loading page images through a bitmap loader and preparing
 * them for display. In one-page mode each view page shows one image on both sides. In two-page
 * mode view page i holds images 2i and 2i+1, and the odd image is mirrored and placed on the back.
 * Each loaded bitmap passes through optional mirroring and a power-of-two step on worker threads,
 * is set on the page carried as the tag, and then a render is requested.
 */
package net.cynelin.pagecurl;

import android.graphics.Bitmap;
import android.graphics.PointF;

public abstract class AbstractBasicPageProvider implements PageProvider, BitmapPowerOfTwoRequest.OnPowerOfTwoListener,
        BitmapFlipRequest.OnFlipListener, AbstractBitmapLoader.OnLoadBitmapListener {

    private final RequestRendererListener mListener;

    /**
     * 1 means one page and 2 means two pages; any other value, including the initial 0, gives zero
     * pages.
     */
    private int mViewMode;

    private MultiProgressbar mMultiProgressbar;

    protected AbstractBasicPageProvider(RequestRendererListener listener) {
        mListener = listener;
    }

    @Override
    public int getPageCount() {
        switch (mViewMode) {
            case 1: // one page
                return getImageCount();
            case 2: // two pages
                // Rounds up so that a last lone image still gets a page: 5 images give 2 + 1 = 3
                // pages.
                return getImageCount() / 2 + getImageCount() % 2;
        }
        return 0;
    }

    @Override
    public int getMaxPageIndex() {
        switch (mViewMode) {
            case 1: // one page
                return getPageCount() - 1;
            case 2: // two pages
                // The last spread shows images 2n-1 and 2n, so 5 images give 2 and 6 give 3.
                return getImageCount() / 2;
        }
        return 0;
    }

    @Override
    public void setViewMode(int viewMode) {
        mViewMode = viewMode;
    }

    @Override
    public void updatePage(AbstractCurlPage page, int width, int height, int index) {
        try {
            AbstractBitmapLoader bitmapLoader = getBitmapLoader();
            if (mViewMode == 1) { // one page

                page.setIndex(index, index);

                // Progress entries are keyed by image index and are removed when the full bitmap
                // arrives, not when the preview does.
                if (mMultiProgressbar != null)
                    mMultiProgressbar.addProgress(new MultiProgressbarId(index, null));
                // The page itself is the tag, which comes back to onPowerOfTwo to receive the
                // texture.
                bitmapLoader.getBitmap(index, width, height, page);

            } else { // DOUBLE_PAGES

                // Left-most page
                int index1 = index * 2;

                // Right-most page
                int index2 = index * 2 + 1;

                page.setIndex(index1, index2);

                // always load existing pages, even if one of them is empty (if there are less than two images left)
                if (mMultiProgressbar != null)
                    mMultiProgressbar.addProgress(new MultiProgressbarId(index1, null));
                bitmapLoader.getBitmap(index1, width, height, page);

                // With 5 images, view page 2 covers images 4 and 5; image 5 does not exist, so
                // only image 4 is requested.
                if (index2 < getImageCount()) {
                    if (mMultiProgressbar != null)
                        mMultiProgressbar.addProgress(new MultiProgressbarId(index2, null));
                    bitmapLoader.getBitmap(index2, width, height, page);
                }

            }
        }
        catch (Throwable t) {
            // Any failure while requesting bitmaps is reported to the listener rather than thrown.
            t.printStackTrace();
            mListener.onError();
        }
    }

    @Override
    public boolean isLandscapeFormat() {
        return getWidth() > getHeight();
    }

    @Override
    public void onLoadBitmap(int index, Bitmap bitmap, Object tag) {
        handleBitmap(index, bitmap, tag);
        if (mMultiProgressbar != null)
            mMultiProgressbar.removeProgress(new MultiProgressbarId(index, null));
    }

    @Override
    public void onLoadPreview(int index, Bitmap bitmap, Object tag) {
        handleBitmap(index, bitmap, tag);
    }

    private void handleBitmap(int index, Bitmap bitmap, Object tag) {
        // A null bitmap counts as an error, while a null tag means there is no page to texture, so
        // the bitmap is dropped.
        if (bitmap == null)
            mListener.onError();
        else if (tag != null) {
            if (mViewMode == 1) { // one page
                createPowerOfTwoRequest(index, bitmap, tag);
            } else { // SHOW_TWO_PAGES
                // Odd indexes are right-hand images, which are first mirrored on a new thread;
                // onFlip then continues to the power-of-two step.
                if (index % 2 == 0) { // left-page
                    createPowerOfTwoRequest(index, bitmap, tag);
                } else { // right-page
                    (new Thread(new BitmapFlipRequest(index, bitmap, this, tag))).start();
                }
            }
        }
    }

    @Override
    public void onFlip(int index, Bitmap bitmap, Object tag) {
        createPowerOfTwoRequest(index, bitmap, tag);
    }

    private void createPowerOfTwoRequest(int index, Bitmap bitmap, Object tag) {
        // When sSupportsNpot is set, the bitmap is passed on unchanged with coordinates 1,1 on the
        // calling thread; otherwise it is padded on a new thread.
        if (BitmapPowerOfTwoRequest.sSupportsNpot) {
            onPowerOfTwo(index, bitmap, new PointF(1, 1), tag);
        }
        else {
            (new Thread(new BitmapPowerOfTwoRequest(index, bitmap, this, tag))).start();
        }
    }

    @Override
    public void onPowerOfTwo(int index, Bitmap bitmap, PointF texture, Object tag) {
        // The tag must be the AbstractCurlPage that updatePage passed to getBitmap.
        AbstractCurlPage page = (AbstractCurlPage) tag;
        // texture side: 1 = front, 2 = back, 3 = both
        if (mViewMode == 1) { // one page
            page.setTexture(index, bitmap, texture, 3);
        } else { // SHOW_TWO_PAGES
            if (index % 2 == 0)
                page.setTexture(index, bitmap, texture, 1);
            else
                page.setTexture(index, bitmap, texture, 2);
        }
        mListener.requestRenderer();
    }

    @Override
    public void onDestroy() {
        getBitmapLoader().onDestroy();
    }

    @Override
    public void setMultiProgressbar(MultiProgressbar multiProgressbar) {
        mMultiProgressbar = multiProgressbar;
    }

}
