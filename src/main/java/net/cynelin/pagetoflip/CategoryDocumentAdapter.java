/*
 * Binds a mixed list of categories and documents to grid rows. Each row uses one of two layouts by
 * item type, and a recycled row is reused only when its tag holds the same kind of item. Each bind
 * fills the title, description and cover and wires click handlers; for documents it also picks
 * which of the buy, download or progress controls to show, from purchase, version and download
 * state. Covers load once the logo view reports its size, and a pre-draw pass then resizes the row
 * around the bitmap. Fragment, dialog and activity requests are forwarded to collaborators given
 * through the setters, which must be called before any such request arrives.
 */
package net.cynelin.pagetoflip;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.WeakHashMap;

import com.squareup.picasso.Pablo;

import net.cynelin.billing.utils.IabHelper;
import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.clickhandlers.DialogFragmentStarter;
import net.cynelin.pagetoflip.clickhandlers.FragmentStarter;
import net.cynelin.pagetoflip.clickhandlers.OnCategoryOpenClickHandler;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentDownloadClickHandler;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentOpenClickHandler;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentPurchaseClickHandler;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentStopDownloadClickHandler;
import net.cynelin.pagetoflip.content.Category;
import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.content.Item;
import net.cynelin.pagetoflip.content.ItemList;
import net.cynelin.pagetoflip.layout.FinalLayoutUtil;
import net.cynelin.pagetoflip.layout.ResizeTransformation;
import net.cynelin.pagetoflip.layout.ResponsableImageView;
import net.cynelin.pagetoflip.layout.ShadowTransformation;
import net.cynelin.pagetoflip.network.HttpResponseException;
import net.cynelin.pagetoflip.network.zip.DocumentDownloadTask;

public class CategoryDocumentAdapter extends BaseAdapter implements ActivityProvider, DialogFragmentStarter, FragmentStarter, Item.OnDataChangeListener {

	/**
	 * Layout resource inflated for category rows; documentLayout below is the one for document
	 * rows.
	 */
	protected final int categoryLayout;

	protected final int documentLayout;

	protected final Context context;

	/**
	 * Read once from boolean resources in the constructor. The shadow flags pick the cover
	 * transformation, and the price flag lets the price show next to the buy button.
	 */
	protected final boolean mShowCategoryShadow;
	protected final boolean mShowDocumentShadow;
	protected final boolean mShowDocumentPrice;

	/**
	 * Targets that this adapter's own FragmentStarter, DialogFragmentStarter and ActivityProvider
	 * methods delegate to; they stay null until their setters run.
	 */
	protected FragmentStarter mFragmentStarter;
	protected DialogFragmentStarter mDialogFragmentStarter;
	protected ActivityProvider mActivityProvider;

	protected final LayoutInflater mInflater;

	/**
	 * Starts empty; changeItems may replace it with another list or with null, which getCount
	 * turns into zero rows.
	 */
	protected ItemList items = new ItemList();

	/**
	 * The progress listener that each running download last got, for the row that shows it now.
	 * Shared by all grids, since a download shows in one grid at a time: the listeners of rows
	 * that a grid dropped, when laid out again or closed, are let go.
	 */
	private static final Map<DocumentDownloadTask, DocumentDownloadTask.OnProgressUpdateListener> sProgressListeners = new WeakHashMap<DocumentDownloadTask, DocumentDownloadTask.OnProgressUpdateListener>();

	public CategoryDocumentAdapter(Context context, int categoryLayout, int documentLayout) {
		super();
		this.categoryLayout = categoryLayout;
		this.documentLayout = documentLayout;
		this.context = context;
		mInflater = LayoutInflater.from(context);

		mShowCategoryShadow = context.getResources().getBoolean(R.bool.category_cover_shadow);
		mShowDocumentShadow = context.getResources().getBoolean(R.bool.document_cover_shadow);
		mShowDocumentPrice = context.getResources().getBoolean(R.bool.show_document_price_on_cover);

	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids come from the items themselves, so a row's id follows its data rather than its
		// position.
		return ((Item) getItem(position)).getId();
	}

	/**
	 * Scans the whole list without stopping, so with duplicate ids the last match wins; returns
	 * null when nothing matches.
	 */
	public Item getItemForId(long id) {
		Item ret = null;
		for (Item item : items) {
			if (item.getId() == id) {
				ret = item;
			}
		}
		return ret;
	}

