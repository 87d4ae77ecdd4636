package net.cynelin.pagetoflip.clickhandlers;

import android.support.v4.app.Fragment;

/**
 * Shows a fragment in the host's content area; returns the fragment transaction's id.
 */
public interface FragmentStarter {
    int startFragment(Fragment fragment, boolean addToBackStack);
}
