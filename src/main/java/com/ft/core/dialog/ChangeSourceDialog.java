/*
 * Dialog that fetches alternative content sources for the book being read and lists them by site
 * name, letting the user switch the reader to one of them. show starts the fetch once on a worker
 * thread. If the book's author is unknown, the author is first fetched from the book's content
 * fetcher and cached. The source list is then requested over HTTP and parsed, and the result or
 * the error is posted to the main thread. There, showSources, showError and setState switch
 * between the loading, list, empty and network-error layouts. Picking an item hands the source and
 * book to the reading activity, which is held only weakly, and then closes the dialog.
 */
package com.ft.core.dialog;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.api.bb.BBNovel;
import com.api.client.APIUtil;
import com.api.client.BookContent3RdSource;
import com.api.content.BaseBookContentFetcher;
import com.api.content.BookContentFetcherCollection;
import com.api.exception.NetErrorException;
import com.api.exception.NetErrorResourceNotFoundException;
import com.api.exception.UIException;
import com.api.net.NetWorkUtil;
import com.api.network.JSONHandle;
import com.ft.core.activity.BaseAppCompatActivity;
import com.milevia.base.model.ReadBookInfo;
import com.milevia.reader.widget.EmptyViewLayout;
import com.milevia.reader.widget.LoadingLayout;
import com.milevia.reader.widget.NetworkErrorLayout;
import com.milevia.ui.XApp;
import com.milevia.ui.XWNovelReadActivity;
import com.milevia.widget.XMViewUtil;
import com.wmxx.reads.R;
import com.xtime.wr.widget.RecyclerViewItemDecoration;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

import space.sye.z.library.RefreshRecyclerView;
import space.sye.z.library.adapter.RefreshRecyclerViewAdapter;
import space.sye.z.library.manager.RecyclerMode;
import space.sye.z.library.manager.RecyclerViewManager;

public class ChangeSourceDialog extends Dialog {
    /**
     * Display states passed to setState, numbered 1 to 4. NORMAL and any other value fall through
     * to the default case and leave the views unchanged.
     */
    private static final int LOADING = 1;
    private static final int LOADING_COMPLETED = LOADING + 1;
    private static final int LOADING_FAILED = LOADING_COMPLETED + 1;
    private static final int NORMAL = LOADING_FAILED + 1;

    private boolean isLoadedData = false;//标记是否已经加载过数据，用于是否第一次进来加载数据

    private EmptyViewLayout mEmptyViewLayout;
    private LoadingLayout mLoadingLayout;
    private NetworkErrorLayout mNetworkErrLayout;

    /**
     * Backing list of the adapter. It is only changed from the main thread, either in showSources
     * or in updateData.
     */
    private final LinkedList<BookContent3RdSource> mListItems = new LinkedList<>();

    private SourceAdapter mAdapter = new SourceAdapter();

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Weak reference, so the open dialog does not keep a finished reading activity in memory.
     */
    WeakReference<XWNovelReadActivity> activityRef;

    ReadBookInfo bookInfo;

    public ChangeSourceDialog(XWNovelReadActivity activity, ReadBookInfo bookInfo) {
        super(activity, R.style.dialog_noboder);
        activityRef = new WeakReference<>(activity);
        this.bookInfo = bookInfo;
        setCancelable(true);
        initView(activity, bookInfo.name, bookInfo.author, bookInfo.chapterName);

    }

