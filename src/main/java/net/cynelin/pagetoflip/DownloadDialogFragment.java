/*
 * Confirms a document download in a dialog whose message first shows a size placeholder and is
 * rewritten once the document reports its size through onFileSize. The positive button gets its
 * own click listener after the dialog is shown. onClick then either starts the download and
 * dismisses the dialog, or replaces the message with a size warning and waits for another press.
 * mStatus carries that warning state from one press to the next.
 */
package net.cynelin.pagetoflip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.analytics.HitBuilders;

import java.util.Map;

import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.network.zip.DocumentFileSizeTask;

/**
 * Asks before downloading a document. It shows the file size once it is known, and when Wi-Fi is
 * off it asks a second time before a file larger than MAXFILESIZE megabytes is downloaded.
 */
public class DownloadDialogFragment extends DialogFragment implements View.OnClickListener, DocumentFileSizeTask.OnFileSizeListener {
    private static final int FILESIZE_WARNING = 1;
    private static final int MAXFILESIZE = 1;
    private Document mDocument;
    private int mFilesize;

    /**
     * The application context, taken in onCreateDialog and used for the size request, the
     * preference reads and the download.
     */
    private Context mContext;
    AlertDialog mDialog;
    /**
     * 0 until the first warning; then FILESIZE_WARNING, which lets the next press start the
     * download.
     */
    private int mStatus;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mContext = getActivity().getApplicationContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.common_note);
        builder.setMessage(getString(R.string.downloader_download_confirm_message_android_s,getString(R.string.browser_download_dialog_size_placeholder)));
        builder.setPositiveButton(R.string.common_yes, null);
        builder.setNegativeButton(R.string.common_no, null);
        final AlertDialog dialog = builder.create();
        // A listener set on the Button itself replaces AlertDialog's own handler, which would
        // dismiss the dialog on every press. getButton returns the button only once the dialog is
        // shown, so the listener is attached in the show callback.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(DownloadDialogFragment.this);
            }
        });

        mDocument = getArguments().getParcelable("DOCUMENT_KEY");
        // The stored login string, or null when it is absent, goes with the size request.
        String authorisation = PreferenceManager.getDefaultSharedPreferences(mContext).getString("net.cynelin.pagetoflip.LOGIN", null);
        mDialog = dialog;
        mDocument.getFileSize(mContext, authorisation, this);
        return dialog;
    }

    private void startDownload() {
        String authorisation = PreferenceManager.getDefaultSharedPreferences(mContext).getString("net.cynelin.pagetoflip.LOGIN", null);
        mDocument.download(mContext, authorisation);
        Map<String, String> event = new HitBuilders.EventBuilder()
                .setCategory("Download Document")
                .setAction(mDocument.getTitle()).build();
        ((Application) getActivity().getApplication()).getTracker().send(event);
    }

    @Override
    public void onFileSize(int size) {
        mFilesize = size;
        // The size may arrive after the fragment is detached; getString needs an attached
        // fragment, so the message update is skipped in that case.
        if (mDialog != null && getActivity() != null) {
            mDialog.setMessage(getString(R.string.downloader_download_confirm_message_android_s, Formatter.formatFileSize(mContext, size)));
        }
    }

    @Override
    public void onClick(View v) {
       ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
       NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
       // The download starts on Wi-Fi, when the size is at most MAXFILESIZE MB, or on the second
       // press after the warning. mFilesize is 0 until onFileSize runs.
       if (wifi.isConnected() || ((mFilesize <= MAXFILESIZE * 1024 * 1024) || mStatus == FILESIZE_WARNING)) {
            startDownload();
            dismiss();
        } else {
       		AlertDialog dialog = (AlertDialog) getDialog();
        	if (dialog != null) {
        	    dialog.setMessage(getString(R.string.browser_download_filesize_confirm_message_s, MAXFILESIZE));
        	    
        	}
       		mStatus = FILESIZE_WARNING;
       }
    }
}
