/*
 * Shows, in a thumbnail grid, each page of the current document whose text contains the search
 * string, with highlighted snippet lines for each page. A search starts once both a document and a
 * search text are set, in either order. Each search runs SearchTask on its own thread, and that
 * task fills a fresh map. On the main thread the newest search's map then replaces items, the
 * adapter is notified and OnSearchListener receives the match count. The edit field from
 * createSecondMenuView passes typed text back into setSearchText.
 */
package net.cynelin.pagetoflip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Pablo;

import java.util.ArrayList;

import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.content.DocumentPage;
import net.cynelin.pagetoflip.content.xml.SearchPages;
import net.cynelin.pagetoflip.crypt.CryptUtils;

@SuppressLint("DefaultLocale")
public class SearchFragment extends ThumbnailsFragment implements TextWatcher, SearchTask.OnSearchUpdateListener {

    /**
     * Keys are zero-based page indexes and values are HTML snippet lines. The map is filled by
     * SearchTask on a background thread and shown once that search has finished.
     */
    private SparseArray<ArrayList<String>> items = new SparseArray<>();
    /**
     * The map handed to the most recent SearchTask, compared by reference when a task reports
     * back.
     */
    private SparseArray<ArrayList<String>> searching;
    private SearchPages pages;
    /**
     * Rows per grid cell; it equals the cap SearchTask puts on snippets per page, so no snippet is
     * dropped here.
     */
    private static final int MAX_LINES = 5;

    /**
     * Null until setSearchText is called, which keeps setDocument from searching.
     */
    private String searchText;
    private int mHighlightColor;
    private SearchAdapter adapter;
    private OnSearchListener onSearchListener;

    public SearchFragment() {
        // The same fragment instance, with its text and results, is kept when the activity is
        // recreated.
        setRetainInstance(true);
    }

    /**
     * Called on the main thread after the latest SearchTask has finished writing into items, so the
     * grid is refreshed only once per search.
     */
    @Override
    public void onSearchFinished(int results) {

        // Null until initAdapter has run; the listener is still told the count.
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }

        if(onSearchListener != null){
            onSearchListener.onSearched(searchText, results);
        }
    }

    @Override
    protected View[] getButtons(Context context) {
        return new View[0];
    }

    @Override
    protected View createContentView(Context context, ViewGroup container) {
        // Searches started later hand this color to SearchTask for the highlighted match text.
        mHighlightColor = getResources().getColor(R.color.default_highlight);
        return LayoutInflater.from(context).inflate(R.layout.search_fragment_view, container, false);
    }

    @Override
    public void setDocument(Document document) {
        super.setDocument(document);
        // A new document reruns the current search, so the results follow the shown document.
        if(searchText != null){
            startSearch();
        }
    }

    public void setSearchText(String text) {
        searchText = text;

        // Without a document only the text is stored; setDocument starts the search later.
        if(mDocument != null){
            startSearch();
        }
    }

    private void startSearch() {

        // Each search gets its own map, which the adapter reads only once that search has
        // finished; an earlier search still running reports nothing.
        final SparseArray<ArrayList<String>> found = searching = new SparseArray<>();
        // SearchTask posts this listener to the main looper, so the check against searching and
        // the swap of items run on the thread that also reads items for the grid.
        Thread t = new Thread(new SearchTask(new SearchTask.OnSearchUpdateListener() {
            @Override
            public void onSearchFinished(int results) {
                if (searching == found) {
                    items = found;
                    SearchFragment.this.onSearchFinished(results);
                }
            }
        },  mHighlightColor, searchText, mDocument, found));
        t.start();
    }

    @Override
    protected void initAdapter() {
        mGrid = (GridView) getView().findViewById(R.id.grid);
        adapter = new SearchAdapter();

        if (mGrid != null)
            mGrid.setAdapter(adapter);
    }

    @Override
    protected View createSecondMenuView(Context context, ViewGroup container) {
        View searchView = LayoutInflater.from(context).inflate(R.layout.searchtextview, container, false);
        EditText searchTextView = (EditText) searchView.findViewById(R.id.search_text);

        // The text is set before the watcher is added, so restoring it does not start a second
        // search.
        if(!TextUtils.isEmpty(searchText)){
            searchTextView.setText(searchText);
        }

        searchTextView.addTextChangedListener(this);
        return searchView;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Clearing the field keeps the last results; only non-empty text starts a search.
        if(s.length() > 0){
            setSearchText(s.toString());
        }
    }

    public void setOnSearchListener(OnSearchListener onSearchListener) {
        this.onSearchListener = onSearchListener;
    }

    public interface OnSearchListener{
        void onSearched(String text, int results);
    }

    /**
     * Lists only pages with matches: grid position n maps to the n-th smallest page index among
     * the keys of items.
     */
    protected class SearchAdapter extends ThumbnailsAdapter {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater li = (LayoutInflater) getActivity().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (convertView == null) {
                convertView = li.inflate(R.layout.search_icon, null);
            }

            // Example: matches on zero-based pages 2 and 7 give index 7 for position 1, which is
            // shown as page 8.
            final int index = items.keyAt(position);

            ImageView thumbNail = (ImageView) convertView.findViewById(R.id.ticon_image);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onThumbnailClick(index);
                }
            });

            // The inherited mUrl field itself is rewritten, so the file scheme is added once and
            // later calls find it absolute.
            if (!Uri.parse(mUrl).isAbsolute())
                mUrl = "file://" + mUrl;

            // The thumbnail loads through Pablo with the document's pass bytes; for a null page
            // the image view is left as it is.
            byte[] passBytes = CryptUtils.getDocumentPassBytes(getActivity(), mDocument);
            DocumentPage page = mDocument.getPage(index);
            if(page != null){
                Pablo.with(getActivity(), passBytes).load(mUrl + "/" + page.getThumbnailUri()).into(thumbNail);
            }
            TextView seitennummerTextView = (TextView) convertView.findViewById(R.id.tSeitenNummer);
            seitennummerTextView.setText(""+ (index + 1));

            LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.tText);
            // Rows of a recycled cell are removed first, so each cell holds exactly MAX_LINES
            // rows.
            ll.removeAllViews();
            for(int i = 0; i < MAX_LINES; i++){
                TextView tv = new TextView(getActivity());
                tv.setEllipsize(TextUtils.TruncateAt.END);
                tv.setTextColor(Color.GRAY);
                tv.setSingleLine();
                String text = "";
                // Pages with fewer snippets get empty rows; snippets are HTML, so the highlight
                // tags render as bold colored text.
                if(i < items.get(index).size()){
                    text = items.get(index).get(i);
                }
                tv.setText(Html.fromHtml(text));
                ll.addView(tv);
            }

            return convertView;
        }

        @Override
        public Object getItem(int position) {
            // Positions outside the current map return null, since the map is swapped after each
            // search.
            if(items == null || position >= items.size() || position < 0){
                return null;
            }
            return items.get(items.keyAt(position));
        }

        @Override
        public int getCount() {
            // Capped at the page count, so a map with more keys than pages gives no extra cells.
            return (items != null && mDocument != null) ? Math.min(items.size(), mDocument.getPageCount()) : 0;
        }
    }
}
