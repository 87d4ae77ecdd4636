package net.cynelin.pagetoflip.network.zip;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The running document downloads by document id, and the screens that hear when they start and
 * end (both panes of the split home), as long as they live. Its callbacks come on the main thread,
 * except onDownloadStarted, which comes on the thread that starts the download.
 */
public class DocumentDownloadManager {
    private static final DocumentDownloadManager sInstance = new DocumentDownloadManager();
    private final Map<Long, DocumentDownloadTask> mTasks = new LinkedHashMap<Long, DocumentDownloadTask>();
    private final Set<OnDownloadStatusListener> mListeners =
            Collections.newSetFromMap(new WeakHashMap<OnDownloadStatusListener, Boolean>());

    public static DocumentDownloadManager getInstance() {
        return sInstance;
    }

    public static void add(long documentId, DocumentDownloadTask task) {
        synchronized (sInstance) {
            sInstance.mTasks.put(documentId, task);
        }
        for (OnDownloadStatusListener listener : listeners())
            listener.onDownloadStarted(documentId);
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
        for (OnDownloadStatusListener listener : listeners()) {
            if (finished)
                listener.onDownloadFinished(documentId);
            else
                listener.onDownloadCancelled(documentId);
        }
    }

    /**
     * The screens that hear, as they are now.
     */
    private static ArrayList<OnDownloadStatusListener> listeners() {
        synchronized (sInstance) {
            return new ArrayList<OnDownloadStatusListener>(sInstance.mListeners);
        }
    }

    public void setOnDownloadStatusListener(OnDownloadStatusListener listener) {
        synchronized (sInstance) {
            mListeners.add(listener);
        }
    }

    public interface OnDownloadStatusListener {
        void onDownloadStarted(long documentId);

        void onDownloadFinished(long documentId);

        void onDownloadCancelled(long documentId);
    }
}
