/*
 * Asks the user to confirm deleting a document. On confirmation it notifies the listener, removes
 * the document's files from external storage, and then updates its database row on a background
 * thread. Whether the document is marked as deleted on the server decides two things: the wording
 * of the confirmation, and whether the row is deleted outright or only reset to not downloaded.
 * The dialog is built on the activity from the provider, while strings, storage and the content
 * resolver use the application context.
 */
package net.cynelin.pagetoflip.clickhandlers;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.util.Map;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.Application;
import net.cynelin.pagetoflip.R;
import net.cynelin.pagetoflip.content.Document;

public class OnDocumentDeleteClickHandler implements View.OnClickListener {

	private Context mContext;
	private Document mDocument;
	private OnDeleteListener mOnDeleteListener;
	private ActivityProvider mActivityProvider;

	public OnDocumentDeleteClickHandler(Context context, Document document, OnDeleteListener onDeleteListener, ActivityProvider activityProvider) {
		// Only the application context is kept, so the handler does not hold an activity; anything
		// that needs a window, such as the dialog, asks the provider for the current activity
		// instead.
		mContext = context.getApplicationContext();
		mDocument = document;
		mOnDeleteListener = onDeleteListener;
		mActivityProvider = activityProvider;
	}

	@Override
	public void onClick(View v) {
		showDeleteConfirmDialog();
	}

	/**
	 * Asks the user to confirm deleting the document.
	 */
	private void showDeleteConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivityProvider.getActivity());
		builder.setTitle(R.string.common_note);
		if (mDocument.isServerDeleted()) {
			builder.setMessage(mContext.getString(R.string.mydocuments_delete_on_server_deleted_confirm_dialog_message_s, mDocument.getTitle()));
		} else {
			builder.setMessage(mContext.getString(R.string.mydocuments_delete_confirm_message_s, mDocument.getTitle()));
		}
		builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The listener is told before the files and the row are touched; the analytics
				// event then uses the document title as its action.
				mOnDeleteListener.onDelete(mDocument);
				removeZip();
				
				// Google analytics tracking
				Map<String, String> event = new HitBuilders.EventBuilder().setCategory("Delete Document").setAction(mDocument.getTitle()).build();
				((Application) mActivityProvider.getActivity().getApplication()).getTracker().send(event);
			}
		});
		builder.setNegativeButton(R.string.common_no, null);
		builder.show();
	}
	
	/**
	 * Removes the related files from external storage
	 */
	private void removeZip() {
		if (mDocument.getSdPath() != null) {
			// The storage directory and the stored path are joined as plain text, so no separator
			// is inserted between them.
			String path = mContext.getExternalFilesDir("") + mDocument.getSdPath();
			deleteFiles(new File(path));
		}

		updateDatabase();
	}
	
	/**
	 * Removes all files and directories recursive
	 * 
	 * @param file
	 */
	private void deleteFiles(File file) {
		if (file.exists()) {
			try {
				String[] deleteCmd = { "rm", "-r", file.getAbsolutePath() };
				Runtime runtime = Runtime.getRuntime();
				// exec starts the command as a separate process and returns without waiting for
				// it, so the files may still exist when updateDatabase runs; errors are only
				// printed.
				runtime.exec(deleteCmd);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Updates the documents entry in database
	 */
	private void updateDatabase() {
		ContentResolver contentResolver = mContext.getContentResolver();
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// /documents
				Uri uri = new Uri.Builder().scheme("content").authority(mContext.getPackageName() + ".documents").appendPath("documents").build();

				// For an id of 42 the selection reads "_id = 42"; no selection arguments are
				// passed.
				String selection = String.format("%s = %s", "_id", mDocument.getId());
				
				if(mDocument.isServerDeleted()){
					contentResolver.delete(uri, selection, null);
				} else {
					ContentValues values = new ContentValues();
					values.put("downloaded", false);
					values.put("sd_url", "");
					
					contentResolver.update(uri, values, selection,null);
				}
								
				return null;
			}
		}.execute();
	}
	
	public interface OnDeleteListener {
		void onDelete(Document document);
	}
}
