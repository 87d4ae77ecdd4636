/*
 * Searches each page's search text for a string without regard to case. It stores up to five
 * snippet lines per matching page in the map it was given, keyed by zero-based page index. The
 * task runs on a background thread, and after the last page it posts the total match count to its
 * listener on the main thread.
 */
package net.cynelin.pagetoflip;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.ArrayList;

import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.content.DocumentPage;
import net.cynelin.pagetoflip.content.xml.SearchPage;

/**
 *Runnable that startet den Suchvorgang
 */
public class SearchTask implements Runnable{

    private final int mHighlightColor;
    private final String mSearchText;
    private final Document mDocument;
    private final SparseArray<ArrayList<String>> mItems;
    private final OnSearchUpdateListener mListener;
    /**
     * Characters of page text kept after the match in each snippet.
     */
    private static final int MAX_STRING_LENGTH = 100;
    private static final int MAX_LINES = 5;

    public SearchTask(OnSearchUpdateListener listener, int highlightColor, String searchText, Document document, SparseArray<ArrayList<String>> items){
        mHighlightColor = highlightColor;
        mSearchText = searchText;
        mDocument = document;
        mItems = items;
        mListener = listener;
    }

    @Override
    public void run() {

        int results = 0;

        for(int i = 0; i < mDocument.getPageCount(); i++){
            DocumentPage documentPage  = mDocument.getPage(i);
            SearchPage searchPage = documentPage != null ? documentPage.getSearchPage() : null;
            // Pages without search data count as empty text and yield no matches.
            String pageValue = searchPage != null ? searchPage.value.substring(0) : "";

            String dummy = mSearchText.length() > 1 ? mSearchText.substring(1) : "";

            // each occurrence shrinks the text by one character
            String temp = pageValue.toLowerCase().replace(mSearchText.toLowerCase(), dummy);
            // Example: searching "ab" in "abcab" leaves "bcb", so 5 - 3 gives 2 matches.
            int count = pageValue.length() - temp.length();
            results += count;

            ArrayList<String> strings = new ArrayList<>();
            int postion;
            do{
                postion = pageValue.toLowerCase().indexOf(mSearchText.toLowerCase());
                if(postion > -1){
                    // The match is cut from the page text as written, so the snippet keeps its
                    // original case.
                    String showText = pageValue.substring(postion, postion + mSearchText.length());
                    String string = getWordBefore(postion, pageValue);
                    string += "<strong><font color='" + mHighlightColor + "'>" + showText + "</font></strong>";
                    string += getWordAfter(postion + mSearchText.length(), pageValue);
                    strings.add(string);
                    // Cutting off the text through this match lets the next pass find the
                    // following one; the total above also counts matches past the fifth snippet.
                    pageValue = pageValue.substring(postion + mSearchText.length());
                }
            }while(postion > -1 && strings.size() < MAX_LINES);
            if(strings.size() > 0 ){
                // Pages without matches get no entry, so the map size equals the number of
                // matching pages.
                mItems.put(i, strings);
            }
        }

        final int finalResults = results;
        new Handler(Looper.getMainLooper()).post(new Runnable(){
            @Override
            public void run() {
                mListener.onSearchFinished(finalResults);
            }
        });
    }

    /**
     * Returns "..." plus the characters joined directly to the front of the match, stopping at a
     * space or one of . ! ? < > \ / and after 19 characters. Example: "bar" in "foobar" (match at
     * 3) walks back past index 0 and gives "...foo", while "world" in "hello world" gives just
     * "...".
     */
    private String getWordBefore(int position, String string){

        int end = position;
        while(end - position < 20 && position >= 0 && string.charAt(position) != ' '
                && string.charAt(position) != '.' && string.charAt(position) != '!'
                && string.charAt(position) != '?' && string.charAt(position) != '<'
                && string.charAt(position) != '>' && string.charAt(position) != '\\'
                && string.charAt(position) != '/'){
            position--;
        }
        position++;

        String word = "";
        if(position < end){
                word = string.substring(position, end);
        }

        return "..." + word;
    }

    private String getWordAfter(int position, String string){

        // Example: position 10 in a 50-character string gives substring(10, 50); in a
        // 300-character string it gives substring(10, 110).
        return string.substring(position, Math.min(string.length(), position + MAX_STRING_LENGTH));
    }

    public interface OnSearchUpdateListener{
        void onSearchFinished(int resultCount);
    }
}
