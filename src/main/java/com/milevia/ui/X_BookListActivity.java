/*
 * Shows a pull-to-refresh list of novels. The list either comes ready-made from the caller or is
 * paged from a Bmob table ten rows at a time. The static Instance overloads put strings in the
 * Intent and hand lists or filter maps over through AppParamUtils, and onCreate reads them back
 * before the first fetchData. fetchData, queryBooks, showBooks and showLoadError share mListItems,
 * mDataOffset and mRefreshType. The listeners set the refresh type, the query skips mDataOffset
 * rows, and the result handlers update the list, the offset and which of the loading, error, empty
 * and list views is visible. An optional banner ad follows the activity lifecycle.
 */
package com.milevia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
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
import com.api.utils.ContentUtils;
import com.ft.core.activity.BaseAppCompatActivity;
import com.google.gson.Gson;
import com.milevia.reader.kikat.StatusBarCompat;
import com.milevia.reader.widget.EmptyViewLayout;
import com.milevia.reader.widget.LoadingLayout;
import com.milevia.reader.widget.NetworkErrorLayout;
import com.milevia.widget.XMViewUtil;
import com.milevia.xw.ui.util.AppSettings;
import com.milevia.xw.ui.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;
import com.wmxx.reads.R;
import com.xtime.wr.widget.RecyclerViewItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import lib.lhh.fiv.library.FrescoImageView;

import org.json.JSONArray;
import org.mx.ad.XFBanner;

import space.sye.z.library.RefreshRecyclerView;
import space.sye.z.library.adapter.RefreshRecyclerViewAdapter;
import space.sye.z.library.listener.OnBothRefreshListener;
import space.sye.z.library.manager.RecyclerMode;
import space.sye.z.library.manager.RecyclerViewManager;

/**
 * 作品列表展示界面.
 */
public class X_BookListActivity extends BaseAppCompatActivity {

    /**
     * Tells showBooks whether a non-empty result replaces the shown items (REFRESH) or is appended
     * to them (LOAD_MORE).
     */
    public enum RefreshType {
        REFRESH,
        LOAD_MORE
    }

    RefreshRecyclerView recyclerView;

    /**
     * 加载动画View.
     */
    private LoadingLayout mLoadingLayout;

    /**
     * 网络错误View.
     */
    private NetworkErrorLayout mNetworkErrLayout;

    /**
     * 没有数据View.
     */
    private EmptyViewLayout mEmptyViewLayout;

    private CommonAdapter mAdapter;
    /**
     * Items the adapter binds and item clicks index into. Their count also decides the loading,
     * error and empty views and becomes the next skip offset.
     */
    private LinkedList<BBNovel> mListItems;

    /**
     * States passed to setState. NORMAL falls to the default branch, which changes nothing.
     */
    private static final int LOADING = 1;
    private static final int LOADING_COMPLETED = 2;
    private static final int LOADING_FAILED = 3;
    private static final int NORMAL = 4;

    /**
     * Starts as LOAD_MORE so the first fetch appends into the still empty list.
     */
    private RefreshType mRefreshType = RefreshType.LOAD_MORE;
    /**
     * Rows to skip in the next Bmob query. It is set to mListItems.size() after each result or
     * error, and a pull-down sets it to 0.
     */
    private int mDataOffset = 0;

    private String title, order, tabName, descTitle;
    /**
     * Equality and contains filters for queryBooks. onCreate replaces these defaults with whatever
     * AppParamUtils returns, which may be null, so queryBooks checks for null.
     */
    private Map<String, Object> eqParams = new HashMap<String, Object>();
    private Map<String, String> containsParams = new HashMap<String, String>();
    /**
     * When this is non-empty after onCreate, fetchData shows it instead of querying the server.
     */
    private List<BBNovel> bookList = new ArrayList<>();
    private boolean scrollTopFlag = false;

