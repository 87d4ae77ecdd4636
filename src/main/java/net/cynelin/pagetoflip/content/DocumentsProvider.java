/*
 * Serves a SQLite database of categories and documents through content URIs under the authority
 * formed from the package name plus ".documents". onCreate maps each URI path to a code and opens
 * the database through the nested helper; delete, insert, query and update each switch on that
 * code to pick a table and, for paths that carry an id, build a where clause from the id segment.
 * Query cursors watch the base URI and each write call notifies that same base URI, so an observer
 * of the authority hears of changes to either table. applyBatch runs a list of operations in one
 * transaction, and the helper creates and migrates the two tables.
 */
package net.cynelin.pagetoflip.content;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

public class DocumentsProvider extends ContentProvider {

	// table names
	public static final String CATEGORIES_TABLE = "categories";
	public static final String DOCUMENTS_TABLE = "documents";

	// column names
	public static final String KEY_TITLE = "title";
	public static final String KEY_ID = "_id";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_LOGO = "logo";
	public static final String KEY_CATEGORY_ID = "category_id";
	public static final String KEY_ZIP = "zip";	
	public static final String KEY_WEB = "web";
	/**
	 * Still created as a column in the documents table, so existing rows keep it.
	 */
	@Deprecated
	public static final String KEY_COVER = "cover";
	public static final String KEY_LANGUAGE = "language";
	public static final String KEY_FILESIZE = "filesize";
	public static final String KEY_DOWNLOADED = "downloaded";
	public static final String KEY_SD = "sd_url";
	public static final String KEY_LASTUPDATE = "lastupdate";
	public static final String KEY_LASTSYNC = "lastsync";
	public static final String KEY_SORT_KEY = "sort_key";
	public static final String KEY_STYLE = "style";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_VERSION_SERVER = "version_server";
	public static final String KEY_VERSION_CLIENT = "version_client";
	public static final String KEY_VERSION_NOTIFY = "version_notify";
	public static final String KEY_ACCESS_WAY = "access_way";
	public static final String KEY_ENTITY_NAME = "entity_name";
	public static final String KEY_ACCESS_LEVEL = "access_level";
	public static final String KEY_SERVER_DELETED = "server_deleted";
	public static final String KEY_PURCHASE_ID_SERVER = "purchase_id_server";
	public static final String KEY_PREVIEW_URL = "preview_url";
	public static final String KEY_PRICE = "price";
	public static final String KEY_TAGS = "tags";
	public static final String KEY_PURCHASE_ID = "purchase_id";
	public static final String KEY_NUM_CHILD_CAT = "num_child_cat";
	
	// Constants for access_way
	public static final int ID_PURCHASE = 1;
	public static final int ID_SUBSCRIPTION = 2;
	
	/**
	 * Codes returned by the matcher for the path patterns registered in onCreate; a URI matching
	 * none yields UriMatcher.NO_MATCH, which only update's default branch acts on.
	 */
	private static final int CODE_CATEGORIES = 0;
	private static final int CODE_CATEGORY = 1;
	private static final int CODE_CATEGORY_CATEGORIES = 2;
	private static final int CODE_CATEGORY_DOCUMENTS = 3;
	private static final int CODE_CATEGORY_DOCUMENT = 4;
	private static final int CODE_DOCUMENTS = 5;
	private static final int CODE_DOCUMENT = 6;
	private static final int CODE_LANGUAGES = 7;
	private static final int CODE_RAW = 8;
	private static final int CODE_DOCUMENTS_DISTINCT = 9;

