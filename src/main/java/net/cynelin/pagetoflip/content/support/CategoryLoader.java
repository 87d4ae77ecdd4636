/*
 * An ItemLoader for categories: either the whole categories table, or the child categories of one
 * parent under the path categories/<id>/categories. The URI is fixed in the constructor. load runs
 * on the loader's background thread through the static categories helper, which SimpleItemLoader
 * also calls.
 */
package net.cynelin.pagetoflip.content.support;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import net.cynelin.pagetoflip.content.Category;
import net.cynelin.pagetoflip.content.DocumentsProvider;
import net.cynelin.pagetoflip.content.Item;
import net.cynelin.pagetoflip.content.ItemList;

/**
 * Loads the categories that match a selection, either all of them or the children of one
 * category.
 */
public class CategoryLoader extends ItemLoader {
    private final Uri mUri;
    private final String mSelection;
    private final String[] mSelectionArgs;
    private final String mSortOrder;

    public CategoryLoader(Context context, String selection, String[] selectionArgs, String sortOrder) {
        // A null comparator makes ItemLoader order each merged list by the new load, which is the
        // provider's sortOrder.
        super(context, null);
        mUri = uri(DocumentsProvider.CATEGORIES_TABLE);
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mSortOrder = sortOrder;
    }

    public CategoryLoader(Context context, long parentId, String selection, String[] selectionArgs, String sortOrder) {
        super(context, null);
        // For parent 7 the path is <categories table>/7/<categories table>.
        mUri = uri(DocumentsProvider.CATEGORIES_TABLE, String.valueOf(parentId), DocumentsProvider.CATEGORIES_TABLE);
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mSortOrder = sortOrder;
    }

    @Override
    protected ItemList load(ContentResolver resolver) {
        return categories(resolver, mUri, mSelection, mSelectionArgs, mSortOrder);
    }

    /**
     * The cursor is closed in finally, even when reading a row throws. Rows are read with Item's
     * projection, not Document's.
     */
    static ItemList categories(ContentResolver resolver, Uri uri, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = resolver.query(uri, Item.getProjection(), selection, selectionArgs, sortOrder);
        try {
            return Category.createArrayListFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
}
