/*
 * Turns touch gestures into panning and pinch-zooming of one or two page quads drawn with OpenGL.
 * create picks a SingleQuad or DoubleQuad, stores the view and page sizes and requests preview
 * bitmaps. Loaded bitmaps go through handleBitmap, and through a background power-of-two
 * conversion when the device needs one, before onPowerOfTwo hands them to the quad. Each move
 * clamps the center in checkBorders, then moveCenter pushes zoom and center to the quad and asks
 * for a render. When a touch ends while zoomed in, HdDelayHandler waits and then loadHd requests
 * high-resolution crops, each tagged with its rectangle; create must run first because mQuad is
 * set only there.
 */
package net.cynelin.pagecurl;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.opengles.GL10;

class ZoomCanvas implements View.OnTouchListener, BitmapPowerOfTwoRequest.OnPowerOfTwoListener,
		AbstractBitmapLoader.OnLoadBitmapListener, CurlRenderer.OnRenderListener {
	private Quad mQuad;
	private float mZoom = 1f;
	/**
	 * NONE, DRAG or ZOOM; decides which handler onTouchMove calls.
	 */
	private int mMode = NONE;
	private PointF mTouchDown = new PointF();
	/**
	 * Finger distance at the previous pinch step, so each move applies only the change since the
	 * last event.
	 */
	private float mDist = 0f;
	private int mWidth;
	private int mHeight;
	private int mPageBitmapWidth;
	private int mPageBitmapHeight;
	/**
	 * View diagonal, used to turn pinch distance into a zoom change.
	 */
	private float mViewDia;
	/**
	 * Rest position of the center at zoom 1, derived from the base position in create.
	 */
	private int mBaseX;
	private int mBaseY;
	private AbstractBitmapLoader mLoader;
	private WeakReference<RenderListener> mListener;
	/**
	 * Page center in view coordinates with y pointing down.
	 */
	private PointF mCenter = new PointF();
	private OnZoomListener mOnZoomListener;
	/**
	 * 1 for a single page and 2 for a double page; checkBorders doubles the width for 2.
	 */
	private int mViewMode;
	private MultiProgressbar mProgressBar;
	private HdDelayHandler mHdDelayHandler;
	
	public ZoomCanvas(AbstractBitmapLoader cacheBitmapLoader, RenderListener listener) {
		// The HD timer gets its own looper thread so loadHd runs off the touch thread; onDestroy
		// quits that looper.
		HandlerThread thread = new HandlerThread("NavigatorThread");
		thread.start();
		mHdDelayHandler = new HdDelayHandler(this, thread);
		mListener = new WeakReference<>(listener);
		mLoader = cacheBitmapLoader;
	}
	
	public void onDestroy() {
		mHdDelayHandler.getLooper().quit();
	}
	
	public void setProgressBar(MultiProgressbar progressBar) {
		mProgressBar = progressBar;
	}
	
	public void setOnZoomListener(OnZoomListener onZoomListener) {
		mOnZoomListener = onZoomListener;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Masking strips the pointer index so second-finger events match POINTER_DOWN and
		// POINTER_UP.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			onTouchDown(event);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			onTouchPointerDown(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			onTouchPointerUp(event);
			break;
		case MotionEvent.ACTION_UP:
			onTouchUp(event);
			break;
		case MotionEvent.ACTION_MOVE:
			onTouchMove(event);
			break;
		}
		return true;
	}
	
	private void onTouchUp(MotionEvent event) {
		mMode = NONE;
		// HD crops are scheduled only while zoomed in.
		if(mZoom>1){
			mHdDelayHandler.startTimer();
		}
	}

	private void onTouchPointerUp(MotionEvent event) {
		mMode = NONE;
		// Lifting one finger after pinching below 1 snaps back to zoom 1 at the base position.
		if(mZoom<1){
			mZoom=1;
			mCenter.x=mBaseX;
			mCenter.y=mBaseY;
			moveCenter(mCenter.x, mCenter.y);
		}
	}

	private void onTouchPointerDown(MotionEvent event) {
		mMode = ZOOM;
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		mDist = FloatMath.sqrt(x * x + y * y);
	}

	private void onTouchMove(MotionEvent event) {
		switch (mMode) {
		case DRAG:
			onTouchMoveDrag(event);
			break;
		case ZOOM:
			onTouchMoveZoom(event);
			break;
		}
		checkBorders();
		moveCenter(mCenter.x, mCenter.y);
	}

	// Keeps the zoomed pages inside the view by clamping the center.
	private void checkBorders() {
		// NEGATIVE_INFINITY means no limit; a side is set only when that page edge lies inside the
		// view. Example: view width 800, one page 600 wide, zoom 1, center 400 gives right 500 and
		// left 300, so both edges are inside.
		RectF bor = new RectF(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
		float w;
		if(mViewMode == 1){
			w = mPageBitmapWidth;
		} else {
			w = mPageBitmapWidth*2;
		}
		if(mCenter.x+mZoom*w/2<mWidth){
			bor.right=mWidth-mZoom*w/2;
		}
		if(mCenter.x-mZoom*w/2>0){
			bor.left=mZoom*w/2;
		}
		if(bor.right>Float.NEGATIVE_INFINITY && bor.left>Float.NEGATIVE_INFINITY){
			// With both edges inside, keep the base center if the page fits around it, otherwise
			// push the page flush to the nearer side.
			if(mBaseX+mZoom*w/2<mWidth && mBaseX-mZoom*w/2>0){
				mCenter.x=mBaseX;
			} else {
				if(mBaseX < mWidth/2){
					mCenter.x = mZoom*w/2;
				} else {
					mCenter.x = mWidth-mZoom*w/2;
				}
			}
		} else if(bor.right>Float.NEGATIVE_INFINITY){
			// Only a right gap: a page wider than the view gets its right edge pinned to the view
			// edge, and a narrower one gets its left edge at 0.
			if(mZoom*w>mWidth){
				mCenter.x=bor.right;
			} else {
				mCenter.x=mZoom*w/2;
			}
		} else if(bor.left>Float.NEGATIVE_INFINITY){
			if(mZoom*w>mWidth){
				mCenter.x=bor.left;
			} else {
				mCenter.x=mWidth-mZoom*w/2;
			}
		}
		
		if(mCenter.y+mPageBitmapHeight*mZoom/2<mHeight){
			bor.bottom=mHeight-mPageBitmapHeight*mZoom/2;
		}
		if(mCenter.y-mPageBitmapHeight*mZoom/2>0){
			bor.top=mPageBitmapHeight*mZoom/2;
		}
		// Vertically, gaps on both sides return to mBaseY; otherwise the open edge is closed.
		if(bor.bottom>Float.NEGATIVE_INFINITY && bor.top>Float.NEGATIVE_INFINITY){
			mCenter.y=mBaseY;
		} else if(bor.top>Float.NEGATIVE_INFINITY){
			mCenter.y=bor.top;
		} else if(bor.bottom>Float.NEGATIVE_INFINITY){
			mCenter.y=bor.bottom;
		}
	}

	private void onTouchMoveZoom(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		float dist = FloatMath.sqrt(x * x + y * y);
		// The step is proportional to the current zoom. Example: diagonal 1000, fingers spread by
		// 50 px at zoom 1 gives 1 + 0.05 * 1 * 2 = 1.1. Only the top is clamped here; values below
		// 1 are handled on pointer up.
		mZoom += ((dist - mDist) / mViewDia) * mZoom * 2;
		if (mZoom > 4)
			mZoom = 4;

		mDist = dist;
	}

	private void onTouchMoveDrag(MotionEvent event) {
		mCenter.x += event.getX() - mTouchDown.x;
		mCenter.y += event.getY() - mTouchDown.y;
		// Moving the reference point each event keeps the drag deltas incremental.
		mTouchDown = new PointF(event.getX(), event.getY());
	}

	private void onTouchDown(MotionEvent event) {
		mMode = DRAG;
		mTouchDown = new PointF(event.getX(), event.getY());
	}	
	
	public void loadHd() {
		try {
			// Pages with an empty crop rectangle are skipped, and the rectangle is passed as both
			// the region and the tag, so the result is recognised as HD.
			Rect[] rescts = mQuad.getBitCoo();
			PointF pageSize = mQuad.getZoomedPageSize();		
			if(pageSize.x > 0 && pageSize.y > 0){
				for (int i = 0; i < rescts.length; i++) {
					if(rescts[i].height() > 0 && rescts[i].width() > 0){
						if(mProgressBar != null){
							mProgressBar.addProgress(new MultiProgressbarId(mQuad.getPageNumber(i), rescts[i]));
						}
						mLoader.getBitmap(mQuad.getPageNumber(i), (int) pageSize.x, (int) pageSize.y, rescts[i], rescts[i], this);
					}
				}
			}			
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void draw(GL10 gl) {
		// init runs before each draw.
		mQuad.init(gl);
		mQuad.draw(gl);
	}

	public void create(int[] pageNumbers, Point maxSize, Point bitmapSize, PointF sizeFactors, int basePositon) {
		if(mOnZoomListener != null){
			mOnZoomListener.onPageNumbers(pageNumbers);
		}
		if (bitmapSize.x > 0 && bitmapSize.y > 0) {
			if (pageNumbers.length == 1) {
				// The quad is reused if it is the same kind; 1x1 ALPHA_8 placeholders stand in
				// until previews arrive.
				mQuad = (mQuad!=null && mQuad instanceof SingleQuad) ? mQuad : new SingleQuad();
				mQuad.setBitmap(0, Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8), new PointF(1, 1));
				mViewMode = 1;
			} else {
				mQuad = (mQuad!=null && mQuad instanceof DoubleQuad) ? mQuad : new DoubleQuad();
				mQuad.setBitmap(0, Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8), new PointF(1, 1));
				mQuad.setBitmap(1, Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8), new PointF(1, 1));
				mViewMode = 2;
			}
			mWidth = maxSize.x;
			mHeight = maxSize.y;
			mPageBitmapWidth = bitmapSize.x;
			mPageBitmapHeight = bitmapSize.y;
			mViewDia = FloatMath.sqrt(mWidth * mWidth + mHeight * mHeight);
			mQuad.setSizeFactors(sizeFactors.x, sizeFactors.y);
			// The bounds are centered on the origin to match the coordinates that moveCenter
			// produces.
			mQuad.setMaxSize(new Rect(-mWidth / 2, -mHeight / 2, mWidth / 2, mHeight / 2));
			mQuad.setPageBitmapSize(bitmapSize.x, bitmapSize.y);
			mQuad.setPageNumbers(pageNumbers);
			// Example: width 800 and page bitmap 300 give a base of 250 for LEFT, 550 for RIGHT
			// and 400 otherwise.
			if(basePositon == BASE_POSITION_LEFT){
				mBaseX = mWidth / 2 - mPageBitmapWidth / 2;
			} else if(basePositon == BASE_POSITION_RIGHT){
				mBaseX = mWidth / 2 + mPageBitmapWidth / 2;
			} else {
				mBaseX = mWidth / 2;
			}
			mBaseY = mHeight / 2;
			try {
				for (int pageNumber : pageNumbers) {
						// Passing no tag marks these as preview requests.
						mLoader.getBitmap(pageNumber, bitmapSize.x, bitmapSize.y, null, this);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	private void requestRenderer() {
		// A weak reference lets the listener be collected; the render request is skipped if it is.
		RenderListener listener = mListener.get();
		if (listener != null) {
			listener.requestRender();
		}
	}
	
	// Converts view coordinates (y down) to centered GL coordinates (y up).
	private void moveCenter(float x, float y) {
		// Any movement cancels a pending HD load.
		mHdDelayHandler.stopTimer();
		// Example: in an 800x600 view, center (400,300) maps to (0,0) and (500,100) maps to
		// (100,200).
		float b = mHeight - y;
		mQuad.setZoomAndCenter(mZoom, new PointF((x - mWidth / 2), (b - mHeight / 2)));
		requestRenderer();
		if(mOnZoomListener != null){
			mOnZoomListener.onZoom(mQuad.getZoomedPageRects());
		}
	}
	
	@Override
	public void onLoadBitmap(int pageNumber, Bitmap bitmap, Object tag) {
		// Only tagged HD requests were added to the progress bar.
		if(mProgressBar != null && tag != null){
			mProgressBar.removeProgress(new MultiProgressbarId(pageNumber, (Rect) tag));
		}
		handleBitmap(pageNumber, bitmap, tag);
	}
	
	@Override
	public void onLoadPreview(int pageNumber, Bitmap bitmap, Object tag) {
		handleBitmap(pageNumber, bitmap, tag);
	}

	private void handleBitmap(int pageNumber, Bitmap bitmap, Object tag) {
		if (bitmap != null) {
			createPowerOfTwoRequest(pageNumber, bitmap, tag);
			// A preview result recenters on the base position without changing the zoom.
			if(tag == null){
				mCenter.x=mBaseX;
				mCenter.y=mBaseY;
				moveCenter(mCenter.x, mCenter.y);
			}
		}
	}

	private void createPowerOfTwoRequest(int pageNumber, Bitmap bitmap, Object tag) {
		// If NPOT textures are supported, the bitmap is used as is with full texture coordinates;
		// otherwise a new thread converts it and calls onPowerOfTwo from that thread.
		if (BitmapPowerOfTwoRequest.sSupportsNpot) {
			onPowerOfTwo(pageNumber, bitmap, new PointF(1, 1), tag);
		} else {
			new Thread(new BitmapPowerOfTwoRequest(pageNumber, bitmap, this, tag)).start();
		}
	}
	
	@Override
	public void onPowerOfTwo(int pageNumber, Bitmap powerOfTwo, PointF texCoo, Object tag) {
		// Results for pages that are no longer on the quad are dropped.
		int index = mQuad.getIndexForPageNumber(pageNumber);
		if (index >= 0) {
			if(tag == null){
				mQuad.setBitmap(index, powerOfTwo, texCoo);
				requestRenderer();
			} else if(tag instanceof Rect && tag.equals(mQuad.getBitCoo()[index])){
				mQuad.setBitmapHd(index, powerOfTwo, texCoo);
				requestRenderer();
			}
		}
	}
	
	public void reset(){
		mZoom=1;
		mCenter.x = mBaseX;
		mCenter.y = mBaseY;
		moveCenter(mCenter.x, mCenter.y);
	}
	
	public float getZoom(){
		return mZoom;
	}
	
	public void setZoom(float zoom){
		mZoom=zoom;
		// Borders are checked before the check for zoom below 1; there is no upper clamp here.
		checkBorders();
		if(mZoom<1){
			mZoom=1;
			mCenter.x=mBaseX;
			mCenter.y=mBaseY;
		}
		moveCenter(mCenter.x, mCenter.y);
	}
	
	public interface RenderListener {
		void requestRender();
	}
	
	public interface OnZoomListener {
		void onZoom(RectF... rects);
		void onPageNumbers(int... pageNumbers);
	}
	
	static class HdDelayHandler extends Handler {
		private static final long HD_DELAY = 500;
		final WeakReference<ZoomCanvas> reference;

		HdDelayHandler(ZoomCanvas canvas, HandlerThread thread) {
			super(thread.getLooper());
			reference = new WeakReference<>(canvas);
		}

		public void startTimer() {
			// Removing first makes each startTimer restart the delay.
			removeMessages(0);
			sendEmptyMessageDelayed(0, HD_DELAY);
		}

		public void stopTimer() {
			removeMessages(0);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ZoomCanvas zoomCanvas = reference.get();
			if (zoomCanvas != null) {
				zoomCanvas.loadHd();
			}
		}
	}

	/**
	 * Touch modes stored in mMode.
	 */
	public static final int NONE = 0;
	public static final int DRAG = 1;
	public static final int ZOOM = 2;
	
	/**
	 * Values of basePositon for create.
	 */
	public static final int BASE_POSITION_CENTER = 0;
	public static final int BASE_POSITION_LEFT = 1;
	public static final int BASE_POSITION_RIGHT = 2;
}
