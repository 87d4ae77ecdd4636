/*
 * Same as the base browser handler, except that Home opens a SplitBrowserFragment. It still clears
 * the back stack and replaces the overlay without adding a back-stack entry.
 */
package net.cynelin.pagetoflip.menu;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import net.cynelin.pagetoflip.SplitBrowserFragment;

public class CommagBrowserMenuItemHandler extends BaseBrowserMenuItemHandler {
    public CommagBrowserMenuItemHandler(FragmentActivity activity) {
        super(activity);
    }

    @Override
    protected void onHomeClick(int id) {
        SplitBrowserFragment fragment = (SplitBrowserFragment) SplitBrowserFragment.
                instantiate(getActivity(), SplitBrowserFragment.class.getName());
        getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        startFragment(fragment, false, id+"");
    }
}
