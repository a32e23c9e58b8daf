/*
 * Shows a paged, pull-to-refresh list of novels read from a Bmob table whose name comes from the
 * fragment arguments, and opens a novel's detail screen on tap. The factory methods put the table
 * name and mode flags in the arguments and leave a filter map in AppParamUtils under a key built
 * from the fragment's hashCode, which onCreate pulls back on the same instance. loadData builds a
 * query from those arguments and filters, skipping mDataOffset rows and asking for 20. The
 * callback turns the JSON rows into BBNovel objects and passes them to handleData, or calls
 * showError when no array came back. Those two update mListItems, the shared offset and which of
 * the list, loading, empty and network-error views is visible, while the inner adapter and view
 * holder render mListItems directly.
 */
package com.milevia.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;

import com.api.bb.BBNovel;
import com.google.gson.Gson;
import com.milevia.reader.widget.EmptyViewLayout;
import com.milevia.reader.widget.LoadingLayout;
import com.milevia.reader.widget.NetworkErrorLayout;
import com.milevia.widget.XMViewUtil;
import com.umeng.analytics.MobclickAgent;
import com.wmxx.reads.R;
import com.xtime.wr.widget.RecyclerViewItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import lib.lhh.fiv.library.FrescoImageView;

import org.json.JSONArray;
import org.json.JSONObject;

import space.sye.z.library.RefreshRecyclerView;
import space.sye.z.library.adapter.RefreshRecyclerViewAdapter;
import space.sye.z.library.listener.OnBothRefreshListener;
import space.sye.z.library.manager.RecyclerMode;
import space.sye.z.library.manager.RecyclerViewManager;

public class XCommonListFragment extends BaseFragment {
    /**
     * View states passed to setState; NORMAL leaves every view as it is.
     */
    private static final int LOADING = 1;
    private static final int LOADING_COMPLETED = 2;
    private static final int LOADING_FAILED = 3;
    private static final int NORMAL = 4;

    //查询表名
    private String tableName = "";
    //查询方式，下拉刷新，还是上拉加载
    private RefreshType mRefreshType = RefreshType.LOAD_MORE;
    //查询offset
    private int mDataOffset = 0;
    RefreshRecyclerView recyclerView;
    protected Context context;
    private CommonNovelAdapter mAdapter;
    /**
     * Single list behind the adapter, the click handler and the view-state checks; created in
     * onCreate, so it outlives view recreation.
     */
    private LinkedList<BBNovel> mListItems;
    private EmptyViewLayout mEmptyViewLayout;
    private LoadingLayout mLoadingLayout;
    private NetworkErrorLayout mNetworkErrLayout;
    /**
     * Filled once in onCreate from the map given to InstanceWithParams; each entry becomes an
     * equality condition on the query.
     */
    Map<String, Object> whereEqualParams = new HashMap<>();
    /**
     * Each entry becomes a contains condition on the query.
     */
    Map<String, String> whereContainsParams = new HashMap<>();
    /**
     * Set from the "isnew" argument on every loadData, or turned on when the order argument is
     * "order1"; the view holder reads it to decide whether to show the update date.
     */
    private boolean isNewestMode = false;
    private boolean isBLMode = false;

    public XCommonListFragment() {

    }

