/*
 * Represents a catalogue document built from a database cursor or a bundle, and attaches its
 * parsed XML data to it: page data, settings and search pages. That data comes from the shared
 * XmlLoadingQueue, keyed by id and selected version. When the queue has no provider yet, the
 * document waits for an onNewMapping callback, and addOnLoadCompleteListener starts an
 * XmlLoadingTask if data is missing. Registered listeners are told when the data arrives.
 * mDownloaded and mForceOnline decide whether the local copy or the web copy is used, and page
 * fetches, file-size lookups and downloads each run on a new thread.
 */
package net.cynelin.pagetoflip.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.cynelin.billing.utils.IabHelper;
import net.cynelin.billing.utils.Purchase;
import net.cynelin.pagetoflip.content.xml.Data;
import net.cynelin.pagetoflip.content.xml.Page;
import net.cynelin.pagetoflip.content.xml.SearchPage;
import net.cynelin.pagetoflip.content.xml.SearchPages;
import net.cynelin.pagetoflip.content.xml.Setting;
import net.cynelin.pagetoflip.content.xml.Tab;
import net.cynelin.pagetoflip.content.xml.XmlLoadingQueue;
import net.cynelin.pagetoflip.content.xml.XmlLoadingTask;
import net.cynelin.pagetoflip.content.xml.XmlProvider;
import net.cynelin.pagetoflip.crypt.CryptUtils;
import net.cynelin.pagetoflip.network.zip.DocumentDownloadManager;
import net.cynelin.pagetoflip.network.zip.DocumentDownloadTask;
import net.cynelin.pagetoflip.network.zip.DocumentFileSizeTask;

public class Document extends Item implements XmlLoadingQueue.OnMappingChangeListener {

//<editor-fold desc="static">
    public final static String KEY = "DOCUMENT_KEY";
    public final static String KEY_PAGE = "DOCUMENT_PAGE";
    public final static String KEY_PAGE_ID = "DOCUMENT_PAGE_ID";

    public static Document get(Context context, long documentId) {
        return ItemUtils.getDocumentForId(context, documentId);
    }

    /**
     * Updates through the content provider at "<package>.documents" with the path "raw". The SQL
     * statement goes in the selection slot of update, with null values and null arguments, and
     * copies version_server into version_notify for every row.
     */
    public static void setNotified(Context context) {
        String authority = context.getPackageName() + ".documents";
        Uri contentUri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority).appendPath("raw")
                .build();
        ContentResolver contentResolver = context.getContentResolver();
        String raw = "UPDATE documents SET version_notify = version_server";
        contentResolver.update(contentUri, null, raw, null);
    }

    /**
     * These columns are appended after Item's base columns by getProjection. The cursor
     * constructor finds each column by its position in that combined list, so cursors must be
     * queried with getProjection() in exactly this order.
     */
    private final static String[] projection = new String[]{
            "downloaded",
            "purchase_id",
            "purchase_id_server",
            "password",
            "lastupdate",
            "filesize",
            "sd_url",
            "web",
            "version_client",
            "version_server",
            "server_deleted",

            "access_level",
            "entity_name",
            "access_way",

            "preview_url",
            "price",
            "zip"
    };

    /**
     * Moves the cursor back to before the first row unless it is already there, so every row is
     * read no matter where the cursor was left. A null cursor throws. Each row becomes a Document,
     * and each constructor call also runs loadXml.
     */
    public static ItemList createArrayListFromCursor(Cursor cursor) {
        if (cursor == null) {
            throw new RuntimeException("cursor==null");
        }
        if (!cursor.isBeforeFirst()) {
            cursor.moveToPosition(-1);
        }
        ItemList result = new ItemList();
        while (cursor.moveToNext()) {
            result.add(new Document(cursor));
        }
        return result;
    }

    public static final Parcelable.Creator<Document> CREATOR = new Parcelable.Creator<Document>() {
        @Override
        public Document createFromParcel(Parcel source) {
            // A parcel holds only a Bundle, so restoring from a parcel goes through the Bundle
            // constructor.
            return new Document(source);
        }

        @Override
        public Document[] newArray(int size) {
            return new Document[size];
        }

    };

    /**
     * If the base projection has n columns, "downloaded" ends up at index n and "zip" at index
     * n+16, for n+17 entries in total.
     */
    public static String[] getProjection() {
        String[] baseProjection = Item.getProjection();
        String[] result = Arrays.copyOf(baseProjection, baseProjection.length + projection.length);
        System.arraycopy(projection, 0, result, baseProjection.length, projection.length);

        return result;
    }
