/*
 * Draws a row of page dots with one highlighted: setNumberOfDots builds the dots and move shifts
 * the highlight, tracking the current dot in mIndex. Child positions double as dot indexes, so
 * move depends on the children being exactly the dots added here.
 */
package com.mivilia.hgr.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mivilia.hgr.R;

public class Dots extends LinearLayout {
    private int mNumberOfDots;
    private final static int MARGIN_IN_DP = 10;
    private int mIndex;

    public Dots(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        mIndex = 0;
    }

    public void setNumberOfDots(int numberOfDots) {
        mNumberOfDots = numberOfDots;
        initView();
    }

    /**
     * Converts the 10 dp gap to pixels for the current density (20 px at density 2) and applies it
     * before every dot but the first. Views are only added here, so any children already present
     * stay.
     */
    private void initView() {
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        float marginPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MARGIN_IN_DP, getResources().getDisplayMetrics());
        lp.setMargins((int)marginPx, 0, 0, 0);
        if(mNumberOfDots != 0) {
            ImageView first = new ImageView(getContext());
            first.setImageResource(R.drawable.dot_highlighted);
            addView(first);

            for (int i = 1; i < mNumberOfDots ; i++) {
                ImageView imageView = new ImageView(getContext());
                imageView.setImageResource(R.drawable.dot);
                addView(imageView, lp);
            }
        }
    }

    public void move(int index) {
        // Indexes outside the built dots are ignored and leave the highlight where it was.
        if (index >= 0 && index < mNumberOfDots) {
            ((ImageView)getChildAt(mIndex)).setImageResource(R.drawable.dot);
            ((ImageView)getChildAt(index)).setImageResource(R.drawable.dot_highlighted);
            mIndex = index;
            invalidate();
            requestLayout();
        }
    }
}