    /**
     * No filter map is stored, and the "isnew" argument is absent, so loadData reads it as false.
     */
    public static XCommonListFragment Instance(String tabTag, boolean isBL) {
        XCommonListFragment fragment = new XCommonListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("tabName", tabTag);
        bundle.putBoolean("isBLMode", isBL);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static XCommonListFragment InstanceWithParams(String tabTag, Map<String, Object> map, boolean isNew, boolean isBL) {
        XCommonListFragment fragment = new XCommonListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("tabName", tabTag);
        bundle.putBoolean("isnew", isNew);
        bundle.putBoolean("isBLMode", isBL);
        if (map != null) {
            // The map is not put in the Bundle; it is parked under a key carrying this instance's
            // hashCode, and onCreate looks it up with the same hashCode.
            AppParamUtils.put("XCommonListFragment:" + fragment.hashCode(), map);
        }
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Sets the skip for the next loadData; a later pull-down resets it to 0 regardless.
     */
    public void setDataOffset(int offset) {
        mDataOffset = offset;
    }

    public enum RefreshType {
        REFRESH,   //刷新
        LOAD_MORE, //加载更多
    }

    public String getResString(int stringId) {
        return XApp.getInstance().getResources().getString(stringId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        mListItems = new LinkedList<>();
        // When nothing is stored under this key, pull returns null and no equality filters are
        // added.
        Object params = AppParamUtils.pull("XCommonListFragment:" + this.hashCode());
        if (params != null) {
            whereEqualParams.putAll((Map<String, Object>) params);
        }
        // Same lookup for contains filters, under a separate key prefix.
        params = AppParamUtils.pull("XCommonListFragment_Contains:" + this.hashCode());
        if (params != null) {
            whereContainsParams.putAll((Map<String, String>) params);
        }
    }

    /**
     * Kept across view destruction so that coming back reuses the inflated view, adapter and
     * listeners instead of rebuilding them.
     */
    private View contentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.xw_common_xcommonlist_layout, container, false);
            recyclerView = contentView.findViewById(R.id.recyclerView);
            contentView.findViewById(R.id.ad_container).setVisibility(View.GONE);
            mAdapter = new CommonNovelAdapter();

            recyclerView.real().addItemDecoration(RecyclerViewItemDecoration.instanceForDividerSizeWidthDefaultColor(4));
            // BOTH enables pull-down and load-more; handleData and setState switch to TOP once no
            // further page is expected, which turns load-more off.
            RecyclerViewManager.with(mAdapter, new LinearLayoutManager(getContext()))
                    .setMode(RecyclerMode.BOTH).setOnBothRefreshListener(new OnBothRefreshListener() {
                @Override
                public void onPullDown() {
                    // 顶部刷新
                    mRefreshType = RefreshType.REFRESH;
                    // A pull-down restarts from the first row; handleData then clears the old rows
                    // before appending.
                    mDataOffset = 0;
                    loadData();
                }

                @Override
                public void onLoadMore() {
                    mRefreshType = RefreshType.LOAD_MORE;
                    // The offset is left as is, so the query skips the rows already shown.
                    loadData();
                }
            }).setOnItemClickListener(new RefreshRecyclerViewAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(RecyclerView.ViewHolder holder, int position) {

                    // The adapter position indexes mListItems directly, since the adapter draws
                    // that same list.
                    Object m = mListItems.get(position);

                    if (m instanceof BBNovel) {
                        BBNovel novel = (BBNovel) m;
                        startActivity(XWNovelDetailActivity.Instance(getActivity().getApplicationContext(), novel));
                    }
                }
            }).into(recyclerView, getContext());

            mEmptyViewLayout = contentView.findViewById(R.id.empty_view);
            mLoadingLayout = contentView.findViewById(R.id.pb_loading);
            mNetworkErrLayout = contentView.findViewById(R.id.networkTips);
            mNetworkErrLayout.setRefreshListener(new NetworkErrorLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    // This view is only shown when the list is empty, and showError has then set
                    // the offset to 0, so the retry starts from the first row.
                    mRefreshType = RefreshType.REFRESH;
                    loadData();
                }
            }); // 设置刷新监听
        } else {
            // A reused view may still be attached to its old parent; it is detached first because
            // ViewGroup refuses to add a child that already has a parent.
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) {
                parent.removeView(contentView);
            }
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Puts the views in the loading state before the query starts, so an empty list shows the
     * progress view instead of a blank list.
     */
    public void fetchData() {
        setState(LOADING);
        loadData();
    }

    /**
     * Walks every index and swaps it with a random index in the range 0 to size minus 1, seeded
     * from the current time; with size 3, index 0 might swap with 2, then 1 with 1 (skipped), then
     * 2 with 0.
     */
    private void rand(List<BBNovel> objs) {
        Random random = new Random(System.currentTimeMillis());
        int size = objs.size();
        for (int i = 0; i < objs.size(); i++) {
            int swapIndex = random.nextInt(size);
            if (swapIndex != i) {
                BBNovel obj = objs.get(i);
                objs.set(i, objs.get(swapIndex));
                objs.set(swapIndex, obj);
            }
        }
    }

    // 显示的顺序排序
    public void sortData(List<BBNovel> objs) {
        Collections.sort(objs, new Comparator<BBNovel>() {
            @Override
            public int compare(BBNovel o1, BBNovel o2) {
                if (o1.order < o2.order) {
                    return -1;
                } else if (o1.order > o2.order) {
                    return 1;
                }
                return 0;
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads only when no rows are held, so recreating the view over an existing list shows it
        // without querying again.
        if (mListItems.isEmpty()) {
            mLoadingLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            fetchData();
        }
    }

    /**
     * LOADING shows the progress view only when no rows are held; LOADING_COMPLETED shows the list
     * and hides both overlays either way; LOADING_FAILED shows the error view only for an empty
     * list and in both cases switches to TOP, turning load-more off.
     */
    public void setState(int state) {
        switch (state) {
            case LOADING: {
                if (mListItems.size() == 0) {
                    recyclerView.setVisibility(View.GONE);
                    mLoadingLayout.setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    mLoadingLayout.setVisibility(View.GONE);
                }
                mNetworkErrLayout.setVisibility(View.GONE);
            }
            break;
            case LOADING_COMPLETED: {
                if (mListItems.size() > 0) {
                    recyclerView.setVisibility(View.VISIBLE);
                    mLoadingLayout.setVisibility(View.GONE);
                    mNetworkErrLayout.setVisibility(View.GONE);
                } else {
                    mLoadingLayout.setVisibility(View.GONE);
                    mNetworkErrLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
            break;
            case LOADING_FAILED: {
                if (mListItems.size() == 0) {
                    mLoadingLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    recyclerView.setMode(RecyclerMode.TOP);
                    mNetworkErrLayout.setVisibility(View.VISIBLE);
                } else {
                    mNetworkErrLayout.setVisibility(View.GONE);
                    recyclerView.setMode(RecyclerMode.TOP);
                }
            }
            break;
            case NORMAL: {
            }
            break;
        }
    }

    protected void loadData() {
        // Arguments are reread on every call, so each page uses the same table, flags and order.
        tableName = getArguments().getString("tabName");
        isBLMode = getArguments().getBoolean("isBLMode", false);
        isNewestMode = getArguments().getBoolean("isnew", false);
        String order = getArguments().getString("order");
        BmobQuery<BBNovel> query = new BmobQuery<BBNovel>(tableName);
        if (whereEqualParams != null && !whereEqualParams.isEmpty()) {
            Iterator<String> iters = whereEqualParams.keySet().iterator();
            while (iters.hasNext()) {
                String key = iters.next();
                query.addWhereEqualTo(key, whereEqualParams.get(key));
            }
        }
        if (whereContainsParams != null && !whereContainsParams.isEmpty()) {
            Iterator<String> iters = whereContainsParams.keySet().iterator();
            while (iters.hasNext()) {
                String key = iters.next();
                query.addWhereContains(key, whereContainsParams.get(key));
            }
        }
        // The "isnew" flag takes precedence over the order argument; the leading minus is Bmob's
        // marker for descending order on updateDate.
        if (isNewestMode) {
            query.order("-updateDate");
        } else if (!TextUtils.isEmpty(order)) {
            query.order(order);
            // An order of "order1" also switches rows to the update-date display.
            isNewestMode = order.equals("order1");
        }
        // Skips the rows already loaded and asks for at most 20, the page size handleData's
        // showMore check compares against.
        query.setSkip(getDataOffset());
        // Tries the network first and falls back to the local cache when the request fails.
        query.setCachePolicy(BmobQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.setLimit(20);
        query.findObjectsByTable(new QueryListener<JSONArray>() {
            @Override
            public void done(JSONArray jsonArray, BmobException e) {
                // An error is only reported to analytics here; whether rows or the error view
                // appear depends solely on whether jsonArray is non-null.
                if (e != null) {
                    MobclickAgent.onEvent(XApp.getInstance().
                            getApplicationContext(), "evt_bmob_data_error", "" + e.getErrorCode());
                }
                if (jsonArray != null) {
                    List<BBNovel> list = new ArrayList<BBNovel>();
                    Gson gson = new Gson();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.optJSONObject(i);
                        // Each row is serialised back to a string and parsed by Gson into a
                        // BBNovel.
                        list.add(gson.fromJson(object.toString(), BBNovel.class));
                    }
                    // A full page suggests more rows exist: 20 rows keeps load-more on, 13 rows
                    // turns it off.
                    handleData(list, list.size() >= 20);
                } else showError(XApp.getInstance().getResources().
                        getString(R.string.txt_server_error));
            }
        });
    }

    /**
     * On REFRESH the held rows are dropped and the offset zeroed before the new page is appended;
     * on LOAD_MORE the page is added after the existing rows.
     */
    protected void handleData(List<BBNovel> list, boolean showMore) {
        if (mRefreshType == RefreshType.REFRESH) {
            mListItems.clear();
            mDataOffset = 0;
        }
        if (list != null && !list.isEmpty()) {
            // Only the new page is shuffled before it is appended, so rows already on screen keep
            // their places after a load-more.
            rand(list);
            mListItems.addAll(list);
            // With 20 rows held and a page of 20 arriving, the offset becomes 40.
            mDataOffset += list.size();
            mAdapter.notifyDataSetChanged();
            setState(LOADING_COMPLETED);
            recyclerView.onRefreshCompleted();
            mEmptyViewLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            if (showMore) {
                recyclerView.setMode(RecyclerMode.BOTH);
            } else {
                recyclerView.setMode(RecyclerMode.TOP);
            }
        } else {
            // An empty page keeps the rows already held and resyncs the offset to their count; the
            // empty view appears only when nothing is held at all.
            mDataOffset = mListItems.size();
            mNetworkErrLayout.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            setState(LOADING_COMPLETED);
            recyclerView.onRefreshCompleted();
            if (mListItems.isEmpty()) {
                recyclerView.setVisibility(View.GONE);
                mEmptyViewLayout.setVisibility(View.VISIBLE);
            } else {
                mEmptyViewLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
            // Load-more is turned off because the last query returned nothing.
            recyclerView.setMode(RecyclerMode.TOP);
            mAdapter.notifyDataSetChanged();
        }
    }

    protected void showError(String error) {
        // The offset is resynced to the rows held, so a retry continues after them, or from 0 when
        // the list is empty.
        mDataOffset = mListItems.size();
        if (mListItems.isEmpty()) {
            mNetworkErrLayout.setVisibility(View.VISIBLE);
            mLoadingLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            mEmptyViewLayout.setVisibility(View.GONE);
        } else {
            mNetworkErrLayout.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.GONE);
            mEmptyViewLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // Both branches leave the list visible with load-more off; a failed refresh also calls
            // onRefreshCompleted to end the pull-down indicator.
            if (mRefreshType == RefreshType.LOAD_MORE) {
                setState(LOADING_FAILED);
                mAdapter.notifyDataSetChanged();
            } else {
                mAdapter.notifyDataSetChanged();
                setState(LOADING_FAILED);
                recyclerView.onRefreshCompleted();
            }
        }
    }

    protected int getDataOffset() {
        return mDataOffset;
    }

    /**
     * Reads the enclosing fragment's mListItems for its count, types and bound data, so any change
     * to that list must be followed by a notify call.
     */
    private class CommonNovelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        protected LayoutInflater inflater;

        CommonNovelAdapter() {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            // Type 1 is what getItemViewType returns for a BBNovel row; any other type gets no
            // holder.
            if (viewType == 1) {
                // Inflated without a parent, so the layout params are set here to full width and
                // content height.
                View view = inflater.inflate(R.layout.xw_common_novel_item_layout, null);
                view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new NoveViewHolder(view);
            }
            return holder;
        }

        /**
         * Replaces all rows in one step and redraws; it does not touch mDataOffset.
         */
        public synchronized void updateData(List<BBNovel> novels) {
            mListItems.clear();
            mListItems.addAll(novels);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            int viewType = -1;
            Object obj = mListItems.get(position);
            if (obj instanceof BBNovel) {
                viewType = 1;
            }

            return viewType;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof NoveViewHolder) {
                ((NoveViewHolder) holder).setData(mListItems.get(position));
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }
    }

    private class NoveViewHolder extends RecyclerView.ViewHolder {

        private TextView txtName;
        private TextView txtAuthor;
        private TextView txtBrief;
        private TextView txtCategory;
        private TextView txtCategoryDesc;
        private FrescoImageView ivCover;

        public NoveViewHolder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txt_name);
            txtAuthor = itemView.findViewById(R.id.txt_author);
            txtBrief = itemView.findViewById(R.id.txt_brief);
            txtCategory = itemView.findViewById(R.id.txt_category);
            txtCategoryDesc = itemView.findViewById(R.id.txt_desc);
            ivCover = itemView.findViewById(R.id.iv_cover);
        }

        /**
         * Fills the text views and cover from one novel; isNewestMode decides what the category
         * and label views finally show.
         */
        public void setData(BBNovel entity) {
            XMViewUtil.setText(txtName, entity.title);
            XMViewUtil.setText(txtAuthor, entity.author);
            XMViewUtil.setText(txtCategory, entity.category);
            XMViewUtil.setText(txtBrief, entity.brief);
            // In newest mode the label view gets a caption and txtCategory is rewritten with
            // updateDate; otherwise both are blanked, overwriting the category set above.
            if (isNewestMode) {
                XMViewUtil.setText(txtCategoryDesc, "最后更新：");
                XMViewUtil.setText(txtCategory,entity.updateDate);
            } else {
                XMViewUtil.setText(txtCategoryDesc, "");
                XMViewUtil.setText(txtCategory,"");
            }

            // Cover loading is left to XMViewUtil with the novel's cover value.
            XMViewUtil.setCoverData(ivCover, entity.getCover());
        }
    }
}
