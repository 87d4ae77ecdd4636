package net.cynelin.pagetoflip.generation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import net.cynelin.pagetoflip.R;

/**
 * Tells that a pdf could not be imported; closing it closes the import's splash. Its "data"
 * argument is the generator's result intent.
 */
public class ImportErrorDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Intent data = getArguments().getParcelable("data");
        String name = Uri.parse(data.getStringExtra("Source Uri")).getLastPathSegment();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.common_error)
                .setMessage(getString(R.string.import_document_error, name))
                .setPositiveButton(R.string.common_ok, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        getActivity().finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // super runs DialogFragment's own cancel handling before the activity goes.
        super.onCancel(dialog);
        getActivity().finish();
    }
}
