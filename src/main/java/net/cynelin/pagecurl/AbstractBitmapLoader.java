package net.cynelin.pagecurl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Loads page bitmaps by image index and hands them to a listener, from any thread. The tag given
 * with a request comes back with its bitmap. Bad indices throw IndexOutOfBoundsException.
 */
public abstract class AbstractBitmapLoader {

    public interface OnLoadBitmapListener {
        void onLoadBitmap(int index, Bitmap bitmap, Object tag);

        /**
         * A quick, rough bitmap that stands in until onLoadBitmap brings the page.
         */
        void onLoadPreview(int index, Bitmap bitmap, Object tag);
    }

    protected Context mContext;
    protected OnLoadBitmapListener mListener;

    public AbstractBitmapLoader(Context context, OnLoadBitmapListener listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * Loads the page at width x height for the listener given to the constructor.
     */
    public abstract void getBitmap(int pageNumber, int width, int height, Object tag);

    public abstract void getBitmap(int pageNumber, int width, int height, Object tag,
            OnLoadBitmapListener listener);

    /**
     * Loads only the part of the page drawn at width x height.
     */
    public abstract void getBitmap(int pageNumber, int width, int height, Rect part, Object tag,
            OnLoadBitmapListener listener);

    public abstract void onDestroy();
}
