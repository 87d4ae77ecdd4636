/*
 * Shows a document's pages as a grid of thumbnails, two pages per row, inside an overlay.
 * setDocument supplies the document and sizes the marker flags, and onActivityCreated derives the
 * base URL only if a document is set by then. ThumbnailsAdapter builds each row from that URL and
 * loads every image through Pablo with the document's pass bytes and a width transformation fitted
 * to half a row. Tapping a thumbnail sends its page index to the registered listener and then
 * calls onBackPressed on the activity.
 */
package net.cynelin.pagetoflip;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Pablo;
import com.squareup.picasso.Transformation;

import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.crypt.CryptUtils;
import net.cynelin.pagetoflip.layout.FixWidthTransformation;
import net.cynelin.pagetoflip.menu.OverlayContentFragment;

public class ThumbnailsFragment extends OverlayContentFragment
{

    public interface OnThumbnailClickListener
    {
        public void onThumbnailClick(int page);
    }

    protected Document mDocument;
    protected String mUrl;
    protected GridView mGrid;
    /**
     * A true entry shows that page's marker; the array starts empty, so every marker stays hidden
     * until setDocument gives it one slot per page.
     */
    protected boolean[] mSelected = new boolean[0];
    private OnThumbnailClickListener mListener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The base URI is fetched once here; every thumbnail URL in the adapter is built by
        // appending a page's thumbnail path to it.
        if (mDocument != null)
            mUrl = this.mDocument.getBaseUri(getActivity());

        initAdapter();
    }

    protected void initAdapter()
    {
        mGrid = (GridView) getView().findViewById(R.id.grid);
        if (mGrid != null) {
            mGrid.setAdapter(new ThumbnailsAdapter());
        }
    }

    /**
     * Row p shows page indexes 2p-1 and 2p, so row 0 has only index 0 on the right. For 5 pages,
     * getCount gives 5/2+1 = 3 rows: (-,0), (1,2), (3,4); for 4 pages also 3 rows: (-,0), (1,2),
     * (3,-).
     */
    protected class ThumbnailsAdapter extends BaseAdapter
    {
        /**
         * Created lazily by loadBitmap from the first measured row width, then shared by all rows.
         */
        Transformation transformation;

        private void initView(View convertView, int position) {
            if (!(mUrl.startsWith("http://") || mUrl.startsWith("file://")))
                mUrl = "file://" + mUrl;

            final int left_page_index = position * 2 - 1;
            final int right_page_index = left_page_index + 1;

            ViewHolder holder = (ViewHolder) convertView.getTag();

            initPage(left_page_index, convertView, holder.left, holder.page_left, holder.thumb_left, holder.marker_left);
            initPage(right_page_index, convertView, holder.right, holder.page_right, holder.thumb_right, holder.marker_right);
        }

        private void initPage(final int index, final View baseContainer, View container, TextView indexTextView, final ImageView thumbnail, ImageView marker) {
            // Out-of-range halves, such as index -1 on the first row or the index past the end
            // after an even page count, keep their space but are hidden.
            if (index < 0 || index >= mDocument.getPageCount())
            {
                container.setVisibility(View.INVISIBLE);
            }
            else
            {
                container.setVisibility(View.VISIBLE);
                // Clears any image left from a recycled row so it isn't shown while the new load
                // runs.
                thumbnail.setImageDrawable(null);
                thumbnail.setContentDescription("Page: " + (index+1));
                thumbnail.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onThumbnailClick(index);
                    }
                });
                // Page numbers are shown 1-based, e.g. index 0 is shown as "1".
                indexTextView.setText("" + (index+1));
                marker.setVisibility(getVisibilityOf(index));

                String url = mUrl + "/" + mDocument.getPage(index).getThumbnailUri();
                loadBitmap(baseContainer, thumbnail, url);
            }
        }

        /**
         * If the row has no width yet, a one-shot pre-draw listener retries after layout. It
         * removes itself first so it fires once, and returns true so the draw goes on. Each
         * thumbnail gets half the row width because a row holds two pages.
         */
        private void loadBitmap(final View baseContainer, final ImageView thumbnail, final String url) {
            if (transformation == null) {
                if (baseContainer.getWidth() > 0) {
                    int width = baseContainer.getWidth() / 2;
                    transformation = new FixWidthTransformation(width);
                } else {
                    baseContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
                    {
                        @Override
                        public boolean onPreDraw()
                        {
                            baseContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                            loadBitmap(baseContainer, thumbnail, url);
                            return true;
                        }
                    });
                }
            }
            // On the deferred path transformation is still null, so this load is skipped and the
            // pre-draw retry performs it.
            if (transformation != null && url != null && thumbnail != null) {
                byte[] passBytes = CryptUtils.getDocumentPassBytes(getActivity(), mDocument);
                Pablo.with(getActivity(), passBytes).load(url).transform(transformation).into(thumbnail);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Child views are looked up and cached in a ViewHolder tag only for newly inflated
            // rows; recycled rows reuse the tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.thumb_icon, parent, false);

                ViewHolder holder = new ViewHolder();

                holder.left = convertView.findViewById(R.id.left);
                holder.right = convertView.findViewById(R.id.right);

                holder.thumb_left = (ImageView) convertView.findViewById(R.id.ticon_imageLeft);
                holder.thumb_right = (ImageView) convertView.findViewById(R.id.ticon_imageRight);

                holder.page_left = (TextView) convertView.findViewById(R.id.tSeitenNummerLeft);
                holder.page_right = (TextView) convertView.findViewById(R.id.tSeitenNummerRight);

                holder.marker_left = (ImageView) convertView.findViewById(R.id.ticon_markerLeft);
                holder.marker_right = (ImageView) convertView.findViewById(R.id.ticon_markerRight);

                convertView.setTag(holder);
            }
            initView(convertView, position);

            return convertView;
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports the same id, 0.
            return 0;
        }

        @Override
        public Object getItem(int position)
        {
            return mDocument == null ? null : mDocument.getPage(position);
        }

        @Override
        public int getCount()
        {

            return mDocument == null ? 0 : (mDocument.getPageCount() / 2) + 1;
        }

        private int getVisibilityOf(int index)
        {
            // Index -1, indexes past the array, and every index while the array is empty all give
            // INVISIBLE.
            return index >= 0 && index < mSelected.length && mSelected[index] ?
                    View.VISIBLE : View.INVISIBLE;
        }

        private class ViewHolder {
            public View left;
            public View right;
            public ImageView thumb_left;
            public ImageView thumb_right;
            public TextView page_left;
            public TextView page_right;
            public ImageView marker_left;
            public ImageView marker_right;
        }
    }


    protected void onThumbnailClick(int page)
    {
        // Without a listener a tap does nothing, including no back press.
        if (mListener != null) {
            mListener.onThumbnailClick(page);
            getActivity().onBackPressed();
        }
    }

    public void setOnThumbnailClickListener(OnThumbnailClickListener listener)
    {
        this.mListener = listener;
    }

    @Override
    protected View[] getButtons(Context context)
    {
        return new View[]{
        };
    }

    @Override
    protected View createContentView(Context context, ViewGroup container)
    {
        return LayoutInflater.from(context).inflate(
                R.layout.thumbnails, container, false);
    }

    public void setDocument(Document document) {
        mDocument = document;
        // Replaces the flags with a fresh all-false array of the page count, so existing markers
        // reset. The document must not be null here.
        mSelected = new boolean[mDocument.getPageCount()];
    }
}
