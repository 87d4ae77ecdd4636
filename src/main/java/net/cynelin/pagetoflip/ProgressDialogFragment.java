package net.cynelin.pagetoflip;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Says that a hotspot's video is being got ready, with the hotspot's title and description
 * (arguments HOT_SPOT_TITLE_KEY and HOT_SPOT_DESCRIPTION_KEY); a cancel is told to the listener.
 */
public class ProgressDialogFragment extends DialogFragment {
    private DialogInterface.OnCancelListener mOnCancelListener;

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        mOnCancelListener = onCancelListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(getArguments().getString("HOT_SPOT_TITLE_KEY"));
        dialog.setMessage(getArguments().getString("HOT_SPOT_DESCRIPTION_KEY"));
        dialog.setIndeterminate(true);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // a dialog restored after a rotation has lost its listener
        if (mOnCancelListener != null) {
            mOnCancelListener.onCancel(dialog);
        }
    }
}
