/*
 * Turns a bitmap into one whose sides are powers of two and reports it along with the texture
 * coordinates that cover the real image. Normally the image is drawn at the top-left of a larger
 * blank bitmap. When memory runs out, it is instead scaled down to a smaller power-of-two size
 * that it fills completely.
 */
package net.cynelin.pagecurl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Build;
import android.util.Log;

public class BitmapPowerOfTwoRequest implements Runnable {

    public interface OnPowerOfTwoListener {
        void onPowerOfTwo(int index, Bitmap bitmap, PointF texture, Object tag);
    }

    /**
     * When this is true, the page provider skips this request and uses bitmaps as they are.
     */
    public static boolean sSupportsNpot;

    private final int mPageNumber;
    private final Bitmap mNonPowerOfTwo;
    private final OnPowerOfTwoListener mListener;
    private final Object mTag;

    public BitmapPowerOfTwoRequest(int index, Bitmap nonPowerOfTwo, OnPowerOfTwoListener listener,
            Object tag) {
        mPageNumber = index;
        mNonPowerOfTwo = nonPowerOfTwo;
        mListener = listener;
        mTag = tag;
    }

    @Override
    @Deprecated
    public void run() {
        int w = mNonPowerOfTwo.getWidth();
        int h = mNonPowerOfTwo.getHeight();

        int newW = getNextHighestPO2(w);
        int newH = getNextHighestPO2(h);

        Bitmap powerOfTwo = null;
        PointF texCoo = null;
        try {
            powerOfTwo = Bitmap.createBitmap(newW, newH, mNonPowerOfTwo.getConfig());

            Canvas canvas = new Canvas(powerOfTwo);
            canvas.drawBitmap(mNonPowerOfTwo, 0, 0, null);

            // This is the fraction of the padded bitmap that the image covers: 600×800 pads to
            // 1024×1024, giving 0.586 and 0.781.
            float texX = w / (float)newW;
            float texY = h / (float)newH;
            texCoo = new PointF(texX, texY);
        } catch (OutOfMemoryError e) {
            Log.e("BitmapPowerOfTwoRequest", "OutOfMemoryError newW: " + newW + " newH: " + newH);
            System.gc();

            // A scaled bitmap fills the whole texture, hence coordinates 1,1.
            texCoo = new PointF(1, 1);

            // Halving keeps both sides powers of two, e.g. 1024×1024 then 512×512; the loop ends
            // when creation succeeds or a side is down to one pixel, which leaves the bitmap null.
            while (powerOfTwo == null && newW > 1 && newH > 1) {
                try {
                    newW = newW / 2;
                    newH = newH / 2;
                    powerOfTwo = Bitmap.createScaledBitmap(mNonPowerOfTwo, newW, newH, true);
                } catch (OutOfMemoryError oom) {
                    Log.e("BitmapPowerOfTwoRequest", "OutOfMemoryError newW: " + newW + " newH: " + newH);
                    powerOfTwo = null;
                }
            }
        } catch (Exception e) {
            // Other failures leave powerOfTwo null, so the listener gets a null bitmap.
            e.printStackTrace();
        }
        //Recycle non-power-of-two
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 || AbstractCurlPage.mustRecycle) {
            mNonPowerOfTwo.recycle();
        }

        mListener.onPowerOfTwo(mPageNumber, powerOfTwo, texCoo, mTag);
    }

    private int getNextHighestPO2(int n) {
        // Subtracting one first keeps exact powers unchanged: 512 becomes 511, spreads to 511 and
        // returns 512, while 600 becomes 599, spreads to 1023 and returns 1024.
        n -= 1;
        n = n | (n >> 1);
        n = n | (n >> 2);
        n = n | (n >> 4);
        n = n | (n >> 8);
        n = n | (n >> 16);
        n = n | (n >> 32);
        return n + 1;
    }

}
