/*
 * Fills two BrowserFragment panes, the second a SecondFragment, with the first two categories
 * whose category_id is 0, loaded by CategoryLoader in sort_key order. Each finished load builds
 * fresh panes and replaces whatever sits in the first and second containers. Activity results are
 * passed on to both panes, and both are removed when this view is destroyed.
 */
package net.cynelin.pagetoflip;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.cynelin.pagetoflip.content.ItemList;
import net.cynelin.pagetoflip.content.support.CategoryLoader;

public class SplitBrowserFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<ItemList> {

	/**
	 * Both stay null until the first load finishes and are then created in the same step, so
	 * checking first covers second as well.
	 */
	BrowserFragment first;
	BrowserFragment second;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.split_browser_fragment, container, false);
		getLoaderManager().initLoader(1, null, this);
		return contentView;
	}
	
	@Override
	public Loader<ItemList> onCreateLoader(int id, Bundle args) {
		return new CategoryLoader(getActivity(), "category_id = ?", new String[]{"" + 0}, "sort_key");
	}
	
	@Override
	public void onLoadFinished(Loader<ItemList> loader, ItemList data) {
		
		// A load that arrives once the view is gone has no containers to put the panes in.
		if (getView() == null)
			return;
		first = (BrowserFragment) BrowserFragment.instantiate(getActivity(), BrowserFragment.class.getName());
		second = (BrowserFragment) SecondFragment.instantiate(getActivity(), SecondFragment.class.getName());
		
		// With fewer than two categories, a pane without a matching category gets no category id.
		if(data != null){
			if(data.size() > 0)
				first.setCategoryId(data.get(0).getId());
			if(data.size() > 1)
				second.setCategoryId(data.get(1).getId());
		}
		
		first.setBackground(android.R.color.transparent);
		Bundle args = new Bundle();
		// The bundle is filled after setArguments; the fragment holds the same Bundle object, so
		// the layout key still arrives.
		first.setArguments(args);
		args.putInt("DOCUMENT_ITEM", R.layout.document_browser_item_first);
		second.setBackground(android.R.color.transparent);
		second.setMarginTop(getResources().getDimensionPixelSize(R.dimen.second_margin_top));
		
		startFragment(R.id.first, first);
		startFragment(R.id.second, second);
	}
	
	private void startFragment(int resId, BrowserFragment fragment) {
		FragmentActivity activity = getActivity();
		if(activity != null){
			FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
			ft.replace(resId, fragment);
			// A load can finish after the activity has saved its state; a plain commit would throw
			// then, so state loss is allowed.
			ft.commitAllowingStateLoss();
		}
	}
	
	/**
	 * CategoryBrowser hands purchase results to this overlay; the pane that shows the item offers
	 * its download.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (first != null) {
			first.onActivityResult(requestCode, resultCode, data);
			second.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onLoaderReset(Loader<ItemList> loader) {
		
	}
	
	/**
	 * isDestroyed needs API level 17, which is what the target annotation covers.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Assumes this fragment is hosted in a CategoryBrowser. The panes exist only once the
		// categories have loaded.
		CategoryBrowser activity = (CategoryBrowser) getActivity();
		if(activity != null && !activity.isDestroyed() && first != null){
			FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
			ft.remove(first);
			ft.remove(second);
			ft.commitAllowingStateLoss();
		}
	}
}
