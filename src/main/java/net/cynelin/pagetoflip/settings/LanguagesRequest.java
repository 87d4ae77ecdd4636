/*
 * Queries the documents provider's "languages" path for the non-empty language values, sorted by
 * language, and collects them into an array. It calls the listener on whichever thread ran run(),
 * so callers that touch views must move back to the main thread themselves.
 */
package net.cynelin.pagetoflip.settings;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import net.cynelin.pagetoflip.content.DocumentsProvider;

/**
 * Reads the distinct languages of the stored documents (imported ones have none) and hands them
 * to the listener, on the thread that runs the request.
 */
public class LanguagesRequest implements Runnable {
    private final Context mContext;
    private final OnLanguagesListener mListener;

    public LanguagesRequest(Context context, OnLanguagesListener listener) {
        // The application context is kept so a request still running after its screen closes holds
        // no activity.
        mContext = context.getApplicationContext();
        mListener = listener;
    }

    @Override
    public void run() {
        Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(mContext.getPackageName() + ".documents").appendPath("languages").build();
        // The selection drops empty language values, and the ordering sorts the result by
        // language.
        Cursor cursor = mContext.getContentResolver().query(uri,
                new String[]{DocumentsProvider.KEY_LANGUAGE}, DocumentsProvider.KEY_LANGUAGE + " != ''", null,
                DocumentsProvider.KEY_LANGUAGE);
        ArrayList<String> languages = new ArrayList<String>();
        try {
            while (cursor.moveToNext()) {
                languages.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        // The listener always gets an array, even an empty one when no document has a language.
        mListener.onLanguages(languages.toArray(new String[languages.size()]));
    }

    public interface OnLanguagesListener {
        void onLanguages(String[] languages);
    }
}
