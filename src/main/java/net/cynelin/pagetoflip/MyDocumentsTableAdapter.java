/*
 * Shows each document of an ItemList as a table row with its logo, title, description, date, file
 * size and download or update state. getView builds or recycles a row through createRowView, then
 * points the document's data-change listener at that same row so a change rebuilds it in place.
 * While a document has a download task, updateStatus shows its progress and attaches a listener
 * that the progress bar keeps as its tag, which createRowView removes when the row is recycled.
 * changeDocuments swaps the list and registers the adapter as its listener, so list changes
 * refresh the whole table. Activity and dialog requests from the click handlers are forwarded to
 * the providers given through the two setters.
 */
package net.cynelin.pagetoflip;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Pablo;

import java.text.DateFormat;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.clickhandlers.DialogFragmentStarter;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentDeleteClickHandler;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentDownloadClickHandler;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentOpenClickHandler;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentPurchaseClickHandler;
import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.content.Item;
import net.cynelin.pagetoflip.content.ItemList;
import net.cynelin.pagetoflip.layout.ResponsableImageView;
import net.cynelin.pagetoflip.network.HttpResponseException;
import net.cynelin.pagetoflip.network.zip.DocumentDownloadTask;
import net.cynelin.pagetoflip.network.zip.DocumentFileSizeTask;

