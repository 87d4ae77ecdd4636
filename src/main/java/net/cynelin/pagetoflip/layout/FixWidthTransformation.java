package net.cynelin.pagetoflip.layout;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Scales a Bitmap to the given width, keeping its aspect ratio.
 */
public class FixWidthTransformation implements Transformation {

    final int width;

    public FixWidthTransformation(int width) {
        this.width = width;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int height = Math.max(1, Math.round(source.getHeight() * (float) width / source.getWidth()));
        Bitmap result = Bitmap.createScaledBitmap(source, width, height, true);
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        return "fixwidth" + width;
    }
}
