package net.cynelin.pagecurl;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a provider's pages, one (view mode 1) or two side by side (view mode 2), and curls the
 * sheet under the finger. In mode 2 page k shows the back of sheet k - 1 on the left and the front
 * of sheet k on the right. The page logic (index, mode, which sheets the provider fills, the curl
 * and its animation, the observers) runs on the UI thread; the CurlRenderer only draws.
 */
public class CurlView extends GLSurfaceView implements View.OnTouchListener, ZoomCanvas.RenderListener {

    public interface PageChangedObserver {
        void onPageChanged(int pageIndex);
    }

    public interface SizeChangedObserver {
        void onSizeChanged(int width, int height);
    }

    /**
     * Told once the view has a size and can take pages (the GL surface follows on its own thread).
     */
    public interface OpenGLReadyObserver {
        void onReady();
    }

    /**
     * Told when a curl starts and when it is over.
     */
    public interface AnimationObserver {
        void onAnimationStart();

        void onAnimationEnd();
    }

    /**
     * Tells whether the zoom layer shows the pages alone, hiding the sheets beneath.
     */
    public interface ZoomSwitcher {
        boolean isZoomed();
    }

    private static final int NONE = 0;
    private static final int NEXT = 1;
    private static final int PREVIOUS = 2;
    private static final long CURL_DURATION = 300;
    private static final long FRAME = 16;

    /**
     * Frames are drawn only once this is set; the hosting fragment sets it when it resumes.
     */
    public boolean visible;

    private final CurlRenderer mRenderer = new CurlRenderer();
    private final CurlPage[] mPages = {new CurlPage(), new CurlPage(), new CurlPage(), new CurlPage()};
    private PageProvider mPageProvider;
    private int mViewMode = 1;
    private int mCurrentIndex;
    private boolean mAllowLastPageCurl;
    private int mDocWidth;
    private int mDocHeight;
    // The right (or only) page in GL coordinates: origin in the middle, top above bottom.
    private final RectF mSheetRect = new RectF();
    private int mPageWidth;
    private int mPageHeight;

    private int mCurl = NONE;
    private final PointF mEdge = new PointF();
    private final PointF mFinger = new PointF();
    private final PointF mFrom = new PointF();
    private final PointF mTo = new PointF();
    private long mAnimationStart = -1;

    private PageChangedObserver mPageChangedObserver;
    private SizeChangedObserver mSizeChangedObserver;
    private OpenGLReadyObserver mOpenGLReadyObserver;
    private AnimationObserver mAnimationObserver;

    private final Runnable mUpdate = new Runnable() {
        @Override
        public void run() {
            updatePages();
        }
    };
    private final Runnable mStep = new Runnable() {
        @Override
        public void run() {
            onDrawFrame();
        }
    };

