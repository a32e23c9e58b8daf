// Stand-in for Syehunter's RecyclerViewManager library (jitpack only, not served): a RecyclerView
// inside a SwipeRefreshLayout. Pull-down (modes TOP, BOTH) calls onPullDown with the spinner
// showing; when the last row comes into view (modes BOTH, BOTTOM) onLoadMore is called, once
// until onRefreshCompleted.
package space.sye.z.library;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import space.sye.z.library.listener.OnBothRefreshListener;
import space.sye.z.library.manager.RecyclerMode;

public class RefreshRecyclerView extends SwipeRefreshLayout {
    private final RecyclerView mRecyclerView;
    private RecyclerMode mMode = RecyclerMode.NONE;
    private OnBothRefreshListener mListener;
    private boolean mLoadingMore;

    public RefreshRecyclerView(Context context) {
        this(context, null);
    }

    public RefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRecyclerView = new RecyclerView(context);
        addView(mRecyclerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setEnabled(false);
        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mListener != null) {
                    mListener.onPullDown();
                } else {
                    setRefreshing(false);
                }
            }
        });
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Also called after each layout, so a page that fits the screen counts as shown.
                maybeLoadMore();
            }
        });
    }

    /** The list itself. */
    public RecyclerView real() {
        return mRecyclerView;
    }

    public void setOnBothRefreshListener(OnBothRefreshListener listener) {
        mListener = listener;
    }

    /** Switches the gestures on or off; the listener stays. */
    public void setMode(RecyclerMode mode) {
        mMode = mode;
        setEnabled(mode == RecyclerMode.TOP || mode == RecyclerMode.BOTH);
    }

    /** Ends a pull-down or load-more; harmless when none is running. */
    public void onRefreshCompleted() {
        setRefreshing(false);
        mLoadingMore = false;
    }

    private void maybeLoadMore() {
        if (mListener == null || mLoadingMore || isRefreshing()
                || (mMode != RecyclerMode.BOTH && mMode != RecyclerMode.BOTTOM)) {
            return;
        }
        RecyclerView.LayoutManager lm = mRecyclerView.getLayoutManager();
        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        if (lm == null || adapter == null || lm.getChildCount() == 0) {
            return;
        }
        View last = lm.getChildAt(lm.getChildCount() - 1);
        if (lm.getPosition(last) == adapter.getItemCount() - 1) {
            mLoadingMore = true;
            final OnBothRefreshListener listener = mListener;
            // Posted: the app's listener changes the adapter, which RecyclerView refuses mid-scroll.
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoadMore();
                }
            });
        }
    }
}
