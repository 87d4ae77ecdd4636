/*
 * Syncs a content provider's category and document tables with a JSON server response. update
 * parses the response and reads the current document ids with their notified version and
 * downloaded flag into a static map. It then builds one batch: clear categories, insert categories
 * recursively with their documents, insert or update top-level documents, delete stale
 * undownloaded documents, and mark the remaining stale ones as deleted on the server. Static
 * fields carry the sync start time, the first-load flag and the counters between the helpers, and
 * update is synchronized so one sync at a time uses them.
 */
package net.cynelin.pagetoflip.content;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import net.cynelin.pagetoflip.content.xml.XmlLoadingQueue;
import net.cynelin.pagetoflip.content.xml.XmlLoadingTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentHelper {
    private static final String ZIP_URL = "http://dist.example/rest/download/release/%s/native-android";
    private static final String DOCUMENT_COVER_URL = "http://dist.example/rest/cover/%s";
    private static final String CATEGORY_COVER_URL = "http://dist.example/rest/cover/category/%s";

    /**
     * Sync start time, written into every document row's lastsync; a row whose lastsync is still
     * older after the batch was not in this response.
     */
    private static long sStartUpdateMillis;
    /**
     * Document id mapped to {version_notify, downloaded} as read before the batch; getDocuments
     * must fill it before buildDocumentStatements looks ids up.
     */
    private static HashMap<Long, int[]> sClientVersions;
    public static final String FIRST_SYNC_DONE = "first_sync_done";
    /**
     * Counts documents that are new, or newer on the server and not downloaded; new documents are
     * not counted on the first load.
     */
    private static int newVersions;
    /**
     * Counts downloaded documents whose server version is above their notified version.
     */
    private static int newDownloadedVersions;
    /**
     * True until a sync has completed with the preference write below.
     */
    private static boolean firstLoad;

    /**
     * Returns {newDownloadedVersions, newVersions}; any exception, from malformed JSON to a failed
     * batch, prints the stack trace and returns {0, 0} with the first-sync flag left unset.
     */
    public synchronized static int[] update(Context context, String response) {
        String authority = getAuthority(context);

        try {
            JSONObject json = ConvenientJSONObject.createJSONObject(response);
            // get all Releases and all Categories from the server response
            JSONArray categories = json.optJSONArray("categories");
            JSONArray topLevelDocs = json.optJSONArray("releases");

            // load the SharedPreferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // Must be set before any statement is built, because document rows and both stale-row
            // selections capture this value.
            sStartUpdateMillis = System.currentTimeMillis();
            newDownloadedVersions = newVersions = 0;
            // Read before building documents, since it decides both the counting and the initial
            // client versions of inserted rows.
            firstLoad = !prefs.getBoolean(FIRST_SYNC_DONE, false);

            // delete the categories from the database
            ArrayList<ContentProviderOperation> deleteCategories = new ArrayList<ContentProviderOperation>();
            // Categories are cleared first in the main batch, so it can insert every category from
            // the response again, and a failed batch keeps the old ones.
            deleteCategories.addAll(buildCategoryCleanupStatement(authority));

            // Snapshot taken before the batch, so version comparisons see the database as it was
            // before this sync.
            getDocuments(context);

            // Order matters: categories are deleted before reinsertion, and documents are written
            // with the new lastsync before the stale-row delete and mark run, so those two only
            // reach rows this response left out.
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            ops.addAll(deleteCategories);
            ops.addAll(buildCategoryStatements(context, authority, categories));
            ops.addAll(buildDocumentStatements(context, authority, topLevelDocs));
            ops.addAll(buildDocumentCleanupStatement(authority));
            // Runs after the delete, so it only marks stale rows the delete kept, that is those
            // with downloaded set to 1.
            ops.add(markServerDeletedDocuments(authority));
            context.getContentResolver().applyBatch(authority, ops);
            // Runs after the batch; appendValuesForDocument queued purchase ids through
            // PriceUpdater.add while the statements were built.
            PriceUpdater.update(context);


            // Set only after the batch succeeds. A failed sync leaves the first-load behaviour
            // in place for the next attempt.
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(FIRST_SYNC_DONE, true);
            edit.commit();
            // Example: two downloaded documents gained a version and one new document arrived
            // after the first sync, giving {2, 1}.
            return new int[]{newDownloadedVersions, newVersions};
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new int[]{0, 0};
    }

    private static String getAuthority(Context context) {
        // Example: package "com.example.app" gives authority "com.example.app.documents".
        return context.getPackageName() + ".documents";
    }

    // get all the Documents from the Database
    private static void getDocuments(Context context) {

        Uri uriDoc = new Uri.Builder().scheme("content").authority(getAuthority(context)).appendPath("documents").build();
        // The notified version, not version_client, is what later syncs compare against the
        // server's versionnumber.
        Cursor cursor = context.getContentResolver().query(uriDoc, new String[]{"_id", "version_notify", "downloaded"}, null, null, null);
        if (cursor != null) {
            try {
                int count = cursor.getCount();
                // Replaced on each successful query, so ids from a previous sync do not linger.
                sClientVersions = new HashMap<Long, int[]>(count);
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    int version = cursor.getInt(1);
                    int downloaded = cursor.getInt(2);
                    sClientVersions.put(id, new int[]{version, downloaded});
                }
            } finally {
                cursor.close();
            }
        }
    }

    // delete the documents that were not part of this sync and are not downloaded
    private static Collection<? extends ContentProviderOperation> buildDocumentCleanupStatement(String authority) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(1);
        Uri uri = new Uri.Builder().scheme("content").authority(authority).appendPath("documents").build();
        // SQLite's IS NOT also matches a NULL downloaded value, so only rows with downloaded
        // exactly 1 survive; rows written in this sync have lastsync equal to the start time and
        // are not matched.
        String where = "lastsync < ? AND downloaded IS NOT 1";
        String[] selectionArgs = {String.valueOf(sStartUpdateMillis)};
        ops.add(ContentProviderOperation.newDelete(uri).withSelection(where, selectionArgs).build());
        return ops;
    }

    /**
     * Create a statement to delete all existing categories except the one with id -1.
     */
    protected static Collection<? extends ContentProviderOperation> buildCategoryCleanupStatement(String authority) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(1);
        Uri uri = new Uri.Builder().scheme("content").authority(authority).appendPath("categories").build();
        // Keeps the row with id -1 while every other category is removed before the response is
        // reinserted.
        ops.add(ContentProviderOperation.newDelete(uri).withSelection("_id IS NOT -1", null).build());
        return ops;
    }

    /**
     * Build a category statement based on the server response
     */
    private static Collection<? extends ContentProviderOperation> buildCategoryStatements(Context context, final String authority, JSONArray categories) throws JSONException {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        if (categories != null) {
            for (int i = 0; i < categories.length(); ++i) {
                JSONObject category = categories.getJSONObject(i);
                operations.addAll(buildSingleCategoryStatement(context, authority, category));
            }
        }
        return operations;
    }

    /**
     * Creates the content provider operations necessary to insert one category,
     * its child categories and its documents
     */
    private static Collection<? extends ContentProviderOperation> buildSingleCategoryStatement(Context context, final String authority, JSONObject category) throws JSONException {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        Uri uri = new Uri.Builder().scheme("content").authority(authority).appendPath("categories").build();

        // get the child categories
        JSONArray childCategories = category.optJSONArray("childCategories");
        // Child statements are built first but added after the parent insert, giving the order:
        // parent row, each child subtree, then the parent's own documents.
        Collection<? extends ContentProviderOperation> childStatements = buildCategoryStatements(context, authority, childCategories);
        // Only direct children are counted; a missing childCategories array gives 0.
        int numChildCategories = childCategories == null ? 0 : childCategories.length();

        operations.add(appendValuesForCategory(ContentProviderOperation.newInsert(uri), category, numChildCategories).build());
        operations.addAll(childStatements);
        operations.addAll(buildDocumentStatements(context, authority, category.optJSONArray("releases")));
        return operations;
    }

    // fill all Column Fields from the category with server information
    private static ContentProviderOperation.Builder appendValuesForCategory(ContentProviderOperation.Builder builder, JSONObject category, int numChildCategories) {
        int id = category.optInt("id");
        // Missing numeric keys become 0 except style, which defaults to -1; the logo URL is built
        // from the category id.
        return builder
                .withValue("_id", id)
                .withValue("category_id", category.optInt("parent"))
                .withValue("sort_key", category.optInt("sortkey"))
                .withValue("title", category.optString("name"))
                .withValue("lastupdate", category.optString("lastupdate"))
                .withValue("description", category.optString("description"))
                .withValue("logo", String.format(CATEGORY_COVER_URL, id))
                .withValue("language", category.optString("language"))
                .withValue("style", category.optInt("style", -1))
                .withValue("num_child_cat", numChildCategories);
    }

    /**
     * Create all operations for inserting or updating the given documents
     */
    private static Collection<? extends ContentProviderOperation> buildDocumentStatements(Context context, final String authority, JSONArray documents) throws JSONException {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        if (documents != null) {
            for (int i = 0; i < documents.length(); ++i) {
                JSONObject document = documents.getJSONObject(i);
                long documentId = document.optLong("id");
                // Null means the document was not in the database before this sync and needs an
                // insert.
                int[] clientVersion = sClientVersions.get(documentId);
                if (clientVersion == null) {
                    operations.add(buildSingleDocumentInsertStatement(context, authority, document));
                    if (!firstLoad) {
                        newVersions++;
                    }
                } else {
                    operations.add(buildSingleDocumentUpdateStatement(context, authority, document));
                    // Example: notified version 3, server versionnumber 4, downloaded 1 increments
                    // newDownloadedVersions; with downloaded 0 it increments newVersions, and any
                    // nonzero value counts as downloaded.
                    if (clientVersion[0] < document.optInt("versionnumber")) {
                        if (clientVersion[1] == 0) {
                            newVersions++;
                        } else {
                            newDownloadedVersions++;
                        }
                    }
                }
            }
        }
        return operations;
    }

    // Insert new document with all Column Fields from the server data
    private static ContentProviderOperation buildSingleDocumentInsertStatement(Context context, final String authority, JSONObject document) {
        Uri uri = new Uri.Builder().scheme("content").authority(authority).appendPath("documents").build();
        // On the first load both client columns take the server version, e.g. 5 and 5; on later
        // syncs a new document gets -1 in both.
        return appendValuesForDocument(context, ContentProviderOperation.newInsert(uri), document)
                .withValue("version_client", firstLoad ? document.optInt("versionnumber") : -1)
                .withValue("version_notify", firstLoad ? document.optInt("versionnumber") : -1)
                .build();
    }

    // Update an existing document with all Column Fields from the server data
    private static ContentProviderOperation buildSingleDocumentUpdateStatement(Context context, final String authority, JSONObject document) {
        // Targets the row by id and leaves version_client and version_notify untouched, so local
        // version tracking survives the update.
        Uri uri = new Uri.Builder().scheme("content").authority(authority).appendPath("documents").appendPath(String.valueOf(document.optInt("id"))).build();
        return appendValuesForDocument(context, ContentProviderOperation.newUpdate(uri), document).build();
    }

    // fill all fields with the server data information
    private static ContentProviderOperation.Builder appendValuesForDocument(Context context, ContentProviderOperation.Builder builder, JSONObject document) {
        // Building a statement has side effects for each document, on insert and update alike.
        long documentId = document.optInt("id");
        int version = document.optInt("versionnumber");
        String urlToWebView = document.optString("urlToWebView");
        String purchase_id = document.optString("purchase_id");
        // preview_url stays null unless previewAvailable is true.
        String previewUrl = document.optBoolean("previewAvailable") ? urlToWebView : null;

        // A missing purchase_id reads as an empty string, so the document is queued for XML
        // loading instead of a price lookup.
        if (TextUtils.isEmpty(purchase_id)) {
            XmlLoadingQueue.add(context, new XmlLoadingTask(context, urlToWebView, documentId, version, null));
        } else {
            PriceUpdater.add(context, documentId, purchase_id);
        }

        // tags stores the array's JSON text, or the string "null" when the key is missing or not
        // an array; server_deleted is reset to false so a document marked deleted by an earlier
        // sync is restored when it reappears.
        return builder
                .withValue("_id", documentId)
                .withValue("category_id", document.optInt("category"))
                .withValue("sort_key", document.optInt("sortkey"))
                .withValue("title", document.optString("name"))
                .withValue("description", document.optString("description"))
                .withValue("logo", String.format(DOCUMENT_COVER_URL, documentId))
                .withValue("web", urlToWebView)
                .withValue("preview_url", previewUrl)
                .withValue("zip", String.format(ZIP_URL, documentId))
                .withValue("cover", document.optString("urlToWebCover"))
                .withValue("lastsync", sStartUpdateMillis)
                .withValue("lastupdate", document.optString("lastupdate"))
                .withValue("language", document.optString("language"))
                .withValue("version_server", version)
                .withValue("entity_name", document.optString("entityName"))
                .withValue("access_level", document.optString("accessLevel"))
                .withValue("tags", document.optJSONArray("tags") + "")
                .withValue("server_deleted", false)
                .withValue("purchase_id_server", purchase_id);
    }

    // mark the documents that were not part of this sync as deleted on the server
    private static ContentProviderOperation markServerDeletedDocuments(String authority) {
        Uri uri = new Uri.Builder().scheme("content").authority(authority).appendPath("documents").build();
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
        // The timestamp is concatenated into the selection rather than bound; stale rows also get
        // version_server -1.
        return builder
                .withSelection("lastsync < " + sStartUpdateMillis, null)
                .withValue("version_server", -1)
                .withValue("server_deleted", true)
                .build();
    }


}
