package net.cynelin.pagecurl;

import android.support.v4.app.FragmentActivity;

/**
 * Gives the activity that dialogs, fragments and views are shown in, or null while there is none.
 */
public interface ActivityProvider {
    FragmentActivity getActivity();
}
