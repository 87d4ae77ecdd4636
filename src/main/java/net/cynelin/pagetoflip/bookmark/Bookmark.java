/*
 * Builds one bookmark from a cursor row whose columns follow the static projection order, and
 * resolves its document by id through Document.get.
 */
package net.cynelin.pagetoflip.bookmark;

import android.content.Context;
import android.database.Cursor;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.cynelin.pagetoflip.content.Document;

public class Bookmark {
    public static String[] projection = new String[] { BookmarkProvider.KEY_DOCUMENT_ID,
            BookmarkProvider.KEY_PAGE_NUMBER, BookmarkProvider.KEY_DATE, BookmarkProvider.KEY_TITLE };
    public Document document;
    public int pageNumber;
    public Date date;
    public String title;

    public Bookmark(Context context, Cursor cursor) {
        // Columns are found by their position in projection, so the cursor must have been queried
        // with exactly this array; for example KEY_DATE maps to column 2.
        List<String> lProjection = Arrays.asList(projection);

        int idxDocumentId = lProjection.indexOf(BookmarkProvider.KEY_DOCUMENT_ID);
        int idxPageNumber = lProjection.indexOf(BookmarkProvider.KEY_PAGE_NUMBER);
        int idxDate = lProjection.indexOf(BookmarkProvider.KEY_DATE);
        int idxTitle= lProjection.indexOf(BookmarkProvider.KEY_TITLE);

        long documentId = cursor.getLong(idxDocumentId);

        pageNumber = cursor.getInt(idxPageNumber);
        // The date column holds epoch milliseconds, as written by BookmarkInsertTask.
        date = new Date(cursor.getLong(idxDate));
        title = cursor.getString(idxTitle);
        document = Document.get(context, documentId);
    }
}
