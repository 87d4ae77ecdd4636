package net.cynelin.pagetoflip.hotspots;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Pablo;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.ref.WeakReference;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.PageToFlipPageProvider;
import net.cynelin.pagetoflip.R;
import net.cynelin.pagetoflip.TrackingListener;
import net.cynelin.pagetoflip.content.xml.Hotspot;

/**
 * A hotspot over its page: an area in the hotspot colours (the second ones while pressed) showing
 * the icon of its kind from the folder. The overlay ties it to the reader and places it; a
 * tap is reported to the tracking listener, then handled in onClick.
 */
public abstract class BaseHotSpot extends ImageView implements View.OnClickListener {
    protected final Hotspot mHotspot;
    protected WeakReference<ActivityProvider> mActivityProvider;
    protected WeakReference<PageToFlipPageProvider> mPathProvider;
    private TrackingListener mTrackingListener;
    private int mPageNumber;

    public BaseHotSpot(Context context, Hotspot hotspot) {
        super(context);
        mHotspot = hotspot;
        Resources res = getResources();
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed},
                area(res.getInteger(R.integer.hotspot_second_color), res.getInteger(R.integer.hotspot_second_alpha)));
        background.addState(new int[0],
                area(res.getInteger(R.integer.hotspot_color), res.getInteger(R.integer.hotspot_alpha)));
        setBackgroundDrawable(background);
        setScaleType(ScaleType.CENTER_INSIDE);
        setOnClickListener(this);
    }

    /**
     * Style 1 draws the area's outline, any other fills it.
     */
    private GradientDrawable area(int color, int alpha) {
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable area = new GradientDrawable();
        area.setCornerRadius(getResources().getInteger(R.integer.hotspot_corner_radius) * density);
        color = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
        if (getResources().getInteger(R.integer.hotspot_style) == 1) {
            area.setStroke(Math.round(2 * density), color);
        } else {
            area.setColor(color);
        }
        return area;
    }

    /**
     * The icon's path below the folder.
     */
    protected abstract String getLastPathSegments();

    /**
     * Ties the hotspot to the reader: the activity its dialogs and players use, the provider of
     * the folder and pass bytes, its page, and where taps are reported (null: nowhere).
     */
    public void attach(ActivityProvider activityProvider, PageToFlipPageProvider pathProvider, int pageNumber,
                       TrackingListener trackingListener) {
        mActivityProvider = new WeakReference<ActivityProvider>(activityProvider);
        mPathProvider = new WeakReference<PageToFlipPageProvider>(pathProvider);
        mPageNumber = pageNumber;
        mTrackingListener = trackingListener;
        String icon = pathProvider.getPath() + getLastPathSegments();
        Picasso picasso = Pablo.with(getContext(), pathProvider.getPassBytes());
        (URLUtil.isNetworkUrl(icon) ? picasso.load(icon) : picasso.load(new File(icon)))
                .placeholder(R.drawable.hotspot_drawable).error(R.drawable.hotspot_drawable).into(this);
    }

    /**
     * Lays the hotspot over its part of the page shown at pageRect in a parent of this size; its
     * four margins say where it lies.
     */
    public void place(RectF pageRect, int parentWidth, int parentHeight) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(Math.round(pageRect.left + mHotspot.x * pageRect.width()),
                Math.round(pageRect.top + mHotspot.y * pageRect.height()),
                parentWidth - Math.round(pageRect.left + (mHotspot.x + mHotspot.width) * pageRect.width()),
                parentHeight - Math.round(pageRect.top + (mHotspot.y + mHotspot.height) * pageRect.height()));
        setLayoutParams(params);
    }

    @Override
    public boolean performClick() {
        if (mTrackingListener != null) {
            mTrackingListener.onHotspotClicked(mPageNumber, mHotspot.id, mHotspot.action.title);
        }
        return super.performClick();
    }
}
