/*
 * Shows a category load as a list of countries to pick from and, on a pick, opens the browser on
 * that country's category. One loader fetches the list, removes any entry titled "common" and
 * keeps it as the fallback. A second loader checks whether the picked item has content. The pick
 * is saved to preferences at once, but the shown country is saved only when a browser fragment
 * starts, and that may be the fallback if the pick came back empty. Without a fallback, the check
 * is skipped and the pick opens directly.
 */
package net.cynelin.pagetoflip;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import net.cynelin.pagetoflip.content.Item;
import net.cynelin.pagetoflip.content.ItemList;
import net.cynelin.pagetoflip.content.support.CategoryLoader;
import net.cynelin.pagetoflip.content.support.SimpleItemLoader;

public class CountryChooserFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<ItemList>, AdapterView.OnItemClickListener {

    /**
     * Holds the title of the country the user last picked.
     */
    final public static String PREFS_DOCUMENTS_COUNTRY_CODE_KEY =
            "PREFS_DOCUMENTS_COUNTRY_CODE_KEY";
    /**
     * Holds the title of the country whose documents were actually opened, which differs from the
     * pick when the fallback was used.
     */
    final public static String PREFS_SHOWN_DOCUMENTS_COUNTRY_CODE_KEY =
            "PREFS_SHOWN_DOCUMENTS_COUNTRY_CODE_KEY";

    @InjectView(R.id.country_list)

    ListView mListView;

    /**
     * The last picked item, which must be set before the content-check loader is created;
     * mFallBack is the "common" entry, or null if the list had none.
     */
    Item mCurrentItem;
    Item mFallBack;


    /**
     * Rows are plain black TextViews, created on demand, each showing one country's title.
     */
    BaseAdapter mCountryAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return mCountries.size();
        }

        @Override
        public Object getItem(int position) {
            return mCountries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mCountries.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = new TextView(getActivity());
            }

            Item item = (Item) getItem(position);

            ((TextView) convertView).setText(item.getTitle());
            ((TextView) convertView).setTextColor(Color.BLACK);

            return convertView;
        }
    };

    ItemList mCountries = new ItemList();

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View ret = inflater.inflate(R.layout.country_chooser_fragment,
                container, false);

        ButterKnife.inject(this, ret);

        mListView.setAdapter(mCountryAdapter);
        mListView.setOnItemClickListener(this);
        // restartLoader reloads the list every time the view is built, instead of reusing earlier
        // results.
        getLoaderManager().restartLoader(4567, null, this);

        return ret;
    }

    @Override
    public Loader<ItemList> onCreateLoader(int id, Bundle args) {

        // Loader id 4567 is the country list; any other id, here 45678, is the content check for
        // mCurrentItem.
        if (id == 4567) {
            return new CategoryLoader(
                    getActivity(), 0, null, null, null);
        } else {
            return new SimpleItemLoader(
                    getActivity(), mCurrentItem.getId());
        }
    }

    @Override
    public void onLoadFinished(Loader<ItemList> loader, ItemList items) {

        if (loader.getId() == 4567) { // display list of countries

            // If several entries are titled "common", the last one becomes the fallback. It is
            // then removed so it can't be picked from the list.
            for (Item item : items) {
                if ("common".equals(item.getTitle())) {
                    mFallBack = item;
                }
            }

            if (mFallBack != null) {

                items.remove(mFallBack);
            }

            // The list redraws only when newData reports a change.
            if (mCountries.newData(items)) {
                mCountryAdapter.notifyDataSetChanged();
            }
        } else { // load documents of selected country or fall back
            // A null or empty result means the pick has no content, so the fallback opens instead.
            if (items == null || items.size() == 0) {
                startCountry(mFallBack);
            } else {
                startCountry(mCurrentItem);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<ItemList> loader) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mCurrentItem = (Item) mCountryAdapter.getItem(position);

        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .putString(PREFS_DOCUMENTS_COUNTRY_CODE_KEY,
                        mCurrentItem.getTitle()).apply();


        if (mFallBack == null) {
            startCountry(mCurrentItem);
        } else {
            // do verify if given country has content
            getLoaderManager().restartLoader(45678, null, this);
        }

    }

    private void startCountry(Item item) {


        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .putString(PREFS_SHOWN_DOCUMENTS_COUNTRY_CODE_KEY,
                        item.getTitle()).apply();

        // Runs GenerateDefaultLanguageReceiver directly, with a null intent, after the shown
        // country has been saved.
        new GenerateDefaultLanguageReceiver()
                .onReceive(getActivity(), null);

        final BrowserFragment landingPageFragment = (BrowserFragment) BrowserFragment
                .instantiate(getActivity(), BrowserFragment.class.getName());

        // The browser opens on the chosen item's id and is not added to the back stack.
        landingPageFragment.setCategoryId(item.getId());
        startFragment(landingPageFragment, false);
    }
}
