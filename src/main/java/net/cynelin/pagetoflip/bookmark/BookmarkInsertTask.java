package net.cynelin.pagetoflip.bookmark;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

public class BookmarkInsertTask implements Runnable {
    private final Context mContext;
    private final ContentValues mValues;

    public BookmarkInsertTask(Context context, int page, long documentId, String title) {
        // The application context keeps the task from holding on to an activity.
        mContext = context.getApplicationContext();

        mValues = new ContentValues();
        mValues.put(BookmarkProvider.KEY_PAGE_NUMBER, page);
        mValues.put(BookmarkProvider.KEY_DOCUMENT_ID, documentId);
        mValues.put(BookmarkProvider.KEY_TITLE, title);
        // The date is fixed when the task is created, not when it runs.
        mValues.put(BookmarkProvider.KEY_DATE, System.currentTimeMillis());
    }

    @Override
    public void run() {
        ContentResolver resolver = mContext.getContentResolver();

        String authority = mContext.getPackageName() + ".bookmarks";
        Uri baseUri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).build();
        // The provider stores with replace, so a second bookmark for the same document and page
        // overwrites the first.
        resolver.insert(baseUri, mValues);
    }
}
