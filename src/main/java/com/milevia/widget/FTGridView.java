package com.milevia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A grid that is as tall as all its rows, so it can sit inside a scrolling parent.
 */
public class FTGridView extends GridView {
    public FTGridView(Context context) {
        super(context);
    }

    public FTGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FTGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