    public void initView(BaseAppCompatActivity context, String bookName,
                         String author, String chapterName) {
        View view = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.wm_get_source_list_dialog, null);
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));// 设置布局
        // 获得dialog的window窗口
        Window window = getWindow();
        // 设置window宽度
        WindowManager.LayoutParams lp = window.getAttributes();
        setContentView(view);
        window.setWindowAnimations(R.style.dialog_noboder);
        window.setGravity(Gravity.CENTER);
        // The window takes 85% of the screen width and 75% of its height. For a 1080 by 1920
        // screen this gives 918 by 1440 pixels; lp is applied by setAttributes at the end of this
        // method.
        lp.width = (int) (XApp.getInstance().getScreenWidth() * 0.85F); // 宽度
        lp.height = (int) (XApp.getInstance().getScreenHeight() * 0.75F);

        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        recyclerView = view.findViewById(R.id.recyclerView);

        recyclerView.real().addItemDecoration(RecyclerViewItemDecoration.instanceForDividerSizeWidthDefaultColor(4));

        RecyclerViewManager.with(mAdapter, new LinearLayoutManager(getContext()))
                .setMode(RecyclerMode.NONE)
                .setOnItemClickListener(new RefreshRecyclerViewAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView.ViewHolder holder, int position) {
                        // The position indexes mListItems directly, so it must match the list the
                        // adapter is currently showing.
                        Object item = mListItems.get(position);
                        if (item instanceof BookContent3RdSource) {
                            XWNovelReadActivity activity = activityRef.get();
                            if (activity != null && !activity.isFinishing()) {
                                activity.doChangeSourceReadChapter((BookContent3RdSource) item, bookInfo);
                            }
                            // The dialog is closed even when the activity is gone and the switch
                            // could not be made.
                            dismiss();
                        }
                    }
                }).into(recyclerView, getContext());

        mAdapter.notifyDataSetChanged();
        mEmptyViewLayout = view.findViewById(R.id.empty_view);
        mEmptyViewLayout.setMessage(R.string.hint_source_no_source_list);
        mLoadingLayout = view.findViewById(R.id.pb_loading);
        mNetworkErrLayout = view.findViewById(R.id.networkTips);
        mNetworkErrLayout.setRefreshListener(new NetworkErrorLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A retry from the error layout runs the whole fetch again, including the author
                // lookup.
                getSourceData();
            }
        });

        window.setAttributes(lp);
    }

    RefreshRecyclerView recyclerView;

    @Override
    public void show() {
        super.show();
        // The fetch runs only on the first show; later shows keep the list already loaded, and a
        // new fetch comes only from the error layout's refresh.
        if (!isLoadedData) {
            isLoadedData = true;
            getSourceData();
        }
    }


    /*获取源书籍列表数据**/
    private void getSourceData() {
        // Runs on the calling thread, before the worker starts. Everything after this only touches
        // views inside runnables posted to mainHandler.
        setState(LOADING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String author = bookInfo.author;
                    // An empty author or the placeholder "未知" is replaced by the author from the
                    // book's own details before the request is built.
                    if (TextUtils.isEmpty(author) || author.equals("未知")) {
                        BBNovel sourceBBNovel = null;
                        BaseBookContentFetcher source = BookContentFetcherCollection.getContentFetcher(bookInfo.book_id);
                        try {
                            sourceBBNovel = source.getBook(bookInfo.book_id, bookInfo.dirId);
                        } catch (UIException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // When the lookup fails, the exceptions are only printed, and the request
                        // goes ahead with the original author value.
                        if (sourceBBNovel != null) {
                            sourceBBNovel.lastCacheTime = System.currentTimeMillis();
                            sourceBBNovel.resetUpdateFlag();
                            XApp.getInstance().getDBHelper().syncCacheBook(sourceBBNovel);
                            author = sourceBBNovel.author;
                        }
                    }
                    // Each path part is URL-encoded separately, so slashes or spaces in the name,
                    // author or chapter title cannot break up the path.
                    String response = NetWorkUtil.getNetString(APIUtil.getHost() + "/UrlSource/"
                            + URLEncoder.encode(bookInfo.name) + "/" + URLEncoder.encode(author) + "/" + URLEncoder.encode(bookInfo.chapterName) + "/index.html");
                    // An empty response shows the error layout, whose refresh asks again.
                    if (!TextUtils.isEmpty(response)) {
                        final List<BookContent3RdSource> sources = JSONHandle.parseSourceList(response);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showSources(sources);
                            }
                        });
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showError("");
                            }
                        });
                    }
                } catch (NetErrorResourceNotFoundException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showSources(new ArrayList<BookContent3RdSource>());
                        }
                    });
                } catch (NetErrorException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showError("");
                        }
                    });
                } catch (JSONException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showError("");
                        }
                    });
                } catch (Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showError("");
                        }
                    });
                }
            }
        }).start();
    }


    /**
     * In the LOADING state the spinner only replaces the list when there is nothing to show yet.
     * If the list has items, they stay visible while the fetch runs.
     */
    public void setState(int state) {
        switch (state) {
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
            case LOADING_COMPLETED:
                if (mListItems.size() > 0) {
                    recyclerView.setVisibility(View.VISIBLE);
                    mLoadingLayout.setVisibility(View.GONE);
                    mNetworkErrLayout.setVisibility(View.GONE);
                } else {
                    mLoadingLayout.setVisibility(View.GONE);
                    mNetworkErrLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility((View.VISIBLE));
                }
                break;
            case LOADING_FAILED:
                if (mListItems.size() == 0) {
                    mLoadingLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    // On failure the list is switched to TOP mode; showSources switches it back to
                    // NONE once data arrives.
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
     * 展示请求到的书源数据到界面上，如果数据为空并且当前界面上没有可以显示的数据，则显示空
     */

    protected void showSources(List<BookContent3RdSource> entities) {

        // Old items are cleared first, so an empty result always ends with the empty view shown
        // and the list hidden.
        mListItems.clear();
        if (entities == null || entities.isEmpty()) {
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
            recyclerView.setMode(RecyclerMode.TOP);
            mAdapter.notifyDataSetChanged();
        } else {
            // updateData replaces the items and notifies the adapter before setState reads the new
            // size, so LOADING_COMPLETED sees a non-empty list.
            mAdapter.updateData(entities);
            setState(LOADING_COMPLETED);
            recyclerView.onRefreshCompleted();
            recyclerView.setMode(RecyclerMode.NONE);
        }
    }

    protected void showError(String refreshType) {
        // The error layout only replaces the screen when there are no items; otherwise the earlier
        // items stay visible and only the state is set to failed.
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
            mAdapter.notifyDataSetChanged();
            setState(LOADING_FAILED);
            recyclerView.onRefreshCompleted();
        }
    }


    private class SourceViewHolder extends RecyclerView.ViewHolder {
        private TextView txtName;

        public SourceViewHolder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txt_title);
        }

        public void setData(BookContent3RdSource item) {
            XMViewUtil.setText(txtName, item.WebName);
        }

    }

    /**
     * Adapter over mListItems with a single row type, 1, which holds one site name per
     * BookContent3RdSource.
     */
    private class SourceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        protected LayoutInflater inflater;

        SourceAdapter() {
            inflater = LayoutInflater.from(XApp.getInstance());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Only view type 1 gets a row; getItemViewType returns -1 for any other element.
            if (viewType == 1) {
                View v = inflater.inflate(R.layout.xw_source_item_layout, null);
                // The row is inflated without a parent, so it gets explicit full-width,
                // wrap-content params.
                v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new SourceViewHolder(v);
            }
            return null;
        }

        /**
         * Replaces the contents rather than adding to them, so a second result never stacks on top
         * of the first.
         */
        public synchronized void updateData(List<BookContent3RdSource> datas) {
            mListItems.clear();
            mListItems.addAll(datas);
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            Object item = mListItems.get(position);
            if (item instanceof BookContent3RdSource) {
                return 1;
            }
            return -1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof SourceViewHolder) {
                ((SourceViewHolder) holder).setData(mListItems.get(position));
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }
    }

    public enum RefreshType {
        REFRESH,
        LOAD_MORE
    }

}
