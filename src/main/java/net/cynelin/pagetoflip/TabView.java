/*
 * Each time a document is set, rebuilds one padded, clickable TextView per tab, and reports a
 * click as that tab's page id. Colour strings go through Color.parseColor. An empty background
 * colour falls back to the menu item colour, and an empty text colour keeps the default.
 */
package net.cynelin.pagetoflip;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.content.xml.Tab;

/**
 * The tabs of a document (pages that mobile.xml gives a tab), in their text and colours; a click
 * reports the tab's page id.
 */
public class TabView extends LinearLayout implements View.OnClickListener {
    private OnTabClickListener mOnTabClickListener;

    public TabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTabClickListener(OnTabClickListener onTabClickListener) {
        mOnTabClickListener = onTabClickListener;
    }

    public void setDocument(Document document) {
        // Clears the previous document's tabs, so setting a document again replaces the row
        // instead of appending to it.
        removeAllViews();
        for (Tab tab : document.getTabs()) {
            TextView view = new TextView(getContext());
            // Eight dp on each side, turned into pixels for the screen's density.
            int padding = Utils.dipToPx(getContext(), 8);
            view.setPadding(padding, padding, padding, padding);
            view.setText(tab.tabtext);
            view.setBackgroundColor(TextUtils.isEmpty(tab.tabcolor)
                    ? getResources().getColor(R.color.menu_item_bg) : Color.parseColor(tab.tabcolor));
            if (!TextUtils.isEmpty(tab.tabtextcolor)) {
                view.setTextColor(Color.parseColor(tab.tabtextcolor));
            }
            // onClick casts this tag to Long, so the page id must box to a Long.
            view.setTag(tab.pageId);
            view.setOnClickListener(this);
            addView(view);
        }
    }

    @Override
    public void onClick(View v) {
        // A listener must be set before the first click.
        mOnTabClickListener.onTabClick((Long) v.getTag());
    }

    public interface OnTabClickListener {
        void onTabClick(long id);
    }
}
