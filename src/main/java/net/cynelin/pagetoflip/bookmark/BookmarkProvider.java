/*
 * Stores bookmarks in one SQLite table keyed by document id plus page number. Queries ignore the
 * URI and run straight on the table, and each write notifies the base URI so observers such as
 * BookmarkLoader reload. applyBatch runs all operations in one transaction.
 */
package net.cynelin.pagetoflip.bookmark;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

public class BookmarkProvider extends ContentProvider {
    /**
     * Null when opening the database failed in onCreate.
     */
    private SQLiteDatabase db;
    private Uri mBaseUri;
    public static final String KEY_PAGE_NUMBER = "pageNumber";
    public static final String KEY_DATE = "date";
    public static final String KEY_DOCUMENT_ID = "documentId";
    public static final String KEY_TITLE = "title";


    public static final String BOOKMARK_TABLE = "bookmarks";


    @Override
    public boolean onCreate() {
        String authority = getContext().getPackageName() + ".bookmarks";
        mBaseUri = new Uri.Builder().
                scheme(ContentResolver.SCHEME_CONTENT).
                authority(authority).
                build();

        SQLHelper dbHelper = new SQLHelper(getContext());

        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            db = null;
            Log.e("", "Database Opening exception", e);
        }

        // Returning false reports that the provider could not open its database.
        return (db != null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The URI is ignored; projection, selection and sort order go straight to the table, with
        // no grouping.
        Cursor c = db.query(BOOKMARK_TABLE, projection, selection, selectionArgs, null, null, sortOrder);

        // Ties the cursor to the base URI so it sees changes that the write methods announce.
        if (c != null)
            c.setNotificationUri(getContext().getContentResolver(), mBaseUri);

        return c;
    }


    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result = null;
        // Replace deletes any row with the same documentId and pageNumber before inserting, so
        // re-bookmarking a page updates its title and date. It returns -1 on failure.
        long rowID = db.replace(BOOKMARK_TABLE, "", values);
        if (rowID > -1) {
            getContext().getContentResolver().notifyChange(mBaseUri, null);
            // The new row id is appended to the caller's URI, e.g. row 5 gives .../5.
            result = Uri.withAppendedPath(uri, String.valueOf(rowID));
        }

        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete(BOOKMARK_TABLE, selection, selectionArgs);

        // db.delete returns zero or more, so a notification is sent even when nothing matched.
        if (count > -1)
            getContext().getContentResolver().notifyChange(mBaseUri, null);

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update(BOOKMARK_TABLE, values, selection, selectionArgs);

        if (count > -1)
            getContext().getContentResolver().notifyChange(mBaseUri, null);

        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // setTransactionSuccessful is reached only if every operation applies. An exception skips
        // it, and endTransaction in finally then rolls everything back.
        db.beginTransaction();
        try {

            final int operationsSize = operations.size();

            final ContentProviderResult[] results
                    = new ContentProviderResult[operationsSize];

            for (int i = 0; i < operationsSize; ++i) {
                // results is passed so later operations can use earlier results as
                // back-references; each apply calls back into insert, update or delete here.
                results[i] = operations.get(i).apply(this, results, i);
            }

            db.setTransactionSuccessful();

            return results;
        } finally {
            db.endTransaction();
        }
    }


    private class SQLHelper extends SQLiteOpenHelper {
        private static final int SCHEMA_VERSION = 1;
        private static final String DB_NAME = "bookmarks.db";
        /**
         * The composite primary key allows one bookmark per page of each document.
         */
        private static final String DB_CREATE_BOOKMARKS = "create table " + BOOKMARK_TABLE + " (" +
                KEY_TITLE + " TEXT, " +
                KEY_DOCUMENT_ID + " INTEGER, " +
                KEY_PAGE_NUMBER + " INTEGER, " +
                KEY_DATE + " INTEGER, " +
                " PRIMARY KEY (" + KEY_DOCUMENT_ID + ", " + KEY_PAGE_NUMBER + ")" +
                "); ";

        public SQLHelper(Context context) {
            super(context, DB_NAME, null, SCHEMA_VERSION);
        }


        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DB_CREATE_BOOKMARKS);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 1 && newVersion >= 1) {
                // upgradeTo1 drops and recreates the table, so any existing rows are lost.
                upgradeTo1(db);
            }
        }

        private void upgradeTo1(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + BOOKMARK_TABLE);
            db.execSQL(DB_CREATE_BOOKMARKS);
        }
    }
}
