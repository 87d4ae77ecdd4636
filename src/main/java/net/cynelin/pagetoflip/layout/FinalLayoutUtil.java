package net.cynelin.pagetoflip.layout;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Runs a listener once, just before the view's next draw, when its layout is final.
 */
public class FinalLayoutUtil {

    public interface PreDrawListener {
        public void onPreDraw();
    }

    public static void addOnPreDrawListener(final View view, final PreDrawListener listener) {
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                listener.onPreDraw();
                return true;
            }
        });
    }
}
