package net.cynelin.pagetoflip;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Makes the browser grid's adapter and view; a dagger module provides it to BrowserFragment. The
 * fragment's argument DOCUMENT_ITEM may name another layout for the issues' cells.
 */
public class BrowserComponentProvider {

    public CategoryDocumentAdapter createAdapter(Context context, long categoryId, Bundle arguments) {
        int documentLayout = R.layout.document_browser_item;
        if (arguments != null) {
            documentLayout = arguments.getInt("DOCUMENT_ITEM", documentLayout);
        }
        return new CategoryDocumentAdapter(context, R.layout.category_browser_item, documentLayout);
    }

    public View createInnerView(LayoutInflater inflater, ViewGroup container, long categoryId) {
        return inflater.inflate(R.layout.gritview_layout, container, false);
    }
}
