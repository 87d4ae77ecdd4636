package net.cynelin.pagetoflip.clickhandlers;

import android.support.v4.app.DialogFragment;

/**
 * Shows a dialog fragment on behalf of a click handler or adapter.
 */
public interface DialogFragmentStarter {
    void showDialogFragment(DialogFragment dialogFragment, String tag);
}
