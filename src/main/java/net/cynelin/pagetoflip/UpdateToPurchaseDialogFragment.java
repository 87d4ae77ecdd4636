/*
 * Asks in a yes/no alert whether to go on to purchase the document passed under "DOCUMENT_KEY".
 * Yes hands the same document, under the same key, to a newly instantiated
 * BrowserPurchaseDialogFragment shown with tag "DIALOG_PURCHASE". No only dismisses.
 */
package net.cynelin.pagetoflip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import net.cynelin.pagetoflip.content.Document;

public class UpdateToPurchaseDialogFragment extends DialogFragment implements DialogInterface.OnClickListener
{
    protected Document mDocument;
    protected Context mContext;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The application context is kept for instantiating the purchase fragment later in
        // onClick.
        mContext = getActivity().getApplicationContext();
        mDocument = getArguments().getParcelable("DOCUMENT_KEY");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.common_note);
        builder.setMessage(R.string.downloader_update_to_purchase_message);
        builder.setPositiveButton(R.string.common_yes, this);
        builder.setNegativeButton(R.string.common_no, null);

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (which) {
            // Only the positive button acts; the negative button has no listener and just closes
            // the dialog.
            case DialogInterface.BUTTON_POSITIVE:
                Bundle args = new Bundle();
                args.putParcelable("DOCUMENT_KEY", mDocument);
                BrowserPurchaseDialogFragment purchaseDialog = (BrowserPurchaseDialogFragment) Fragment.instantiate(mContext,
                        BrowserPurchaseDialogFragment.class.getName(),
                        args);
                purchaseDialog.show(getFragmentManager(), "DIALOG_PURCHASE");
                break;
            default:
                break;
        }
    }

}
