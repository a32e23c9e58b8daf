/*
 * Shows search results for a keyword as a pull-to-refresh list of either stories (BBTale) or
 * novels (BBNovel), fetched with Bmob queries in pages of five. onCreate reads the intent extras
 * and calls fetchData. loadData issues the query, and its callback, run on the UI thread, hands
 * the rows to showTales, showNovels or showError. Those methods append to the shared mListItems,
 * advance mDataOffset and switch between the loading, error, empty and list views. For novels, a
 * table that returns nothing or fails makes loadData move on to the next configured table with the
 * offset reset, and after the last table the app's recommended books are shown. Pull-down and the
 * error layout's retry restart from the first table, load-more continues from the current one, and
 * an optional banner view follows the activity lifecycle.
 */
package com.milevia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.QueryListener;

import com.api.bb.BBNovel;
import com.api.content.BookContentFetcherCollection;
import com.api.utils.ContentUtils;
import com.ft.core.activity.BaseAppCompatActivity;
import com.google.gson.Gson;
import com.milevia.bean.BBTale;
import com.milevia.bean.INodeableRead;
import com.milevia.reader.kikat.StatusBarCompat;
import com.milevia.reader.widget.EmptyViewLayout;
import com.milevia.reader.widget.LoadingLayout;
import com.milevia.reader.widget.NetworkErrorLayout;
import com.milevia.store.CategoryTool;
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

import lib.lhh.fiv.library.FrescoImageView;

import org.json.JSONArray;
import org.mx.ad.XFBanner;

import space.sye.z.library.RefreshRecyclerView;
import space.sye.z.library.adapter.RefreshRecyclerViewAdapter;
import space.sye.z.library.listener.OnBothRefreshListener;
import space.sye.z.library.manager.RecyclerMode;
import space.sye.z.library.manager.RecyclerViewManager;

public class X_SearchResultListActivity extends BaseAppCompatActivity {

    /**
     * Builds an intent that searches novels by the column named in params; searchTale false sends
     * loadData down the table-by-table novel branch.
     */
    public static Intent InstanceForNovel(Context context, String params, String key) {
        Intent intent = new Intent(context, X_SearchResultListActivity.class);
        intent.putExtra("params", params);
        intent.putExtra("searchKey", key);
        intent.putExtra("searchTale", false);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent  ;
    }

