/*
 * Builds the browser's menu from resource arrays and opens screens into the overlay container. The
 * static factory makes the concrete subclass named in a string resource, calling its
 * (FragmentActivity) constructor by reflection. createMenu asks the subclass through shouldShow
 * which items to keep, and the subclass acts on clicks in handleOnClick. A menu item counts as
 * selected when the fragment in the overlay has a tag equal to the item's id as a string, so
 * callers of startFragment pass id+"" as the tag.
 */
package net.cynelin.pagetoflip.menu;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import net.cynelin.pagetoflip.R;

public abstract class AbstractBrowserMenuItemHandler {

    public static final String BACKSTACK = "OVERLAY";
    private final FragmentActivity mActivity;

    /**
     * Class.forName and the reflective constructor call can throw, so callers must handle the
     * exception. Throws if the resource names a class that is missing or has no constructor taking
     * a single FragmentActivity.
     */
    public static AbstractBrowserMenuItemHandler createBrowserMenuItemHandler(FragmentActivity activity) throws Exception {
        Resources resource = activity.getResources();
        String className = resource.getString(R.string.browser_menu_item_handler);
        return (AbstractBrowserMenuItemHandler) Class.forName(className).getDeclaredConstructor(FragmentActivity.class).newInstance(activity);
    }

    public AbstractBrowserMenuItemHandler(FragmentActivity activity) {
        mActivity = activity;
    }

    protected FragmentActivity getActivity() {
        return mActivity;
    }

    public void createMenu(CustomMenuList menuItems) {
        Resources resources = mActivity.getResources();
        TypedArray resourceItems = resources.obtainTypedArray(
                R.array.browser_menu_items);

        int resourceItemId;
        // Each outer entry refers to an inner typed array holding an integer id at index 0, a
        // drawable resource at index 1 and a string resource at index 2.
        for (int i = 0; i < resourceItems.length(); i++) {
            resourceItemId = resourceItems.getResourceId(i, -1);
            // getResourceId returns the -1 default when an entry is not a resource reference, so
            // such entries are skipped.
            if (resourceItemId > -1) {
                TypedArray resourceItem = resources.obtainTypedArray(
                        resourceItemId);
                int id = resourceItem.getInteger(0, -1);
                // shouldShow runs before the drawable and string are read, so hidden items cost no
                // further lookups.
                if (shouldShow(id)) {
                    int layoutId = resourceItem.getResourceId(1, -1);
                    String contentDescription = resources.getString(resourceItem.getResourceId(2, -1));
                    CustomMenuItem menuItem = new CustomMenuItem();
                    createItem(menuItem, id, layoutId, contentDescription);
                    menuItems.add(menuItem);
                }
                // Each inner array is recycled whether or not its item was shown.
                resourceItem.recycle();
            }
        }
        resourceItems.recycle();
    }

    protected abstract boolean shouldShow(int id);

    protected void createItem(CustomMenuItem customMenuItem, int id, int drawableId,
                              String contentDescription) {
        customMenuItem.setCaption(contentDescription);
        customMenuItem.setImageResourceId(drawableId);
        customMenuItem.setId(id);
        customMenuItem.setContentDiscription(contentDescription);
        // Active state is fixed when the item is built. For example, an item with id 3 is active
        // only if the overlay fragment's tag is "3".
        customMenuItem.setActive(isSelected(customMenuItem));
    }

    public abstract void handleOnClick(int id);

    /**
     * All back-stack entries share the name BACKSTACK. commitAllowingStateLoss does not throw
     * after the activity has saved its state, but the change can then be lost when that state is
     * restored.
     */
    public void startFragment(Fragment fragment, boolean addToBackstack,
                              String tag) {
        FragmentManager manager = mActivity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.overlay, fragment, tag);
        if (addToBackstack)
            transaction.addToBackStack(BACKSTACK);
        transaction.commitAllowingStateLoss();
    }

    public abstract void startFirstFragment();

    public Fragment getCurrentFragment() {
        FragmentManager supportFragmentManager = mActivity.getSupportFragmentManager();
        return supportFragmentManager.findFragmentById(R.id.overlay);
    }

    public boolean isSelected(CustomMenuItem item) {
        boolean selected = false;
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            // The id is turned into a string before comparing, and a fragment with a null tag
            // never matches.
            selected = ((item.getId() + "").equals(currentFragment.getTag()));
        }
        return selected;
    }
}
