/*
 * An ItemLoader over the whole documents table, filtered and ordered by the selection and sort
 * order it is given. The static documents helper runs the query and is shared with
 * SimpleItemLoader, which passes a per-category URI.
 */
package net.cynelin.pagetoflip.content.support;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.content.DocumentsProvider;
import net.cynelin.pagetoflip.content.ItemList;

/**
 * Loads the documents that match a selection.
 */
public class DocumentLoader extends ItemLoader {
    private final String mSelection;
    private final String[] mSelectionArgs;
    private final String mSortOrder;

    public DocumentLoader(Context context, String selection, String[] selectionArgs, String sortOrder) {
        // There is no comparator, so merged reloads keep the order the provider returns for
        // mSortOrder.
        super(context, null);
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mSortOrder = sortOrder;
    }

    @Override
    protected ItemList load(ContentResolver resolver) {
        return documents(resolver, uri(DocumentsProvider.DOCUMENTS_TABLE), mSelection, mSelectionArgs, mSortOrder);
    }

    /**
     * The query uses Document.getProjection, which the Document cursor constructor reads, and the
     * cursor is closed in finally whatever happens.
     */
    static ItemList documents(ContentResolver resolver, Uri uri, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = resolver.query(uri, Document.getProjection(), selection, selectionArgs, sortOrder);
        try {
            return Document.createArrayListFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
}
