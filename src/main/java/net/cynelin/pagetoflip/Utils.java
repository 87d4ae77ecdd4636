package net.cynelin.pagetoflip;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Small view helpers.
 */
public class Utils {

    public static int dipToPx(Context context, int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics());
    }

    /**
     * The resource that the theme's attribute points at, such as an icon drawable.
     */
    public static int getThemeResourceId(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        theme.resolveAttribute(attr, value, true);
        return value.resourceId;
    }
}
