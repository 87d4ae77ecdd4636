/*
 * Hosts a page-curl viewer whose curl view, touch view, progress bar and overlay container come
 * from one inflated layout. Setup needs two events, in either order: the page provider finishing
 * its load (onLoadFinished) and the OpenGL surface becoming ready (onReady). initCurlView does
 * nothing until both have happened. Positions exist in two units: image indices, and curl-view
 * indices that cover two images in double-page mode. Most methods here convert between them. Each
 * navigation pushes the previous curl-view index onto a back stack, which onBackPressed pops.
 */
package net.cynelin.pagecurl;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class CurlFragment extends Fragment implements ActivityProvider,
		PageProvider.RequestRendererListener, CurlView.SizeChangedObserver,
		CurlView.OpenGLReadyObserver, ChangeSideListener, OnPageChangeClickListener, CurlView.PageChangedObserver, PageProvider.OnLoadFinishedListener {
	private CurlView mCurlView;
	private PageProvider mPageProvider;
	private int mOldIndex;
	private Bundle mOldState;
	private OnLastPageListener mOnLastPageListener;
	private OnPageChangedListener mOnPageChangedListener;
	private ZoomCanvas mZoomCanvas;
	private MultiProgressbar mProgressBar;
	private TouchView mTouchView;
	private FrameLayout mOverlayContainer;
	private ArrayList<Integer> mBackStack;
	private boolean mOpenGlReady;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// view mode 1 = single page, otherwise double page
		outState.putInt("currentImageIndex", mCurlView.getViewMode() == 1 ? mCurlView.getCurrentIndex() : mCurlView.getCurrentIndex() * 2);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View innerContainer = inflater.inflate(R.layout.curl_fragment, container, false);

		// Obtain curl view
		mCurlView = (CurlView) innerContainer.findViewById(R.id.curl_view);
		mCurlView.setBackgroundColor(getResources().getColor(R.color.viewer_clear_color));
		mCurlView.setPageChangedObserver(this);
		mCurlView.setOpenGLReadyObserver(this);

		// Falls back to an empty bundle so setPage can write into it and onSizeChanged can read
		// it. A missing key reads as 0, the first page.
		mOldState = (savedInstanceState == null) ? new Bundle() : savedInstanceState;
		mBackStack = new ArrayList<>();
		mTouchView = (TouchView) innerContainer.findViewById(R.id.touch_view);
		mTouchView.setCurlView(mCurlView);

		mCurlView.setZoomSwitcher(mTouchView);
		mProgressBar = (MultiProgressbar) innerContainer.findViewById(R.id.progress_bar);
		mOverlayContainer = (FrameLayout) innerContainer.findViewById(R.id.overlay_container);
		return innerContainer;
	}

	@Override
	public void onResume() {
		super.onResume();
		if(mCurlView != null){
			mCurlView.visible = true;
			mCurlView.requestRender();
		}
	}

	/**
	 * The provider is not stored here; it becomes active only once onLoadFinished runs. Without an
	 * attached activity the call does nothing.
	 */
	public void initWithPageProvider(final PageProvider pageProvider) {
		if (getActivity() != null) {
			if (pageProvider == null) {
				throw new IllegalArgumentException("pageProvider == null");
			}
			if (this.mPageProvider != null) {
				this.mPageProvider.onDestroy();
				this.mPageProvider = null;
			}
			pageProvider.setOnLoadFinishedListener(this);
		}
	}



	@Override
	public void onLoadFinished(final PageProvider pageProvider) {
		// If the fragment was detached while loading, the provider is destroyed instead of kept.
		if (getActivity() == null) {
			pageProvider.onDestroy();
			return;
		}
		mPageProvider = pageProvider;
		if (mZoomCanvas != null) {
			mZoomCanvas.onDestroy();
		}
		mZoomCanvas = new ZoomCanvas(mPageProvider.getBitmapLoader(), mCurlView);
		mZoomCanvas.setProgressBar(mProgressBar);
		mCurlView.setPageProvider(mPageProvider);
		mCurlView.setSizeChangedObserver(this);
		final AbstractOverlay overlay = mPageProvider.getOverlay();
		mPageProvider.setMultiProgressbar(mProgressBar);
		// View-hierarchy changes are posted to the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// With no images, the provider's error handling runs and the curl view is never
				// initialised.
				if (mPageProvider.getImageCount() <= 0) {
					mPageProvider.resolveError(getActivity());
				} else {
					// Clears any overlay left from a previous provider before adding the new one.
					mOverlayContainer.removeAllViews();
					if (overlay != null) {
						mOverlayContainer.addView(overlay);
						overlay.setActivityProvider(CurlFragment.this);
						overlay.setOnPageChangeClickListener(CurlFragment.this);
						mCurlView.setAnimationObserver(overlay);
						mTouchView.setOverlay(overlay);
						mZoomCanvas.setOnZoomListener(overlay);
					}
					// Has no effect until onReady has set mOpenGlReady; onReady then repeats the
					// call.
					initCurlView();
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mPageProvider != null) {
			mPageProvider.onDestroy();
		}
		if (mZoomCanvas != null) {
			mZoomCanvas.onDestroy();
		}
	}


	@Override
	public void requestRenderer() {
		mCurlView.requestRender();
	}

	@Override
	public void onError() {
		if (mPageProvider != null) {
			mPageProvider.resolveError(getActivity());
		}
	}

	@Override
	public void onSizeChanged(int width, int height) {
		int oldImageIndex = 0;
		if (mOldState != null) {
			oldImageIndex = mOldState.getInt("currentImageIndex");
		}
		// A wide surface with portrait pages switches to two-page mode. For example, saved image
		// index 5 becomes view index (5+1)/2 = 3.
		if (width > height && !mPageProvider.isLandscapeFormat()) {
			mCurlView.setViewMode(2);
			mCurlView.setCurrentIndex((oldImageIndex + 1) / 2); // image index to double page index

			// With an odd image count the last spread holds a single image, so curling past it is
			// disabled.
			if (mPageProvider.getImageCount() % 2 != 0) {
				mCurlView.setAllowLastPageCurl(false);
			} else {
				mCurlView.setAllowLastPageCurl(true);
			}
		} else {
			mCurlView.setViewMode(1);
			mCurlView.setCurrentIndex(oldImageIndex);
			mCurlView.setAllowLastPageCurl(false);
		}
		// Hooked up here because the zoom canvas only exists after onLoadFinished.
		mCurlView.setRenderListener(mZoomCanvas);
		mTouchView.setZoomCanvas(mZoomCanvas);
		callOnPageChangedListener(mCurlView.getCurrentIndex());
	}

	@Override
	public void onReady() {
		mOpenGlReady = true;
		// Clearing the observer keeps OpenGL-ready handling to a single run.
		mCurlView.setOpenGLReadyObserver(null);
		initCurlView();
	}

	private void initCurlView() {
		if (mOpenGlReady && mPageProvider != null) {
			onSizeChanged(mCurlView.getWidth(), mCurlView.getHeight());
			mCurlView.setMarginsFor(mPageProvider.getWidth(), mPageProvider.getHeight());
			initZoom(mCurlView.getCurrentIndex());
		}
	}

	@Override
	public void setPage(int index) {
		// Stores the image index so a later size change restores the same image.
		mOldState.putInt("currentImageIndex", index);
		if (mCurlView != null) {
			int pageIndex = index;
			if (mCurlView.getViewMode() != 1) {
				// Maps an image to the spread holding it, where view i shows images 2i-1 and 2i.
				// Images 0, 1, 2 and 3 map to views 0, 1, 1 and 2.
				pageIndex = index / 2 + index % 2;
			}
			setRealPageIndex(pageIndex);
		}
	}

	@Override
	public int[] getCurrentPages() {
		// Returns image indices. In double-page mode, view 0 shows only image 0. With 6 images,
		// view 3 yields only image 5, because 6 is past the last image.
		if (mCurlView.getViewMode() == 1) {
			return new int[]{mCurlView.getCurrentIndex()};
		} else if (mCurlView.getCurrentIndex() * 2 - 1 < 0) {
			return new int[]{mCurlView.getCurrentIndex() * 2};
		} else if (mCurlView.getCurrentIndex() * 2 > mPageProvider.getImageCount() - 1) {
			return new int[]{mCurlView.getCurrentIndex() * 2 - 1};
		} else {
			return new int[]{mCurlView.getCurrentIndex() * 2 - 1, mCurlView.getCurrentIndex() * 2};
		}
	}

	private void setRealPageIndex(int pageIndex) {
		// Clamps the index to the range 0 to getMaxPageIndex. Nothing changes while no provider is
		// loaded.
		if (pageIndex < 0) {
			pageIndex = 0;
		}
		if (mPageProvider != null) {
			int max = mPageProvider.getMaxPageIndex();
			if (pageIndex > mPageProvider.getMaxPageIndex()) {
				pageIndex = max;
			}

			// Zoom and any running curl are reset before the index moves, so the old page's zoom
			// state is not carried over.
			mZoomCanvas.reset();
			mTouchView.refresh();
			mCurlView.onDrawFrame();
			mCurlView.interruptCurl();
			mCurlView.setCurrentIndex(pageIndex);
			callOnPageChangedListener(pageIndex);
			storeOldPage(pageIndex);
			initZoom(pageIndex);
			mTouchView.setComparing(false);
		}
	}

	private void storeOldPage(int newPage) {
		// Only real changes are pushed, so repeated taps on the same page add no back-stack
		// entries. mOldIndex starts at 0.
		if (mOldIndex != newPage) {
			mBackStack.add(mOldIndex);
			mOldIndex = newPage;
		}
	}

	@Override
	public void onLeftClick() {
		// Out-of-range results at either end are clamped by setRealPageIndex.
		setRealPageIndex(mCurlView.getCurrentIndex() - 1);
	}

	@Override
	public void onRightClick() {
		setRealPageIndex(mCurlView.getCurrentIndex() + 1);
	}

	@Override
	public void onLastClick() {
		int max = mPageProvider.getMaxPageIndex();
		setRealPageIndex(max);
	}

	@Override
	public void onFirstClick() {
		setRealPageIndex(0);
	}

	@Override
	public void onPageIdClicked(long id) {
		// The id resolves to an image number, so setPage converts it for the current view mode.
		setPage(mPageProvider.findPageNumberForId(id));
	}

	@Override
	public void setOnPageChangedListener(OnPageChangedListener onPageChangedListener) {
		this.mOnPageChangedListener = onPageChangedListener;
		// The new listener is told the current page right away instead of waiting for the next
		// change.
		callOnPageChangedListener(mCurlView.getCurrentIndex());
	}

	/**
	 * Adds the given listener to the {@link TouchView}.
	 *
	 * @see TouchView#addListener(View.OnTouchListener) for further information
	 * @param touchListener a {@link android.view.View.OnTouchListener}
	 */
	public void setTouchListener(View.OnTouchListener touchListener) {
		mTouchView.addListener(touchListener);
	}

	@Override
	public void onPageChanged(int pageIndex) {
		callOnPageChangedListener(pageIndex);
		storeOldPage(pageIndex);
		initZoom(pageIndex);
		mTouchView.setComparing(false);
	}

	/**
	 * Takes a curl-view index. In single mode the left value is Integer.MIN_VALUE and the right
	 * value is the page. In double mode, with 5 images (lastPage 4), view 2 gives 3 and 4 and
	 * reports the last page. View 3 gives 5 and -1 and also reports the last page. Without a
	 * provider, lastPage is Integer.MAX_VALUE, so the last page is never reported.
	 */
	private void callOnPageChangedListener(int page) {
		int middlePage;
		int rightPage;
		int lastPage;
		if (mPageProvider != null) {
			lastPage = mPageProvider.getImageCount() - 1;
		} else {
			lastPage = Integer.MAX_VALUE;
		}
		if (mCurlView.getViewMode() == 1) {
			middlePage = Integer.MIN_VALUE;
			rightPage = page;
		} else {
			middlePage = page * 2 - 1;
			if (page * 2 > lastPage) {
				rightPage = -1;
			} else {
				rightPage = page * 2;
			}
		}
		if (mOnLastPageListener != null) {
			if (rightPage == -1 || rightPage == lastPage){
				mOnLastPageListener.onLastPage();
			} else {
				mOnLastPageListener.otherPage();
			}
		}
		if (mOnPageChangedListener != null) {
			mOnPageChangedListener.onPageChanged(middlePage, rightPage);
		}
	}


	/**
	 * Returns true when the press was consumed, first by leaving compare mode and then by popping
	 * the back stack. False leaves handling to the caller.
	 */
	public boolean onBackPressed() {
		boolean returnValue;
		if (mTouchView.isComparing()) {
			stopCompare();
			returnValue = true;
		} else if (mBackStack.size() > 0) {
			mZoomCanvas.reset();
			mTouchView.refresh();
			mCurlView.interruptCurl();
			// Unlike setRealPageIndex, this skips storeOldPage, so going back pushes nothing and
			// repeated presses walk further back.
			int pageIndex = mBackStack.remove(mBackStack.size() - 1);
			mOldIndex = pageIndex;
			mCurlView.setCurrentIndex(pageIndex);
			callOnPageChangedListener(pageIndex);
			initZoom(pageIndex);
			returnValue = true;
		} else {
			returnValue = false;
		}
		return returnValue;
	}


	/**
	 * Picks which images the zoom canvas loads and how they align. In double mode, view p targets
	 * images 2p-1 and 2p, centred. View 0 loads only image 0, aligned right. When 2p equals the
	 * image count, only image 2p-1 loads, aligned left; for example, 6 images at view 3 load only
	 * image 5. Single mode loads the page centred.
	 */
	private void initZoom(int pageIndex) {
		int[] loadingPages;
		int base;
		int rightPage = mCurlView.getViewMode() == 1 ? pageIndex : pageIndex * 2;
		if (rightPage - 1 >= 0 && mCurlView.getViewMode() != 1) {
			if (rightPage == mPageProvider.getImageCount()) {
				base = mCurlView.getViewMode() == 1 ? ZoomCanvas.BASE_POSITION_CENTER : ZoomCanvas.BASE_POSITION_LEFT;
				loadingPages = new int[]{rightPage - 1};
			} else {
				loadingPages = new int[]{rightPage - 1, rightPage};
				base = ZoomCanvas.BASE_POSITION_CENTER;
			}
		} else {
			base = mCurlView.getViewMode() == 1 ? ZoomCanvas.BASE_POSITION_CENTER : ZoomCanvas.BASE_POSITION_RIGHT;
			loadingPages = new int[]{rightPage};
		}
		mZoomCanvas.create(loadingPages, new Point(mCurlView.getWidth(), mCurlView.getHeight()),
				new Point(mCurlView.getPageBitmapWidth(), mCurlView.getPageBitmapHeight()),
				new PointF(mCurlView.widthFactor(), mCurlView.heightFactor()),
				base);
		if (mProgressBar != null) {
			mProgressBar.setCurrentpageNumbers(loadingPages);
		}
	}

	public void setListener(OnProgressFinishedListener listener) {
		mProgressBar.setListener(listener);
	}

	public void setOnLastPageListener(OnLastPageListener onLastPageListener) {
		this.mOnLastPageListener = onLastPageListener;
	}

	@Override
	public void startCompare(int[] pages) {
		// Loads the given images, centred, in place of the current spread. Compare mode stays on
		// until stopCompare or a page change turns it off.
		mZoomCanvas.create(pages, new Point(mCurlView.getWidth(), mCurlView.getHeight()),
				new Point(mCurlView.getPageBitmapWidth(), mCurlView.getPageBitmapHeight()),
				new PointF(mCurlView.widthFactor(), mCurlView.heightFactor()),
				ZoomCanvas.BASE_POSITION_CENTER);
		mTouchView.setComparing(true);
		mCurlView.interruptCurl();
	}

	@Override
	public void stopCompare() {
		// Reloads the current spread's images before compare mode is switched off.
		initZoom(mCurlView.getCurrentIndex());
		mTouchView.setComparing(false);
		mZoomCanvas.reset();
		mTouchView.refresh();
	}
}
