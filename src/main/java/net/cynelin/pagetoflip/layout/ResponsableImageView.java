/*
 * An ImageView that reports the size of each new image, together with the last known view size, to
 * an OnNewImageListener, and reports non-zero view sizes to an OnSizeListener. Both image setters
 * lead to onNewImage, which stores the image size before notifying. The view size stays 0 until
 * the first non-zero size change, so an image set before layout is reported with zero view
 * dimensions.
 */
package net.cynelin.pagetoflip.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ResponsableImageView extends ImageView {

	public interface OnNewImageListener {
		public void onNewImage(int imageWidth, int imageHeihgt, int viewWidth, int viewHeight);
	}
	
	public interface OnSizeListener {
		public void onSizeChanged(int width, int height);
	}
	
	private OnNewImageListener listener;
	private OnSizeListener sizeListener;
	private int imageWidth, imageHeight, viewWidth, viewHeight;
	
	public ResponsableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ResponsableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ResponsableImageView(Context context) {
		super(context);
	}
	
	public void setListener(OnNewImageListener listener) {
		this.listener = listener;
	}
	
	public void setOnSizeListener(OnSizeListener sizeListener) {
		this.sizeListener = sizeListener;
		// A listener set after layout receives the known size at once instead of waiting for the
		// next change.
		if (sizeListener != null && viewWidth > 0 && viewHeight > 0) {
			sizeListener.onSizeChanged(viewWidth, viewHeight);
		}
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		// The base class passes the bitmap on to setImageDrawable, which must not report it too.
		OnNewImageListener bitmapListener = listener;
		listener = null;
		super.setImageBitmap(bm);
		// The bitmap is reported once below, with its own pixel size.
		listener = bitmapListener;
		if (bm != null) {
			onNewImage(bm.getWidth(), bm.getHeight());
		}
	}
	
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (drawable != null) {
			// Uses the drawable's intrinsic size, which is -1 for drawables that have none.
			onNewImage(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		}
	}
	
	private void onNewImage(int width, int height) {
		imageWidth = width;
		imageHeight = height;
		if (listener != null) {
			listener.onNewImage(imageWidth, imageHeight, viewWidth, viewHeight);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Zero sizes are skipped, so the stored size is always the last non-zero one.
		if (w == 0 || h == 0) return;
		viewWidth = w;
		viewHeight = h;
		if (sizeListener != null) {
			sizeListener.onSizeChanged(viewWidth, viewHeight);
		}
	}
}
