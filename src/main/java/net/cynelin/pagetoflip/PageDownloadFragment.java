/*
 * Lets the user pick pages from the thumbnail grid, through mSelected with one flag per page, and
 * download them as PDF. getButtons adds a select-all toggle and a download button, and the
 * download button only acts while at least one page is selected. startDownload decides in the
 * background, behind a progress dialog: all pages gets the whole PDF, copied locally or
 * downloaded; several pages get a merged download if the document allows it; one page gets that
 * page's PDF. The merge download reports back through the OnLoadingListener callbacks, which post
 * dialog work to the main thread.
 */
package net.cynelin.pagetoflip;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import net.cynelin.pagetoflip.network.DownloadPDFHelper;

public class PageDownloadFragment extends ThumbnailsFragment implements DownloadPDFHelper.OnLoadingListener {

	private ImageView downloadButton;
	private ImageView selectAllButton;

	/**
	 * Loading callbacks may arrive off the main thread, so dialog work is posted through this
	 * handler.
	 */
	private Handler mainThreadHandler = new Handler(Looper.getMainLooper());

	private AlertDialog mAlertDialog;

	private ProgressDialog mProgressDialog;

	private static final int STATE_SELECT_NONE = 0;
	private static final int STATE_SELECT_ALL = 1;

	/**
	 * Tracks only the last toggle, not individual clicks. After selecting all and then deselecting
	 * one page, the next toggle clears every page.
	 */
	private int mCurrentState = STATE_SELECT_NONE;

	@Override
	public void onClick(View v) {
		if (v == selectAllButton) {
			toggleSelectAll();
		} else if (v == downloadButton) {
			if (downloadButton.isSelected()) {
				startDownload();
			}
		} else {
			super.onClick(v);
		}
	}

	private void toggleSelectAll() {
		if (mCurrentState == STATE_SELECT_NONE) {
			selectAll(true);
			mCurrentState = STATE_SELECT_ALL;
		} else {
			selectAll(false);
			mCurrentState = STATE_SELECT_NONE;
		}

	}

	private void selectAll(boolean select) {
		Arrays.fill(mSelected, select);
		((BaseAdapter) mGrid.getAdapter()).notifyDataSetChanged();
		// The download button's selected state shows whether at least one page is selected, and
		// onClick checks it before downloading.
		downloadButton.setSelected(isMinOneSelected());
	}

