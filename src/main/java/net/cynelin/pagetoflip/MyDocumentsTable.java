package net.cynelin.pagetoflip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * The My documents table: a header and the rows' list (R.id.list). The header's views with a tag
 * sort by the column the tag names; the first tap sorts ascending, the next on the same column
 * descending. The table starts sorted by its first column, ascending.
 */
public class MyDocumentsTable extends LinearLayout implements View.OnClickListener {

    public interface OnSortOrderChangeListener {
        void onSortOrderChange(String column, String order);
    }

    private ListView mList;
    private View mSortColumn;
    private boolean mAscending = true;
    private OnSortOrderChangeListener mListener;

    public MyDocumentsTable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mList = (ListView) findViewById(R.id.list);
        setSortListeners(this);
    }

    private void setSortListeners(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getTag() instanceof String) {
                child.setOnClickListener(this);
                if (mSortColumn == null) {
                    mSortColumn = child;
                    child.setSelected(true);
                }
            } else if (child instanceof ViewGroup && child != mList) {
                setSortListeners((ViewGroup) child);
            }
        }
    }

    public void setAdapter(ListAdapter adapter) {
        mList.setAdapter(adapter);
    }

    public void setOnSortOrderChangeListener(OnSortOrderChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        mAscending = v != mSortColumn || !mAscending;
        mSortColumn.setSelected(false);
        mSortColumn = v;
        v.setSelected(true);
        if (mListener != null) {
            mListener.onSortOrderChange((String) v.getTag(), mAscending ? "ASC" : "DESC");
        }
    }
}
