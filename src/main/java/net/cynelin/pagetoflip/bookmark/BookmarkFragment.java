/*
 * Shows bookmarks in a ListView fed by a BookmarkLoader, and each finished load replaces the
 * adapter's list. Dialogs that rows ask for are shown through this fragment's FragmentManager.
 */
package net.cynelin.pagetoflip.bookmark;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.BaseFragment;
import net.cynelin.pagetoflip.R;
import net.cynelin.pagetoflip.clickhandlers.DialogFragmentStarter;

public class BookmarkFragment  extends BaseFragment implements LoaderManager.LoaderCallbacks<BookmarkList>, DialogFragmentStarter, ActivityProvider {
    BookmarkAdapter mAdapter;

    /**
     * Android re-creates fragments through a public no-argument constructor.
     */
    public BookmarkFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // restartLoader drops any earlier loader with id 1234 in this fragment's manager and
        // begins a new one each time the view is created.
        getLoaderManager().restartLoader(1234, null, this);

        View contentView = inflater.inflate(R.layout.bookmark_fragment, container, false);

        ListView listView = (ListView) contentView.findViewById(R.id.list);

        mAdapter = new BookmarkAdapter(getActivity(), this, this);
        listView.setAdapter(mAdapter);

        return contentView;
    }


    @Override
    public Loader<BookmarkList> onCreateLoader(int id, Bundle bundle) {
        return new BookmarkLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<BookmarkList> loader, BookmarkList o) {
        // The loader's list, possibly a cached one, becomes the adapter's data.
        mAdapter.changeItems(o);
    }

    @Override
    public void onLoaderReset(Loader<BookmarkList> loader) {}

    @Override
    public void showDialogFragment(DialogFragment dialogFragment, String tag) {
        dialogFragment.show(getFragmentManager(), tag);
    }
}
