/*
 * On click, shows a StopDownloadDialogFragment for one document through the DialogFragmentStarter.
 * The document goes in as a parcelable argument, and the dialog is tagged "DIALOG_STOP_DOWNLOAD".
 */
package net.cynelin.pagetoflip.clickhandlers;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import net.cynelin.pagetoflip.StopDownloadDialogFragment;
import net.cynelin.pagetoflip.content.Document;

/**
 * Asks whether the running download of the document shall stop.
 */
public class OnDocumentStopDownloadClickHandler implements View.OnClickListener {

    private final Context mContext;
    private final Document mDocument;
    private final DialogFragmentStarter mDialogFragmentStarter;

    public OnDocumentStopDownloadClickHandler(Context context, Document document, DialogFragmentStarter dialogFragmentStarter) {
        mContext = context.getApplicationContext();
        mDocument = document;
        mDialogFragmentStarter = dialogFragmentStarter;
    }

    @Override
    public void onClick(View v) {
        Bundle arguments = new Bundle();
        // Fragment arguments are kept when the framework recreates the dialog from saved state, so
        // the document survives a rotation.
        arguments.putParcelable("DOCUMENT_KEY", mDocument);
        // The cast is needed because instantiate returns a plain Fragment.
        mDialogFragmentStarter.showDialogFragment((DialogFragment) Fragment.instantiate(mContext,
                StopDownloadDialogFragment.class.getName(), arguments), "DIALOG_STOP_DOWNLOAD");
    }
}
