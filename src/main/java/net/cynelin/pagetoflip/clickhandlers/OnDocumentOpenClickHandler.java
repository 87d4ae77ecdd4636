/*
 * Routes a click on a document to opening, updating, downloading or buying it. onClick picks a
 * path from the downloaded flag and from whether the server version is newer. handleNewVersion
 * then checks the purchase id, the billing helper and a stored login, and either delegates to the
 * download or purchase handler or shows the update-to-purchase dialog; free documents are opened
 * online instead. openOffline and openOnline both end in openDocument, which starts CurlActivity
 * with the document and the start page.
 */
package net.cynelin.pagetoflip.clickhandlers;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import net.cynelin.billing.utils.IabHelper;
import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.Application;
import net.cynelin.pagetoflip.CurlActivity;
import net.cynelin.pagetoflip.OnLastPageHandler;
import net.cynelin.pagetoflip.PageToFlipTracking;
import net.cynelin.pagetoflip.R;
import net.cynelin.pagetoflip.UpdateToPurchaseDialogFragment;
import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.network.ConnectionHandler;

public class OnDocumentOpenClickHandler implements View.OnClickListener {	
	
	public static final String UPDATE_TO_PURCHASE = "UPDATE_TO_PURCHASE";
	private final Document mDocument;
	private final Context mContext;
	private final ActivityProvider mActivityProvider;
	private final OnDocumentPurchaseClickHandler mOnDocumentPurchaseClickHandler;
	private final OnDocumentDownloadClickHandler mOnDocumentDownloadClickHandler;
	private final DialogFragmentStarter mDialogFragmentStarter;
	private boolean isUpdateAvailable;
	private int mPageNumber;
	
	public OnDocumentOpenClickHandler(Context context, Document document, ActivityProvider activityProvider,
			OnDocumentPurchaseClickHandler onDocumentPurchaseClickHandler, OnDocumentDownloadClickHandler onDocumentDownloadClickHandler, DialogFragmentStarter dialogFragmentStarter, int pageNumber) {
		mOnDocumentPurchaseClickHandler = onDocumentPurchaseClickHandler;
		mOnDocumentDownloadClickHandler = onDocumentDownloadClickHandler;
		mDialogFragmentStarter = dialogFragmentStarter;
		mContext = context.getApplicationContext();
		mDocument = document;
		mActivityProvider = activityProvider;
		// Computed once here, so later version changes do not affect this handler; a client
		// version of 2 against a server version of 3 makes it true.
		isUpdateAvailable = document.getVersionClient() < document.getVersionServer();
		mPageNumber = pageNumber;
	}

	@Override
	public void onClick(View v) {
		if (mDocument.isDownloaded()) {
			if (isUpdateAvailable) {
				showDialog();
			} else {
				openOffline();
			}
		} else {
			// A document that is not downloaded always goes through handleNewVersion, whatever its
			// versions.
			handleNewVersion();
		}
	}
	
	/**
	 * Show dialog asking to update document or open offline
	 */
	private void showDialog() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The negative button keeps the downloaded copy and opens it offline; the positive
				// button fetches the newer version.
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					openOffline();
					break;

				case DialogInterface.BUTTON_POSITIVE:
					handleNewVersion();
					break;

