/*
 * Loads one category's child categories and its documents into one list for ItemLoader. Each half
 * comes from the provider sorted by sort key, and an optional comparator can reorder the merged
 * result. Optional selections filter each half separately.
 */
package net.cynelin.pagetoflip.content.support;

import android.content.ContentResolver;
import android.content.Context;

import java.util.Comparator;

import net.cynelin.pagetoflip.content.DocumentsProvider;
import net.cynelin.pagetoflip.content.Item;
import net.cynelin.pagetoflip.content.ItemList;

/**
 * Loads the child categories and the documents of one category into one list, in sort key order
 * or in the order of the given comparator.
 */
public class SimpleItemLoader extends ItemLoader {
    private final String mCategoryId;
    private final String mCategorySelection;
    private final String mDocumentSelection;

    public SimpleItemLoader(Context context, long categoryId) {
        // With no comparator or selections, every child is loaded and kept in load order.
        this(context, categoryId, null, null, null);
    }

    public SimpleItemLoader(Context context, long categoryId, Comparator<Item> comparator,
                            String categorySelection, String documentSelection) {
        super(context, comparator);
        // The id is kept as a string because it is used only as a URI path segment.
        mCategoryId = String.valueOf(categoryId);
        mCategorySelection = categorySelection;
        mDocumentSelection = documentSelection;
    }

    @Override
    protected ItemList load(ContentResolver resolver) {
        // Both queries pass null selection arguments, so a selection must hold literal values
        // rather than ? placeholders.
        ItemList list = CategoryLoader.categories(resolver,
                uri(DocumentsProvider.CATEGORIES_TABLE, mCategoryId, DocumentsProvider.CATEGORIES_TABLE),
                mCategorySelection, null, DocumentsProvider.KEY_SORT_KEY);
        // Documents are appended after the categories. Without a comparator, the list is all
        // categories first and then all documents, with no interleaving by sort key.
        list.addAll(DocumentLoader.documents(resolver,
                uri(DocumentsProvider.CATEGORIES_TABLE, mCategoryId, DocumentsProvider.DOCUMENTS_TABLE),
                mDocumentSelection, null, DocumentsProvider.KEY_SORT_KEY));
        return list;
    }
}
