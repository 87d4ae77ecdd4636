/*
 * Serves page bitmaps from an in-memory BitmapCache. On a miss it requests a preview on a new
 * thread and then asks mBitmapProvider for the full bitmap. The main getBitmap records the last
 * page and size, and its results return through onBitmap, which caches them and forwards them to
 * mListener. A PreLoadHandler on its own HandlerThread has a timer that each request stops and
 * each delivered bitmap restarts. preLoad fetches one missing nearby page at the last size, and
 * onDestroy clears the cache and quits the thread.
 */
package net.cynelin.pagetoflip;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.HandlerThread;

import net.cynelin.pagecurl.AbstractBitmapLoader;
import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.global.OnBitmapProviderListener;

public class CacheBitmapLoader extends AbstractPageToFlipBitmapLoader {

    private final BitmapCache mCache;
    private PreLoadHandler mPreLoadHandler;
    /**
     * mLastWidth, mLastHeight and mLastPageNumber are set only by the main getBitmap, and preLoad
     * reads them.
     */
    private int mLastWidth;
    private int mLastHeight;
    private int mLastPageNumber;

    protected CacheBitmapLoader(Activity activity, Document document, AbstractBitmapLoader.OnLoadBitmapListener listener) {
        super(activity, document, listener);
        mCache = new BitmapCache(activity.getApplicationContext());
        // The thread runs until onDestroy quits its looper.
        HandlerThread thread = new HandlerThread("PreLoadHandlerThread");
        thread.start();
        mPreLoadHandler = new PreLoadHandler(this, thread);
    }

    @Override
    public void getBitmap(final int pageNumber, final int width, final int height, final Object tag) {
        // Valid pages are 0 to getPageCount() - 1.
        if (pageNumber < 0 || pageNumber >= mDocument.getPageCount()) {
            throw new IndexOutOfBoundsException("pageNumber: " + pageNumber);
        }
        mPreLoadHandler.stopTimer();
        mLastWidth = width;
        mLastHeight = height;
        mLastPageNumber = pageNumber;
        mCache.setPriorityCenter(pageNumber);
        final Bitmap bitmap = mCache.get(pageNumber, width, height);
        // On a miss, a non-null preview is reported first, and then the full bitmap is requested
        // with this loader as listener, so it arrives in onBitmap and is cached.
        if (bitmap == null) {
            new Thread(new PreViewRequest(mContext, mDocument, pageNumber, width, height, new PreViewRequest.OnPreViewListener() {
                @Override
                public void onPreView(Bitmap preView) {
                    if (preView != null) {
                        mListener.onLoadPreview(pageNumber, preView, tag);
                    }
                    mBitmapProvider.getBitmap(pageNumber, width, height, tag, CacheBitmapLoader.this);
                }
            })).start();
        } else {
            // A cache hit is reported at once on the calling thread, and preloading resumes.
            mListener.onLoadBitmap(pageNumber, bitmap, tag);
            mPreLoadHandler.startTimer();
        }
    }

    /**
     * Uses the caller's listener: results are neither cached nor recorded as the last request, and
     * the preload timer is not restarted.
     */
    @Override
    public void getBitmap(final int pageNumber, final int width, final int height, final Object tag,
        final AbstractBitmapLoader.OnLoadBitmapListener listener) {
        if (pageNumber < 0 || pageNumber >= mDocument.getPageCount()) {
            throw new IndexOutOfBoundsException("pageNumber: " + pageNumber);
        }
        mPreLoadHandler.stopTimer();
        final Bitmap bitmap = mCache.get(pageNumber, width, height);
        if (bitmap == null) {
            new Thread(new PreViewRequest(mContext, mDocument, pageNumber, width, height, new PreViewRequest.OnPreViewListener() {
                @Override
                public void onPreView(Bitmap preView) {
                    if (preView != null) {
                        listener.onLoadPreview(pageNumber, preView, tag);
                    }
                    mBitmapProvider.getBitmap(pageNumber, width, height, tag, new OnBitmapProviderListener() {

                        @Override
                        public void onBitmap(int pageNumber, Bitmap bitmap, Object tag) {
                            listener.onLoadBitmap(pageNumber, bitmap, tag);
                        }
                    });
                }
            })).start();
        } else {
            listener.onLoadBitmap(pageNumber, bitmap, tag);
        }
    }

    @Override
    public void getBitmap(final int pageNumber, final int width, final int height, final Rect part, final Object tag,
        final AbstractBitmapLoader.OnLoadBitmapListener listener) {
        if (pageNumber < 0 || pageNumber >= mDocument.getPageCount()) {
            throw new IndexOutOfBoundsException("pageNumber: " + pageNumber);
        }
        mPreLoadHandler.stopTimer();
        // no caching for parts
        mBitmapProvider.getBitmap(pageNumber, width, height, part, tag, new OnBitmapProviderListener() {

            @Override
            public void onBitmap(int pageNumber, Bitmap bitmap, Object tag) {
                listener.onLoadBitmap(pageNumber, bitmap, tag);
            }
        });
    }

    @Override
    public void onBitmap(int pageNumber, final Bitmap bitmap, final Object tag) {
        // A null bitmap stops preloading; any other bitmap restarts the timer.
        mCache.add(pageNumber, bitmap);
        mListener.onLoadBitmap(pageNumber, bitmap, tag);
        if (bitmap == null) {
            mPreLoadHandler.stopTimer();
        } else {
            mPreLoadHandler.startTimer();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the cache and stops the timer before quitting the handler thread's looper.
        mCache.evictAll();
        mPreLoadHandler.stopTimer();
        mPreLoadHandler.getLooper().quit();
    }

    public void preLoad() {
        // Looks outward from the last page: for last page 10 it checks 11, 9, 12, 8, 13, 7, 14, 6.
        // The first page that is in range and not cached is requested, and break limits each call
        // to one request. The result returns through onBitmap with a null tag, where it is cached
        // and the timer restarts.
        for (int dp = 1; dp < 5; dp++) {
            int page = mLastPageNumber + dp;
            if (page > 0 && page < mDocument.getPageCount() && mCache.get(page, mLastWidth, mLastHeight) == null) {
                mBitmapProvider.getBitmap(page, mLastWidth, mLastHeight, null, this);
                break;
            }
            page = mLastPageNumber - dp;
            if (page > 0 && page < mDocument.getPageCount() && mCache.get(page, mLastWidth, mLastHeight) == null) {
                mBitmapProvider.getBitmap(page, mLastWidth, mLastHeight, null, this);
                break;
            }
        }
    }
}
