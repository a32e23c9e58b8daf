/*
 * Reading history list that merges novel and tale read records, newest first. In onCreateView the
 * view is built, the fragment registers on HermesEventBus and the items load; onDestroyView
 * unregisters to match. Subclasses change what is listed and when by overriding loadItems,
 * isReloadMessage and onItemClicked, and they share mItems, mAdapter and mEmptyView with this
 * class.
 */
package com.milevia.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.api.bb.IReaded;
import com.api.bb.XNovelReadRecord;
import com.ft.core.XMessage;
import com.milevia.bean.BBTaleRecord;
import com.milevia.bean.INodeableRead;
import com.wmxx.reads.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import xiaofei.library.hermeseventbus.HermesEventBus;

/**
 * 阅读历史：小说阅读记录与美文阅读记录，最近的在前；273/274 消息时刷新
 */
public class XHistoryFragment extends BaseFragment {

    /**
     * The adapter's backing list. The list updates by changing this and then calling
     * notifyDataSetChanged.
     */
    protected final List<Object> mItems = new ArrayList<Object>();
    protected ArrayAdapter<Object> mAdapter;
    protected View mEmptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.xw_simple_list_fragment, container, false);
        mEmptyView = v.findViewById(R.id.txt_empty);
        ListView listView = v.findViewById(R.id.list);
        mAdapter = new ArrayAdapter<Object>(getContext(), android.R.layout.simple_list_item_1, mItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                Object item = getItem(position);
                // Items that are not XNovelReadRecord are cast to INodeableRead, so every loaded
                // item must be one of the two.
                tv.setText(item instanceof XNovelReadRecord ? ((XNovelReadRecord) item).name : ((INodeableRead) item).getTitle());
                return tv;
            }
        };
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemClicked(mItems.get(position));
            }
        });
        // Registration comes after the adapter and empty view exist, because a message triggers
        // reload, which uses both.
        HermesEventBus.getDefault().register(this);
        reload();
        return v;
    }

    @Override
    public void onDestroyView() {
        HermesEventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleMessage(XMessage msg) {
        // Messages that do not match are ignored.
        if (isReloadMessage(msg.what)) {
            reload();
        }
    }

    protected boolean isReloadMessage(int what) {
        return what == 273 || what == 274;
    }

    /**
     * Both record tables are read in full and merged before sorting.
     */
    protected List<?> loadItems() throws Exception {
        List<IReaded> list = new ArrayList<IReaded>();
        list.addAll(XApp.getInstance().getDBHelper().getDao(XNovelReadRecord.class).queryForAll());
        list.addAll(XApp.getInstance().getDBHelper().getDao(BBTaleRecord.class).queryForAll());
        Collections.sort(list, new Comparator<IReaded>() {
            @Override
            public int compare(IReaded a, IReaded b) {
                // The arguments are swapped to sort in descending order: read times 200 and 100
                // put 200 first. Long.compare avoids the overflow a subtraction could hit.
                return Long.compare(b.getReadTime(), a.getReadTime());
            }
        });
        return list;
    }

    protected void onItemClicked(Object item) {
        if (item instanceof XNovelReadRecord) {
            startActivity(XWNovelDetailActivity.Instance(getContext(), (XNovelReadRecord) item));
        } else {
            // Any item that is not a novel record is treated as a BBTaleRecord.
            startActivity(XWWorksReadActivity.Instance(getContext(), (BBTaleRecord) item));
        }
    }

    private void reload() {
        // Cleared first, so a failed load leaves an empty list and the empty text rather than
        // stale rows.
        mItems.clear();
        try {
            mItems.addAll(loadItems());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mAdapter.notifyDataSetChanged();
        mEmptyView.setVisibility(mItems.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
