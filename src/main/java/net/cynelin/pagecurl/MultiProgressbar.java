package net.cynelin.pagecurl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

/**
 * A progress bar shown while bitmaps of the pages on screen load. Loads are added and removed from
 * any thread; once none is left for the current pages, it hides and tells its listener.
 */
public class MultiProgressbar extends ProgressBar {
    private final List<MultiProgressbarId> mProgress = new ArrayList<>();
    private int[] mCurrentPages;
    private OnProgressFinishedListener mListener;
    private final Runnable mUpdate = new Runnable() {
        @Override
        public void run() {
            boolean loading = isLoading();
            setVisibility(loading ? VISIBLE : GONE);
            if (!loading && mListener != null) {
                mListener.onProgressFinished();
            }
        }
    };

    public MultiProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addProgress(MultiProgressbarId id) {
        synchronized (mProgress) {
            mProgress.add(id);
        }
        update();
    }

    public void removeProgress(MultiProgressbarId id) {
        synchronized (mProgress) {
            mProgress.remove(id);
        }
        update();
    }

    /**
     * The images on screen now; until they are set, the bar counts as loading.
     */
    public void setCurrentpageNumbers(int[] pageNumbers) {
        mCurrentPages = pageNumbers;
        update();
    }

    public void setListener(OnProgressFinishedListener listener) {
        mListener = listener;
    }

    // The bar and the listener change on the UI thread, once for several calls in a row.
    private void update() {
        removeCallbacks(mUpdate);
        post(mUpdate);
    }

    private boolean isLoading() {
        int[] pages = mCurrentPages;
        if (pages == null) {
            return true;
        }
        synchronized (mProgress) {
            for (MultiProgressbarId id : mProgress) {
                for (int page : pages) {
                    if (id.pageNumber == page) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
