package net.cynelin.pagetoflip.layout;

import android.widget.BaseAdapter;

/**
 * A view that shows the items of an adapter, such as the browser's GridViewPager.
 */
public interface SimpleAdapterView {
    public void setAdapter(BaseAdapter adapter);
}