public class MyDocumentsTableAdapter extends BaseAdapter implements OnDocumentDeleteClickHandler.OnDeleteListener,
		ActivityProvider, DialogFragmentStarter, Item.OnDataChangeListener {
	protected Context mContext;
	protected ItemList documents;
	protected ActivityProvider mActivityProvider;
	protected DialogFragmentStarter mDialogFragmentStarter;

	/**
	 * State set for the status icon, so its drawable shows its checked variant.
	 */
	final static private int[] STATE_UPDATED_AND_DOWNLOADED = new int[] { android.R.attr.state_checked };

	public MyDocumentsTableAdapter(Context context) {
		mContext = context;
		documents = new ItemList();
	}

	@Override
	public int getCount() {
		// After changeDocuments(null) the list is null and the table counts as empty.
		return documents != null ? documents.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return documents.get(position);
	}

	@Override
	public long getItemId(int position) {
		return documents.get(position).getId();
	}

	@Override
	public View getView(int position, final View convertView, final ViewGroup parent) {
		// The cast requires every item in the list to be a Document.
		final Document document = (Document) documents.get(position);

		final View view = createRowView(document, convertView, parent);
		// Each bind replaces the document's previous listener, so only the row most recently bound
		// to it is refreshed.
		document.setOnDataChangeListener(new Item.OnDataChangeListener() {

			@Override
			public void onDataChange() {
				// Passing the same view as convertView makes createRowView rebind it in place.
				// indexOf finds the document's current position rather than the one it had when
				// bound.
				getView(documents.indexOf(document), view, parent);
			}
		});

		return view;
	}

	protected View createRowView(final Document document, View convertView, final ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.my_documents_table_row, parent, false);
		} else {
			// A recycled row still carries its previous document. Dropping that document's
			// listeners stops its changes and its download from updating a row that now shows
			// another document.
			if (convertView.getTag() instanceof Document) {
				((Document) convertView.getTag()).setOnDataChangeListener(null);
				// The listener to remove is the one updateStatus stored as the progress bar's tag.
				DocumentDownloadTask task = ((Document) convertView.getTag()).getDownloadTask();
				if (task != null) {
					task.removeListener((DocumentDownloadTask.OnProgressUpdateListener) convertView.findViewById(R.id.progress_bar).getTag());
				}
			}
		}

		final ResponsableImageView imageView = (ResponsableImageView) convertView.findViewById(R.id.logo);
		TextView titleView = (TextView) convertView.findViewById(R.id.title);
		TextView descriptionView = (TextView) convertView.findViewById(R.id.description);
		final ImageView statusView = (ImageView) convertView.findViewById(R.id.status);
		final ImageView deleteButton = (ImageView) convertView.findViewById(R.id.delete);
		final ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
		final TextView sizeView = (TextView) convertView.findViewById(R.id.size);
		TextView dateView = (TextView) convertView.findViewById(R.id.date);
		final TextView progressText = (TextView) convertView.findViewById(R.id.perc);
		OnDocumentPurchaseClickHandler purchaseClickHandler = new OnDocumentPurchaseClickHandler(mContext, this, document);
		OnDocumentDownloadClickHandler downloadClickHandler = new OnDocumentDownloadClickHandler(mContext, this, document);
		// A row click opens the document, with the purchase and download handlers passed along for
		// it to use.
		convertView
				.setOnClickListener(new OnDocumentOpenClickHandler(mContext, document, this, purchaseClickHandler, downloadClickHandler, this, 0));

		// The logo is only requested once the view knows its size, so a network URL can ask for an
		// image of that pixel size.
		imageView.setOnSizeListener(new ResponsableImageView.OnSizeListener() {

			@Override
			public void onSizeChanged(int imageViewWidth, int imageViewHeight) {
				// One-shot: unregistering stops later size changes from loading the image again.
				imageView.setOnSizeListener(null);
				String url = document.getLogoUrl();
				if (URLUtil.isNetworkUrl(url)) {
					// For example, a network URL ".../logo" in a 200 by 150 view becomes
					// ".../logo/200/150". Any other URL is loaded unchanged.
					url = document.getLogoUrl() + "/" + imageViewWidth + "/" + imageViewHeight;
				} else {
					url = document.getLogoUrl();
				}

				// Load image
				Pablo.with(mContext).load(url).into(imageView);

			}
		});

		// When a new image arrives, the view's width is set to the image's width. The height is
		// left as laid out.
		imageView.setListener(new ResponsableImageView.OnNewImageListener() {
			@Override
			public void onNewImage(int imageWidth, int imageHeight, int viewWidth, int viewHeight) {
				ViewGroup.LayoutParams param = imageView.getLayoutParams();
				param.width = imageWidth;
				imageView.setLayoutParams(param);
			}
		});

		imageView.setContentDescription(document.getTitle());
		titleView.setText(document.getTitle());
		descriptionView.setText(document.getDescription());
		// Uses the default locale's date format.
		dateView.setText(DateFormat.getDateInstance().format(document.getDate()));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The stored login is sent as the authorisation for the size request, or null if none is
		// stored.
		String authorisation = prefs.getString("net.cynelin.pagetoflip.LOGIN", null);
		document.getFileSize(mContext, authorisation, new DocumentFileSizeTask.OnFileSizeListener() {
			@Override
			public void onFileSize(int fileSize) {
				sizeView.setText(Formatter.formatFileSize(mContext, fileSize));
			}
		});

		statusView.setImageState(STATE_UPDATED_AND_DOWNLOADED, true);

		final DocumentDownloadTask downloadTask = document.getDownloadTask();
		// While downloading, the row shows progress and hides the delete and update buttons, so
		// neither can be used mid-download.
		if (downloadTask != null) {
			updateStatus(document, progressBar, progressText, deleteButton, statusView, downloadTask);
			deleteButton.setVisibility(View.INVISIBLE);
			statusView.setOnClickListener(null);
			statusView.setVisibility(View.INVISIBLE);
		} else {
			// With no download, the progress bar and percentage are cleared, because a recycled
			// row may still show a previous download.
			progressBar.setVisibility(View.INVISIBLE);
			progressText.setText("");
			deleteButton.setVisibility(View.VISIBLE);
			// The update icon appears only when the server has a newer version, for example client
			// 2 and server 3. Clicking it starts the download.
			if (document.getVersionClient() < document.getVersionServer()) {
				statusView.setVisibility(View.VISIBLE);
				statusView.setOnClickListener(downloadClickHandler);
			} else {
				statusView.setVisibility(View.INVISIBLE);
				statusView.setOnClickListener(null);
			}
		}

		deleteButton.setOnClickListener(new OnDocumentDeleteClickHandler(mContext, document, this, this));

		// The tag lets a later recycle of this view find the document whose listeners must be
		// detached.
		convertView.setTag(document);

		return convertView;
	}

	/**
	 * Shows the task's current progress and keeps the row in step with it, through a listener
	 * that the bar keeps as its tag. Progress is a 0..1 fraction: 0.456 shows "46%" (rounded) with
	 * the bar at 45 (truncated).
	 */
	private void updateStatus(final Document document, final ProgressBar progressBar, final TextView progressText, final ImageView deleteButton,
			final ImageView statusView, final DocumentDownloadTask task) {
		progressText.setText(Math.round(task.getProgress() * 100) + "%");
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setIndeterminate(false);
		progressBar.setProgress((int) (task.getProgress() * 100));

		DocumentDownloadTask.OnProgressUpdateListener listener = new DocumentDownloadTask.OnProgressUpdateListener() {

			@Override
			public void onProgressUpdate(long id, float progress) {
				// Updates of 1% or less are ignored, so the bar keeps the value it was given.
				if (progress > 0.01) {
					progressBar.setProgress((int) (progress * 100));
					progressText.setText(Math.round(progress * 100) + "%");
				}
			}

			@Override
			public void onFinished(long id, String key) {
				progressBar.setVisibility(View.INVISIBLE);
				deleteButton.setVisibility(View.VISIBLE);
				statusView.setVisibility(View.INVISIBLE);
				statusView.setOnClickListener(null);
				// Rebinding all rows lets each one redraw from its document's state after the task
				// ends.
				notifyDataSetChanged();
			}

			@Override
			public void onError(long id, Exception e) {
				progressBar.setVisibility(View.INVISIBLE);
				// A 403 response shows the subscription message. Any other error shows the generic
				// download error.
				if (e instanceof HttpResponseException && ((HttpResponseException) e).getResponseCode() == 403) {
					Toast.makeText(mContext, R.string.downloader_subscription_download_error, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(mContext, R.string.browser_download_error_message, Toast.LENGTH_LONG).show();
				}
				notifyDataSetChanged();
			}

			@Override
			public void onCancel(long id) {
				progressBar.setVisibility(View.INVISIBLE);
				notifyDataSetChanged();
			}
		};
		// Kept as the bar's tag so createRowView can remove it from the task when the row is
		// recycled.
		progressBar.setTag(listener);
		task.addListener(listener);
	}

	public void changeDocuments(ItemList items) {
		// Passing the list already in use does nothing.
		if (documents != items) {
			documents = items;

			if (documents != null) {
				// The adapter listens to the list itself, and onDataChange refreshes the table.
				documents.setListener(this);
				notifyDataSetChanged();
			} else {
				// A null list invalidates the table, and getCount then reports 0.
				notifyDataSetInvalidated();
			}
		}
	}

	@Override
	public void onDelete(Document document) {
	}

	public void setActivityProvider(ActivityProvider activityProvider) {
		mActivityProvider = activityProvider;
	}

	public void setDialogFragmentStarter(DialogFragmentStarter dialogFragmentStarter) {
		mDialogFragmentStarter = dialogFragmentStarter;
	}

	@Override
	public FragmentActivity getActivity() {
		// Requires setActivityProvider to have been called first.
		return mActivityProvider.getActivity();
	}

	@Override
	public void showDialogFragment(DialogFragment dialogFragment, String tag) {
		// Requires setDialogFragmentStarter to have been called first.
		mDialogFragmentStarter.showDialogFragment(dialogFragment, tag);
	}

	@Override
	public void onDataChange() {
		notifyDataSetChanged();
	}
}
