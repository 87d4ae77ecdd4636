/*
 * Searches a set of documents for a text by registering itself as the load-complete listener of
 * each document. Whenever a document reports that its page data is ready, each page's search text
 * is checked with a plain substring match, and each hit goes to the listener given at
 * construction. search stores the text before registering, and a later search call replaces that
 * text, so documents that finish loading afterwards are matched against the newest text.
 */
package net.cynelin.pagetoflip.content;

import android.content.Context;
import android.util.Log;

import java.util.Collection;

import net.cynelin.pagetoflip.content.xml.SearchPage;

public class AllDocumentsTextSearchHelper implements Document.OnLoadCompleteListener {

    private final Context mContext;
    private final OnTextFindListener mOnTextFindListener;
    private Collection<Item> mDocuments;
    private String mSearchText;

    public AllDocumentsTextSearchHelper(Context context, OnTextFindListener onTextFindListener) {
        mContext = context;
        mOnTextFindListener = onTextFindListener;
    }

    public void search(String searchText, Collection<Item> documents) {
        Log.e("search", "searchText: " + searchText);
        Log.e("search", "documents: " + documents);
        mDocuments = documents;
        mSearchText = searchText;
        if (mDocuments != null) {
            for (Item item : mDocuments) {
                // Every item in the collection must be a Document; any other Item subtype throws
                // ClassCastException here.
                Document document = (Document) item;
                // An already loaded document calls onLoadComplete at once inside this call, which
                // is why mSearchText is set before the loop.
                document.addOnLoadCompleteListener(mContext, this);
            }
        }
    }

    @Override
    public void onLoadComplete(Document document) {
        Log.e("onLoadComplete", "document:" + document);
        // Without a listener or a search text, a loaded document is ignored.
        if (mOnTextFindListener != null && mSearchText != null) {
            for (int i = 0; i < document.getPageCount(); i++) {
                DocumentPage documentPage = document.getPage(i);
                Log.e("onLoadComplete", "documentPage:" + documentPage);
                if (documentPage != null) {
                    SearchPage searchPage = documentPage.getSearchPage();
                    Log.e("onLoadComplete", "searchPage:" + searchPage);
                    if (searchPage != null) {
                        // The match is case-sensitive, and an empty search text matches every page
                        // that has a search page.
                        if (searchPage.value.contains(mSearchText)) {
                            Log.e("onLoadComplete", "searchPage.value:" + searchPage.value);
                            // The reported page index is zero-based, the same index used by
                            // getPage.
                            mOnTextFindListener.onTextFind(mSearchText, document, i, searchPage);
                        }
                    }
                }
            }
        }
    }

    public static interface OnTextFindListener {
        void onTextFind(String text, Document document, int page, SearchPage searchPage);
    }

}
