/*
 * Shows the user's documents in a sortable table fed by a DocumentLoader under loader id 1.
 * onResume wires up the adapter and registers for download events before starting the loader. A
 * sort change restarts that same loader with an order argument. Each result goes to updateView,
 * which swaps it into the adapter and shows the empty view when there is nothing to list.
 */
package net.cynelin.pagetoflip;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.clickhandlers.DialogFragmentStarter;
import net.cynelin.pagetoflip.content.ItemList;
import net.cynelin.pagetoflip.content.support.DocumentLoader;
import net.cynelin.pagetoflip.network.zip.DocumentDownloadManager;

public class MyDocumentsFragment extends BaseFragment implements DocumentDownloadManager.OnDownloadStatusListener, DialogFragmentStarter, ActivityProvider, LoaderManager.LoaderCallbacks<ItemList> {

	private MyDocumentsTableAdapter mAdapter;
	protected View noDocumentsView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.my_documents, container, false);
		MyDocumentsTable list = (MyDocumentsTable) root.findViewById(R.id.tableView);
		mAdapter = new MyDocumentsTableAdapter(getActivity());
		noDocumentsView = root.findViewById(R.id.no_documents);
		list.setAdapter(mAdapter);
		list.setOnSortOrderChangeListener(new MyDocumentsTable.OnSortOrderChangeListener() {
			@Override
			public void onSortOrderChange(String column, String order) {
				changeSortOrder(column, order);
			}
		});
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// These hooks and the download listener are set again on every resume; the adapter they
		// use is created in onCreateView, which runs first.
		mAdapter.setDialogFragmentStarter(this);
		mAdapter.setActivityProvider(this);
		DocumentDownloadManager.getInstance().setOnDownloadStatusListener(this);
		loadInBackground();
	}

	protected void loadInBackground() {
		// initLoader reuses a live loader with id 1, so resuming keeps the current sort order and
		// its last result instead of rebuilding the query.
		getLoaderManager().initLoader(1, null, this);
	}

	protected void changeSortOrder(String column, String order) {
		Bundle b = new Bundle();
		// The column and direction are joined by a space, for example title DESC, and the loader
		// uses that as its sort order.
		b.putString("order", column + " " + order);
		getLoaderManager().restartLoader(1, b, this);
	}

	protected void updateView(ItemList itemList) {
		mAdapter.changeDocuments(itemList);
		// A null list counts as empty too and shows the no-documents view.
		if (itemList != null && itemList.size() > 0) {
			noDocumentsView.setVisibility(View.GONE);
		} else {
			noDocumentsView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDownloadStarted(long downloadId) {
		// Only redraws rows; the list itself is not reloaded. mAdapter stays null until
		// onCreateView has run.
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDownloadFinished(long downloadId) {
	}

	@Override
	public void onDownloadCancelled(long downloadId) {
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	@Override
	public void showDialogFragment(DialogFragment dialogFragment, String tag) {
		dialogFragment.show(getFragmentManager(), tag);
	}

	@Override
	public Loader<ItemList> onCreateLoader(int id, Bundle args) {
		// The selection keeps downloaded documents plus any the download manager tracks: with ids
		// 4 and 9 it reads downloaded != 0 OR _id IN (4,9), and with none it is downloaded != 0
		// alone.
		String selection = String.format("%s != %s", "downloaded", 0);
		Object[] ids = DocumentDownloadManager.getIds().toArray();
		if (ids.length > 0) {
			selection = selection + " OR " + "_id" + " IN (";
			for (int i = 0; i < ids.length; i++) {
				if (i > 0) {
					selection = selection + ",";
				}
				selection = selection + ids[i];
			}
			selection = selection + ")";
		}

		String sortOrder = "title" + " ASC";
		// Without args, as from initLoader, the list is sorted by title ascending.
		if (args != null) {
			sortOrder = args.getString("order", sortOrder);
		}

		return new DocumentLoader(getActivity(), selection, null, sortOrder);
	}

	@Override
	public void onLoadFinished(Loader<ItemList> loader, ItemList itemList) {
		updateView(itemList);
	}

	/**
	 * The adapter keeps its last list when the loader is reset.
	 */
	@Override
	public void onLoaderReset(Loader<ItemList> loader) {

	}
}
