package net.cynelin.pagetoflip.layout;

/**
 * Scales a Bitmap to the given width, keeping its aspect ratio: a resize with no limit on the
 * height.
 */
public class FixWidthTransformation extends ResizeTransformation {

    public FixWidthTransformation(int width) {
        super(width, Integer.MAX_VALUE);
    }
}
