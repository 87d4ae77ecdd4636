/*
 * Home depends on the stored country. With no country code saved, Home shows the country chooser.
 * With a code saved, a chain of loaders looks up the category titled with that code and checks
 * that it has content. If it does, the browser opens on it. If not, the loader for the category
 * titled "common" is used instead. mCountryCode and mCurrentItem carry state between the
 * callbacks, so each must be set before the loader that reads it is restarted.
 */
package net.cynelin.pagetoflip.menu;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import net.cynelin.pagetoflip.BrowserFragment;
import net.cynelin.pagetoflip.CountryChooserFragment;
import net.cynelin.pagetoflip.GenerateDefaultLanguageReceiver;
import net.cynelin.pagetoflip.R;
import net.cynelin.pagetoflip.content.Item;
import net.cynelin.pagetoflip.content.ItemList;
import net.cynelin.pagetoflip.content.support.CategoryLoader;
import net.cynelin.pagetoflip.content.support.SimpleItemLoader;

public class CountryChooserBrowserMenuItemHandler extends BaseBrowserMenuItemHandler implements LoaderManager.LoaderCallbacks<ItemList> {

    String mCountryCode;
    Item mCurrentItem;

    public CountryChooserBrowserMenuItemHandler(FragmentActivity activity) {
        super(activity);
    }

    @Override
    protected void onHomeClick(int id) {
        mCountryCode = PreferenceManager.
                getDefaultSharedPreferences(getActivity()).
                getString("PREFS_DOCUMENTS_COUNTRY_CODE_KEY", "");
        // The back stack is cleared before either branch, so the chooser or browser becomes the
        // root.
        getActivity().getSupportFragmentManager().
                popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        if (TextUtils.isEmpty(mCountryCode)) {
            CountryChooserFragment fragment = (CountryChooserFragment) CountryChooserFragment.
                    instantiate(getActivity(), CountryChooserFragment.class.getName());
            startFragment(fragment, false, id + "");
        } else {
            // The result comes back through onLoadFinished, which opens the browser
            // asynchronously.
            getActivity().getSupportLoaderManager().restartLoader(7654, null, this);
        }

    }

    @Override
    public Loader<ItemList> onCreateLoader(int id, Bundle args) {
        AsyncTaskLoader<ItemList> loader;
        if (id == 7654) {
            String selection = "title = \"" + mCountryCode + "\"";
            loader = new CategoryLoader(getActivity(), selection, null, null);
        } else if (id == 76543) {
            // mCurrentItem is set by the first loader's result before this id is restarted.
            loader = new SimpleItemLoader(getActivity(), mCurrentItem.getId());
        } else {
            String selection = "title = \"" + "common" + "\"";
            loader = new CategoryLoader(getActivity(), selection, null, null);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<ItemList> loader, ItemList data) {
        if (loader.getId() == 7654) {
            // If no category matches the code, the chain stops and nothing opens.
            if (data != null && data.size() > 0) {
                mCurrentItem = data.get(0);
                getActivity().getSupportLoaderManager().restartLoader(76543, null, this);
            }
        } else if (loader.getId() == 76543) {
            if (data != null && data.size() > 0) {
                startCountry(mCurrentItem);
            } else {
                getActivity().getSupportLoaderManager().restartLoader(765432, null, this);
            }
        } else {
            if (data != null && data.size() > 0) {
                startCountry(data.get(0));
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<ItemList> loader) {

    }

    private void startCountry(Item item) {
        PreferenceManager
                .getDefaultSharedPreferences(getActivity())
                .edit()
                .putString("PREFS_SHOWN_DOCUMENTS_COUNTRY_CODE_KEY", item.getTitle())
                .apply();
        // The receiver is called directly with a null intent after the shown country has been
        // saved.
        new GenerateDefaultLanguageReceiver().onReceive(getActivity(), null);
        // An existing BrowserFragment is left in place. A new one is tagged with the home id so
        // the home item is marked active.
        if (!(getCurrentFragment() instanceof BrowserFragment)) {
            BrowserFragment fragment = (BrowserFragment) BrowserFragment.
                    instantiate(getActivity(), BrowserFragment.class.getName());
            fragment.setCategoryId(item.getId());
            startFragment(fragment, false, "" + getActivity().getResources().getInteger(R.integer.id_home));
        }
    }
}
