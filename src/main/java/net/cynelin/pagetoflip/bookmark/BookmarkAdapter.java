/*
 * Lists bookmarks with their title, date, 1-based page and document title. Clicking a row runs an
 * OnDocumentOpenClickHandler built for that bookmark's document and page, given purchase and
 * download handlers for the same document. The adapter serves as its own DialogFragmentStarter and
 * ActivityProvider by passing both calls to the objects it was constructed with. changeItems swaps
 * in a new list and refreshes the views.
 */
package net.cynelin.pagetoflip.bookmark;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.R;
import net.cynelin.pagetoflip.clickhandlers.DialogFragmentStarter;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentDownloadClickHandler;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentOpenClickHandler;
import net.cynelin.pagetoflip.clickhandlers.OnDocumentPurchaseClickHandler;

public class BookmarkAdapter extends BaseAdapter implements DialogFragmentStarter, ActivityProvider {
    private final Context mContext;
    private BookmarkList mBookmarks;
    protected final ActivityProvider mActivityProvider;
    protected final DialogFragmentStarter mDialogFragmentStarter;

    public BookmarkAdapter(Context context, ActivityProvider activityProvider, DialogFragmentStarter dialogFragmentStarter) {
        this.mContext = context;
        this.mActivityProvider = activityProvider;
        this.mDialogFragmentStarter = dialogFragmentStarter;
    }

    @Override
    public int getCount() {
        // Before the first changeItems there is no list, so the adapter is empty.
        return mBookmarks != null ? mBookmarks.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Expects a list to be set; positions only come from within getCount.
        return mBookmarks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled rows are reused, but their child views are looked up again on every bind.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.bookmark_list_item, parent, false);
        }

        TextView title = (TextView) convertView.findViewById(R.id.title);
        TextView date = (TextView) convertView.findViewById(R.id.date);
        TextView page = (TextView) convertView.findViewById(R.id.page);
        TextView documentTitle = (TextView) convertView.findViewById(R.id.document_title);

        Bookmark bookmark = mBookmarks.get(position);
        title.setText(bookmark.title);
        date.setText(bookmark.date.toString());
        // Stored page numbers are zero-based; the +1 shows them 1-based.
        page.setText("" + (bookmark.pageNumber + 1));
        documentTitle.setText(bookmark.document.getTitle());

        // New handlers are made on every bind so a recycled row's click acts on the bookmark now
        // shown in it.
        OnDocumentPurchaseClickHandler purchaseClickHandler =
                new OnDocumentPurchaseClickHandler(mContext, this, bookmark.document);
        OnDocumentDownloadClickHandler downloadClickHandler =
                new OnDocumentDownloadClickHandler(mContext, this, bookmark.document);
        OnDocumentOpenClickHandler documentOpenClickHandler = new OnDocumentOpenClickHandler(mContext,
                bookmark.document, this, purchaseClickHandler, downloadClickHandler, this, bookmark.pageNumber);

        convertView.setOnClickListener(documentOpenClickHandler);

        return convertView;
    }

    public void changeItems(BookmarkList bookmarks) {
        mBookmarks = bookmarks;
        notifyDataSetChanged();
    }


    @Override
    public void showDialogFragment(DialogFragment dialogFragment, String tag) {
        mDialogFragmentStarter.showDialogFragment(dialogFragment, tag);
    }

    @Override
    public FragmentActivity getActivity() {
        return mActivityProvider.getActivity();
    }
}
