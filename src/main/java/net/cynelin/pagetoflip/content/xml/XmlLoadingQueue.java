/*
 * Keeps one process-wide queue of XML loading tasks plus a table of loaded XmlProvider objects
 * keyed by document id and revision. Callers enqueue through the static add, which starts
 * XmlLoadingService when the queue goes from empty to one entry. store and getXmlProvider fill and
 * read the table, while found and invalidate notify registered OnMappingChangeListener objects.
 * The instance methods are synchronized on the shared instance.
 */
package net.cynelin.pagetoflip.content.xml;

import android.content.Context;
import android.content.Intent;

import com.squareup.tape.InMemoryObjectQueue;
import com.squareup.tape.ObjectQueue;
import com.squareup.tape.TaskQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class XmlLoadingQueue extends TaskQueue<XmlLoadingTask> {
    private static XmlLoadingQueue sInstance;

    public static XmlLoadingQueue getInstance() {
        if (sInstance == null) {
            sInstance = new XmlLoadingQueue(new InMemoryObjectQueue<XmlLoadingTask>());
        }
        return sInstance;
    }

    private HashMap<String, XmlProvider> map = new HashMap<String, XmlProvider>();
    private ArrayList<OnMappingChangeListener> listeners = new ArrayList<OnMappingChangeListener>();

    public XmlLoadingQueue(ObjectQueue<XmlLoadingTask> delegate) {
        super(delegate);
    }

    public static void startWith(Context context) {
        context.startService(new Intent(context, XmlLoadingService.class));
    }

    public synchronized static void add(Context context, XmlLoadingTask entry) {
        getInstance().add(entry);
        // Only the first task in an empty queue starts the service; later tasks are just appended.
        if (sInstance.size() == 1) startWith(context.getApplicationContext());
    }

    public synchronized void store(long documentId, int revision, XmlProvider xmlProvider) {
        // The key joins id and revision, so document 42 revision 3 is stored as "42_3" and each
        // revision is cached separately.
        map.put(documentId + "_" + revision, xmlProvider);
    }

    public synchronized void found(long documentId, int revision, XmlProvider xmlProvider) {
        // found only notifies and does not store the provider; a listener that returns true is
        // removed through the iterator, so it hears just one mapping.
        Iterator<XmlLoadingQueue.OnMappingChangeListener> i = listeners.iterator();
        while (i.hasNext())
            if (i.next().onNewMapping(documentId, revision, xmlProvider))
                i.remove();
    }

    public synchronized void invalidate(long documentId, int revision) {
        // Drops the cached entry and tells every listener, none of which is removed here.
        map.remove(documentId + "_" + revision);
        for (XmlLoadingQueue.OnMappingChangeListener l : listeners)
            l.onRemoveMapping(documentId, revision);
    }

    public synchronized XmlProvider getXmlProvider(long documentId, int revision) {
        return map.get(documentId + "_" + revision);
    }

    public synchronized void addListener(OnMappingChangeListener listener) {
        listeners.add(listener);
    }

    public interface OnMappingChangeListener {
        boolean onNewMapping(long documentId, int revision, XmlProvider xmlProvider);

        void onRemoveMapping(long documentId, int revision);
    }
}
