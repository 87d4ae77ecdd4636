/*
 * Loads every bookmark from the provider in the background into a BookmarkList, optionally sorted,
 * and caches the last result. A ForceLoadContentObserver on the provider's base URI triggers a
 * reload when its content changes. Starting delivers the cached list and loads if there is none or
 * content changed; stopping cancels the load; resetting unregisters the observer.
 */
package net.cynelin.pagetoflip.bookmark;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import java.util.Collections;
import java.util.Comparator;

public class BookmarkLoader  extends AsyncTaskLoader<BookmarkList> {
    private BookmarkList mList;
    /**
     * When null, bookmarks keep the cursor's order, since the query passes no sort order.
     */
    private Comparator<Bookmark> mComparator;
    private Loader.ForceLoadContentObserver mObserver = new Loader.ForceLoadContentObserver();

    public BookmarkLoader(Context context) {
        this(context, null);
    }

    public BookmarkLoader(Context context, Comparator<Bookmark> comparator) {
        super(context);
        mComparator = comparator;
    }

    @Override
    public BookmarkList loadInBackground() {
        Context context = getContext();
        ContentResolver resolver = context.getContentResolver();
        String authority = context.getPackageName() + ".bookmarks";
        Uri baseUri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).build();

        // Bookmark.projection must be used because Bookmark reads columns by their position in
        // that array.
        Cursor cursor = resolver.query(baseUri, Bookmark.projection, null, null, null);

        BookmarkList list = new BookmarkList(context, cursor);

        if (mComparator != null)
            Collections.sort(list, mComparator);

        // Changes to the base URI or any descendant force a reload through mObserver. Each load
        // drops the earlier registration first, so the observer is registered once.
        resolver.unregisterContentObserver(mObserver);
        resolver.registerContentObserver(baseUri, true, mObserver);

        return list;
    }

    @Override
    protected void onStartLoading() {
        // A cached list is delivered at once so the list has data while any reload runs.
        if (mList != null)
            deliverResult(mList);

        // takeContentChanged is true when the observer fired while the loader was stopped.
        if (takeContentChanged() || mList == null)
            forceLoad();
    }

    @Override
    public void deliverResult(BookmarkList data) {
        // Results that arrive after a reset are dropped. Otherwise they are cached even while
        // stopped, so the next start can deliver them.
        if (!isReset()) {
            mList = data;

            if (isStarted())
                super.deliverResult(data);
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        ContentResolver resolver = getContext().getContentResolver();
        resolver.unregisterContentObserver(mObserver);
    }
}
