/*
 * Loads page bitmaps without caching, using mDocument, mListener and mBitmapProvider from the
 * superclass. The first two overloads run a PreViewRequest on a new thread, pass its preview on
 * when it is non-null, and then ask mBitmapProvider for the full bitmap. The first overload
 * reports to the listener given at construction through onBitmap, and the second reports to the
 * caller's listener. The region overload skips the preview and does not start a thread here.
 */
package net.cynelin.pagetoflip;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;

import net.cynelin.pagecurl.AbstractBitmapLoader;
import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.global.OnBitmapProviderListener;

public class NoCacheBitmapLoader extends AbstractPageToFlipBitmapLoader {

	protected NoCacheBitmapLoader(Activity context, Document document, AbstractBitmapLoader.OnLoadBitmapListener listener) {
		super(context, document, listener);
	}

	@Override
	public void getBitmap(final int pageNumber, final int width, final int height, final Object tag) {
		// Valid pages run from 0 to pageCount - 1. With 10 pages, 10 throws.
		if (pageNumber < 0 || pageNumber >= mDocument.getPageCount()) {
			throw new IndexOutOfBoundsException("pageNumber: " + pageNumber);
		}

		new Thread(new PreViewRequest(mContext, mDocument, pageNumber, width, height, new PreViewRequest.OnPreViewListener() {

			@Override
			public void onPreView(Bitmap bitmap) {
				if (bitmap != null) {
					mListener.onLoadPreview(pageNumber, bitmap, tag);
				}
				// Passing this routes the full bitmap through onBitmap to mListener.
				mBitmapProvider.getBitmap(pageNumber, width, height, tag, NoCacheBitmapLoader.this);
			}
		})).start();
	}

	@Override
	public void getBitmap(final int pageNumber, final int width, final int height, final Object tag,
			final AbstractBitmapLoader.OnLoadBitmapListener listener) {
		if (pageNumber < 0 || pageNumber >= mDocument.getPageCount()) {
			throw new IndexOutOfBoundsException("pageNumber: " + pageNumber);
		}

		new Thread(new PreViewRequest(mContext, mDocument, pageNumber, width, height, new PreViewRequest.OnPreViewListener() {

			@Override
			public void onPreView(Bitmap bitmap) {
				if (bitmap != null) {
					listener.onLoadPreview(pageNumber, bitmap, tag);
				}
				mBitmapProvider.getBitmap(pageNumber, width, height, tag, new OnBitmapProviderListener() {

					@Override
					public void onBitmap(int pageNumber, Bitmap bitmap, Object tag) {
						listener.onLoadBitmap(pageNumber, bitmap, tag);
					}
				});
			}
		})).start();
	}

	@Override
	public void getBitmap(final int pageNumber, final int width, final int height, Rect part, final Object tag,
			final AbstractBitmapLoader.OnLoadBitmapListener listener) {
		if (pageNumber < 0 || pageNumber >= mDocument.getPageCount()) {
			throw new IndexOutOfBoundsException("pageNumber: " + pageNumber);
		}

		// The part rectangle is not used, so the whole page is requested at width by height.
		mBitmapProvider.getBitmap(pageNumber, width, height, tag, new OnBitmapProviderListener() {

			@Override
			public void onBitmap(int pageNumber, Bitmap bitmap, Object tag) {
				listener.onLoadBitmap(pageNumber, bitmap, tag);
			}
		});
	}

	@Override
	public void onBitmap(int pageNumber, Bitmap bitmap, Object tag) {
		mListener.onLoadBitmap(pageNumber, bitmap, tag);
	}
}
