package net.cynelin.pagetoflip.content.xml;

import android.content.Context;

import com.squareup.tape.Task;

/**
 * Loads the XML files of one document version on a new thread and hands them to XmlLoadingQueue,
 * which caches them and tells the waiting documents.
 */
public class XmlLoadingTask implements Task<XmlLoadingTask.Callback> {
    private final transient Context mContext;
    private final String mBasePath;
    private final long mDocumentId;
    private final int mVersion;
    private final byte[] mPassBytes;

    /**
     * basePath is the document's folder or its web address; a trailing "/mobile.html" is cut.
     */
    public XmlLoadingTask(Context context, String basePath, long documentId, int version, byte[] passBytes) {
        mContext = context.getApplicationContext();
        mBasePath = basePath == null ? null : basePath.replace("/mobile.html", "");
        mDocumentId = documentId;
        mVersion = version;
        mPassBytes = passBytes;
    }

    /**
     * The callback may be null.
     */
    @Override
    public void execute(final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                XmlProvider xmlProvider = new XmlProvider();
                xmlProvider.loadXmlData(mContext, mBasePath, mPassBytes);
                XmlLoadingQueue queue = XmlLoadingQueue.getInstance();
                queue.store(mDocumentId, mVersion, xmlProvider);
                queue.found(mDocumentId, mVersion, xmlProvider);
                if (callback != null)
                    callback.onLoaded();
            }
        }, "XmlLoadingTask" + mDocumentId).start();
    }

    public interface Callback {
        void onLoaded();
    }
}