    /**
     * Builds the intent for a fixed list. The list is copied into a new ArrayList and handed over
     * under the bookData key rather than as an extra, and only the title goes into the Intent.
     */
    public static Intent Instance(Context packageContext, String title, List<BBNovel> bookList) {
        Intent intent = new Intent(packageContext, X_BookListActivity.class);
        intent.putExtra("title", title);
        AppParamUtils.put("X_BookListActivity:bookData", new ArrayList(bookList));
        // FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a non-activity context such
        // as the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Filters by an integer categoryId, and this overload always stores the eq map. order and
     * descTitle are only added when non-empty, so otherwise onCreate reads null for them.
     */
    public static Intent Instance(Context packageContext, String tabName, String title, int categoryId,
                                  String order, String descTitle) {
        Intent intent = new Intent(packageContext, X_BookListActivity.class);
        Map<String, Object> eqMap = new HashMap<String, Object>();
        eqMap.put("categoryId", categoryId);
        AppParamUtils.put("X_BookListActivity:eq", eqMap);

        intent.putExtra("title", title);
        intent.putExtra("tabName", tabName);
        if (!TextUtils.isEmpty(order)) {
            intent.putExtra("order", order);
        }
        if (!TextUtils.isEmpty(descTitle)) {
            intent.putExtra("descTitle", descTitle);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * String-category variant. With an empty category no eq map is stored here.
     */
    public static Intent Instance(Context packageContext, String tabName, String title, String category,
                                  String order, String descTitle) {
        Intent intent = new Intent(packageContext, X_BookListActivity.class);
        if (!TextUtils.isEmpty(category)) {
            Map<String, Object> eqMap = new HashMap<String, Object>();
            eqMap.put("category", category);
            AppParamUtils.put("X_BookListActivity:eq", eqMap);
        }

        intent.putExtra("title", title);
        intent.putExtra("tabName", tabName);
        if (!TextUtils.isEmpty(order)) {
            intent.putExtra("order", order);
        }
        if (!TextUtils.isEmpty(descTitle)) {
            intent.putExtra("descTitle", descTitle);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * General variant taking caller-built filter maps. Each map is stored only when it is non-null
     * and non-empty; otherwise queryBooks adds no clause of that kind.
     */
    public static Intent Instance(Context packageContext, String tabName, String title, Map<String, Object> eqParams,
                                  Map<String, Object> containsParams, String order, String descTitle) {
        Intent intent = new Intent(packageContext, X_BookListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("tabName", tabName);
        if (!TextUtils.isEmpty(descTitle)) {
            intent.putExtra("descTitle", descTitle);
        }
        if (eqParams != null && !eqParams.isEmpty()) {
            AppParamUtils.put("X_BookListActivity:eq", eqParams);
        }
        if (containsParams != null && !containsParams.isEmpty()) {
            AppParamUtils.put("X_BookListActivity:contains", containsParams);
        }
        if (!TextUtils.isEmpty(order)) {
            intent.putExtra("order", order);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Variant with no filters: the query lists the named table, or the default table when tabName
     * is empty, with only the optional order.
     */
    public static Intent Instance(Context packageContext, String tabName, String title, String order, String descTitle) {
        Intent intent = new Intent(packageContext, X_BookListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("tabName", tabName);
        if (!TextUtils.isEmpty(descTitle)) {
            intent.putExtra("descTitle", descTitle);
        }
        if (!TextUtils.isEmpty(order)) {
            intent.putExtra("order", order);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public void setDataOffset(int offset) {
        this.mDataOffset = offset;
    }

    /**
     * Reads the string from XApp's resources rather than the activity's own.
     */
    public String getResString(int resId) {
        return XApp.getInstance().getResources().getString(resId);
    }

    Toolbar toolbar;

    @Override
    public void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.xw_author_tale_list_act);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Absent extras come back as null, since order and descTitle are only put when non-empty.
        title = getIntent().getStringExtra("title");
        tabName = getIntent().getStringExtra("tabName");
        order = getIntent().getStringExtra("order");
        descTitle = getIntent().getStringExtra("descTitle");

        // The three handed-over values are read back under the same keys the Instance overloads
        // use. The casts are unchecked.
        try {
            eqParams = (Map<String, Object>) AppParamUtils.pull("X_BookListActivity:eq");
            containsParams = (Map<String, String>) AppParamUtils.pull("X_BookListActivity:contains");
            // If a pull throws, the remaining fields keep their current values and the exception
            // is ignored. A null or empty bookList makes fetchData query the server.
            bookList = null;
            bookList = (List<BBNovel>) AppParamUtils.pull("X_BookListActivity:bookData");
        } catch (Exception io) {

        }

        // When AppSettings reports isTransLanMode, the title is passed through ContentUtils.s2t.
        // The result is kept in title, which onResume sets again.
        title = AppSettings.getInstance().isTransLanMode() ? ContentUtils.s2t(title) : title;
        toolbar.setTitle(title);

        try {
            // getSupportActionBar can return null. The exception is caught and logged so onCreate
            // carries on.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        StatusBarCompat.compat(this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(X_SearchActivity.Instance(getApplicationContext()));
                MobclickAgent.onEvent(X_BookListActivity.this, "evt_frame_search");
            }
        });
        // mListItems must exist before initView and fetchData, because the adapter and setState
        // read its size.
        mListItems = new LinkedList<BBNovel>();
        initView();

        // The spinner is shown up front. The first setState(LOADING) keeps it, because the list is
        // still empty.
        mLoadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        fetchData();
        // vAdRoot is looked up before initAdmobAD, which sets its visibility.
        vAdRoot = findViewById(R.id.ad_container);

        initAdmobAD();
    }

    private void initView() {
        recyclerView = this.findViewById(R.id.recyle_view);
        mAdapter = new CommonAdapter();

        recyclerView.real().addItemDecoration(RecyclerViewItemDecoration.instanceForDefault());

        // The manager wraps mAdapter, enables both pull-down and load-more, and attaches to
        // recyclerView. The listeners only set mRefreshType (and the offset) and call fetchData;
        // showBooks or showLoadError handle the result.
        RecyclerViewManager.with(mAdapter, new LinearLayoutManager(getApplicationContext()))
                .setMode(RecyclerMode.BOTH)
                .setOnBothRefreshListener(new OnBothRefreshListener() {
                    @Override
                    public void onPullDown() {
                        mRefreshType = RefreshType.REFRESH;
                        // A pull-down restarts paging at row 0, and showBooks then clears the old
                        // items because the type is REFRESH.
                        mDataOffset = 0;
                        fetchData();
                    }

                    @Override
                    public void onLoadMore() {
                        // Load-more keeps mDataOffset, which equals the number of items already
                        // shown, so the next page starts after them.
                        mRefreshType = RefreshType.LOAD_MORE;
                        fetchData();
                    }
                })
                .setOnItemClickListener(new RefreshRecyclerViewAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView.ViewHolder holder, int position) {
                        // position indexes mListItems directly, and only BBNovel items open the
                        // detail screen.
                        Object item = mListItems.get(position);
                        if (item != null && item instanceof BBNovel) {
                            startActivity(XWNovelDetailActivity.Instance(
                                    X_BookListActivity.this.getApplicationContext(), (BBNovel) item));
                        }
                    }
                })
                .into(recyclerView, getApplicationContext());

        mEmptyViewLayout = findViewById(R.id.empty_view);
        mLoadingLayout = findViewById(R.id.pb_loading);
        mNetworkErrLayout = findViewById(R.id.networkTips);
        // The error view is only visible when the list is empty, and showLoadError then set
        // mDataOffset to that size, 0. So a retry fetches from the first row without resetting the
        // offset here.
        mNetworkErrLayout.setRefreshListener(new NetworkErrorLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mRefreshType = RefreshType.REFRESH;
                fetchData();
            }
        });
    }

    /**
     * A handed-over list is shown directly with hasMore false, which switches the list to
     * pull-down only. Otherwise the server is queried asynchronously.
     */
    public void fetchData() {
        if (bookList != null && !bookList.isEmpty()) {
            setState(LOADING);
            showBooks(bookList, false);
        } else {
            setState(LOADING);
            queryBooks();
        }
    }

    /**
     * Switches visibility between the spinner, the list and the network error view. Each case
     * checks mListItems, so existing items stay on screen during a refresh or a failed page.
     */
    public void setState(int mState) {
        switch (mState) {
            case LOADING:
                if (mListItems.size() == 0) {
                    recyclerView.setVisibility(View.GONE);
                    mLoadingLayout.setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    mLoadingLayout.setVisibility(View.GONE);
                }
                mNetworkErrLayout.setVisibility(View.GONE);
                break;
            // Both branches leave the list visible and hide the spinner and the error view. The
            // empty view is handled by showBooks.
            case LOADING_COMPLETED:
                if (mListItems.size() > 0) {
                    recyclerView.setVisibility(View.VISIBLE);
                    mLoadingLayout.setVisibility(View.GONE);
                    mNetworkErrLayout.setVisibility(View.GONE);
                } else {
                    mLoadingLayout.setVisibility(View.GONE);
                    mNetworkErrLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
                break;
            // Failure sets mode TOP, which turns off load-more; only a REFRESH result in showBooks
            // sets BOTH again. With no items, the error view and its retry replace the list.
            case LOADING_FAILED:
                if (mListItems.size() == 0) {
                    mLoadingLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    recyclerView.setMode(RecyclerMode.TOP);
                    mNetworkErrLayout.setVisibility(View.VISIBLE);
                } else {
                    mNetworkErrLayout.setVisibility(View.GONE);
                    recyclerView.setMode(RecyclerMode.TOP);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds a Bmob query for one page of ten rows from tabName, falling back to D1DBook when
     * tabName is empty. Every eq entry becomes an equality clause and every contains entry a
     * contains clause, all on the same query, and order is applied as given. The callback converts
     * each row with Gson and passes the page to showBooks, or reports failure to showLoadError.
     */
    protected void queryBooks() {
        if (TextUtils.isEmpty(tabName)) {
            tabName = "D1DBook";
        }
        BmobQuery<BBNovel> query = new BmobQuery<BBNovel>(tabName);
        if (eqParams != null && !eqParams.isEmpty()) {
            Set<String> keySet = eqParams.keySet();
            for (String key : keySet) {
                query.addWhereEqualTo(key, eqParams.get(key));
            }
        }
        if (containsParams != null && !containsParams.isEmpty()) {
            Set<String> keySet = containsParams.keySet();
            for (String key : keySet) {
                query.addWhereContains(key, containsParams.get(key));
            }
        }
        if (!TextUtils.isEmpty(order)) {
            query.order(order);
        }

        // The network is asked first and the cache only when it fails, so a page reaches the
        // callback once and a load-more does not append it twice.
        query.setCachePolicy(BmobQuery.CachePolicy.NETWORK_ELSE_CACHE);
        // Example: with 20 items shown, skip is 20 and limit is 10, so rows 21 to 30 are
        // requested.
        query.setSkip(getDataOffset());
        query.setLimit(10);
        query.findObjectsByTable(new QueryListener<JSONArray>() {
            @Override
            public void done(JSONArray jsonArray, BmobException e) {
                // A result that arrives after finish is dropped, so the views of a closing
                // activity are not touched.
                if (isFinishing())
                    return;
                dismissLoading();
                if (e == null && jsonArray != null) {
                    if (jsonArray != null) {
                        List<BBNovel> bookList = new ArrayList<>();
                        Gson gson = new Gson();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            bookList.add(gson.fromJson(jsonArray.optJSONObject(i).toString(), BBNovel.class));
                        }
                        // A full page of 10 means more rows may exist. A page of 7 gives hasMore
                        // false, and the list switches to pull-down only. If the last page has
                        // exactly 10 rows, load-more stays on, and the next, empty page shows the
                        // no-more-data toast.
                        showBooks(bookList, bookList.size() >= 10 ? true : false);
                    }
                } else {
                    // A failure sends the Bmob error code as a MobclickAgent event before showing
                    // the server error. A null array with no exception takes the same branch
                    // without the event.
                    if (e != null)
                        MobclickAgent.onEvent(XApp.getInstance().getApplicationContext(),
                                "evt_bmob_data_error", "" + e.getErrorCode());
                    showLoadError(getResString(R.string.txt_server_error));
                }
            }
        });
    }

    /**
     * Shuffles the page in place by swapping each position i with a random index from the whole
     * list, seeded with the current time. It mutates the list passed in, so a handed-over bookList
     * is reordered each time fetchData shows it.
     */
    private void rand(List<BBNovel> bookList) {
        Random r = new Random(System.currentTimeMillis());
        int count = bookList.size();
        for (int i = 0; i < bookList.size(); i++) {
            int swapIndex = r.nextInt(count);
            if (swapIndex != i) {
                BBNovel temp = bookList.get(i);
                bookList.set(i, bookList.get(swapIndex));
                bookList.set(swapIndex, temp);
            }
        }
    }

    /**
     * Applies one result. An empty result keeps the current items, shows the no-more-data toast,
     * and shows the empty view when nothing is listed. A non-empty result is shuffled, then
     * replaces the items on REFRESH or is appended on LOAD_MORE. mDataOffset becomes the new item
     * count, and hasMore picks BOTH or pull-down-only mode.
     */
    protected void showBooks(List<BBNovel> bookList, boolean hasMore) {
        if (bookList == null || bookList.isEmpty()) {
            mDataOffset = mListItems.size();
            mNetworkErrLayout.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            ToastUtil.showToast(getApplicationContext(), getResources().getString(R.string.hint_no_more_data));
            setState(LOADING_COMPLETED);

            // onRefreshCompleted is called in both branches, including this empty one.
            recyclerView.onRefreshCompleted();
            if (mListItems.isEmpty()) {
                mEmptyViewLayout.setVisibility(View.VISIBLE);
            }
            mAdapter.notifyDataSetChanged();
        } else {
            if (mRefreshType == RefreshType.REFRESH) {
                mListItems.clear();
                // The mode goes back to BOTH here because an earlier failure or short page may
                // have left it at TOP.
                recyclerView.setMode(RecyclerMode.BOTH);
            }
            rand(bookList);
            mListItems.addAll(bookList);
            recyclerView.onRefreshCompleted();
            // Example: 10 items shown plus a page of 10 gives an offset of 20 for the next
            // load-more.
            mDataOffset = mListItems.size();
            mAdapter.notifyDataSetChanged();
            setState(LOADING_COMPLETED);
            mEmptyViewLayout.setVisibility(View.GONE);

            recyclerView.setVisibility(View.VISIBLE);
            if (hasMore) {
                recyclerView.setMode(RecyclerMode.BOTH);
            } else {
                recyclerView.setMode(RecyclerMode.TOP);
            }
        }

        // Scrolls back to the top only when scrollTopFlag is set; the flag starts false.
        if (scrollTopFlag) {
            recyclerView.scrollTo(0, 0);
        }
    }

    /**
     * Ends the refresh and keeps mDataOffset equal to the items shown, so a retry continues after
     * them. With nothing shown, the network error view and its retry listener replace the list.
     * Otherwise the existing items stay visible, and LOADING_FAILED only turns load-more off.
     */
    protected void showLoadError(String error) {
        mDataOffset = mListItems.size();
        if (mListItems.isEmpty()) {
            mNetworkErrLayout.setVisibility(View.VISIBLE);
            mLoadingLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            mEmptyViewLayout.setVisibility(View.GONE);
            recyclerView.onRefreshCompleted();
            setState(LOADING_FAILED);
        } else {
            mNetworkErrLayout.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.GONE);
            mEmptyViewLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.onRefreshCompleted();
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
     * Binds mListItems directly, so any change to that list must be followed by
     * notifyDataSetChanged, as showBooks and showLoadError do.
     */
    private class CommonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        protected LayoutInflater inflater = LayoutInflater.from(X_BookListActivity.this.getApplicationContext());

        @Override
        public int getItemViewType(int position) {
            // There is a single view type, so every row uses the same novel layout.
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View convertView = null;
            // Inflating with a null parent drops the layout's own root params, so the row sets
            // MATCH_PARENT width and WRAP_CONTENT height explicitly.
            convertView = inflater.inflate(R.layout.xw_common_novel_item_layout, null);
            convertView.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            return new NoveViewHolder(convertView);
        }

        /**
         * The cast holds because onCreateViewHolder only ever creates NoveViewHolder.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((NoveViewHolder) holder).setData(mListItems.get(position));
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

    }

    /**
     * Looks up the row's views once and fills them from a BBNovel in setData.
     */
    private class NoveViewHolder extends RecyclerView.ViewHolder {
        private BBNovel mData;
        private TextView txtName;
        private TextView txtAuthor;
        private TextView txtBrief;
        private TextView txtCategory;
        private TextView txtCategoryDesc;
        private FrescoImageView ivCover;

        public NoveViewHolder(View itemView) {
            super(itemView);
            this.txtName = itemView.findViewById(R.id.txt_name);
            this.txtAuthor = itemView.findViewById(R.id.txt_author);
            this.txtBrief = itemView.findViewById(R.id.txt_brief);
            this.txtCategory = itemView.findViewById(R.id.txt_category);
            this.txtCategoryDesc = itemView.findViewById(R.id.txt_desc);
            this.ivCover = itemView.findViewById(R.id.iv_cover);
        }

        /**
         * Fills the row from one novel, and the activity's descTitle decides the category line.
         */
        public void setData(BBNovel data) {
            mData = data;
            XMViewUtil.setText(txtName, mData.title);
            XMViewUtil.setText(txtAuthor, mData.author);
            XMViewUtil.setText(txtCategory, mData.category);
            XMViewUtil.setText(txtBrief, mData.brief);

            // With a descTitle, the row shows that label next to the novel's updateDate; without
            // it, both are blank. In both branches the category written above is replaced.
            if (!TextUtils.isEmpty(descTitle)) {
                XMViewUtil.setText(txtCategoryDesc, descTitle);
                XMViewUtil.setText(txtCategory, mData.updateDate);
            } else {
                XMViewUtil.setText(txtCategoryDesc, "");
                XMViewUtil.setText(txtCategory, "");
            }

            XMViewUtil.setCoverData(ivCover, mData.getCover());
        }

    }

    private boolean bShowBannerAD;
    private XFBanner mAdView;
    private View vAdRoot;

    /**
     * Reads the app config once, at creation. The banner view is only looked up when the ad is
     * enabled; otherwise mAdView stays null and the lifecycle methods below skip it.
     */
    private void initAdmobAD() {
        bShowBannerAD = XApp.getInstance().getAppConfig().isShowFrameTopBannerAd();
        if (!bShowBannerAD) {
            vAdRoot.setVisibility(View.GONE);
        } else {
            vAdRoot.setVisibility(View.VISIBLE);
            mAdView = findViewById(R.id.adView);
        }
    }

    /**
     * Called when returning to the activity
     */
    @Override
    public void onResume() {
        // The banner is resumed only when initAdmobAD found it.
        if (mAdView != null) {
            mAdView.onResume();
        }
        // Sets the stored, possibly converted title again each time the screen returns.
        if (!TextUtils.isEmpty(title))
            toolbar.setTitle(title);
        super.onResume();
    }

    /**
     * Called when leaving the activity
     */
    @Override
    public void onPause() {
        // The banner is paused before the activity pauses, only when it exists.
        if (mAdView != null) {
            mAdView.onPause();
        }
        super.onPause();
    }

    /**
     * Called before the activity is destroyed
     */
    @Override
    protected void onDestroy() {
        // The banner is destroyed before the activity, only when it exists.
        if (mAdView != null) {
            mAdView.onDestroy();
        }
        super.onDestroy();
    }
}
