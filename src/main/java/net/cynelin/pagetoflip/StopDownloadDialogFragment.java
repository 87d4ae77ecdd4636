/*
 * Asks the user to confirm stopping a download. On yes it cancels the download task of the
 * Document parcelled into its arguments under DOCUMENT_KEY, and on no the dialog just closes.
 */
package net.cynelin.pagetoflip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.network.zip.DocumentDownloadTask;

public class StopDownloadDialogFragment extends DialogFragment implements DialogInterface.OnClickListener
{

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.common_note);
		builder.setMessage(R.string.browser_download_stop_confirm_message);
		builder.setPositiveButton(R.string.common_yes, this);
		builder.setNegativeButton(R.string.common_no, null);
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Arguments must be set before the dialog is shown; a missing document, or one without a
		// task, makes the click do nothing.
		Document document = getArguments().getParcelable("DOCUMENT_KEY");
		DocumentDownloadTask downloadTask = document != null ? document.getDownloadTask() : null;
		if(downloadTask != null)
		{
			downloadTask.cancel();
		}
	}

}
