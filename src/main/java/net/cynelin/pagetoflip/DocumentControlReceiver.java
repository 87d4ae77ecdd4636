package net.cynelin.pagetoflip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import net.cynelin.pagetoflip.content.Document;

/**
 * Receives the ordered broadcast ACTION that asks to show a document ("DOCUMENT_KEY") at a page
 * ("DOCUMENT_PAGE"). The receiver with the highest priority handles it and stops it, so an open
 * reader (1) switches its document and the browser (0) opens one only when no reader is in front.
 */
public class DocumentControlReceiver extends BroadcastReceiver {
    public static final String ACTION = "net.cynelin.pagetoflip.DOCUMENT_CONTROL";

    private final OnDocumentChangeListener mListener;
    private final int mPriority;

    public DocumentControlReceiver(OnDocumentChangeListener listener, int priority) {
        mListener = listener;
        mPriority = priority;
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter(ACTION);
        filter.setPriority(mPriority);
        context.registerReceiver(this, filter);
    }

    public void unRegister(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Document document = intent.getParcelableExtra("DOCUMENT_KEY");
        mListener.onDocumentChange(document, intent.getIntExtra("DOCUMENT_PAGE", 0));
        if (isOrderedBroadcast()) {
            abortBroadcast();
        }
    }

    public interface OnDocumentChangeListener {
        void onDocumentChange(Document document, int pageNumber);
    }
}