	/**
	 * Also returns true for an empty array.
	 */
	protected boolean allSelected() {
		for (boolean s : mSelected) {
			if (!s) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the index when exactly one page is selected, otherwise -1. For example, {false,
	 * true, false} gives 1, and {true, true} gives -1.
	 */
	protected int oneSelected() {
		int sel = -1;
		for (int i = 0; i < mSelected.length; i++) {
			if (mSelected[i]) {
				if (sel > -1) {
					return -1;
				} else {
					sel = i;
				}
			}
		}

		return sel;
	}

	private void startDownload() {
		new AsyncTask<Void, Integer, Void>() {
			// A separate dialog from the mProgressDialog field, which is only used for the merge
			// download.
			private ProgressDialog mProgressDialog;

			@Override
			protected void onPreExecute() {
				mProgressDialog = ProgressDialog.show(getActivity(), null, PageDownloadFragment.this.getString(R.string.common_loading_progress),
						true, false);
			}

			@Override
			protected Void doInBackground(Void... params) {
				downloadSelected();
				return null;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				// values[0] is a string resource id, shown as a long toast on the main thread.
				Toast.makeText(getActivity(), values[0], Toast.LENGTH_LONG).show();
			}

			@Override
			protected void onPostExecute(Void result) {
				mProgressDialog.dismiss();
				// Shows the start message, then leaves the screen.
				publishProgress(R.string.downloadmanager_download_start_message);
				getActivity().onBackPressed();
			}

			private void downloadSelected() {
				String sdUrl = mDocument.getSdPath();
				String webUrl = mDocument.getWebPath();
				String fullPdfUri = mDocument.getFullPdfUri();
				String password = mDocument.getPdfAccessKey();

				final ArrayList<Integer> pages = new ArrayList<Integer>();
				for (int i = 0; i < mSelected.length; i++) {
					if (mSelected[i]) {
						pages.add(i);
					}
				}

				// With nothing selected, no download happens.
				if (!pages.isEmpty()) {
					// The whole-document file is looked for under the external files directory
					// plus sdUrl. It is downloaded when there is no SD path or the file is
					// missing, and copied otherwise.
					if (pages.size() == mSelected.length) {
						File pdfFile = new File(getActivity().getExternalFilesDir("") + sdUrl, fullPdfUri);
						if (TextUtils.isEmpty(sdUrl) || !pdfFile.exists()) {
							DownloadPDFHelper.download(getActivity(), webUrl + "/" + fullPdfUri, pdfFile.getName());
						} else {
							DownloadPDFHelper.copy(getActivity(), pdfFile);
						}
					} else if (pages.size() > 1) {
						if (mDocument.isPdfMergeEnabled()) {
							DownloadPDFHelper.download(getActivity(), webUrl + "/" + fullPdfUri, TextUtils.join(",", pages), password,
									PageDownloadFragment.this);
						} else {
							// Without merge support, the user gets a message instead of a
							// download.
							publishProgress(R.string.viewer_download_mixed_pdf_not_available_message);
						}
					} else if (pages.size() == 1) {
						// A single page uses its own PDF URI.
						String uri = mDocument.getPage(pages.get(0)).getPdfUri();
						File pdfFile = new File(getActivity().getExternalFilesDir("") + sdUrl, uri);
						DownloadPDFHelper.download(getActivity(), webUrl + "/" + uri, pdfFile.getName());
					}
				}
			}
		}.execute();
	}

	private boolean isMinOneSelected() {
		for (boolean selected : mSelected) {
			if (selected) {
				return true;
			}
		}

		return false;
	}

	@Override
	protected void onThumbnailClick(int page) {
		// Flips the page's flag, redraws the grid and updates the download button.
		mSelected[page] = !mSelected[page];
		((BaseAdapter) mGrid.getAdapter()).notifyDataSetChanged();
		downloadButton.setSelected(isMinOneSelected());
	}

	@Override
	protected View[] getButtons(Context context) {
		// The error dialog is built once here and shown by onLoadError.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.overlay_download_error_message);
		builder.setPositiveButton(R.string.common_ok, null);
		mAlertDialog = builder.create();
		downloadButton = new ImageView(context);
		downloadButton.setImageResource(Utils.getThemeResourceId(getActivity().getTheme(), R.attr.ic_menu_download));
		downloadButton.setBackgroundResource(Utils.getThemeResourceId(getActivity().getTheme(), R.attr.custom_menu_item_selector));
		downloadButton.setOnClickListener(this);

		selectAllButton = new ImageView(context);
		selectAllButton.setImageResource(Utils.getThemeResourceId(getActivity().getTheme(), R.attr.ic_menu_select_all));
		selectAllButton.setBackgroundResource(Utils.getThemeResourceId(getActivity().getTheme(), R.attr.custom_menu_item_selector));
		selectAllButton.setOnClickListener(this);

		// The select-all button comes before the download button.
		return new View[] { selectAllButton, downloadButton };
	}

	@Override
	public void onLoadStart() {
		mainThreadHandler.post(new Runnable() {

			@Override
			public void run() {
				// A failure to show the dialog is printed and otherwise ignored.
				try {
					mProgressDialog = ProgressDialog.show(getActivity(), "",
							getActivity().getString(R.string.viewer_download_merge_progress_message), true, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onLoadEnd() {
		mainThreadHandler.post(new Runnable() {

			@Override
			public void run() {
				// Only cancels if a merge dialog was actually created.
				if (mProgressDialog != null) {
					mProgressDialog.cancel();
				}
			}
		});
	}

	@Override
	public void onLoadError(String error) {
		mainThreadHandler.post(new Runnable() {

			@Override
			public void run() {
				if (mProgressDialog != null) {
					mProgressDialog.cancel();
				}
				mAlertDialog.show();
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Dialogs are cancelled when the state is saved, so none are left open across it.
		closeDialogs();
	}

	public void closeDialogs() {
		if (mProgressDialog != null) {
			mProgressDialog.cancel();
		}
		if (mAlertDialog != null) {
			mAlertDialog.cancel();
		}
	}
}
