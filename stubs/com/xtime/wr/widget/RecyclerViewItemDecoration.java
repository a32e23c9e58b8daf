// Stand-in for the app's in-house com.xtime.wr module (not published): horizontal divider lines
// in a default grey between the rows of a vertical RecyclerView.
package com.xtime.wr.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class RecyclerViewItemDecoration extends RecyclerView.ItemDecoration {
    private static final int DEFAULT_COLOR = 0xFFE0E0E0;

    private final int mSize;
    private final Paint mPaint = new Paint();

    private RecyclerViewItemDecoration(int size, int color) {
        mSize = size;
        mPaint.setColor(color);
    }

    /** A 1 px grey divider. */
    public static RecyclerView.ItemDecoration instanceForDefault() {
        return new RecyclerViewItemDecoration(1, DEFAULT_COLOR);
    }

    /** A grey divider of {@code size} px. */
    public static RecyclerView.ItemDecoration instanceForDividerSizeWidthDefaultColor(int size) {
        return new RecyclerViewItemDecoration(size, DEFAULT_COLOR);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, mSize);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int top = child.getBottom() + Math.round(child.getTranslationY());
            c.drawRect(left, top, right, top + mSize, mPaint);
        }
    }
}
