package net.cynelin.pagetoflip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Tells that the catalogue could not be loaded; BrowserFragment shows it when a sync fails while
 * its grid is empty.
 */
public class SyncErrorDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.common_error)
                .setMessage(R.string.common_sync_error)
                .setPositiveButton(R.string.common_ok, null)
                .create();
    }
}