	private Uri mBaseUri;
	private UriMatcher matcher;
	/**
	 * Opened once in onCreate and shared by all calls below, which assume it is non-null.
	 */
	private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
            // A package named a.b gives the authority a.b.documents, which is also what the
            // loaders observe.
            String authority = getContext().getPackageName() + ".documents";
            mBaseUri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).build();
            matcher = new UriMatcher(UriMatcher.NO_MATCH);
            matcher.addURI(authority, "categories", CODE_CATEGORIES);
            // The * segment matches any single path segment; callers parse it later with
            // Integer.valueOf, so a non-numeric id throws NumberFormatException there.
            matcher.addURI(authority, "categories/*", CODE_CATEGORY);
            matcher.addURI(authority, "categories/*/categories", CODE_CATEGORY_CATEGORIES);
            matcher.addURI(authority, "categories/*/documents", CODE_CATEGORY_DOCUMENTS);
            matcher.addURI(authority, "categories/*/documents/*", CODE_CATEGORY_DOCUMENT);
            matcher.addURI(authority, "documents", CODE_DOCUMENTS);
            matcher.addURI(authority, "documents_distinct", CODE_DOCUMENTS_DISTINCT);
            matcher.addURI(authority, "documents/*", CODE_DOCUMENT);
            matcher.addURI(authority, "raw", CODE_RAW);
            matcher.addURI(authority, "languages", CODE_LANGUAGES);
           
            // getWritableDatabase runs the helper's onCreate, onUpgrade or onDowngrade as the
            // stored version requires before returning.
            SQLHelper dbHelper = new SQLHelper(getContext());

            try {
                db = dbHelper.getWritableDatabase();
            } catch (SQLiteException ex) {
                db = null;
                Log.e("", "Database Opening exception", ex);
            }
           
		// Reports success only when the database opened; a failed open is logged above instead of
		// rethrown.
		return (db == null)?false:true;
    }

	/**
	 * Only the collection URIs delete rows, using the caller's selection as is; any other URI
	 * deletes nothing and returns 0.
	 */
	@Override
	public int delete(final Uri uri, final String selection,
			final String[] selectionArgs) {
		int count = 0;
		switch (matcher.match(uri)) {
			case CODE_CATEGORIES:
				count = db.delete(CATEGORIES_TABLE, selection, selectionArgs);
				break;
			case CODE_DOCUMENTS:
				count = db.delete(DOCUMENTS_TABLE, selection, selectionArgs);
				break;
		}
		// With count starting at 0, the base URI is notified after every delete call, even when no
		// row was removed.
		if (count > -1)
			getContext().getContentResolver().notifyChange(mBaseUri, null);
		return count;
	}

	@Override
	public String getType(final Uri uri) {
		return null;
	}

	/**
	 * Uses replace, so a row whose _id already exists is overwritten instead of rejected; replace
	 * returns -1 on failure, which skips notification and makes the result null.
	 */
	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		long rowID = -1;
		switch (matcher.match(uri)) {
			case CODE_DOCUMENTS:
				rowID = db.replace(DOCUMENTS_TABLE, "", values);
				break;
			case CODE_CATEGORIES:
				rowID = db.replace(CATEGORIES_TABLE, "", values);
				break;
			case CODE_CATEGORY_DOCUMENTS:
				values.put(KEY_CATEGORY_ID, uri.getPathSegments().get(1));
				rowID = db.replace(DOCUMENTS_TABLE, "", values);				
				break;
		}
		Uri _uri = null;
		if (rowID > -1) {
			getContext().getContentResolver().notifyChange(mBaseUri, null);
			// The new row id is appended to the request URI, so inserting into .../documents with
			// row 42 returns .../documents/42.
			_uri = Uri.withAppendedPath(uri, String.valueOf(rowID));
		}
		return _uri;
	}

	/**
	 * Unmatched URIs fall through every case and return a null cursor.
	 */
	@Override
	public Cursor query(final Uri uri, String[] projection,
			final String selection, final String[] selectionArgs,
			final String sortOrder) {
		
		Cursor c = null;
		switch (matcher.match(uri)) {
			case CODE_CATEGORIES:
				c = db.query(CATEGORIES_TABLE, projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case CODE_CATEGORY_CATEGORIES: {
				int category_id = Integer.valueOf(uri.getPathSegments().get(1));
				// The parent id is inlined into SQL, so selectionArgs still bind only the caller's
				// own placeholders; selection "title = ?" with id 7 becomes "(title = ?) AND
				// category_id = 7 ", and a null selection becomes just " category_id = 7 ".
				String newSelection = (selection == null ? "" : "(" + selection + ") AND ") + String.format(" %s = %s ", KEY_CATEGORY_ID, category_id);
				c = db.query(CATEGORIES_TABLE, projection, newSelection, selectionArgs, null, null, sortOrder);
				break;
			}
			case CODE_CATEGORY_DOCUMENTS:
				int category_id = Integer.valueOf(uri.getPathSegments().get(1));
				String newSelection = (selection == null ? "" : "(" + selection + ") AND ") + String.format(" %s = %s ", KEY_CATEGORY_ID, category_id);
				c = db.query(DOCUMENTS_TABLE, projection, newSelection, selectionArgs, null, null, sortOrder);
				break;
			case CODE_DOCUMENTS:
				c = db.query(DOCUMENTS_TABLE, projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case CODE_DOCUMENTS_DISTINCT:
				// DISTINCT applies to the whole projected row, so projecting only a few columns
				// collapses duplicates among them.
				c = db.query(true, DOCUMENTS_TABLE, projection, selection, selectionArgs, null, null, sortOrder, null);
				break;
			case CODE_DOCUMENT:
				int document_id = Integer.valueOf(uri.getPathSegments().get(1));
				// The caller's selection is replaced here, not combined; document 5 gives "_id =
				// 5".
				String where = String.format("%s = %s", KEY_ID, document_id);
				c = db.query(DOCUMENTS_TABLE, projection, where, selectionArgs, null, null, sortOrder);
				break;
			case CODE_LANGUAGES:
				// Same distinct query as documents_distinct; with a projection of just the
				// language column it yields one row per language.
				c = db.query(true, DOCUMENTS_TABLE, projection, selection, selectionArgs, null, null, sortOrder, null);
				break;
			case CODE_RAW:
				// For the raw path the selection is the complete SQL text and selectionArgs bind
				// its placeholders; projection and sortOrder are ignored.
				c = db.rawQuery(selection, selectionArgs);
				break;
		}		
		if (c != null)
			c.setNotificationUri(getContext().getContentResolver(), mBaseUri);
		return c;
	}

	/**
	 * The annotation covers executeUpdateDelete, which is only reached behind the SDK check below.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public int update(final Uri uri, final ContentValues values,
			final String selection, final String[] selectionArgs) {
		int count = 0;
		long category_id;
		long document_id;
		switch (matcher.match(uri)) {
			case CODE_CATEGORY:
				// The id segment is parsed as an int before widening to long, so ids beyond the
				// int range throw.
				category_id = Integer.valueOf(uri.getPathSegments().get(1));
				String where = String.format("%s = %s", KEY_ID, category_id);
				count = db.update(CATEGORIES_TABLE, values, where, null);
				break;
			case CODE_CATEGORY_DOCUMENT:
				// Segments for .../categories/3/documents/9 are [categories, 3, documents, 9]:
				// document 9 is updated and its category_id set to 3 in the caller's values.
				category_id = Integer.valueOf(uri.getPathSegments().get(1));
				document_id = Integer.valueOf(uri.getPathSegments().get(3));
				values.put(KEY_CATEGORY_ID, category_id);
				where = String.format("%s = %s", KEY_ID, document_id);
				count = db.update(DOCUMENTS_TABLE, values, where, null);
				break;
			case CODE_DOCUMENT:
				document_id = Integer.valueOf(uri.getPathSegments().get(1));
				where = String.format("%s = %s", KEY_ID, document_id);
				count = db.update(DOCUMENTS_TABLE, values, where, null);
				break;
			case CODE_RAW:
				// executeUpdateDelete returns the rows changed; the older execSQL path returns
				// nothing, so count stays 0 there.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					SQLiteStatement statement = db.compileStatement(selection);
					count = statement.executeUpdateDelete();
					statement.close();
				} else {
					db.execSQL(selection);
				}
				break;
			case CODE_CATEGORIES:
				count = db.update(CATEGORIES_TABLE, values, selection, selectionArgs);
				break;
			default:
				// Every other code, including an unmatched URI, updates the documents table with
				// the caller's selection.
				count = db.update(DOCUMENTS_TABLE, values, selection, selectionArgs);
				break;
		}
		if (count > -1)
			getContext().getContentResolver().notifyChange(mBaseUri, null);
		return count;
	}
	
	/**
	 * Operations apply through this provider's own insert, update and delete, which use the same
	 * db and so join this transaction; the results array lets a later operation back-reference an
	 * earlier result by index.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
	    db.beginTransaction();
	    try {
	        final int numOperations = operations.size();
	        final ContentProviderResult[] results = new ContentProviderResult[numOperations];
	        for (int i = 0; i < numOperations; i++) {
	            results[i] = operations.get(i).apply(this, results, i);
	        }
	        // If any operation throws, this line is skipped and endTransaction in finally rolls
	        // back every operation of the batch.
	        db.setTransactionSuccessful();
	        return results;
	    } finally {
	        db.endTransaction();
	    }
	}
	
	////////////////////////////////////////////////////////////////////////
	// SQLHelper class.
	////////////////////////////////////////////////////////////////////////
	
	private class SQLHelper extends SQLiteOpenHelper {

		/**
		 * Opens documents.db for the provider and builds or migrates the two tables when the
		 * stored schema version differs from SCHEMA_VERSION.
		 */
		private static final String DB_NAME = "documents.db";

		/**
		 * Raising this makes onUpgrade run on existing installs; an install with a higher stored
		 * version goes to onDowngrade, which drops all data.
		 */
		private static final int SCHEMA_VERSION = 24;

		/**
		 * Holds every column the upgrade steps add, so a fresh install is created at the current
		 * version directly and needs no ALTER statements.
		 */
		private static final String DB_CREATE_DOCUMENTS =
			"create table IF NOT EXISTS " + DOCUMENTS_TABLE +
			" (" + KEY_ID + " INTEGER primary key, " +
			KEY_TITLE + " TEXT, " +
			KEY_DESCRIPTION + " TEXT, " +
			KEY_LOGO + " TEXT, " +
			KEY_ZIP + " TEXT, " +
			KEY_WEB + " TEXT, " +
			KEY_COVER + " TEXT, " +
			KEY_CATEGORY_ID + " INTEGER, " +
			KEY_FILESIZE + " INTEGER, " +
			KEY_DOWNLOADED + " BOOLEAN, " +
			KEY_SD + " TEXT, " +
			KEY_LASTUPDATE + " INTEGER, " +
			KEY_LASTSYNC + " INTEGER, " +
			KEY_SORT_KEY + " INTEGER, " + 
			KEY_LANGUAGE + " TEXT, "
			+ KEY_VERSION_CLIENT + " INTEGER, "
			+ KEY_VERSION_SERVER + " INTEGER, "
			+ KEY_VERSION_NOTIFY + " INTEGER, "
			+ KEY_SERVER_DELETED + " BOOLEAN, "
			+ KEY_PASSWORD + " TEXT, "
			+ KEY_ACCESS_WAY + " INTEGER, "
			+ KEY_ENTITY_NAME + " TEXT, "
			+ KEY_ACCESS_LEVEL + " TEXT, "
			+ KEY_PURCHASE_ID_SERVER + " TEXT, "
			+ KEY_PREVIEW_URL + " TEXT, "
			+ KEY_PRICE + " TEXT, "
			+ KEY_TAGS + " TEXT, "
			+ KEY_PURCHASE_ID + " TEXT); ";

		private static final String DB_CREATE_CATEGORIES =
			"create table " + CATEGORIES_TABLE +
			" (" + KEY_ID + " INTEGER primary key, " +
			KEY_TITLE + " TEXT, " +
			KEY_DESCRIPTION + " TEXT, " +
			KEY_LOGO + " TEXT, " +
			KEY_SORT_KEY + " INTEGER, " +
			KEY_LASTUPDATE + " INTEGER, " +
			KEY_NUM_CHILD_CAT + " INTEGER, "+
			KEY_CATEGORY_ID + " INTEGER, " +
			KEY_STYLE + " INTEGER, " +
			KEY_LANGUAGE + " TEXT); ";

		public SQLHelper(final Context context) {
			super(context, DB_NAME, null, SCHEMA_VERSION);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			// Runs only when no database file exists yet.
			db.execSQL(DB_CREATE_CATEGORIES);
			db.execSQL(DB_CREATE_DOCUMENTS);
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			// The categories table is dropped and rebuilt on every upgrade, so its rows never
			// survive one.
			db.execSQL("DROP TABLE IF EXISTS " + CATEGORIES_TABLE);
			db.execSQL(DB_CREATE_CATEGORIES);
			// Below 17 the documents table is rebuilt from the full current definition, which
			// already has the later columns; that is why the step-by-step ALTERs are skipped in
			// this branch.
			if (oldVersion < 17 && newVersion >= 17) {
				db.execSQL("DROP TABLE IF EXISTS " + DOCUMENTS_TABLE);
				db.execSQL(DB_CREATE_DOCUMENTS);
			} else {
				// Steps run in ascending order and each only if the old version predates it, e.g.
				// 19 to 24 applies upgradeTo20, 22, 23 and 24; there is no step for 21.
				if (oldVersion < 18 && newVersion >= 18)
					upgradeTo18(db);
				if (oldVersion < 19 && newVersion >= 19)
					upgradeTo19(db);
				if (oldVersion < 20 && newVersion >= 20)
					upgradeTo20(db);
				if (oldVersion < 22 && newVersion >= 22)
					upgradeTo22(db);
				if (oldVersion < 23 && newVersion >= 23)
					upgradeTo23(db);
				if (oldVersion < 24 && newVersion >= 24)
					upgradeTo24(db);
			}
		}
		
		private void upgradeTo18(final SQLiteDatabase db) {
			db.execSQL("ALTER TABLE " + DOCUMENTS_TABLE + " ADD " + KEY_ENTITY_NAME + " TEXT");
			db.execSQL("ALTER TABLE " + DOCUMENTS_TABLE + " ADD " + KEY_ACCESS_LEVEL + " TEXT");
		}
		
		private void upgradeTo19(final SQLiteDatabase db) {
			db.execSQL("ALTER TABLE " + DOCUMENTS_TABLE + " ADD " + KEY_ACCESS_WAY + " INTEGER");
		}
		
		private void upgradeTo20(final SQLiteDatabase db) {
			db.execSQL("ALTER TABLE " + DOCUMENTS_TABLE + " ADD " + KEY_PREVIEW_URL + " TEXT");
		}
		private void upgradeTo22(final SQLiteDatabase db) {
			// The default is the upgrade moment in milliseconds, fixed into the column definition,
			// so rows existing then read that time as their last sync.
			db.execSQL("ALTER TABLE " + DOCUMENTS_TABLE + " ADD " + KEY_LASTSYNC + " INTEGER DEFAULT " + System.currentTimeMillis());
		}
		private void upgradeTo23(final SQLiteDatabase db) {
			db.execSQL("ALTER TABLE " + DOCUMENTS_TABLE + " ADD " + KEY_PRICE + " TEXT");
		}
		
		private void upgradeTo24(final SQLiteDatabase db) {
			db.execSQL("ALTER TABLE " + DOCUMENTS_TABLE + " ADD " + KEY_TAGS + " TEXT");
		}
		
		@Override
		public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + CATEGORIES_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + DOCUMENTS_TABLE);
			onCreate(db);
		}
	}
}
