/*
 * Shows the purchase dialog for a document on every click, passing the document under
 * "DOCUMENT_KEY" and the tag DIALOG_PURCHASE to the DialogFragmentStarter; the view argument is
 * unused, so OnDocumentOpenClickHandler calls it with null.
 */
package net.cynelin.pagetoflip.clickhandlers;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import net.cynelin.pagetoflip.BrowserPurchaseDialogFragment;
import net.cynelin.pagetoflip.content.Document;

public class OnDocumentPurchaseClickHandler implements View.OnClickListener{

	public static final String DIALOG_PURCHASE = "DIALOG_PURCHASE";

	private Document mDocument;
	private Context mContext;
	private DialogFragmentStarter mDialogFragmentStarter;

	public OnDocumentPurchaseClickHandler(Context context, DialogFragmentStarter dialogFragmentStarter, Document document) {
		mDocument = document;
		mContext = context.getApplicationContext();
		mDialogFragmentStarter = dialogFragmentStarter;
	}

	@Override
	public void onClick(View v) {
		// show dialog
		Bundle arguments = new Bundle();
		arguments.putParcelable("DOCUMENT_KEY", mDocument);
		
		// Fragment.instantiate creates the fragment by class name through its empty constructor
		// and attaches the bundle as its arguments.
		BrowserPurchaseDialogFragment f = (BrowserPurchaseDialogFragment) Fragment.instantiate(mContext, BrowserPurchaseDialogFragment.class.getName(), arguments);
		mDialogFragmentStarter.showDialogFragment(f, DIALOG_PURCHASE);
		
	}	
}
