/*
 * Inflates custom_menu and uses its menu button to toggle the item table. setMenuItemHandler links
 * the view and the handler both ways, so the handler can hide and rebuild the menu. refresh asks
 * the handler for a fresh list and inflates one custom_menu_item per entry. Whether the menu is
 * showing is simply the visibility of that table.
 */
package net.cynelin.pagetoflip.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.cynelin.pagetoflip.R;

/**
 * The reader's menu: a button that shows and hides the items its AbstractMenuItemHandler gives,
 * each with icon, caption and counter. A click on an item hides the menu and goes to the handler.
 */
public class MenuView extends LinearLayout implements View.OnClickListener {
    private final ViewGroup mTable;
    private AbstractMenuItemHandler mMenuItemHandler;

    public MenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.custom_menu, this, true);
        mTable = (ViewGroup) findViewById(R.id.custom_menu_table);
        findViewById(R.id.menu_button).setOnClickListener(this);
    }

    public void setMenuItemHandler(AbstractMenuItemHandler menuItemHandler) {
        mMenuItemHandler = menuItemHandler;
        // startFragment and changeParams call hide and refresh through this field, so it has to be
        // set before either runs.
        menuItemHandler.mMenuAnimator = this;
        refresh();
    }

    /**
     * Builds the items again, as the handler gives them now.
     */
    public void refresh() {
        // Clearing first keeps a second refresh, as changeParams does, from adding every item
        // twice.
        mTable.removeAllViews();
        CustomMenuList items = new CustomMenuList();
        mMenuItemHandler.createMenu(items);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (final CustomMenuItem item : items) {
            View view = inflater.inflate(R.layout.custom_menu_item, mTable, false);
            ViewGroup icon = (ViewGroup) view.findViewById(R.id.custom_menu_item_icon);
            // The item's icon layout goes in at index 0, ahead of anything the icon container
            // already holds.
            icon.addView(inflater.inflate(item.getImageResourceId(), icon, false), 0);
            ((TextView) view.findViewById(R.id.title)).setText(item.getCaption());
            // The views are inflated anew on each refresh, so with no positive counter the badge
            // keeps the visibility the layout gives it.
            if (item.getCounter() > 0) {
                TextView counter = (TextView) view.findViewById(R.id.counter);
                counter.setText(String.valueOf(item.getCounter()));
                counter.setVisibility(VISIBLE);
            }
            view.setContentDescription(item.getContentDiscription());
            view.setSelected(item.isActive());
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hiding comes first; the handler's startFragment hides the menu again, which
                    // does no harm.
                    hide();
                    mMenuItemHandler.handleOnClick(item.getId());
                }
            });
            mTable.addView(view);
        }
    }

    public boolean isShowing() {
        return mTable.getVisibility() == VISIBLE;
    }

    public void hide() {
        mTable.setVisibility(GONE);
    }

    @Override
    public void onClick(View v) {
        // A tap on the menu button shows the hidden table and hides the shown one.
        mTable.setVisibility(isShowing() ? GONE : VISIBLE);
    }
}
