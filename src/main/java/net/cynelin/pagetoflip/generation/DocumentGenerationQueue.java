package net.cynelin.pagetoflip.generation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.squareup.tape.InMemoryObjectQueue;
import com.squareup.tape.ObjectQueue;
import com.squareup.tape.TaskQueue;

import java.util.ArrayList;

/**
 * Runs document generation tasks one after another and tells its listeners, on the main thread,
 * how each one ended.
 */
public class DocumentGenerationQueue extends TaskQueue<DocumentGenerationTask> implements DocumentGenerationTask.Callbacks {
    private static DocumentGenerationQueue sInstance;
    private final ArrayList<OnGenerationResultListener> mListeners = new ArrayList<OnGenerationResultListener>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static DocumentGenerationQueue getInstance() {
        if (sInstance == null)
            sInstance = new DocumentGenerationQueue(new InMemoryObjectQueue<DocumentGenerationTask>());
        return sInstance;
    }

    private DocumentGenerationQueue(ObjectQueue<DocumentGenerationTask> delegate) {
        super(delegate);
    }

    /**
     * The task starts at once when no other one runs. Called on the main thread.
     */
    public void add(DocumentGenerationTask entry, Context context) {
        super.add(entry);
        if (size() == 1)
            entry.execute(this);
    }

    public void addListener(OnGenerationResultListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(OnGenerationResultListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onSuccess(String sourceUri, long documentId) {
        end(sourceUri, documentId, null);
    }

    @Override
    public void onError(String sourceUri, Throwable t) {
        end(sourceUri, -1, t);
    }

    /**
     * The first listener that handles the result ends its delivery; then the next task starts.
     */
    private void end(final String sourceUri, final long documentId, final Throwable t) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnGenerationResultListener listener : new ArrayList<OnGenerationResultListener>(mListeners)) {
                    if (t == null ? listener.onSuccess(sourceUri, documentId) : listener.onError(sourceUri, t))
                        break;
                }
                remove();
                DocumentGenerationTask next = peek();
                if (next != null)
                    next.execute(DocumentGenerationQueue.this);
            }
        });
    }

    public interface OnGenerationResultListener {
        /**
         * Returns true when this listener handled the result.
         */
        boolean onSuccess(String sourceUri, long documentId);

        boolean onError(String sourceUri, Throwable e);
    }
}
