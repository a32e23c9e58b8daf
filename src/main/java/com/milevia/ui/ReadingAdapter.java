/*
 * Adapter for the shelf grid that holds its own copy of the book list and a separate map of
 * download progress keyed by book id. setDatas replaces the books and redraws. putState and
 * removeState only change the map, so the caller uses putState's result to decide whether to call
 * notifyDataSetChanged.
 */
package com.milevia.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.api.bb.XWorkFavBook;
import com.milevia.widget.XMViewUtil;
import com.wmxx.reads.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The shelf grid: each book's cover and name, an "update" badge when new chapters came in, and the
 * offline-cache progress while a download runs.
 */
public class ReadingAdapter extends BaseAdapter {

    /** A running download: done chapters of total are cached. */
    public static class State {
        public int done;
        public int total;

        public State() {
        }
    }

    private final Context mContext;
    /**
     * Refilled from each setDatas call, so later changes to the caller's list do not show until
     * the next call.
     */
    private final List<XWorkFavBook> mDatas = new ArrayList<>();
    private final Map<String, State> mStates = new HashMap<>();

    public ReadingAdapter(Context context) {
        mContext = context;
    }

    public void setDatas(List<XWorkFavBook> datas) {
        mDatas.clear();
        if (datas != null) {
            mDatas.addAll(datas);
        }
        notifyDataSetChanged();
    }

    /** True when the grid must redraw: a new download, or new progress. */
    public boolean putState(String bookId, State s) {
        State old = mStates.put(bookId, s);
        // Example: a stored 3 of 8 followed by another 3 of 8 returns false, while 4 of 8 returns
        // true.
        return old == null || old.done != s.done || old.total != s.total;
    }

    public State removeState(String bookId) {
        return mStates.remove(bookId);
    }

    public XWorkFavBook getItemById(String bookId) {
        for (XWorkFavBook b : mDatas) {
            // Matches ignoring case and skips books without an id. Returns null when none match.
            if (b.getBookId() != null && b.getBookId().equalsIgnoreCase(bookId)) {
                return b;
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public XWorkFavBook getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        return position >= 0 && position < mDatas.size() ? mDatas.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused. Every field is set again below, so nothing from a previous
        // book stays visible.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.core_shelf_book_item, parent, false);
        }
        XWorkFavBook book = mDatas.get(position);
        XMViewUtil.setCoverData(convertView.findViewById(R.id.iv_core_cover), book.getCover());
        XMViewUtil.setText(convertView.findViewById(R.id.txt_core_name), book.getName());
        // Any non-zero new-chapter count shows the badge.
        convertView.findViewById(R.id.txt_core_update).setVisibility(book.getNewChapterCnt() != 0 ? View.VISIBLE : View.GONE);

        TextView txtProgress = convertView.findViewById(R.id.txt_core_progress);
        State s = mStates.get(book.getBookId());
        // Requiring total > 0 also keeps the percentage below from dividing by zero.
        if (s != null && s.total > 0) {
            txtProgress.setVisibility(View.VISIBLE);
            // Integer percentage, rounded down: 3 of 8 gives 300 / 8 = 37%.
            txtProgress.setText(100 * s.done / s.total + "%");
        } else {
            txtProgress.setVisibility(View.GONE);
        }
        return convertView;
    }
}
