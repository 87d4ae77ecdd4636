package net.cynelin.pagetoflip.menu;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import net.cynelin.pagecurl.ChangeSideListener;
import net.cynelin.pagecurl.CurlFragment;
import net.cynelin.pagetoflip.R;

/**
 * Base for the reader's menu handlers. The concrete subclass is named by the menu_item_handler
 * string resource and built by reflection; it fills the MenuView from R.array.menu_items, acts on
 * the items and shows its screens in the reader's overlay.
 */
public abstract class AbstractMenuItemHandler {

    public static final String BACKSTACK = "OVERLAY";
    protected Context mContext;
    protected MenuView mMenuAnimator;
    private final ChangeSideListener mListener;
    private FragmentActivity mActivity;

    /**
     * The named class needs a constructor taking a ChangeSideListener and the reader's extras;
     * mContext is set once it is built.
     */
    public static AbstractMenuItemHandler createMenuItemHandler(CurlFragment fragment, Bundle extras) throws Exception {
        String className = fragment.getResources().getString(R.string.menu_item_handler);
        AbstractMenuItemHandler handler = (AbstractMenuItemHandler) Class.forName(className)
                .getDeclaredConstructor(ChangeSideListener.class, Bundle.class).newInstance(fragment, extras);
        handler.mActivity = fragment.getActivity();
        handler.mContext = handler.mActivity;
        return handler;
    }

    public AbstractMenuItemHandler(ChangeSideListener listener, Bundle extras) {
        mListener = listener;
    }

    protected ChangeSideListener getListener() {
        return mListener;
    }

    protected Context getContext() {
        return mContext;
    }

    protected FragmentActivity getActivity() {
        return mActivity;
    }

    /**
     * Each menu_items entry is a typed array: the item id, its icon layout and its caption.
     */
    public void createMenu(CustomMenuList menuItems) {
        Resources resources = mContext.getResources();
        TypedArray items = resources.obtainTypedArray(R.array.menu_items);
        for (int i = 0; i < items.length(); i++) {
            TypedArray item = resources.obtainTypedArray(items.getResourceId(i, -1));
            int id = item.getInteger(0, -1);
            if (shouldShow(id)) {
                CustomMenuItem menuItem = new CustomMenuItem();
                createItem(menuItem, id, item.getResourceId(1, -1), resources.getString(item.getResourceId(2, -1)));
                menuItems.add(menuItem);
            }
            item.recycle();
        }
        items.recycle();
    }

    protected abstract boolean shouldShow(int id);

    protected void createItem(CustomMenuItem customMenuItem, int id, int drawableId, String contentDescription) {
        customMenuItem.setId(id);
        customMenuItem.setImageResourceId(drawableId);
        customMenuItem.setCaption(contentDescription);
        customMenuItem.setContentDiscription(contentDescription);
        Fragment current = mActivity.getSupportFragmentManager().findFragmentById(R.id.overlay);
        customMenuItem.setActive(current != null && String.valueOf(id).equals(current.getTag()));
    }

    public abstract void handleOnClick(int id);

    /**
     * Shows the fragment in the reader's overlay, under the menu item id given as tag, and hides
     * the menu.
     */
    public void startFragment(Fragment fragment, boolean addToBackStack, String tag) {
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.overlay, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(BACKSTACK);
        }
        transaction.commitAllowingStateLoss();
        mMenuAnimator.hide();
    }

    /**
     * Closes the overlay shown last.
     */
    public void onBackPressed() {
        mActivity.getSupportFragmentManager().popBackStack();
    }

    /**
     * Another document is shown: the overlays of the old one close and the menu is built again.
     */
    public void changeParams(Bundle extras) {
        mActivity.getSupportFragmentManager().popBackStack(BACKSTACK, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        mMenuAnimator.refresh();
    }
}
