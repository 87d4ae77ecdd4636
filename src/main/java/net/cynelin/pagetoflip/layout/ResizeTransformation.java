package net.cynelin.pagetoflip.layout;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Scales a Bitmap to fit into width x height, keeping its aspect ratio.
 */
public class ResizeTransformation implements Transformation {

    final int width;
    final int height;

    public ResizeTransformation(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // The smaller of the two ratios fits both sides: 400x600 into 300x300 gives 200x300.
        float scale = Math.min((float) width / source.getWidth(), (float) height / source.getHeight());
        int newWidth = Math.max(1, Math.round(source.getWidth() * scale));
        int newHeight = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap result = Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        return "resize" + width + "x" + height;
    }
}
