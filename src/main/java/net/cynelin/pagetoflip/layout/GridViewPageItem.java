package net.cynelin.pagetoflip.layout;

import android.content.Context;
import android.view.Gravity;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * One page of the GridViewPager: the adapter's items of that page in rows x cols cells of
 * itemWidth x itemHeight, each with half the spacing on either side. The last page may be short.
 */
public class GridViewPageItem extends LinearLayout {

    public GridViewPageItem(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void init(Context context, int cols, int rows, int verticalSpacing, int horizontalSpacing,
                     int pageIndex, BaseAdapter adapter, int itemWidth, int itemHeight) {
        removeAllViews();
        int position = pageIndex * rows * cols;
        for (int row = 0; row < rows && position < adapter.getCount(); row++) {
            LinearLayout line = new LinearLayout(context);
            for (int col = 0; col < cols && position < adapter.getCount(); col++, position++) {
                LayoutParams params = new LayoutParams(itemWidth, itemHeight);
                params.setMargins(horizontalSpacing / 2, verticalSpacing / 2,
                        horizontalSpacing - horizontalSpacing / 2, verticalSpacing - verticalSpacing / 2);
                line.addView(adapter.getView(position, null, line), params);
            }
            addView(line);
        }
    }
}