//</editor-fold>

    private boolean mDownloaded;
    private String mPurchaseId;
    private String mPurchaseIdServer;
    private String mPassword;
    private Date mDate;
    private int mFileSize;
    private String mWebPath;
    private String mSdPath;
    private int mVersionClient;
    private int mVersionServer;
    private boolean mServerDeleted;
    private String mAccessLevel;
    private String mEntityName;
    private int mAccessWay;
    private String mPreviewUrl;
    private String mPrice;
    private String mZipUrl;
    /**
     * Never read from the cursor. It can only be set by setForceOnline or restored from a bundle,
     * and it starts out false.
     */
    private boolean mForceOnline;

    /**
     * mData, mSetting and mSearchPages stay null until a provider for this id and selected version
     * is found. Most getters below fall back to 0, null or false until then.
     */
    private Data mData;
    private Setting mSetting;
    private SearchPages mSearchPages;
    /**
     * Created lazily on the first registration.
     */
    private ArrayList<OnLoadCompleteListener> mOnLoadCompleteListeners;

    public Document(Cursor cursor) {
        super(cursor);
        // A column index is the name's position in getProjection. A name that is not there gives
        // -1, which the cursor getters would reject.
        List<String> asList = Arrays.asList(getProjection());
        int pos_downloaded = asList.indexOf("downloaded");
        int pos_purchase_id = asList.indexOf("purchase_id");
        int pos_purchase_id_server = asList.indexOf("purchase_id_server");
        int pos_password = asList.indexOf("password");
        int pos_date = asList.indexOf("lastupdate");
        int pos_filesize = asList.indexOf("filesize");
        int pos_sd = asList.indexOf("sd_url");
        int pos_web = asList.indexOf("web");
        int pos_cv = asList.indexOf("version_client");
        int pos_sv = asList.indexOf("version_server");
        int pos_delete = asList.indexOf("server_deleted");
        int pos_a_level = asList.indexOf("access_level");
        int pos_e_name = asList.indexOf("entity_name");
        int pos_a_way = asList.indexOf("access_way");

        int pos_preview = asList.indexOf("preview_url");
        int pos_preis = asList.indexOf("price");
        int pos_zip = asList.indexOf("zip");

        // Flags are stored as numbers, and any value above 0 counts as true.
        mDownloaded = cursor.getShort(pos_downloaded) > 0;
        mPurchaseId = cursor.getString(pos_purchase_id);
        mPurchaseIdServer = cursor.getString(pos_purchase_id_server);
        mPassword = cursor.getString(pos_password);
        // lastupdate holds epoch milliseconds.
        mDate = new Date(cursor.getLong(pos_date));
        mFileSize = cursor.getInt(pos_filesize);
        mSdPath = cursor.getString(pos_sd);
        if (mSdPath != null) {
            // Removes every "/mobile.html", so "/docs/12/mobile.html" becomes "/docs/12". File
            // names are later appended to it after a "/".
            mSdPath = mSdPath.replace("/mobile.html", "");
        }
        mWebPath = cursor.getString(pos_web);
        if (mWebPath != null) {
            mWebPath = mWebPath.replace("/mobile.html", "");
        }
        mVersionClient = cursor.getInt(pos_cv);
        mVersionServer = cursor.getInt(pos_sv);
        mServerDeleted = cursor.getShort(pos_delete) > 0;
        mAccessLevel = cursor.getString(pos_a_level);
        mEntityName = cursor.getString(pos_e_name);
        mAccessWay = cursor.getInt(pos_a_way);
        mPreviewUrl = cursor.getString(pos_preview);
        mPrice = cursor.getString(pos_preis);
        mZipUrl = cursor.getString(pos_zip);
        // Must run last, because getSelectedVersion reads mDownloaded and both version fields.
        loadXml();
    }

    public Document(Parcel parcel) {
        this(parcel.readBundle());
    }

    public Document(Bundle bundle) {
        super(bundle);
    }

    public boolean isDownloaded() {
        return mDownloaded;
    }

    public String getPurchaseId() {
        return mPurchaseId;
    }

    public String getPurchaseIdServer() {
        return mPurchaseIdServer;
    }

    public String getPassword() {
        return mPassword;
    }

    public Date getDate() {
        return mDate;
    }

    public String getWebPath() {
        return mWebPath;
    }

    public String getSdPath() {
        return mSdPath;
    }

    public int getVersionClient() {
        return mVersionClient;
    }

    public int getVersionServer() {
        return mVersionServer;
    }

    public boolean isServerDeleted() {
        return mServerDeleted;
    }

    public String getAccessLevel() {
        return mAccessLevel;
    }

    public String getEntityName() {
        return mEntityName;
    }

    public int getAccessWay() {
        return mAccessWay;
    }

    public String getPreviewUrl() {
        return mPreviewUrl;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getZipUrl() {
        return mZipUrl;
    }

//<editor-fold desc="Parcelable">
    @Override
    public Bundle toBundle() {

        Bundle result = super.toBundle();
        result.putBoolean("downloaded", mDownloaded);
        result.putString("purchase_id", mPurchaseId);
        result.putString("purchase_id_server", mPurchaseIdServer);
        result.putString("password", mPassword);
        // A null date is written as 0, so after a round trip it comes back as Date(0) rather than
        // null.
        result.putLong("lastupdate", mDate == null ? 0 : mDate.getTime());
        result.putInt("filesize", mFileSize);
        result.putString("sd_url", mSdPath);
        result.putString("web", mWebPath);
        result.putInt("version_client", mVersionClient);
        result.putInt("version_server", mVersionServer);
        result.putBoolean("server_deleted", mServerDeleted);

        // forceOnline survives bundles and parcels, but not a reload from the database, because it
        // has no column.
        result.putBoolean("forceOnline", mForceOnline);

        result.putString("access_level", mAccessLevel);
        result.putString("entity_name", mEntityName);
        result.putInt("access_way", mAccessWay);
        result.putString("preview_url", mPreviewUrl);
        result.putString("price", mPrice);
        result.putString("zip", mZipUrl);

        return result;
    }

    @Override
    public void fromBundleWithoutNotify(Bundle bundle) {
        super.fromBundleWithoutNotify(bundle);
        mDownloaded = bundle.getBoolean("downloaded");
        mPurchaseId = bundle.getString("purchase_id");
        mPurchaseIdServer = bundle.getString("purchase_id_server");
        mPassword = bundle.getString("password");
        mDate = new Date(bundle.getLong("lastupdate"));
        mFileSize = bundle.getInt("filesize");
        mSdPath = bundle.getString("sd_url");
        mWebPath = bundle.getString("web");
        mVersionClient = bundle.getInt("version_client");
        mVersionServer = bundle.getInt("version_server");
        mServerDeleted = bundle.getBoolean("server_deleted");

        mForceOnline = bundle.getBoolean("forceOnline");

        mAccessLevel = bundle.getString("access_level");
        mEntityName = bundle.getString("entity_name");
        mAccessWay = bundle.getInt("access_way");
        mPreviewUrl = bundle.getString("preview_url");
        mPrice = bundle.getString("price");
        mZipUrl = bundle.getString("zip");

        // The restored id, flags and versions may select a different XML provider, so the XML is
        // looked up again.
        loadXml();
    }

//</editor-fold>

//<editor-fold desc="behaviour">
    private synchronized void loadXml() {
        // If the queue already holds a provider for this id and version, its data is copied and
        // listeners are notified. Otherwise the document waits for onNewMapping.
        int version = getSelectedVersion();
        XmlLoadingQueue xmlLoadingQueue = XmlLoadingQueue.getInstance();
        XmlProvider xmlProvider = xmlLoadingQueue.getXmlProvider(mId, version);
        if (xmlProvider != null) {
            mData = xmlProvider.data;
            mSetting = xmlProvider.setting;
            mSearchPages = xmlProvider.searchPages;
            if (mOnLoadCompleteListeners != null) {
                // Going from the end backwards lets a listener remove itself during its callback
                // without any other listener being skipped.
                for (int j = mOnLoadCompleteListeners.size() - 1; j >= 0; j--) {
                    OnLoadCompleteListener listener = mOnLoadCompleteListeners.get(j);
                    // Null entries in the list are skipped.
                    if (listener != null) {
                        listener.onLoadComplete(this);
                    }
                }
            }
        } else {
            xmlLoadingQueue.addListener(this);
        }
    }

    @Override
    @Deprecated
    public synchronized boolean onNewMapping(long id, int version, XmlProvider xmlProvider) {
        // A mapping is applied only when it is for this document and for the version currently
        // selected. The method returns true only in that case.
        if (id == mId && getSelectedVersion() == version) {
            mData = xmlProvider.data;
            mSetting = xmlProvider.setting;
            mSearchPages = xmlProvider.searchPages;
            if (mOnLoadCompleteListeners != null) {
                for (int i = mOnLoadCompleteListeners.size() - 1; i >= 0; i--) {
                    OnLoadCompleteListener listener = mOnLoadCompleteListeners.get(i);
                    if (listener != null) {
                        listener.onLoadComplete(this);
                    }
                }
            }
            return true;
        }
        return false;
    }

    @Override
    @Deprecated
    public synchronized void onRemoveMapping(long id, int version) {
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends on the id alone, and hashCode truncates the id to int, so equal ids
        // always give equal hashes.
        return o instanceof Document && ((Document) o).mId == mId;
    }

    @Override
    public int hashCode() {
        return (int) mId;
    }

    public int getSelectedVersion() {
        // For example, a downloaded document with client version 3 and server version 5 gives 3,
        // but gives 5 once setForceOnline(true) has been called.
        return !mForceOnline && mDownloaded ? mVersionClient : mVersionServer;
    }

    public String getBaseUri(Context context) {
        if (!mForceOnline && mDownloaded) {
            return getSdUri(context);
        }
        // The web path is used when the document is not downloaded or is forced online.
        return mWebPath;
    }

    public String getSdUri(Context context) {
        // Puts the external files directory in front of the stored path, for example the files
        // directory followed by "/docs/12". It returns null when no local path is stored.
        return !TextUtils.isEmpty(mSdPath) ? context.getExternalFilesDir("") + mSdPath : null;
    }

    public String getFullPdfUri() {
        return mData == null ? null : mData.getFullPdfUri();
    }

    public int getTocIndex() {
        // Returns 0 when the settings are not loaded.
        return mSetting == null ? 0 : mSetting.getTableOfContents();
    }

    public int getPageCount() {
        return mData == null ? 0 : mData.size();
    }

    public boolean isTrackingEnabled() {
        return mData != null && mData.isTrackingEnabled();
    }

    public boolean isPdfMergeEnabled() {
        return mSetting != null && mSetting.isMergeEnabled();
    }

    public String getPdfAccessKey() {
        return mData == null ? null : mData.getPdfAccessKey();
    }

    public String getCatalogId() {
        return mData == null ? null : mData.getCatalogId();
    }

    public String getReleaseId() {
        return mData == null ? null : mData.getReleaseId();
    }

    public synchronized void addOnLoadCompleteListener(Context context,
                                                       OnLoadCompleteListener onLoadCompleteListener) {
        if (onLoadCompleteListener != null) {
            // Data that is already loaded is reported at once, on the caller's thread and before
            // the listener is stored.
            if (mData != null) {
                onLoadCompleteListener.onLoadComplete(this);
            }

            // When data is missing, or present but has no pages, a load is started for the current
            // base URI and selected version. In the second case the listener may be called again
            // once the reload arrives.
            if (mData == null || mData.size() <= 0) {
                byte[] documentPassBytes = CryptUtils.getDocumentPassBytes(context, this);
                new XmlLoadingTask(context, getBaseUri(context), mId, getSelectedVersion(),
                        documentPassBytes).execute(null);
            }
        }
        if (mOnLoadCompleteListeners == null) {
            mOnLoadCompleteListeners = new ArrayList<OnLoadCompleteListener>();
        }
        // Duplicate registrations are ignored, so a listener gets one callback per notification.
        if (!mOnLoadCompleteListeners.contains(onLoadCompleteListener)) {
            mOnLoadCompleteListeners.add(onLoadCompleteListener);
        }
    }

    public void removeOnLoadCompleteListener(OnLoadCompleteListener onLoadCompleteListener) {
        if (mOnLoadCompleteListeners != null) {
            mOnLoadCompleteListeners.remove(onLoadCompleteListener);
        }
    }

    public void setForceOnline(boolean forceOnline) {
        // Reloads only on a real change, because switching alters the selected version and base
        // URI and therefore which XML applies.
        if (mForceOnline != forceOnline) {
            mForceOnline = forceOnline;
            loadXml();
        }
    }

    public void loadPage(Context context, int pageIndex, FileRequest.Listener listener, Object key)
            throws UnsupportedOperationException {
        if (mData != null) {
            // Single pages can only be fetched from the web copy. A downloaded document that is
            // not forced online throws instead.
            if (mDownloaded && !mForceOnline) {
                throw new UnsupportedOperationException(
                        "unfortunately single pages are not available " +
                                "for downloaded documents");
            } else {
                byte[] pass = CryptUtils.getDocumentPassBytes(context, this);
                // The URL is the base URI, a "/", and the page's single_page name. If mData is
                // null, nothing happens and the listener is never called.
                FileRequest fileRequest = new FileRequest(
                        getBaseUri(context) +
                                "/" + mData.getPage(pageIndex).single_page, listener, pass, key);
                // The request runs on its own thread, named after the page index, so the listener
                // is called off the caller's thread.
                Thread thread = new Thread(fileRequest,
                                                    "Document.loadPage" + pageIndex);
                thread.start();
            }
        }
    }

    public void loadComplete(Context context, FileRequest.Listener listener, Object key) {
        if (mData != null) {
            byte[] pass = CryptUtils.getDocumentPassBytes(context, this);
            // The full-PDF path is appended to whichever base URI is active, local or web.
            FileRequest fileRequest = new FileRequest(
                    getBaseUri(context) +
                            "/" + mData.getFullPdfUri(), listener, pass, key);
            Thread thread = new Thread(fileRequest,
                                                "Document.loadComplete");
            thread.start();
        }
    }

    public int getWidth() {
        if (mData == null || mData.size() <= 0) {
            return 0;
        }
        // The first page's original width is cast to int, which drops any fraction. Returns 0 when
        // no pages are loaded.
        return (int) mData.getPage(0).org_width;
    }

    public int getHeight() {
        if (mData == null || mData.size() <= 0) {
            return 0;
        }
        return (int) mData.getPage(0).org_height;
    }

    /**
     * A linear scan that returns the zero-based index of the first page with that id, or -1 when
     * there is no match or no data.
     */
    public int findPageNumberForId(long pageId) {
        if (mData != null) {
            for (int i = 0; i < mData.size(); i++) {
                Page page = mData.getPage(i);
                if (pageId == page.id) {
                    return i;
                }
            }
        }
        return -1;
    }

    public DocumentPage getPage(int pageIndex) {
        // The search page is null when the search list has fewer entries than pageIndex, so a
        // returned page may lack search text.
        SearchPage searchPage
                = mSearchPages == null
                || mSearchPages.mSearchPage == null
                || mSearchPages.mSearchPage.size() <= pageIndex
                ? null : mSearchPages.mSearchPage.get(pageIndex);

        // Returns null when data is missing or the index is at or beyond the page count. A
        // negative index is not checked here.
        return mData != null && pageIndex < getPageCount() ? new DocumentPage(mData.getPage(pageIndex), searchPage) : null;
    }

    public ArrayList<Tab> getTabs() {
        ArrayList<Tab> result = new ArrayList<Tab>();
        if (mData != null) {
            for (Page page : mData.getPages()) {
                Tab tab = page.tab;
                if (tab != null) {
                    // Writes the owning page's id into the tab object itself, so the tabs come
                    // back in page order, each tied to its page.
                    tab.pageId = page.id;
                    result.add(tab);
                }
            }
        }
        return result;
    }

//</editor-fold>

//<editor-fold desc="funktionality">
    public void getFileSize(
            Context context, String login, DocumentFileSizeTask.OnFileSizeListener listener) {
        // A known size is reported at once on the caller's thread. Otherwise a
        // DocumentFileSizeTask reports it from a worker thread.
        if (mFileSize > 0) {
            listener.onFileSize(mFileSize);
        } else {
            ContentResolver contentResolver = context.getContentResolver();
            String authority = context.getPackageName() + ".documents";
            // The purchase is looked up on the caller's thread before the worker starts.
            Purchase purchase = IabHelper.getPurchaseSync(mPurchaseIdServer);

            Thread thread = new Thread(
                    new DocumentFileSizeTask(mId, mZipUrl, contentResolver,
                                                    authority, login, purchase, listener));
            thread.start();
        }
    }

    public DocumentDownloadTask download(Context context, String login) {
        ContentResolver contentResolver = context.getContentResolver();
        String authority = context.getPackageName() + ".documents";
        Purchase purchase = IabHelper.getPurchaseSync(mPurchaseIdServer);

        // The server version is passed, so the download targets the newest version on the server.
        DocumentDownloadTask task = new DocumentDownloadTask(context, mId, mZipUrl, contentResolver,
                authority,
                login, purchase, mPurchaseIdServer, mVersionServer);

        Thread thread = new Thread(task);
        thread.start();

        // The task is registered under this id after its thread has started, which lets
        // getDownloadTask find it by id later.
        DocumentDownloadManager.add(mId, task);
        return task;
    }

    public DocumentDownloadTask getDownloadTask() {
        return DocumentDownloadManager.find(mId);
    }
//</editor-fold>

//<editor-fold desc="listener">
    public interface OnLoadCompleteListener {
        public void onLoadComplete(Document document);
    }
//</editor-fold>
}
