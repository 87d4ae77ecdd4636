package net.cynelin.pagetoflip.content.support;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import java.util.Collections;
import java.util.Comparator;

import net.cynelin.pagetoflip.content.Item;
import net.cynelin.pagetoflip.content.ItemList;

/**
 * Loads items from the documents provider and reloads when the provider signals a change. Later
 * loads are merged into the first delivered list, which tells its listener about the change.
 */
public abstract class ItemLoader extends AsyncTaskLoader<ItemList> {
    private final Loader<ItemList>.ForceLoadContentObserver mObserver = new Loader.ForceLoadContentObserver();
    private final Comparator<Item> mComparator;
    private ItemList mList;

    ItemLoader(Context context, Comparator<Item> comparator) {
        super(context);
        mComparator = comparator;
    }

    protected abstract ItemList load(ContentResolver resolver);

    Uri uri(String... path) {
        Uri.Builder builder = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(getContext().getPackageName() + ".documents");
        for (String segment : path) {
            builder.appendPath(segment);
        }
        return builder.build();
    }

    @Override
    public ItemList loadInBackground() {
        ContentResolver resolver = getContext().getContentResolver();
        ItemList list = load(resolver);
        // Each load drops the earlier registration first, so the observer is registered once.
        resolver.unregisterContentObserver(mObserver);
        resolver.registerContentObserver(uri(), true, mObserver);
        return list;
    }

    @Override
    public void deliverResult(ItemList list) {
        if (isReset()) {
            return;
        }
        if (mList == null) {
            mList = list;
        } else {
            mList.newData(list);
            if (mComparator == null) {
                // Without a comparator the merged list takes the order of the new load, as the
                // provider sorted it.
                final ItemList order = list;
                Collections.sort(mList, new Comparator<Item>() {
                    @Override
                    public int compare(Item lhs, Item rhs) {
                        return order.indexOf(lhs) - order.indexOf(rhs);
                    }
                });
            }
        }
        // newData appends new items at the end, so the order is restored after the merge.
        if (mComparator != null) {
            Collections.sort(mList, mComparator);
        }
        if (isStarted()) {
            super.deliverResult(mList);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mList != null) {
            deliverResult(mList);
        }
        if (takeContentChanged() || mList == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mList = null;
        getContext().getContentResolver().unregisterContentObserver(mObserver);
    }
}
