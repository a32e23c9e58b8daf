/*
 * Drives the swipe-back gesture through a ViewDragHelper that tracks only the left edge: an edge
 * drag captures the topmost child, clamps it between 0 and the width, and on release settles it
 * off to the right or back to 0 while computeScroll keeps the animation going. The listener hears
 * when a drag starts and once when the child reaches the right edge, and it can veto gestures
 * through isIntercepted.
 */
package com.milevia.xw.ui.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds a screen's content and lets a swipe from the left edge drag it to the right. Released past
 * a third of the width (or flung right) it slides out and the listener's slidOut() runs; otherwise
 * it settles back.
 */
public class SlidingBackLayout extends FrameLayout {

    public interface SlidingListener {
        void startSlide();

        void slidOut();

        /** True blocks the gesture. */
        boolean isIntercepted();
    }

    private final ViewDragHelper mDragHelper;
    private SlidingListener mListener;
    /**
     * Set on release when the child is heading out; while true, touches bypass the drag helper.
     */
    private boolean mSlidingOut = false;
    /**
     * Makes sure slidOut() runs at most once, even though position callbacks keep arriving.
     */
    private boolean mSlidOut = false;

    public SlidingBackLayout(Context context) {
        this(context, null);
    }

    public SlidingBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDragHelper = ViewDragHelper.create(this, new DragCallback());
        mDragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
    }

    public void setSlidingListener(SlidingListener listener) {
        mListener = listener;
    }

    private boolean isBlocked() {
        return mSlidingOut || (mListener != null && mListener.isIntercepted());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isBlocked()) {
            return false;
        }
        // Returns false while blocked so the children keep the touch stream.
        return mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isBlocked()) {
            return super.onTouchEvent(ev);
        }
        mDragHelper.processTouchEvent(ev);
        // Returning true keeps the rest of the gesture coming here so the helper can follow the
        // drag.
        return true;
    }

    @Override
    public void computeScroll() {
        // Each frame advances the settle started in onViewReleased and asks for another frame
        // until it is done.
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only a drag that starts at the left edge moves the content.
            return false;
        }

        @Override
        public void onEdgeDragStarted(int edgeFlags, int pointerId) {
            if (getChildCount() > 0) {
                // Captures the last child, the one drawn on top; with no children the edge drag is
                // ignored.
                mDragHelper.captureChildView(getChildAt(getChildCount() - 1), pointerId);
            }
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            if (mListener != null) {
                mListener.startSlide();
            }
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return getWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Keeps the content between its resting place and fully off screen to the right.
            return Math.max(0, Math.min(left, getWidth()));
        }

        @Override
        public void onViewReleased(View child, float xvel, float yvel) {
            // Either a rightward fling faster than the helper's minimum velocity or a drop past a
            // third of the width: with a width of 900, a release at left 350 slides out and one at
            // 250 settles back.
            mSlidingOut = xvel > mDragHelper.getMinVelocity() || child.getLeft() > getWidth() / 3;
            mDragHelper.settleCapturedViewAt(mSlidingOut ? getWidth() : 0, child.getTop());
            invalidate();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // Fires only for an outgoing settle that has reached the full width, and only the
            // first time.
            if (mSlidingOut && !mSlidOut && left >= getWidth() && mListener != null) {
                mSlidOut = true;
                mListener.slidOut();
            }
        }
    }
}
