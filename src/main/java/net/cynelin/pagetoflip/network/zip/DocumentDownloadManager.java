package net.cynelin.pagetoflip.network.zip;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The running document downloads by document id, and the one screen that hears when they start
 * and end. Its callbacks come on the main thread, except onDownloadStarted, which comes on the
 * thread that starts the download.
 */
public class DocumentDownloadManager {
    private static final DocumentDownloadManager sInstance = new DocumentDownloadManager();
    private final Map<Long, DocumentDownloadTask> mTasks = new LinkedHashMap<Long, DocumentDownloadTask>();
    private OnDownloadStatusListener mListener;

    public static DocumentDownloadManager getInstance() {
        return sInstance;
    }

    public static void add(long documentId, DocumentDownloadTask task) {
        synchronized (sInstance) {
            sInstance.mTasks.put(documentId, task);
        }
        if (sInstance.mListener != null)
            sInstance.mListener.onDownloadStarted(documentId);
    }

    public static DocumentDownloadTask find(long documentId) {
        synchronized (sInstance) {
            return sInstance.mTasks.get(documentId);
        }
    }

    public static Collection<Long> getIds() {
        synchronized (sInstance) {
            return new ArrayList<Long>(sInstance.mTasks.keySet());
        }
    }

    /**
     * The task has ended; finished tells whether the document is now downloaded.
     */
    static void remove(long documentId, boolean finished) {
        synchronized (sInstance) {
            sInstance.mTasks.remove(documentId);
        }
        OnDownloadStatusListener listener = sInstance.mListener;
        if (listener != null) {
            if (finished)
                listener.onDownloadFinished(documentId);
            else
                listener.onDownloadCancelled(documentId);
        }
    }

    public void setOnDownloadStatusListener(OnDownloadStatusListener listener) {
        mListener = listener;
    }

    public interface OnDownloadStatusListener {
        void onDownloadStarted(long documentId);

        void onDownloadFinished(long documentId);

        void onDownloadCancelled(long documentId);
    }
}
