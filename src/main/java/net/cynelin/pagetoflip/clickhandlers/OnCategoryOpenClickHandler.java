/*
 * Opens a category on click. It builds a BrowserFragment for the category's id and hands it to the
 * FragmentStarter with the back stack enabled. It then sets the category's title as the screen
 * name on the application's tracker. The activity is fetched from the ActivityProvider only at
 * click time, so it must be available when the click arrives.
 */
package net.cynelin.pagetoflip.clickhandlers;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.Application;
import net.cynelin.pagetoflip.BrowserFragment;
import net.cynelin.pagetoflip.content.Category;

/**
 * Opens a category: a BrowserFragment for it goes on the back stack, so Back returns to the
 * category that showed it.
 */
public class OnCategoryOpenClickHandler implements View.OnClickListener {

    private final Context mContext;
    private final FragmentStarter mFragmentStarter;
    private final Category mCategory;
    private final ActivityProvider mActivityProvider;

    public OnCategoryOpenClickHandler(Context context, FragmentStarter fragmentStarter, Category category, ActivityProvider activityProvider) {
        // The application context is kept so that the handler holds no activity, and
        // Fragment.instantiate needs only a context to find the fragment class.
        mContext = context.getApplicationContext();
        mFragmentStarter = fragmentStarter;
        mCategory = category;
        mActivityProvider = activityProvider;
    }

    @Override
    public void onClick(View v) {
        // instantiate builds the fragment without an arguments bundle, so the category id has to
        // be set through the setter here, before the transaction starts.
        BrowserFragment fragment = (BrowserFragment) Fragment.instantiate(mContext, BrowserFragment.class.getName());
        fragment.setCategoryId(mCategory.getId());
        mFragmentStarter.startFragment(fragment, true);
        ((Application) mActivityProvider.getActivity().getApplication()).getTracker().setScreenName("Category: " + mCategory.getTitle());
    }
}
