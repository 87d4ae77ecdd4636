/*
 * Holds a category row from the documents provider as an Item, built from a cursor, a parcel or a
 * bundle through Item's constructors. Equality and hash come from the id alone.
 * createArrayListFromCursor turns a query result into an ItemList. create inserts a row through
 * the content URI of the provider's categories table.
 */
package net.cynelin.pagetoflip.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A category row from the documents provider. Its child categories and documents point at it
 * through their category_id.
 */
public class Category extends Item {

    /**
     * Parcelable needs this static field; it routes each parcel to the Parcel constructor.
     */
    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel source) {
            return new Category(source);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    /**
     * Reads from the cursor's current position to its end. A fresh cursor starts before the first
     * row, so every row is read. The cursor is not closed here; CategoryLoader.categories closes
     * it in a finally block.
     */
    public static ItemList createArrayListFromCursor(Cursor cursor) {
        ItemList result = new ItemList();
        while (cursor.moveToNext()) {
            result.add(new Category(cursor));
        }
        return result;
    }

    /**
     * Stores a category that no sync brings, such as the import category with id -1, which the
     * sync keeps.
     */
    public static void create(Context context, long id, String title, String description,
                              String language, String logoUrl, int sortKey, int parentId, int style) {
        ContentValues values = new ContentValues();
        values.put(DocumentsProvider.KEY_ID, id);
        values.put(DocumentsProvider.KEY_TITLE, title);
        values.put(DocumentsProvider.KEY_DESCRIPTION, description);
        values.put(DocumentsProvider.KEY_LANGUAGE, language);
        values.put(DocumentsProvider.KEY_LOGO, logoUrl);
        values.put(DocumentsProvider.KEY_SORT_KEY, sortKey);
        values.put(DocumentsProvider.KEY_CATEGORY_ID, parentId);
        values.put(DocumentsProvider.KEY_STYLE, style);
        Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".documents")
                .appendPath(DocumentsProvider.CATEGORIES_TABLE).build();
        context.getContentResolver().insert(uri, values);
    }

    public Category(Cursor cursor) {
        super(cursor);
    }

    public Category(Parcel parcel) {
        super(parcel);
    }

    public Category(Bundle bundle) {
        super(bundle);
    }

    @Override
    public boolean equals(Object o) {
        // Only the id counts, so a category from a later load equals its earlier copy even when
        // its title or sort key changed.
        return o instanceof Category && ((Category) o).mId == mId;
    }

    @Override
    public int hashCode() {
        // The long id is cut to an int. Ids that differ by a multiple of 2^32 share a hash, but
        // equal ids always hash alike, which keeps hashCode consistent with equals. For example,
        // id -1 hashes to -1.
        return (int) mId;
    }
}