    /**
     * Ignores its params argument and always searches the author column of stories.
     */
    public static Intent InstanceForTaleByAuthor(Context context, String params, String key) {
        Intent intent = new Intent(context, X_SearchResultListActivity.class);
        intent.putExtra("params", "author");
        intent.putExtra("searchKey", key);
        intent.putExtra("searchTale", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent  ;
    }
    /**
     * The "all_params" value makes loadData OR together contains-matches on the author, title and
     * tagList columns instead of using one column.
     */
    public static Intent InstanceForTaleByCommonKey(Context context, String key) {
        Intent intent = new Intent(context, X_SearchResultListActivity.class);
        intent.putExtra("params", "all_params");
        intent.putExtra("searchKey", key);
        intent.putExtra("searchTale", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent  ;
    }
    /**
     * Searches stories by the single column named in params, which is passed straight to
     * addWhereContains.
     */
    public static Intent InstanceForTale(Context context, String params, String key) {
        Intent intent = new Intent(context, X_SearchResultListActivity.class);
        intent.putExtra("params", params);
        intent.putExtra("searchKey", key);
        intent.putExtra("searchTale", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent  ;
    }
    /**
     * params is used as a Bmob column name, except that "all_params" is handled specially in the
     * story branch; searchKey is replaced by its t2s form each time loadData runs.
     */
    private String params,searchKey;
    /**
     * 列表加载状态码
     */
    private static final int NORMAL = 4;
    /**
     * setState acts only on LOADING, LOADING_COMPLETED and LOADING_FAILED; any other value falls
     * to the default branch and changes nothing.
     */
    private static final int LOADING = 1;
    private static final int LOADING_COMPLETED = 2;
    private static final int LOADING_FAILED = 3;

    private LoadingLayout mLoadingLayout;
    private NetworkErrorLayout mNetworkErrLayout;
    /**
     * 是否搜索故事，否则按表搜索小说
     */
    private boolean isSearchTale;
    private String tabName;
    private CommonTaleAdapter mAdapter;
    private EmptyViewLayout mEmptyViewLayout;
    RefreshRecyclerView recyclerView;
    /**
     * Holds BBNovel and BBTale objects in display order; the adapter, the item click handler and
     * the offset logic all index into it by position.
     */
    private LinkedList<Object> mListItems;
    /**
     * Decides whether showTales and showNovels clear the list before adding rows: REFRESH replaces
     * the rows, LOAD_MORE appends to them.
     */
    private RefreshType mRefreshType = RefreshType.LOAD_MORE;
    /**
     * Passed to setSkip on every query; for novels it counts rows read from the current table
     * only, because switching tables resets it to 0.
     */
    private int mDataOffset = 0;
    private boolean scrollTopFlag = false;
    /**
     * Novel tables not yet searched, while tabName holds the current one; each reset copies the
     * configured tables and removes the first, so tables [a, b, c] give tabName a and a list of
     * [b, c].
     */
    private List<String> tabNameList = new ArrayList<>();
    /**
     * The three story sub-queries are built on the first all_params search and reused for every
     * later page, since they do not depend on the offset.
     */
    List<BmobQuery<BBTale>> queryList = new ArrayList<>();
    private View vAdRoot;
    private XFBanner mAdView;
    private boolean bShowBannerAD;
    /**
     * Used by the novel callback when it switches tables, so the next table is read from its first
     * row.
     */
    public void setDataOffset(int mDataOffset) {
        this.mDataOffset = mDataOffset;
    }

    /**
     * Resolves strings through the application's resources rather than the activity's.
     */
    public String getResString(int id) {
        return XApp.getInstance().getResources().getString(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wm_search_result_list_act);

        // The tables are read before fetchData because the novel query needs tabName; the
        // configured list must hold at least one name, since remove(0) on an empty list throws.
        tabNameList.addAll(XApp.getInstance().getAppConfig().getSearchTables());
        tabName = tabNameList.remove(0);
        mDataOffset = 0;
        isSearchTale = getIntent().getBooleanExtra("searchTale",false);
        searchKey = getIntent().getStringExtra("searchKey");
        params = getIntent().getStringExtra("params");

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The title is run through ContentUtils.s2t when isTransLanMode is on and through t2s
        // otherwise.
        toolbar.setTitle(AppSettings.getInstance().isTransLanMode() ?
                ContentUtils.s2t("搜索-"+searchKey):ContentUtils.t2s("搜索-"+searchKey));
        setSupportActionBar(toolbar);
        // getSupportActionBar can return null; the exception is printed so onCreate still finishes
        // setting up the list and the query.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        StatusBarCompat.compat(this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btnRight).setVisibility(View.GONE);

        // Created before initView and fetchData because the adapter and setState read it
        // immediately.
        mListItems = new LinkedList<Object>();
        initView();
        // Starts with the spinner showing and the list hidden until the first callback reaches one
        // of the show methods.
        mLoadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        fetchData(isSearchTale);

        // vAdRoot must be found before initAdmobAD, which sets its visibility.
        vAdRoot = findViewById(R.id.ad_container);
        initAdmobAD();
    }

    private void initView() {
        recyclerView = findViewById(R.id.recyle_view);
        mAdapter = new CommonTaleAdapter();

        recyclerView.real().addItemDecoration(RecyclerViewItemDecoration.instanceForDefault());
        // The manager wraps the adapter in the refresh view with both pull-down and load-more
        // enabled; setState and the show methods later narrow this to TOP when no more pages are
        // expected.
        RecyclerViewManager.with(mAdapter, new LinearLayoutManager(getApplicationContext()))
                .setMode(RecyclerMode.BOTH)
                .setOnBothRefreshListener(new OnBothRefreshListener() {
                    @Override
                    public void onPullDown() {
                        // Pull-down restarts at the first configured table and offset 0; REFRESH
                        // makes the show methods clear the old rows only when new ones arrive, so
                        // the old rows stay visible until then.
                        mRefreshType = RefreshType.REFRESH;
                        tabNameList.clear();
                        tabNameList.addAll(XApp.getInstance().getAppConfig().getSearchTables());

                        tabName = tabNameList.remove(0);
                        mDataOffset = 0;
                        fetchData(isSearchTale);
                    }

                    @Override
                    public void onLoadMore() {
                        // Load-more keeps tabName and mDataOffset, so the next page of the current
                        // table or story query is requested.
                        mRefreshType = RefreshType.LOAD_MORE;
                        fetchData(isSearchTale);
                    }
                })
                .setOnItemClickListener(new RefreshRecyclerViewAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView.ViewHolder holder, int position) {
                        // Novels open their detail screen and any other INodeableRead opens the
                        // reader; items of other types are ignored.
                        Object obj = mListItems.get(position);
                        if (obj instanceof BBNovel) {
                            startActivity(XWNovelDetailActivity.Instance(getApplicationContext(), (BBNovel) obj));
                        } else if (obj instanceof INodeableRead){
                            startActivity(XWWorksReadActivity.Instance(getApplicationContext(), (INodeableRead) obj));
                        }
                    }
                }).into(recyclerView,getApplicationContext());


        mEmptyViewLayout = findViewById(R.id.empty_view);

        mLoadingLayout = findViewById(R.id.pb_loading);
        mNetworkErrLayout = findViewById(R.id.networkTips);
        // Retry after a full-screen error does the same reset as pull-down.
        mNetworkErrLayout.setRefreshListener(new NetworkErrorLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mRefreshType = RefreshType.REFRESH;
                tabNameList.clear();
                tabNameList.addAll(XApp.getInstance().getAppConfig().getSearchTables());

                tabName = tabNameList.remove(0);
                mDataOffset = 0;
                fetchData(isSearchTale);
            }
        });

    }


    public void fetchData(boolean isSearchTale) {
        // The loading state is set before the query starts, so the spinner or list is already
        // arranged when the callback arrives.
        setState(LOADING);
        loadData(isSearchTale);
    }


    public void setState(int state) {
        switch (state) {
            case LOADING:
                // With rows already present, the list stays visible instead of being replaced by
                // the full-screen spinner.
                if (mListItems.size() == 0) {
                    recyclerView.setVisibility(View.GONE);
                    mLoadingLayout.setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    mLoadingLayout.setVisibility(View.GONE);
                }
                mNetworkErrLayout.setVisibility(View.GONE);
                break;
            // Both branches leave the list visible; whether the empty view shows is decided by the
            // show methods, not here.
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
            // TOP mode turns off load-more after a failure; a later successful page with hasMore
            // set restores BOTH.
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


    protected void loadData(boolean isSearchTale){
        if (isSearchTale) {
            BmobQuery<BBTale> mainQuery  = new BmobQuery<>();
            // The converted key is stored back into searchKey, so the field itself changes as well
            // as this query.
            searchKey = ContentUtils.t2s(searchKey);
            if (params.equals("all_params")) {
                // Only the first all_params search fills the shared list; later pages OR the same
                // three queries again.
                if (queryList.isEmpty()) {
                    BmobQuery<BBTale> authorQuery = new BmobQuery<BBTale>();
                    authorQuery.addWhereContains("author", searchKey);
                    queryList.add(authorQuery);
                    BmobQuery<BBTale> titleQuery = new BmobQuery<BBTale>();
                    titleQuery.addWhereContains("title", searchKey);
                    queryList.add(titleQuery);
                    BmobQuery<BBTale> tagQuery = new BmobQuery<BBTale>();
                    tagQuery.addWhereContains("tagList", searchKey);
                    queryList.add(tagQuery);
                }
                mainQuery.or(queryList);
            } else {
                mainQuery.addWhereContains(params, searchKey);
            }
            // NETWORK_ELSE_CACHE reads from the network first and falls back to cached results if
            // that fails.
            mainQuery.setCachePolicy(BmobQuery.CachePolicy.NETWORK_ELSE_CACHE);
            mainQuery.setSkip(getDataOffset());
            // Pages hold at most 5 rows, and a full page is taken as a sign there may be more: 5
            // rows gives hasMore true and keeps load-more, while 3 rows gives false and switches
            // the list to TOP.
            mainQuery.setLimit(5);
            mainQuery.findObjects(new FindListener<BBTale>() {
                @Override
                public void done(final List<BBTale> data, final BmobException e) {
                    // Views are only touched on the UI thread, and results for an activity that is
                    // finishing are dropped.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            dismissLoading();
                            // Story failures go straight to showError; unlike novels, there is no
                            // fallback to another source.
                            if (e == null && data!=null) {
                                showTales(data, data!=null && data.size() >= 5);
                            } else {
                                if (e!=null) e.printStackTrace();
                                showError(getResString(R.string.txt_server_error));
                            }

                        }
                    });
                }
            });
        } else {
            // Novel rows come from the table named tabName as a raw JSONArray through
            // findObjectsByTable and are then parsed with Gson.
            BmobQuery<BBNovel> mainQuery  = new BmobQuery<BBNovel>(tabName);
            searchKey = ContentUtils.t2s(searchKey);
            // This local list shadows the field and holds one contains-query on params, which is
            // ORed into the table query.
            List<BmobQuery<BBNovel>> queryList = new ArrayList<BmobQuery<BBNovel>>();
            BmobQuery<BBNovel> keyQuery = new BmobQuery<BBNovel>();
            keyQuery.addWhereContains(params, searchKey);
            queryList.add(keyQuery);
            if (queryList.size() > 0) {
                mainQuery.or(queryList);
            } else {
                mainQuery = queryList.get(0);
            }
            mainQuery.setCachePolicy(BmobQuery.CachePolicy.NETWORK_ELSE_CACHE);
            mainQuery.setSkip(getDataOffset());
            mainQuery.setLimit(5);
            mainQuery.findObjectsByTable(new QueryListener<JSONArray>() {
                @Override
                public void done(final JSONArray data, final BmobException e){
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            try {
                                dismissLoading();
                            }
                            catch (Exception e){e.printStackTrace();}
                            if (e == null && data!=null) {
                                if (data != null && data.length() > 0) {
                                    List<BBNovel> list = new ArrayList<BBNovel>();
                                    Gson gson = new Gson();
                                    for (int i=0;i<data.length();i++) {
                                        // Each JSON object is converted to a string and mapped
                                        // onto BBNovel's fields by Gson.
                                        list.add(gson.fromJson(data.optJSONObject(i).toString(), BBNovel.class));
                                    }
                                    // A full page of 5 keeps load-more on; 1 to 4 rows stay in
                                    // this table but turn it off, for example 3 rows lead to
                                    // showNovels(list, false).
                                    if (list.size() >= 5) {
                                        showNovels(list, list.size() >= 5);
                                    } else {
                                        if (list.size()>0) {
                                            showNovels(list, false);
                                        } else if (! tabNameList.isEmpty()) {
                                            tabName = tabNameList.remove(0);
                                            setDataOffset(0);
                                            loadData(false);
                                        }
                                    }
                                } else {
                                    // 当前表无结果时换下一张表继续搜索，表都搜完则展示推荐书单
                                    if (! tabNameList.isEmpty()) {
                                        // mRefreshType is left as it is, so a load-more that runs
                                        // past the end of one table appends the first page of the
                                        // next table to the rows already shown.
                                        tabName = tabNameList.remove(0);
                                        setDataOffset(0);
                                        loadData(false);
                                    } else {
                                        // When every table came back empty, the recommended list
                                        // is shown with load-more off, as no table has more rows.
                                        showNovels(XApp.getInstance().getRecommendBooksList(), false);
                                        MobclickAgent.onEvent(XApp.getInstance().getApplicationContext(), "evt_search_book_nodata");
                                    }
                                }
                            } else {
                                // A failed query is recorded with its table name and error code,
                                // then handled like an empty table by moving on to the next one.
                                if (e!=null) {
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("tableName", tabName);
                                    map.put("code", e.getErrorCode()+"");
                                    MobclickAgent.onEvent(XApp.getInstance().getApplicationContext(), "evt_search_book_error", map);
                                }
                                if (!tabNameList.isEmpty()) {
                                    tabName = tabNameList.remove(0);
                                    setDataOffset(0);
                                    loadData(false);
                                } else {
                                    // Once every remaining table has failed, the recommended books
                                    // are shown with load-more off, the same as when all tables
                                    // are empty.
                                    showNovels(XApp.getInstance().getRecommendBooksList(), false);
                                    MobclickAgent.onEvent(XApp.getInstance().getApplicationContext(), "evt_search_book_nodata");
                                }
                            }

                        }
                    });
                }
            });

        }
    }

    /**
     * Shuffles in place by swapping each position i with a random index j in [0, len), using a
     * time-seeded Random; for [A, B, C] with j = 2 at i = 0, A and C swap before i moves on to 1.
     */
    private static void randList(List<BBNovel> arr) {
        Random random = new Random(System.currentTimeMillis());
        int len = arr.size();
        for (int i = 0; i < arr.size(); ++i) {
            int j = random.nextInt(len);
            if(j != i) {
                BBNovel t = arr.get(i);
                arr.set(i, arr.get(j));
                arr.set(j, t);
            }
        }
    }

    /**
     * An empty page sets the offset to the list size, shows the no-more-data toast and shows the
     * empty view only when nothing was ever loaded; the refresh mode is not changed here.
     */
    protected void showTales(List<BBTale> data, boolean hasMore){
        if (data == null || data.isEmpty()) {
            mDataOffset = mListItems.size();
            mNetworkErrLayout.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            ToastUtil.showToast(getApplicationContext(), getResources()
                    .getString(R.string.hint_no_more_data));
            setState(LOADING_COMPLETED);
            recyclerView.onRefreshCompleted();

            if (mListItems.isEmpty()) {
                mEmptyViewLayout.setVisibility(View.VISIBLE);
            }
            mAdapter.notifyDataSetChanged();
        } else {
            if (mRefreshType == RefreshType.REFRESH) {
                mListItems.clear();
            }
            mListItems.addAll(data);

            // For stories the offset is the number of rows held, so after a REFRESH returning 5
            // rows the next load-more skips 5.
            mDataOffset = mListItems.size();
            mAdapter.notifyDataSetChanged();
            setState(LOADING_COMPLETED);
            recyclerView.onRefreshCompleted();
            mEmptyViewLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            if (hasMore) {
                recyclerView.setMode(RecyclerMode.BOTH);
            } else {
                recyclerView.setMode(RecyclerMode.TOP);
            }
        }
    }

    /**
     * Each page is shuffled before it is appended, so rows within a page appear in random order
     * while earlier pages keep their place.
     */
    protected void showNovels(List<BBNovel> data, boolean hasMore){
        if (data == null || data.isEmpty()) {
            mNetworkErrLayout.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            ToastUtil.showToast(getApplicationContext(), getResources()
                    .getString(R.string.hint_no_more_data));
            setState(LOADING_COMPLETED);
            recyclerView.onRefreshCompleted();

            if (mListItems.isEmpty()) {
                mEmptyViewLayout.setVisibility(View.VISIBLE);
            }
            mAdapter.notifyDataSetChanged();
        } else {
            if (mRefreshType == RefreshType.REFRESH) {
                mListItems.clear();
                // A refresh also zeroes the offset before it is advanced by the page size, keeping
                // the offset equal to the rows taken from the current table.
                mDataOffset = 0;
            }
            randList(data);
            mListItems.addAll(data);
            // Adds the page size rather than setting the list size, because the list can hold rows
            // from earlier tables: table a giving 5 and then 2 rows leaves the offset at 7, and
            // the next load-more asks a for rows after 7.
            mDataOffset += data.size();
            mAdapter.notifyDataSetChanged();
            setState(LOADING_COMPLETED);
            recyclerView.onRefreshCompleted();
            mEmptyViewLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            if (hasMore) {
                recyclerView.setMode(RecyclerMode.BOTH);
            } else {
                recyclerView.setMode(RecyclerMode.TOP);
            }
        }
    }

    protected void showError(String err){
        // The offset is set back to the list size, so a retry resumes after the rows already
        // shown.
        mDataOffset = mListItems.size();
        // With nothing loaded the full-screen error with its retry button replaces the list;
        // otherwise the rows stay and only the refresh indicator stops and load-more is turned
        // off.
        if (mListItems.isEmpty()) {
            mNetworkErrLayout.setVisibility(View.VISIBLE);
            mLoadingLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            mEmptyViewLayout.setVisibility(View.GONE);
            recyclerView.onRefreshCompleted();
            mAdapter.notifyDataSetChanged();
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
     * Set by the pull-down, retry and load-more handlers and read by the show methods to choose
     * between replacing and appending rows.
     */
    public enum RefreshType {
        REFRESH, LOAD_MORE
    }


    /**
     * Reads mListItems directly, so every change to that list is followed by notifyDataSetChanged.
     */
    private class CommonTaleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        protected LayoutInflater inflater;
        CommonTaleAdapter() {
            super();
            inflater = LayoutInflater.from(X_SearchResultListActivity.this.getApplicationContext());
        }

        /**
         * 返回我们已经定义的ViewHolder
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 1 inflates the novel row and every other type inflates the tale row;
            // inflating without a parent means the full-width, wrap-height params are set by hand.
            if (viewType == 1) {
                View view = inflater.inflate(R.layout.xw_common_novel_item_layout, null);
                NoveViewHolder viewHolder = new NoveViewHolder(view);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                view.setLayoutParams(layoutParams);
                return viewHolder;
            } else {
                View view = inflater.inflate(R.layout.xw_common_tales_item_layout, null);
                TaleViewHolder viewHolder = new TaleViewHolder(view);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                view.setLayoutParams(layoutParams);
                return viewHolder;
            }
        }

        /**
         * getItemViewType
         * 区分不同的类型，对应不同的 ViewHolder：小说为 1，故事为 0
         */
        @Override
        public int getItemViewType(final int position) {
            Object data = mListItems.get(position);
            if (data instanceof BBNovel) return 1;
            else if (data instanceof BBTale) return 0;
            // Items that are neither novels nor tales get -1, which onCreateViewHolder treats like
            // a tale row.
            return -1;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // The holder's class decides the cast, so each row is bound by the view type that
            // created its holder.
            if (holder instanceof NoveViewHolder) {
                ((NoveViewHolder) holder).setData((BBNovel) mListItems.get(position));
            }
            else if (holder instanceof TaleViewHolder) {
                ((TaleViewHolder) holder).setData((BBTale) mListItems.get(position));
            }

        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }
    }

    /**
     * Shows a novel's title, author, category, brief and cover.
     */
    private class NoveViewHolder extends RecyclerView.ViewHolder {
        private BBNovel mData;
        private TextView txtName,txtAuthor,txtCategory,txtBrief;
        private FrescoImageView ivCover;

        public NoveViewHolder(View view) {
            super(view);
            txtName = view.findViewById(R.id.txt_name);
            txtAuthor = view.findViewById(R.id.txt_author);
            txtBrief = view.findViewById(R.id.txt_brief);
            txtCategory = view.findViewById(R.id.txt_category);
            ivCover = view.findViewById(R.id.iv_cover);
        }


        public void setData(BBNovel mData) {
            this.mData = mData;
            XMViewUtil.setText(txtName,mData.title);
            XMViewUtil.setText(txtAuthor,mData.author);
            int bookType = BookContentFetcherCollection.getBookType(mData.id);
            String category = mData.category;
            // When getBookType gives 3 and the row has no category text, the name is looked up by
            // CategoryTool from categoryId with type 3.
            if (bookType == 3 && TextUtils.isEmpty(mData.category)) {
                category = CategoryTool.getCategoryNameByCategoryId(
                        3,
                        mData.categoryId);
            }
            XMViewUtil.setText(txtCategory, category);
            XMViewUtil.setText(txtBrief,mData.brief);
            XMViewUtil.setCoverData(ivCover,mData.cover);
        }

    }
    /**
     * Shows a story's title, author, publish date and cover, with a placeholder colour while the
     * cover loads.
     */
    private class TaleViewHolder extends RecyclerView.ViewHolder {
        private BBTale mData;
        private TextView txtName,txtAuthor;
        private TextView txtDate;
        private FrescoImageView ivCover;

        public TaleViewHolder(View view) {
            super(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the reader with whatever mData was bound last, so a recycled holder
                    // opens the story it currently shows.
                    startActivity(XWWorksReadActivity.Instance(getApplicationContext(),mData));
                }
            });
            txtName = view.findViewById(R.id.txt_name);
            txtAuthor = view.findViewById(R.id.txt_author);
            txtDate = view.findViewById(R.id.txt_date);
            ivCover = view.findViewById(R.id.iv_cover);
        }

        public void setData(BBTale mData) {
            this.mData = mData;
            XMViewUtil.setText(txtName,mData.title);
            XMViewUtil.setText(txtAuthor,mData.getAuthor());
            XMViewUtil.setText(txtDate,mData.publishDate);
            XMViewUtil.setCoverData(ivCover, this.mData.coverUrl, R.color.ft_pic_placeholde_color);
        }
    }

    /**
     * Whether the banner container is visible depends on a config flag, and mAdView is only looked
     * up when the banner is shown, which is why the lifecycle methods check it for null. Two
     * analytics events recording the banner flag are posted to the main looper 200 ms later.
     */
    private void initAdmobAD() {
        bShowBannerAD = XApp.getInstance().getAppConfig().isShowSearchBannerAd();
        if (bShowBannerAD) {
            this.vAdRoot.setVisibility(View.VISIBLE);
            mAdView = findViewById(R.id.adView);
        }
        else
            this.vAdRoot.setVisibility(View.GONE);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("evt_read_ad_banner_flag", bShowBannerAD+"");
                MobclickAgent.onEvent(XApp.getInstance().getApplicationContext(), "evt_read_ad_banner_flag", map);
                MobclickAgent.onEvent(XApp.getInstance().getApplicationContext(), "evt_read_ad_inter_flag",(Map<String, String>) null);
            }
        },200L);
    }



    @Override
    public void onResume() {
        // The banner is resumed before the activity's own onResume runs.
        if (mAdView != null) mAdView.onResume();
        super.onResume();
    }
    @Override
    public void onPause() {
        // The banner is paused before the activity's own onPause runs.
        if (mAdView != null) mAdView.onPause();
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        // The banner is destroyed before the activity's own teardown.
        if (mAdView != null) mAdView.onDestroy();
        super.onDestroy();
    }
}
