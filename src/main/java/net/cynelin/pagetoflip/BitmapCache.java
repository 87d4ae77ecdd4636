/*
 * Cache of page bitmaps keyed by index and size, with room for a third of the app's memory class;
 * when add needs space, it evicts by distance from a priority center page rather than only by
 * recency.
 */
package net.cynelin.pagetoflip;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

public class BitmapCache extends LruCache<BitmapCacheKey, Bitmap> {

    private int mPriorityCenter;

    public BitmapCache(Context context) {
        super(getSize(context));
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static int getSize(Context context) {
        final ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        int ms;
        try {
            ms = am.getLargeMemoryClass();
        } catch (Throwable e) {
            ms = am.getMemoryClass();
        }
        return (ms * 1024 * 1024) / 3;
    }

    @Override
    protected int sizeOf(BitmapCacheKey key, Bitmap value) {
        // Counts the key's 12 bytes plus the bitmap's pixel bytes.
        int ks = key.getSize();
        int bs = value.getRowBytes() * value.getHeight();
        return ks + bs;
    }

    public void add(int index, Bitmap bitmap) {
        if (bitmap != null) {
            BitmapCacheKey key = new BitmapCacheKey(index, bitmap.getWidth(), bitmap.getHeight());
            // Example: with center 10, cached indices 3 and 12 and a new index 15, index 3 is
            // farthest and is removed; if the new index were farthest, the bitmap is dropped. Only
            // one entry is removed here, and put may evict more.
            if ((sizeOf(key, bitmap) + size() > maxSize())) {
                // Evict the entry farthest from the priority center, unless that is the new one.
                BitmapCacheKey remove = key;
                for (BitmapCacheKey k : snapshot().keySet()) {
                    if (remove.isCloserThan(mPriorityCenter, k))
                        remove = k;
                }
                if (remove == key)
                    return;
                remove(remove);
            }
            put(key, bitmap);
        }
    }

    public Bitmap get(int index, int width, int height) {
        BitmapCacheKey key = new BitmapCacheKey(index, width, height);
        return get(key);
    }

    public void setPriorityCenter(int leftIndex) {
        mPriorityCenter = leftIndex;
    }
}
