// Stand-in for Syehunter's RecyclerViewManager library (not served): a builder that wires an
// adapter, a layout manager, a refresh mode and the listeners into a RefreshRecyclerView.
package space.sye.z.library.manager;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import space.sye.z.library.RefreshRecyclerView;
import space.sye.z.library.adapter.RefreshRecyclerViewAdapter;
import space.sye.z.library.listener.OnBothRefreshListener;

public class RecyclerViewManager {
    private final RecyclerView.Adapter mAdapter;
    private final RecyclerView.LayoutManager mLayoutManager;
    private RecyclerMode mMode = RecyclerMode.NONE;
    private OnBothRefreshListener mRefreshListener;
    private RefreshRecyclerViewAdapter.OnItemClickListener mItemClickListener;

    private RecyclerViewManager(RecyclerView.Adapter adapter, RecyclerView.LayoutManager layoutManager) {
        mAdapter = adapter;
        mLayoutManager = layoutManager;
    }

    public static RecyclerViewManager with(RecyclerView.Adapter adapter, RecyclerView.LayoutManager layoutManager) {
        return new RecyclerViewManager(adapter, layoutManager);
    }

    public RecyclerViewManager setMode(RecyclerMode mode) {
        mMode = mode;
        return this;
    }

    public RecyclerViewManager setOnBothRefreshListener(OnBothRefreshListener listener) {
        mRefreshListener = listener;
        return this;
    }

    public RecyclerViewManager setOnItemClickListener(RefreshRecyclerViewAdapter.OnItemClickListener listener) {
        mItemClickListener = listener;
        return this;
    }

    public void into(RefreshRecyclerView view, Context context) {
        view.real().setLayoutManager(mLayoutManager);
        view.real().setAdapter(new RefreshRecyclerViewAdapter(mAdapter, mItemClickListener));
        view.setOnBothRefreshListener(mRefreshListener);
        view.setMode(mMode);
    }
}
