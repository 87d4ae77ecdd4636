/*
 * Holds one int and shows it in the number TextView that init inflates; the add and remove buttons
 * step it by one, and each accepted step is reported to the listener with the new and the old
 * value. Until setMinMaxValue runs, the limits are the whole int range. A value given to setNumber
 * before init is kept and shown once init has run.
 */
package net.cynelin.pagetoflip.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.cynelin.pagetoflip.R;

/**
 * A number between a minimum and a maximum with buttons to step it down and up. init() must run
 * once before use; setNumber does not report to the listener, the buttons do.
 */
public class NumberChanger extends LinearLayout implements View.OnClickListener {

    public interface OnNumberChangeListener {
        public void onNumberChange(int newValue, int oldValue);
    }

    private TextView mNumberView;
    private View mAdd, mRemove;
    private int mNumber;
    /**
     * Both limits are inclusive, so a step that lands exactly on mMin or mMax is accepted.
     */
    private int mMin = Integer.MIN_VALUE, mMax = Integer.MAX_VALUE;
    private OnNumberChangeListener mListener;

    public NumberChanger(Context context) {
        super(context);
    }

    public NumberChanger(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.number_changer, this, true);
        mNumberView = (TextView) findViewById(R.id.number);
        mAdd = findViewById(R.id.add);
        mRemove = findViewById(R.id.remove);
        mAdd.setOnClickListener(this);
        mRemove.setOnClickListener(this);
        // Before init, setNumber only stored the value because mNumberView was still null, so the
        // text is written here.
        setNumber(mNumber);
    }

    public void setNumber(int number) {
        mNumber = number;
        if (mNumberView != null) {
            mNumberView.setText(String.valueOf(number));
        }
    }

    public int getNumber() {
        return mNumber;
    }

    public void setMinMaxValue(int min, int max) {
        // The current number is not clamped into the new range; only later button steps are
        // checked against it.
        mMin = min;
        mMax = max;
    }

    public void setOnNumberChangeListener(OnNumberChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Any view other than mAdd counts as remove, since only the two buttons are given this
        // listener.
        int newValue = v == mAdd ? mNumber + 1 : mNumber - 1;
        // A step past either limit is ignored.
        if (newValue < mMin || newValue > mMax) {
            return;
        }
        // Example: at 5 with a maximum of 5, add gives 6 and is ignored; remove gives 4 and the
        // listener gets (4, 5).
        int oldValue = mNumber;
        setNumber(newValue);
        if (mListener != null) {
            mListener.onNumberChange(newValue, oldValue);
        }
    }
}
