// Stand-in for Alibaba vlayout (not served): shows its sub-adapters' rows one after another in
// one RecyclerView. View types pass through unchanged (the app uses hasConsistItemType = true),
// so RecycledViewPool limits set per raw type apply.
package com.alibaba.android.vlayout;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class DelegateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public abstract static class Adapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
        public abstract LayoutHelper onCreateLayoutHelper();

        /** Called after onBindViewHolder with the row's position in the whole DelegateAdapter. */
        protected void onBindViewHolderWithOffset(VH holder, int position, int offsetTotal) {
        }
    }

    private final List<Adapter> mAdapters = new ArrayList<>();
    /** The sub-adapter that last answered each view type, to create its holders. */
    private final SparseArray<Adapter> mTypeOwners = new SparseArray<>();
    /**
     * Each sub-adapter change refreshes every row in this stub, unlike vlayout, which forwards the
     * changed range shifted by that sub-adapter's start position.
     */
    private final RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            notifyDataSetChanged();
        }
    };

    /**
     * Both arguments are ignored in this stub, while vlayout gives each sub-adapter's LayoutHelper
     * to the layout manager and remaps view types when hasConsistItemType is false; here types
     * always pass through unchanged.
     */
    public DelegateAdapter(VirtualLayoutManager layoutManager, boolean hasConsistItemType) {
    }

    /** Replaces the sub-adapters and refreshes every row. */
    public void setAdapters(List<Adapter> adapters) {
        for (Adapter a : mAdapters) {
            a.unregisterAdapterDataObserver(mObserver);
        }
        mAdapters.clear();
        mTypeOwners.clear();
        if (adapters != null) {
            for (Adapter a : adapters) {
                a.registerAdapterDataObserver(mObserver);
                mAdapters.add(a);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Adapter a : mAdapters) {
            count += a.getItemCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int local = position;
        for (Adapter a : mAdapters) {
            if (local < a.getItemCount()) {
                int type = a.getItemViewType(local);
                mTypeOwners.put(type, a);
                return type;
            }
            local -= a.getItemCount();
        }
        return RecyclerView.INVALID_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Adapter owner = mTypeOwners.get(viewType);
        return owner == null ? null : owner.onCreateViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int local = position;
        for (Adapter a : mAdapters) {
            if (local < a.getItemCount()) {
                a.onBindViewHolder(holder, local);
                a.onBindViewHolderWithOffset(holder, local, position);
                return;
            }
            local -= a.getItemCount();
        }
    }
}
