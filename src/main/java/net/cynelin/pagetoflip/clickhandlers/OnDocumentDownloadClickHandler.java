/*
 * Decides which dialog a download click opens for a document. A paid document is one with a
 * non-empty purchase id; if the billing helper does not report its purchase and no login is
 * stored, it gets the update-to-purchase dialog. Every other document, including any with an empty
 * purchase id, gets the download dialog. Both dialogs receive the document under "DOCUMENT_KEY"
 * and are shown through the DialogFragmentStarter with a tag.
 */
package net.cynelin.pagetoflip.clickhandlers;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import net.cynelin.billing.utils.IabHelper;
import net.cynelin.pagetoflip.DownloadDialogFragment;
import net.cynelin.pagetoflip.UpdateToPurchaseDialogFragment;
import net.cynelin.pagetoflip.content.Document;

public class OnDocumentDownloadClickHandler implements View.OnClickListener{

	public static final String DIALOG_DOWNLOAD = "DIALOG_DOWNLOAD";
	
	private Document mDocument;
	private DialogFragmentStarter mDialogFragmentStarter;
	private Context mContext;

	public OnDocumentDownloadClickHandler(Context context, DialogFragmentStarter dialogFragmentStarter, Document document) {
		mDocument = document;
		mDialogFragmentStarter = dialogFragmentStarter;
		mContext = context.getApplicationContext();
	}

	@Override
	public void onClick(View v) {
		// The view argument is never read, which lets OnDocumentOpenClickHandler trigger this
		// choice with onClick(null); the login is the stored preference value, or null when
		// absent.
		String authorisation = PreferenceManager.getDefaultSharedPreferences(mContext).getString("net.cynelin.pagetoflip.LOGIN", null);
		if (!TextUtils.isEmpty(mDocument.getPurchaseIdServer()) && !IabHelper.hasPurchaseSync(mDocument.getPurchaseIdServer()) && TextUtils.isEmpty(authorisation)) {
			Bundle arguments = new Bundle();
			arguments.putParcelable("DOCUMENT_KEY", mDocument);
			
			UpdateToPurchaseDialogFragment f = (UpdateToPurchaseDialogFragment) Fragment.instantiate(mContext, UpdateToPurchaseDialogFragment.class.getName(), arguments);
			// The tag is the one OnDocumentOpenClickHandler uses when it shows this same fragment
			// itself.
			mDialogFragmentStarter.showDialogFragment(f, OnDocumentOpenClickHandler.UPDATE_TO_PURCHASE);
			
		} else {
			Bundle arguments = new Bundle();
			arguments.putParcelable("DOCUMENT_KEY", mDocument);
			
			DownloadDialogFragment f = (DownloadDialogFragment) Fragment.instantiate(mContext, DownloadDialogFragment.class.getName(), arguments);
			mDialogFragmentStarter.showDialogFragment(f, DIALOG_DOWNLOAD);
		}
	}	
}