	/**
	 * Passing the same list instance does nothing. A new list gets this adapter as its change
	 * listener and a refresh, while null invalidates the grid because no data is left.
	 */
	public void changeItems(ItemList items) {
		if (this.items != items) {
			this.items = items;
			if (items != null) {
				items.setListener(this);
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}

	/**
	 * Drawable states for the download button image: checked marks a downloaded document with an
	 * update, selected marks an update not yet downloaded, and the empty set marks a plain first
	 * download.
	 */
	private static final int[] STATE_UPDATED_AND_DOWNLOADED = new int[] { android.R.attr.state_checked },
			STATE_UPDATED = new int[] { android.R.attr.state_selected }, STATE_NONE = new int[] {};

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final Item item = items.get(position);
		final View view;

		// The recycled row's old item must stop calling back into the row before the row is
		// rebound, or later changes to that item would redraw this row with stale data.
		if (convertView != null && convertView.getTag() instanceof Item) {
			((Item) convertView.getTag()).setOnDataChangeListener(null);
		}
		// Rows for any other item type keep convertView as given.
		if (item instanceof Category) {
			view = getCategoryView(convertView, (Category) item);
		} else if (item instanceof Document) {
			view = getDocumentView(position, convertView, (Document) item);
		} else {
			view = convertView;
		}
		// Just in case the data changes while we are using this a dataChangeListener is set
		((Item) view.getTag()).setOnDataChangeListener(new Item.OnDataChangeListener() {
			@Override
			public void onDataChange() {
				// Rebinds the same row in place, at the item's position in the list now.
				getView(items.indexOf(item), view, parent);
			}
		});
		return view;
	}

	private View getCategoryView(View convertView, Category category) {
		final View view;
		// Only a row last bound to a category is reused, since document rows use a different
		// layout.
		if (convertView != null && convertView.getTag() instanceof Category) {
			view = convertView;
		} else {
			view = mInflater.inflate(categoryLayout, null);
		}
		setBaseValues(view, category, mShowCategoryShadow);

		final View button = view.findViewById(R.id.logo);
		button.setOnClickListener(new OnCategoryOpenClickHandler(context, this, category, this));
		// The tag records the row's item for the reuse checks and for the data-change listener set
		// in getView.
		view.setTag(category);
		return view;
	}

	private View getDocumentView(final int position, View convertView, final Document document) {
		final View view;
		if (convertView != null && convertView.getTag() instanceof Document) {
			view = convertView;
		} else {
			view = mInflater.inflate(documentLayout, null);
		}

		setBaseValues(view, document, mShowDocumentShadow);

		// Handlers are rebuilt on each bind so they capture this document, not one that a recycled
		// row showed before.
		setListeners(position, view, document);

		updateDocumentView(position, view, document);

		view.setTag(document);

		return view;
	}

	/**
	 * The same buy and download handler instances serve both their own buttons and the cover's
	 * open handler.
	 */
	protected void setListeners(final int position, View view, final Document document) {
		final OnDocumentPurchaseClickHandler buyClickHandler = new OnDocumentPurchaseClickHandler(context, this, document);

		final OnDocumentDownloadClickHandler downloadClickHandler = new OnDocumentDownloadClickHandler(context, this, document);

		final View button = view.findViewById(R.id.logo);
		button.setOnClickListener(new OnDocumentOpenClickHandler(context, document, this, buyClickHandler, downloadClickHandler, this, 0));

		final View downloadButton = view.findViewById(R.id.download_button);
		downloadButton.setOnClickListener(downloadClickHandler);

		final View buyButton = view.findViewById(R.id.buy_button);
		buyButton.setOnClickListener(buyClickHandler);

		// While a download runs, the progress view doubles as the stop button.
		final View stopDownloadButton = view.findViewById(R.id.progressView);
		stopDownloadButton.setOnClickListener(new OnDocumentStopDownloadClickHandler(context, document, this));
	}

	protected void updateDocumentView(int position, View view, Document document) {
		final ImageView downloadButton = (ImageView) view.findViewById(R.id.download_button);

		final View buyButton = view.findViewById(R.id.buy_button);

		final TextView price = (TextView) view.findViewById(R.id.price);
		// The price view may be absent from the layout; an empty or null price shows as an
		// ellipsis placeholder.
		String priceString = document.getPrice();

		if (price != null) {
			if (TextUtils.isEmpty(priceString)) {
				priceString = "...";
			}
			price.setText(priceString);
		}

		// Hidden first so that a recycled row that showed a download doesn't keep its progress
		// view after the download is gone.
		view.findViewById(R.id.progressView).setVisibility(View.GONE);

		final DocumentDownloadTask downloadTask = document.getDownloadTask();
		if (downloadTask != null) {
			view.findViewById(R.id.progressView).setVisibility(View.VISIBLE);
			trackProgress(view, downloadTask);
		} else {
			// An update exists when the server's version number is higher than the local one, for
			// example client 2 and server 3.
			final boolean isUpdateAvailable = document.getVersionClient() < document.getVersionServer();

			// Any stored value under this key keeps the buy button hidden, even for a document
			// with no recorded purchase.
			final String userHash = PreferenceManager.getDefaultSharedPreferences(context).getString("net.cynelin.pagetoflip.LOGIN", null);

			// Buy shows only when the document has a purchase id, that purchase isn't held, no
			// login value is stored, and it isn't a downloaded copy waiting for an update. A
			// downloaded copy with an update goes to the download branch instead.
			if (!TextUtils.isEmpty(document.getPurchaseIdServer()) && !IabHelper.hasPurchaseSync(document.getPurchaseIdServer()) && !(isUpdateAvailable && document.isDownloaded()) && TextUtils.isEmpty(userHash)) {

				buyButton.setVisibility(View.VISIBLE);
				if (mShowDocumentPrice && price != null) {
					price.setVisibility(View.VISIBLE);
				}
				downloadButton.setVisibility(View.GONE);
			} else if (document.isDownloaded() && !isUpdateAvailable) {

				// Downloaded and current: there is nothing to buy or download, so all three
				// controls hide.
				buyButton.setVisibility(View.GONE);
				if (price != null) {
					price.setVisibility(View.GONE);
				}
				downloadButton.setVisibility(View.GONE);

			} else {
				// Any other case shows the download button, with the image state chosen from the
				// three states above.
				buyButton.setVisibility(View.GONE);
				if (price != null) {
					price.setVisibility(View.GONE);
				}
				downloadButton.setVisibility(View.VISIBLE);

				if (document.isDownloaded()) {
					downloadButton.setImageState(STATE_UPDATED_AND_DOWNLOADED, true);
				} else if (isUpdateAvailable) {
					downloadButton.setImageState(STATE_UPDATED, true);
				} else {
					downloadButton.setImageState(STATE_NONE, true);
				}
			}
		}

	}

	/**
	 * Each bind while a download runs adds a progress listener that writes into the views
	 * captured here, and removes the one added for the row that showed the download before.
	 */
	private void trackProgress(final View view, DocumentDownloadTask downloadTask) {
		final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		final TextView perc = (TextView) view.findViewById(R.id.perc);
		progressBar.setVisibility(View.VISIBLE);

		DocumentDownloadTask.OnProgressUpdateListener listener = new DocumentDownloadTask.OnProgressUpdateListener() {

			@Override
			public void onProgressUpdate(long documentId, float progress) {
				// Progress arrives as a fraction: 0.5 sets the bar to 50 and the text to 50%. At
				// 0.01 or below, the bar and text are left as they are.
				if (progress > 0.01) {
					progressBar.setIndeterminate(false);
					progressBar.setProgress((int) (progress * 100f));
					perc.setText(Math.round(progress * 100f) + "%");
				}
			}

			@Override
			public void onFinished(long documentId, final String filePath) {
				progressBar.setVisibility(View.INVISIBLE);
				// Refreshing the whole grid rebuilds each row from its document's current state.
				notifyDataSetChanged();
			}

			@Override
			public void onError(long documentId, Exception e) {
				progressBar.setVisibility(View.INVISIBLE);

				if (e instanceof HttpResponseException) {
					// A 403 response gets its own subscription download message; every other
					// failure, HTTP or not, shows the generic download error.
					if (((HttpResponseException) e).getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
						Toast.makeText(view.getContext(), R.string.downloader_subscription_download_error, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(view.getContext(), R.string.browser_download_error_message, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(view.getContext(), R.string.browser_download_error_message, Toast.LENGTH_LONG).show();
				}

				notifyDataSetChanged();
			}

			@Override
			public void onCancel(long documentId) {
				progressBar.setVisibility(View.INVISIBLE);
				notifyDataSetChanged();
			}
		};
		// put returns the listener that the previous bind stored for this task, or null on the
		// first bind.
		downloadTask.removeListener(sProgressListeners.put(downloadTask, listener));
		downloadTask.addListener(listener);
	}

	private void setBaseValues(final View view, final Item item, final boolean showShadow) {

		final View container = view.findViewById(R.id.container),
				buttonContainer = view.findViewById(R.id.button_container),
				priceContainers = view.findViewById(R.id.price_container);

		final TextView title = (TextView) view.findViewById(R.id.title);
		final ResponsableImageView logo = (ResponsableImageView) view.findViewById(R.id.logo);
		final View spinner = view.findViewById(R.id.progressBar1);
		final TextView description = (TextView) view.findViewById(R.id.description);

		title.setText(item.getTitle());
		logo.setContentDescription(item.getTitle());

		// A null or empty description is cleared so a recycled row doesn't keep the previous
		// item's text.
		if (item.getDescription() != null && item.getDescription().length() > 0) {
			description.setText(item.getDescription());
		} else {
			description.setText("");
		}

		// Each new bitmap schedules the row resize for just before the next draw, passing along
		// the bitmap's size.
		logo.setListener(new ResponsableImageView.OnNewImageListener() {
			@Override
			public void onNewImage(final int bitmapWidth, final int bitmapHeight, final int imageViewWidth, final int imageViewHeight) {
				FinalLayoutUtil.addOnPreDrawListener(logo,
						new FinalLayoutUtil.PreDrawListener() {

							@Override
							public void onPreDraw() {
								OnPredraw(logo, bitmapWidth, bitmapHeight, container, buttonContainer, priceContainers, spinner);
							}

						});
			}
		});

		logo.setOnSizeListener(new ResponsableImageView.OnSizeListener() {

			@Override
			public void onSizeChanged(int width, int height) {
				// Stop listening
				logo.setOnSizeListener(null);
				final String url;
				// Network logo urls get the view's pixel size appended as two path segments, so a
				// 300 by 400 view adds /300/400. Other urls load unchanged.
				if (URLUtil.isNetworkUrl(item.getLogoUrl())) {
					url = item.getLogoUrl() + "/" + width + "/" + height;
				} else {
					url = item.getLogoUrl();
				}

				// The tag holds the last url requested for this view, so a repeat callback with
				// the same url and size starts no second load.
				if (!url.equals(logo.getTag())) {
					logo.setTag(url);
					ResizeTransformation transformation;
					// Both transformations are built with the view's measured width and height.
					if (showShadow) {
						transformation = new ShadowTransformation(width, height, 2);
					} else {
						transformation = new ResizeTransformation(width, height);
					}
					Pablo.with(context)
							.load(url)
							.transform(transformation)
							.into(logo);
				}
			}
		});
	}

	/**
	 * Fixes the cover to the bitmap's exact size, dropping its layout weight, and lets the
	 * container wrap it. Only then are the container, buttons and optional price shown and the
	 * loading spinner hidden. The cast requires the logo to sit in a LinearLayout.
	 */
	protected void OnPredraw(final ResponsableImageView logo, final int bitmapWidth,
							 final int bitmapHeight, final View container, final View buttonContainer,
							 final View priceContainers, final View spinner) {
		final LinearLayout.LayoutParams imageViewLp = (LinearLayout.LayoutParams) logo.getLayoutParams();
		imageViewLp.weight = 0;
		imageViewLp.width = bitmapWidth;
		imageViewLp.height = bitmapHeight;
		logo.setLayoutParams(imageViewLp);

		final ViewGroup.LayoutParams containerLp = container.getLayoutParams();
		containerLp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		containerLp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		container.setLayoutParams(containerLp);
		container.setVisibility(View.VISIBLE);
		buttonContainer.setVisibility(View.VISIBLE);

		if (priceContainers != null) {
			priceContainers.setVisibility(View.VISIBLE);
		}
		spinner.setVisibility(View.GONE);
	}

	public void setFragmentStarter(FragmentStarter fragmentStarter) {
		mFragmentStarter = fragmentStarter;
	}

	public void setActivityProvider(ActivityProvider activityProvider) {
		mActivityProvider = activityProvider;
	}

	public void setDialogFragmentStarter(DialogFragmentStarter dialogFragmentStarter) {
		mDialogFragmentStarter = dialogFragmentStarter;
	}

	@Override
	public int startFragment(Fragment fragment, boolean addToBackStack) {
		return mFragmentStarter.startFragment(fragment, addToBackStack);
	}

	@Override
	public void showDialogFragment(DialogFragment dialogFragment, String tag) {
		mDialogFragmentStarter.showDialogFragment(dialogFragment, tag);
	}

	@Override
	public FragmentActivity getActivity() {
		return mActivityProvider.getActivity();
	}

	/**
	 * Called by the item list given to changeItems; any change there refreshes every row.
	 */
	@Override
	public void onDataChange() {
		notifyDataSetChanged();
	}
}
