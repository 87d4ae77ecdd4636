package net.cynelin.pagetoflip.bookmark;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * The bookmarks of a cursor over Bookmark.projection, read at once; the cursor is closed after.
 * A bookmark whose issue is no longer stored is left out.
 */
public class BookmarkList extends ArrayList<Bookmark> {

    public BookmarkList(Context context, Cursor cursor) {
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                Bookmark bookmark = new Bookmark(context, cursor);
                if (bookmark.document != null) {
                    add(bookmark);
                }
            }
        } finally {
            cursor.close();
        }
    }
}
