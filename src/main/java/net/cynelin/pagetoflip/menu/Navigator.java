/*
 * Inflates page_navigator and sends clicks on its four arrows to the OnPageChangeClickListener as
 * first, left, right and last. Touches on the pages come in through onTouch and go to a gesture
 * detector, which toggles the bar on a single tap. A page chosen on the page number controller
 * reaches the same listener by its page id. The listener is called without a null check, so it
 * must be set before any arrow click or page choice.
 */
package net.cynelin.pagetoflip.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import net.cynelin.pagecurl.OnPageChangeClickListener;
import net.cynelin.pagetoflip.R;

/**
 * The reader's bar with first, previous, next and last. It sees every touch on the pages: a tap
 * shows or hides it. An optional page number controller may pick a page by its id.
 */
public class Navigator extends LinearLayout implements View.OnClickListener, View.OnTouchListener {
    private final GestureDetector mTapDetector;
    private OnPageChangeClickListener mOnPageChangeClickListener;

    public Navigator(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.page_navigator, this, true);
        // All four arrows share this listener; onClick tells them apart by view id.
        for (int id : new int[]{R.id.first_arrow, R.id.left_arrow, R.id.right_arrow, R.id.last_arrow}) {
            findViewById(id).setOnClickListener(this);
        }
        // The detector keeps state from one event to the next, so it needs every event of a
        // gesture to recognise a tap.
        mTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // VISIBLE becomes GONE, and any other state, INVISIBLE included, becomes VISIBLE.
                setVisibility(getVisibility() == VISIBLE ? GONE : VISIBLE);
                return true;
            }
        });
    }

    public void setOnPageChangeClickListener(OnPageChangeClickListener onPageChangeClickListener) {
        mOnPageChangeClickListener = onPageChangeClickListener;
    }

    /**
     * Null when the app has none.
     */
    public void setPageNumberController(PageNumberController pageNumberController) {
        if (pageNumberController != null) {
            // The callback reads mOnPageChangeClickListener only when a page is chosen, so a
            // listener set after this call is still the one that is used.
            pageNumberController.setOnPageNumberSelectionChangeListener(new PageNumberController.OnPageNumberSelectionChangeListener() {
                @Override
                public void onPageNumberSelectionChange(long pageId) {
                    mOnPageChangeClickListener.onPageIdClicked(pageId);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks from views with any other id are ignored.
        switch (v.getId()) {
            case R.id.first_arrow:
                mOnPageChangeClickListener.onFirstClick();
                break;
            case R.id.left_arrow:
                mOnPageChangeClickListener.onLeftClick();
                break;
            case R.id.right_arrow:
                mOnPageChangeClickListener.onRightClick();
                break;
            case R.id.last_arrow:
                mOnPageChangeClickListener.onLastClick();
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mTapDetector.onTouchEvent(event);
        // Returning false leaves the touch unconsumed, so the page view still handles it; the
        // detector only watches.
        return false;
    }

    /**
     * Lets the user pick a page; the navigator turns to it.
     */
    public interface PageNumberController {
        void setOnPageNumberSelectionChangeListener(OnPageNumberSelectionChangeListener onPageNumberSelectionChangeListener);

        interface OnPageNumberSelectionChangeListener {
            void onPageNumberSelectionChange(long pageId);
        }
    }
}
