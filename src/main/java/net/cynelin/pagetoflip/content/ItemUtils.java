package net.cynelin.pagetoflip.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Looks items up in the documents provider.
 */
public class ItemUtils {

    /**
     * Returns null when the provider has no document with this id.
     */
    public static Document getDocumentForId(Context context, long documentId) {
        Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".documents")
                .appendPath(DocumentsProvider.DOCUMENTS_TABLE).appendPath(String.valueOf(documentId))
                .build();
        Cursor cursor = context.getContentResolver().query(uri, Document.getProjection(), null, null, null);
        try {
            return cursor.moveToFirst() ? new Document(cursor) : null;
        } finally {
            cursor.close();
        }
    }
}
