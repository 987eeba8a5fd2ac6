package com.mivilia.hgr.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout whose height always equals its width.
 */
public class SquareFrame extends FrameLayout {

    public SquareFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width's spec stands for the height too, so children are laid out in the square.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