				default:
					break;
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivityProvider.getActivity());
		builder.setTitle(R.string.browser_new_version_dialog_title);
		builder.setMessage(R.string.browser_new_version_dialog_message);
		builder.setPositiveButton(R.string.browser_new_version_dialog_positive_button, listener);
		builder.setNegativeButton(R.string.browser_new_version_dialog_negative_button, listener);
		builder.show();
	}

	/**
	 * Check if auth is needed. Then decide if document should be purchased or downloaded. Otherwise the document should be opened online.
	 */
	protected void handleNewVersion() {
		if (!TextUtils.isEmpty(mDocument.getPurchaseIdServer())) {
			String authorisation = PreferenceManager.getDefaultSharedPreferences(mContext).getString("net.cynelin.pagetoflip.LOGIN", null);
			// Access counts as granted when the billing helper reports the purchase or any
			// non-empty login is stored.
			if (IabHelper.hasPurchaseSync(mDocument.getPurchaseIdServer()) || !TextUtils.isEmpty(authorisation)) { // no auth needed
				// download, because user has already bought this item or used the email login
				mOnDocumentDownloadClickHandler.onClick(null);
			} else { // auth needed
				// A downloaded copy of a paid document without access gets the update-to-purchase
				// dialog, while a document never downloaded goes straight to the purchase dialog.
				if (mDocument.isDownloaded()) {
					// show update to purchase dialog
					Bundle arguments = new Bundle();
					arguments.putParcelable("DOCUMENT_KEY", mDocument);
					
					UpdateToPurchaseDialogFragment f = (UpdateToPurchaseDialogFragment) Fragment.instantiate(mContext, UpdateToPurchaseDialogFragment.class.getName(), arguments);
					mDialogFragmentStarter.showDialogFragment(f, UPDATE_TO_PURCHASE);
					
				} else {
					mOnDocumentPurchaseClickHandler.onClick(null);
				}
			}
		} else {
			// not a purchase, open online.
			openOnline();
		}
	}
	
	protected void openOffline() {
		if (!TextUtils.isEmpty(mDocument.getPurchaseIdServer())) {
			// can only open offline if purchaseId is empty. Otherwise the document once was purchased (or is already purchased) and access rights should be checked first.
			String authorisation = PreferenceManager.getDefaultSharedPreferences(mContext).getString("net.cynelin.pagetoflip.LOGIN", null);
			// Example: a paid document with no reported purchase and no login shows a toast and
			// never opens, even though its files are on the device.
			if (!IabHelper.hasPurchaseSync(mDocument.getPurchaseIdServer()) && TextUtils.isEmpty(authorisation)) {
				Toast.makeText(mActivityProvider.getActivity(), R.string.browser_no_access_downloaded_message, Toast.LENGTH_LONG).show();
				return;
			}
		}
		openDocument(false);
	}
	
	protected void openOnline() {
		if (!ConnectionHandler.isOnline(mContext)) {
			Toast.makeText(mActivityProvider.getActivity(), R.string.browser_open_document_error_message, Toast.LENGTH_SHORT).show();
		} else {
			// Only free documents are opened online; a paid one that reaches here is logged and
			// nothing opens.
			if (TextUtils.isEmpty(mDocument.getPurchaseIdServer())) {
				openDocument(true);
				
				// update document in database
				if (!mDocument.isDownloaded()) {
					// After a free document is opened online without having been downloaded, its
					// client version is raised to the server version.
					updateDocument();
				}
			} else {
				Log.e("openOnline", "mDocument.purchaseIdServer not empty");
			}
		}
	}
	
	protected void openDocument(boolean forceOnline) {
		Intent intent = new Intent(mContext, CurlActivity.class);
		
		// The flag is set on this handler's own document object before it goes into the intent, so
		// it stays set on that object after the activity starts.
		mDocument.setForceOnline(forceOnline);
		intent.putExtra("DOCUMENT_KEY", mDocument);
		intent.putExtra("DOCUMENT_PAGE", mPageNumber);
		intent.putExtra("TrackingListener", new PageToFlipTracking((Application) mActivityProvider.getActivity().getApplication(), mDocument.getTitle()));
		// an optional OnLastPageHandler class, named by R.string.on_last_page_handler, customizes the end of the document
		String className = mContext.getResources().getString(R.string.on_last_page_handler);
		if (!TextUtils.isEmpty(className)) {
			try {
				// The named class must be an OnLastPageHandler with an accessible constructor
				// taking a Document; if loading, construction or the cast fails, the stack trace
				// is printed and the activity starts without the extra.
				OnLastPageHandler instance = (OnLastPageHandler) Class.forName(className).getDeclaredConstructor(Document.class).newInstance(mDocument);
				intent.putExtra("OnLastPageHandler", instance);				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mActivityProvider.getActivity().startActivity(intent);
		
		// Google analytics tracking
		((Application) mActivityProvider.getActivity().getApplication()).getTracker().setScreenName("Viewer: " + mDocument.getTitle());
	}
	
	/**
	 * updates the client version of the document in the database
	 */
	protected void updateDocument() {
		// /documents/id
		String authority = mContext.getPackageName() + ".documents";
		// For id 7 the path ends in documents/7, so the row is chosen by the URI and no selection
		// is passed.
		Uri uri = new Uri.Builder().scheme("content").authority(authority).appendPath("documents").appendPath(String.valueOf(mDocument.getId())).build();
		ContentResolver contentResolver = mContext.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("version_client", mDocument.getVersionServer());
		// The update runs directly on the calling thread, unlike the background task used when
		// deleting.
		contentResolver.update(uri, values, null, null);
	}	
}