    public CurlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setRenderer(mRenderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Sets the colour drawn around the pages. A GL view's own background would hide the surface.
     */
    @Override
    public void setBackgroundColor(int color) {
        mRenderer.setBackgroundColor(color);
        requestRender();
    }

    @Override
    public void requestRender() {
        if (visible) {
            super.requestRender();
        }
    }

    public void setPageProvider(PageProvider pageProvider) {
        mPageProvider = pageProvider;
        pageProvider.setViewMode(mViewMode);
        layoutSheets();
    }

    public int getViewMode() {
        return mViewMode;
    }

    public void setViewMode(int viewMode) {
        mViewMode = viewMode;
        if (mPageProvider != null) {
            mPageProvider.setViewMode(viewMode);
        }
        layoutSheets();
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    public void setCurrentIndex(int index) {
        mCurrentIndex = index;
        removeCallbacks(mUpdate);
        post(mUpdate);
    }

    /**
     * Whether the last sheet may be curled, to show its back alone on the left.
     */
    public void setAllowLastPageCurl(boolean allowLastPageCurl) {
        mAllowLastPageCurl = allowLastPageCurl;
    }

    /**
     * Sizes the pages to the document's page ratio, as large as the view lets them be.
     */
    public void setMarginsFor(int docWidth, int docHeight) {
        mDocWidth = docWidth;
        mDocHeight = docHeight;
        layoutSheets();
    }

    public int getPageBitmapWidth() {
        return mPageWidth;
    }

    public int getPageBitmapHeight() {
        return mPageHeight;
    }

    /**
     * A page's width as a part of the view's.
     */
    public float widthFactor() {
        return mSheetRect.width() / getWidth();
    }

    public float heightFactor() {
        return (mSheetRect.top - mSheetRect.bottom) / getHeight();
    }

    public void setRenderListener(CurlRenderer.OnRenderListener renderListener) {
        mRenderer.setRenderListener(renderListener);
        requestRender();
    }

    public void setZoomSwitcher(ZoomSwitcher zoomSwitcher) {
        mRenderer.setZoomSwitcher(zoomSwitcher);
    }

    public void setPageChangedObserver(PageChangedObserver pageChangedObserver) {
        mPageChangedObserver = pageChangedObserver;
    }

    public void setSizeChangedObserver(SizeChangedObserver sizeChangedObserver) {
        mSizeChangedObserver = sizeChangedObserver;
    }

    public void setOpenGLReadyObserver(OpenGLReadyObserver openGLReadyObserver) {
        mOpenGLReadyObserver = openGLReadyObserver;
    }

    public void setAnimationObserver(AnimationObserver animationObserver) {
        mAnimationObserver = animationObserver;
    }

    @Override
    protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutSheets();
        if (w > 0 && h > 0) {
            // The ready observer is told the first size; the size observer later ones.
            post(new Runnable() {
                @Override
                public void run() {
                    if (mOpenGLReadyObserver != null) {
                        mOpenGLReadyObserver.onReady();
                    } else if (mSizeChangedObserver != null) {
                        mSizeChangedObserver.onSizeChanged(w, h);
                    }
                }
            });
        }
    }

    // Sizes the pages and has every sheet filled again, at the new size.
    private void layoutSheets() {
        int w = getWidth();
        int h = getHeight();
        if (w > 0 && h > 0) {
            float docWidth = mDocWidth > 0 ? mDocWidth : w / (float) mViewMode;
            float docHeight = mDocHeight > 0 ? mDocHeight : h;
            float scale = Math.min(w / (docWidth * mViewMode), h / docHeight);
            float left = mViewMode == 1 ? -docWidth * scale / 2 : 0;
            mSheetRect.set(left, docHeight * scale / 2, left + docWidth * scale, -docHeight * scale / 2);
            mPageWidth = Math.round(docWidth * scale);
            mPageHeight = Math.round(docHeight * scale);
        }
        for (CurlPage page : mPages) {
            page.sheet = -1;
            page.setRect(mSheetRect);
        }
        setCurrentIndex(mCurrentIndex);
    }

    /**
     * Has the provider fill the sheets around the current page that are not filled yet: the
     * current ones and those the next curl either way brings.
     */
    private void updatePages() {
        if (mPageProvider == null || mPageWidth <= 0) {
            return;
        }
        int first = mCurrentIndex - mViewMode;
        int last = Math.min(mCurrentIndex + 1, mPageProvider.getPageCount() - 1);
        for (CurlPage page : mPages) {
            if (page.sheet < first || page.sheet > last) {
                page.sheet = -1;
            }
        }
        for (int i = Math.max(first, 0); i <= last; i++) {
            if (findPage(i) == null) {
                CurlPage page = findPage(-1);
                page.sheet = i;
                mPageProvider.updatePage(page, mPageWidth, mPageHeight, i);
            }
        }
        placePages();
    }

    private CurlPage findPage(int sheet) {
        for (CurlPage page : mPages) {
            if (page.sheet == sheet) {
                return page;
            }
        }
        return null;
    }

    /**
     * Shapes the sheets on screen and hands them to the renderer: in mode 2 the turned sheet on
     * the left, then the flat one on the right, then the curled one.
     */
    private void placePages() {
        int curled = mCurl == NEXT ? mCurrentIndex : mCurrentIndex - 1;
        List<CurlPage> frame = new ArrayList<>();
        CurlPage page = findPage((mCurl == NONE ? mCurrentIndex : curled) - 1);
        if (mViewMode == 2 && page != null) {
            page.turn();
            frame.add(page);
        }
        page = findPage(mCurl == NEXT ? mCurrentIndex + 1 : mCurrentIndex);
        if (page != null) {
            page.flat();
            frame.add(page);
        }
        page = findPage(curled);
        if (mCurl != NONE && page != null) {
            curl(page);
            frame.add(page);
        }
        mRenderer.setFrame(frame.toArray(new CurlPage[frame.size()]), mCurl == NONE);
        requestRender();
    }

    /**
     * The point of the sheet's right edge that was taken is drawn to the finger: the fold lies
     * between them, round a cylinder that grows with the distance up to a tenth of the page.
     */
    private void curl(CurlPage page) {
        float dx = mEdge.x - mFinger.x;
        float dy = mEdge.y - mFinger.y;
        float length = (float) Math.hypot(dx, dy);
        if (length < 1) {
            page.flat();
            return;
        }
        float r = Math.min(mSheetRect.width() / 10, length / (float) Math.PI);
        float nx = dx / length;
        float ny = dy / length;
        page.curl(nx, ny, ((mEdge.x + mFinger.x) * nx + (mEdge.y + mFinger.y) * ny - (float) Math.PI * r) / 2, r);
    }

    /**
     * A touch on the right half curls the current sheet to the left, one on the left half brings
     * the previous sheet back. Let go left of the middle, the sheet ends turned, otherwise flat.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x = event.getX() - getWidth() / 2f;
        float y = getHeight() / 2f - event.getY();
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && mCurl == NONE && mPageProvider != null) {
            int last = mPageProvider.getPageCount() - 1;
            if (x > 0 && (mCurrentIndex < last || mCurrentIndex == last && mAllowLastPageCurl)) {
                mCurl = NEXT;
            } else if (x <= 0 && mCurrentIndex > 0) {
                mCurl = PREVIOUS;
            } else {
                return true;
            }
            mEdge.set(mSheetRect.right, Math.max(mSheetRect.bottom, Math.min(mSheetRect.top, y)));
            if (mAnimationObserver != null) {
                mAnimationObserver.onAnimationStart();
            }
        }
        if (mCurl == NONE || mAnimationStart >= 0) {
            return true;
        }
        mFinger.set(Math.min(x, mEdge.x), y);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mFrom.set(mFinger);
            mTo.set(mFinger.x < 0 ? 2 * mSheetRect.left - mSheetRect.right : mEdge.x, mEdge.y);
            mAnimationStart = SystemClock.uptimeMillis();
            post(mStep);
        } else {
            placePages();
        }
        return true;
    }

    /**
     * One step of the curl animation after the finger let go. At its end the page changes if the
     * sheet came down on the other side, and the page changed observer is told.
     */
    public void onDrawFrame() {
        if (mAnimationStart < 0) {
            return;
        }
        float t = Math.min(1, (SystemClock.uptimeMillis() - mAnimationStart) / (float) CURL_DURATION);
        mFinger.set(mFrom.x + (mTo.x - mFrom.x) * t, mFrom.y + (mTo.y - mFrom.y) * t);
        if (t < 1) {
            placePages();
            postDelayed(mStep, FRAME);
            return;
        }
        boolean turned = mTo.x < mEdge.x;
        int index = mCurrentIndex;
        if (mCurl == NEXT && turned) {
            index++;
        } else if (mCurl == PREVIOUS && !turned) {
            index--;
        }
        boolean changed = index != mCurrentIndex;
        setCurrentIndex(index);
        // Told before the zoom layer shows again, so that it shows the new page.
        if (changed && mPageChangedObserver != null) {
            mPageChangedObserver.onPageChanged(index);
        }
        interruptCurl();
    }

    /**
     * Stops a curl at once and shows the current page flat.
     */
    public void interruptCurl() {
        removeCallbacks(mStep);
        mAnimationStart = -1;
        if (mCurl != NONE) {
            mCurl = NONE;
            placePages();
            if (mAnimationObserver != null) {
                mAnimationObserver.onAnimationEnd();
            }
        }
    }
}
