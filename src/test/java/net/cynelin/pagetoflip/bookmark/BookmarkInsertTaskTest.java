/*
 * Runs three bookmark inserts on document 17, two on page 4 and one on page 5, then reads the
 * bookmarks provider sorted by page number.
 */
package net.cynelin.pagetoflip.bookmark;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookmarkInsertTaskTest {

    @Test
    public void storesBookmarkAndReplacesSamePage() {
        Context context = RuntimeEnvironment.getApplication();
        new BookmarkInsertTask(context, 4, 17L, "first").run();
        new BookmarkInsertTask(context, 4, 17L, "second").run();
        new BookmarkInsertTask(context, 5, 17L, "other page").run();

        Uri uri = Uri.parse("content://net.cynelin.pagetoflip.commag.bookmarks");
        Cursor c = context.getContentResolver().query(uri, new String[] {"documentId", "pageNumber", "date", "title"}, null, null, "pageNumber");
        // There are two rows, not three: the second insert for page 4 replaced the first, so the
        // first row in page order holds document 17, page 4 and the title second.
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(17L, c.getLong(0));
        assertEquals(4, c.getInt(1));
        assertEquals("second", c.getString(3));
        c.close();
    }
}
