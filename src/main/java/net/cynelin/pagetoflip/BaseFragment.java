/*
 * Base fragment that is retained across configuration changes and can swap another fragment into
 * the R.id.overlay container. Both startFragment variants replace the overlay's content,
 * optionally add the transaction to the back stack named "OVERLAY", and commit allowing state
 * loss; the second also sets a tag. refreshAsync and onBackPressed are empty defaults for
 * subclasses.
 */
package net.cynelin.pagetoflip;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class BaseFragment extends Fragment {

    public BaseFragment() {
        setRetainInstance(true);
    }

    public int startFragment(android.support.v4.app.Fragment fragment, boolean addToBackstack) {
        int transactionId = 0;
        try {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.overlay, fragment);

            if (addToBackstack)
                ft.addToBackStack("OVERLAY");

            // Returns the back stack entry id when the transaction was added to the back stack and
            // a negative number otherwise; 0 means an exception, such as having no attached
            // activity, was caught.
            transactionId = ft.commitAllowingStateLoss();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return transactionId;
    }

    public int startFragment(android.support.v4.app.Fragment fragment, boolean addToBackstack, String tag) {
        int transactionId = 0;
        try {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.overlay, fragment, tag);

            if (addToBackstack)
                ft.addToBackStack("OVERLAY");

            transactionId = ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return transactionId;
    }

    public void refreshAsync() {
    }

    public boolean onBackPressed() {
        return false;
    }
}
