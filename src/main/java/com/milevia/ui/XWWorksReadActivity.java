package com.milevia.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.VirtualLayoutManager;
import com.alibaba.android.vlayout.layout.LinearLayoutHelper;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.ft.core.XMessage;
import com.ft.core.activity.BaseAppCompatActivity;
import com.ft.core.utils.ACache;
import com.google.android.gms.ads.MobileAds;
import com.nex3z.flowlayout.FlowLayout;
import com.milevia.base.model.setting.ReadTheme;
import com.milevia.bean.BBTale;
import com.milevia.bean.BBTaleRecord;
import com.milevia.bean.BaseNode;
import com.milevia.bean.CommonNode;
import com.milevia.bean.CopyRightNode;
import com.milevia.bean.INodeableRead;
import com.milevia.bean.TagListNode;
import com.milevia.bean.TitleNode;
import com.milevia.reader.kikat.StatusBarCompat;
import com.milevia.widget.XMViewUtil;
import com.milevia.xw.ui.util.ToastUtil;
import com.milevia.xw.ui.view.readmenu.ReadThemeName;
import com.shuyu.frescoutil.FrescoHelper;
import com.umeng.analytics.MobclickAgent;
import com.wmxx.reads.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.mx.ad.XFBanner;

import xiaofei.library.hermeseventbus.HermesEventBus;

public class XWWorksReadActivity extends BaseAppCompatActivity{
    /**
     * Intent extra key shared by Instance, which writes the readable object, and onCreate, which
     * reads it back with getSerializableExtra.
     */
    private static final String READ_START_KEY = "ft_read_start_key";
    /**
     * The single adapter behind the DelegateAdapter; setData refills its rows and refreshRunnable
     * reattaches it.
     */
    ReadContentAdapter contentAdapter = null;
    Toolbar toolbar = null;
    private XFBanner mAdView;
    private boolean bShowBannerAD;
    private View vAdRoot;

    /**
     * The current readable object. It starts as the intent extra, but setData may swap it for a
     * cached tale; menuAddBookHistory and the adapter's title check both read it.
     */
    private INodeableRead mReadObject;
    /**
     * Cached in onCreate from the application object and used by both image holders to size their
     * views.
     */
    int screenWidth, screenHeight;
    /**
     * Reattaches contentAdapter so the RecyclerView rebuilds its rows. setData posts it after
     * loading data because ReadContentAdapter.setData only refills the list and sends no change
     * notification.
     */
    Runnable refreshRunnable;

    /**
     * Text colour the holders apply when they bind; it stays black until resetDrawStyle picks one
     * for the current mode.
     */
    private int mCommonTextColor = Color.BLACK;

    @Override
    protected boolean isFeatureEnabled() {
        return true;
    }




    private View mRootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this call
        // must stay ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            // A failure to start the ad SDK is only printed, so the reader still opens.
            MobileAds.initialize(this, getResources().getString(R.string.ft_ad_app_id));
        } catch (Exception e) {
            e.printStackTrace();
        }
        setContentView(R.layout.xw_tale_read_act);
        mRootView = findViewById(R.id.drawer_layout);


        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.ft_hint_title_tale);
        setSupportActionBar(toolbar);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Pressing the arrow saves history before closing, the same as onBackPressed.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuAddBookHistory();
                finish();
            }
        });

        screenWidth =  XApp.getInstance().getScreenWidth();
        screenHeight = XApp.getInstance().getScreenHeight();
        StatusBarCompat.compat(this);

        final RecyclerView recyclerView = findViewById(R.id.main_view);
        final VirtualLayoutManager layoutManager = new VirtualLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();
        recyclerView.setRecycledViewPool(viewPool);
        // Per-type pool limits: text rows (type 0) may keep 40 spare holders and image rows (type
        // 1) keep 4.
        viewPool.setMaxRecycledViews(0, 40);
        viewPool.setMaxRecycledViews(1, 4);


        final List<DelegateAdapter.Adapter> adapters = new LinkedList<>();
        // The adapter list holds only contentAdapter; refreshRunnable repeats the same setup to
        // force a redraw.
        final DelegateAdapter delegateAdapter = new DelegateAdapter(layoutManager, true);
        contentAdapter = new ReadContentAdapter(this, new LinearLayoutHelper());
        adapters.add(contentAdapter);
        delegateAdapter.setAdapters(adapters);
        recyclerView.setAdapter(delegateAdapter);

        vAdRoot = findViewById(R.id.ad_container);
        initAdmobAD();
        MobclickAgent.onEvent(XApp.getInstance().getApplicationContext(), "read_tale");
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                List<DelegateAdapter.Adapter> adapters = new LinkedList<>();
                adapters.add(contentAdapter);
                delegateAdapter.setAdapters(adapters);
                recyclerView.setAdapter(delegateAdapter);
                recyclerView.requestLayout();
            }
        };
        // Read back with the key Instance used. It may be null when the activity starts without
        // the extra; setData then finishes the activity and the favourite button below is hidden.
        INodeableRead bbTale = (INodeableRead) getIntent().getSerializableExtra(READ_START_KEY);
        setData(bbTale);

        View mBtnFav = findViewById(R.id.btnRight);
        // The favourite button appears only for tales and tale records; for any other readable
        // object it is hidden and gets no listener.
        boolean isTale = bbTale instanceof BBTale;
        if (!isTale && !(bbTale instanceof BBTaleRecord)) {
            mBtnFav.setVisibility(View.GONE);
        } else {
            mBtnFav.setVisibility(View.VISIBLE);
            mBtnFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selection is flipped first, so the new state decides the action:
                    // selected means the tale has just been favourited.
                    v.setSelected(!v.isSelected());
                    if (v.isSelected()) {
                        if (bbTale instanceof BBTaleRecord) {
                            // The favourites store takes a BBTale, so a record is converted with
                            // createFromRecord before it is added.
                            XApp.getInstance().getDBHelper().addFavTale(BBTale.createFromRecord((BBTaleRecord) bbTale));

                            // 272: favourite state of a tale changed
                            XMessage msg = XMessage.obtain();
                            msg.what = 272;
                            msg.obj = ((BBTaleRecord) bbTale).id;
                            // arg1 is 1 for an add and 0 for a removal, and obj carries the tale
                            // id so listeners can match the tale.
                            msg.arg1 = 1;
                            HermesEventBus.getDefault().post(msg);
                        } else {
                            XApp.getInstance().getDBHelper().addFavTale((BBTale) bbTale);

                            XMessage msg = XMessage.obtain();
                            msg.what = 272;
                            msg.obj = ((BBTale) bbTale).id;
                            msg.arg1 = 1;
                            HermesEventBus.getDefault().post(msg);
                        }
                        ToastUtil.showToast(getResources().getString(R.string.xw_hint_title_add_fav_success));
                    } else {
                        if (bbTale instanceof BBTaleRecord) {
                            XMessage msg = XMessage.obtain();
                            msg.obj = bbTale;
                            msg.what = 272;
                            msg.arg1 = 0;
                            msg.obj = ((BBTaleRecord) bbTale).id;
                            HermesEventBus.getDefault().post(msg);

                            XApp.getInstance().getDBHelper().deleteFavTale(BBTale.createFromRecord((BBTaleRecord) bbTale));
                        } else {
                            XApp.getInstance().getDBHelper().deleteFavTale((BBTale) bbTale);

                            XMessage msg = XMessage.obtain();
                            msg.what = 272;
                            msg.arg1 = 0;
                            msg.obj = ((BBTale) bbTale).id;;
                            HermesEventBus.getDefault().post(msg);
                        }
                        ToastUtil.showToast(getResources().getString(R.string.xw_hint_title_remove_fav_success));
                    }
                }
            });
            // The guard above leaves only BBTale or BBTaleRecord here, so the cast in the else
            // branch holds.
            String taleId = isTale ? ((BBTale) bbTale).id : ((BBTaleRecord) bbTale).id;
            // The first selection mirrors whether the id is already stored as a favourite, so the
            // first tap toggles from the stored state.
            mBtnFav.setSelected(XApp.getInstance().getDBHelper().hasFavTale(taleId));
        }
    }

    private void resetDrawStyle() {
        // In night mode the NIGHT theme's background and text colour are used; otherwise the
        // background is white and the text black.
        boolean isNightMode = XApp.getInstance().isNightMode();
        ReadTheme readTheme;
        readTheme = ReadTheme.getReadTheme(ReadThemeName.NIGHT);
        if (isNightMode) {
            mRootView.setBackgroundColor(readTheme.bgColor);
            mCommonTextColor = readTheme.textFontColor;
        } else {
            mRootView.setBackgroundColor(Color.WHITE);
            mCommonTextColor = Color.BLACK;
        }

    }

    /**
     * Builds the row list for the reader. Anything that is not an INodeableRead, including null,
     * closes the activity. Only BBTale and BBTaleRecord go on to fill the adapter. Their body
     * comes from, in this order, the object itself, the ACache entry "tale_" plus id, or a Bmob
     * query on field id. Each successful path stores the tale under that key and then posts
     * refreshRunnable so the list is redrawn.
     */
    private void setData(Object tale) {
        if (tale != null && tale instanceof INodeableRead) {
            mReadObject = (INodeableRead) tale;
            final List<BaseNode> data = new ArrayList<>();

            List<CommonNode> nodes = mReadObject.getContent();

            if (mReadObject instanceof BBTale || mReadObject instanceof BBTaleRecord) {
                String taleId = mReadObject instanceof BBTale ? ((BBTale) mReadObject).id : ((BBTaleRecord) mReadObject).id;
                // A cached copy replaces mReadObject only when the object came without content; a
                // cache miss or a failed read keeps the original object.
                if (nodes == null || nodes.isEmpty()) {
                    // fall back to the locally cached copy of the tale
                    try {
                        // The key is "tale_" plus the tale id, the same key the put calls below
                        // use, so a tale shown once can open later without a query.
                        BBTale cachedTale = (BBTale) ACache.get(XApp.getInstance()).getAsObject("tale_" + taleId);
                        if (cachedTale != null) {
                            mReadObject = cachedTale;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (mReadObject != null) {
                    // Content is read again because mReadObject may now be the cached tale.
                    nodes = mReadObject.getContent();
                } else {
                    nodes = null;
                }
                if (nodes == null || nodes.isEmpty()) {
                    // Still no body, so the tale is fetched by id; the loading indicator stays up
                    // until the callback runs.
                    BmobQuery<BBTale> query = new BmobQuery<BBTale>();
                    showLoading();
                    if (mReadObject instanceof BBTale) {
                        query.addWhereEqualTo("id", ((BBTale) mReadObject).id);
                    } else if (mReadObject instanceof BBTaleRecord) {
                        query.addWhereEqualTo("id", ((BBTaleRecord) mReadObject).id);
                    }
                    query.findObjects(new FindListener<BBTale>() {
                        @Override
                        public void done(List<BBTale> tales,BmobException e) {
                            dismissLoading();
                            // An empty result, or a tale that is not loaded, shows an error toast
                            // and closes the reader. The exception argument is not consulted, so
                            // the outcome is decided from the list alone.
                            if (tales == null || tales.isEmpty()) {
                                ToastUtil.showToast(getResources().getString(R.string.ft_hint_get_tale_content_err));
                                finish();
                                return;
                            }
                            final BBTale bbTale = tales.get(0);
                            if (bbTale != null && bbTale.loaded()) {
                                // The rows are built and handed to the adapter on the UI thread.
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // The fetched tale supplies the body rows and the cached
                                        // object. Title, author, date and tags still come from
                                        // mReadObject.
                                        List<CommonNode> nodes = bbTale.getContent();
                                        List<BaseNode> data = new ArrayList<BaseNode>();
                                        data.addAll(nodes);
                                        try {
                                            ACache.get(XApp.getInstance()).put("tale_" + taleId, bbTale);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        contentAdapter.setData(mReadObject.getTitle(), mReadObject.getAuthor(), mReadObject.getPublishDate(), getCopyRight(), data, mReadObject.getTagList());

                                        // This path waits 400 ms, while the path with content
                                        // already present waits 200 ms.
                                        new Handler(Looper.getMainLooper()).postDelayed(refreshRunnable, 400);
                                    }
                                });
                            } else {
                                ToastUtil.showToast(getResources().getString(R.string.ft_hint_get_tale_content_err));
                                finish();
                                return;
                            }
                        }
                    });
                } else {
                    // Content is already present: the rows are built at once and the tale is
                    // stored in the cache under its id.
                    data.addAll(nodes);
                    try {
                        ACache.get(XApp.getInstance()).put("tale_" + taleId, mReadObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    contentAdapter.setData(mReadObject.getTitle(), mReadObject.getAuthor(), mReadObject.getPublishDate(), getCopyRight(), data, mReadObject.getTagList());
                    new Handler(Looper.getMainLooper()).postDelayed(refreshRunnable, 200);
                }
            }
        } else {
            // A null or non-readable extra leaves nothing to show.
            finish();
        }
    }

    private String getCopyRight() {
        return getResources().getString(R.string.xw_copyright);
    }



    @Override
    public void onResume() {
        // Ad lifecycle calls are forwarded only when initAdmobAD found the banner view, which it
        // does only when the banner is enabled.
        if (mAdView != null) {
            mAdView.onResume();
        }
        super.onResume();
        // Runs on every resume, so a night-mode change made elsewhere takes effect here. The
        // background changes at once, but holders read mCommonTextColor when they bind, so only
        // rows bound after this call change text colour.
        resetDrawStyle();
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mAdView != null) {
            mAdView.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * 加入阅读历史信息
     */
    public boolean menuAddBookHistory() {
        // 273: reading history added or updated
        XMessage msg = XMessage.obtain();
        msg.what = 273;
        // Only tales and tale records are recorded; for any other object nothing is saved or
        // posted, and the method still returns true.
        if (mReadObject != null) {
            // Both branches stamp the current time on a BBTale, used for the favourites table, and
            // on a BBTaleRecord, written to the history table.
            BBTale localDBBBTale = null;
            if (mReadObject instanceof BBTaleRecord) {
                ((BBTaleRecord) mReadObject).readTime = System.currentTimeMillis();
               // History takes the record itself, with its read time already set.
               XApp.getInstance().getDBHelper().addTaleHistory((BBTaleRecord) mReadObject);
                localDBBBTale = BBTale.createFromRecord((BBTaleRecord) mReadObject);
                localDBBBTale.readTime = (System.currentTimeMillis());
                msg.obj = ((BBTaleRecord) mReadObject).id;
            } else if (mReadObject instanceof BBTale) {
                // A plain tale is stamped in place, so mReadObject itself carries the new
                // readTime.
                localDBBBTale = (BBTale) mReadObject;
                localDBBBTale.readTime = (System.currentTimeMillis());
                BBTaleRecord taleRecord = new BBTaleRecord();
                taleRecord.copyFrom((BBTale) mReadObject);
                taleRecord.readTime = (System.currentTimeMillis());
                XApp.getInstance().getDBHelper().addTaleHistory(taleRecord);
                msg.obj = ((BBTale) mReadObject).id;
            }
            if (localDBBBTale != null) {
                try {
                    // Favourites are only refreshed here, never created: an id that is already a
                    // favourite gets its row rewritten with the new read time, and otherwise the
                    // favourites table is left alone.
                    if ( XApp.getInstance().getDBHelper().getFavTaleDao().idExists(localDBBBTale.id)) {
                        XApp.getInstance().getDBHelper().getFavTaleDao().createOrUpdate(localDBBBTale);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // Posted after the database writes, and also when the favourites check throws,
                // because the exception is caught above.
                HermesEventBus.getDefault().post(msg);
            }
        }

        // Always true; both callers ignore the result.
        return true;
    }

    /**
     * Adapter for the reader's rows. mDataList holds BaseNode objects whose type field doubles as
     * the RecyclerView view type. It reads the activity's mReadObject to decide whether a title
     * row is shown.
     */
    class ReadContentAdapter extends DelegateAdapter.Adapter<RecyclerView.ViewHolder> {
        private Context mContext;
        private LayoutHelper mLayoutHelper;
        private List<BaseNode> mDataList = new ArrayList<>();

        public ReadContentAdapter(Context context, LayoutHelper layoutHelper) {
            this.mContext = context;
            this.mLayoutHelper = layoutHelper;
        }

        public void setData(String title, String author, String publishDate, String copyRight, List<BaseNode> datas, List<String> tagList) {
            mDataList.clear();
            if (mReadObject instanceof BBTale || mReadObject instanceof BBTaleRecord) {
                if (!TextUtils.isEmpty(title)) {
                    mDataList.add(new TitleNode(title, author, publishDate));
                }
            }
            mDataList.addAll(datas);
            mDataList.add(new CopyRightNode(copyRight));

            mDataList.add(new TagListNode(tagList));
        }

        @Override
        public LayoutHelper onCreateLayoutHelper() {
            return mLayoutHelper;
        }

        // view types: 0 and -1 text, 1 image, 2 title, 3 copyright, 4 tag list, 5 large image
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == 1) {
                View v = LayoutInflater.from(mContext).inflate(R.layout.xw_tale_image_node_item_layout, parent, false);
                holder = new ReadItemImageNodeViewHolder(v);
            } else if (viewType == 2) {
                View v = LayoutInflater.from(mContext).inflate(R.layout.xw_tale_title_node_item_layout, parent, false);
                holder = new ReadItemTitleNodeViewHolder(v);
            } else if (viewType == 3) {
                View v = LayoutInflater.from(mContext).inflate(R.layout.xw_tale_copyright_node_item_layout, parent, false);
                holder = new ReadItemCopyRightViewHolder(v);
            } else if (viewType == 0 || viewType == -1) {
                View v = LayoutInflater.from(mContext).inflate(R.layout.xw_tale_text_node_item_layout, parent, false);
                holder = new ReadItemTextNodeViewHolder(v);
            } else if (viewType == 4) {
                View v = LayoutInflater.from(mContext).inflate(R.layout.xw_common_list_header_act, parent, false);
                holder = new ReadItemTagListViewHolder(v);
            } else if (viewType == 5) {
                View v = LayoutInflater.from(mContext).inflate(R.layout.xw_tale_scale_image_node_item_layout, parent, false);
                holder = new LargeReadItemImageNodeViewHolder(v);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            BaseNode itemData = null;
            try {
                // An out-of-range position is swallowed and leaves itemData null, which the else
                // branch below handles.
                itemData = mDataList.get(position);
            } catch (Exception e) {

            }
            if (itemData != null) {
                if (holder instanceof ReadItemImageNodeViewHolder) {
                    ReadItemImageNodeViewHolder h = (ReadItemImageNodeViewHolder) holder;
                    h.setData((CommonNode) itemData);
                } else if (holder instanceof ReadItemTextNodeViewHolder) {
                    // Visibility is reset on every bind because a recycled text holder may have
                    // been made invisible for a missing position.
                    holder.itemView.setVisibility(View.VISIBLE);
                    ReadItemTextNodeViewHolder h = (ReadItemTextNodeViewHolder) holder;
                    h.setData((CommonNode) itemData);
                } else if (holder instanceof ReadItemTitleNodeViewHolder) {
                    holder.itemView.setVisibility(View.VISIBLE);
                    ReadItemTitleNodeViewHolder h = (ReadItemTitleNodeViewHolder) holder;
                    h.setData((TitleNode) itemData);
                } else if (holder instanceof ReadItemCopyRightViewHolder) {
                    holder.itemView.setVisibility(View.VISIBLE);
                    ReadItemCopyRightViewHolder h = (ReadItemCopyRightViewHolder) holder;
                    h.setData((CopyRightNode) itemData);
                } else if (holder instanceof ReadItemTagListViewHolder) {
                    holder.itemView.setVisibility(View.VISIBLE);
                    ReadItemTagListViewHolder h = (ReadItemTagListViewHolder) holder;
                    h.setData((TagListNode) itemData);
                } else if (holder instanceof LargeReadItemImageNodeViewHolder) {
                    LargeReadItemImageNodeViewHolder h = (LargeReadItemImageNodeViewHolder) holder;
                    h.setData((CommonNode) itemData);
                }
            } else {
                // Only text holders are hidden for a missing position; other holders keep whatever
                // they showed.
                if (holder instanceof ReadItemTextNodeViewHolder) {
                    holder.itemView.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        protected void onBindViewHolderWithOffset(RecyclerView.ViewHolder holder, int position, int type) {
            BaseNode itemData = null;
            try {
                itemData = mDataList.get(position);
            } catch (Exception e) {

            }
            if (itemData != null) {
                // image holders are left as they are
                if (holder instanceof ReadItemImageNodeViewHolder) {
                } else if (holder instanceof LargeReadItemImageNodeViewHolder) {
                } else if (holder instanceof ReadItemTextNodeViewHolder) {
                    holder.itemView.setVisibility(View.VISIBLE);
                }
            } else {
                if (holder instanceof ReadItemTextNodeViewHolder) {
                    holder.itemView.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public int getItemCount() {

            return mDataList.size();
        }

        @Override
        public int getItemViewType(int position) {
            BaseNode itemData = null;
            try {
                itemData = mDataList.get(position);
            } catch (Exception e) {

            }
            if (itemData != null) {
                // The row type comes straight from the node; the comment on onCreateViewHolder
                // lists the layout each value gets.
                return itemData.type;
            }
            return -1;
        }
    }

    /**
     * Holder for type 1 rows; the image view sizes itself once Fresco reports the final image.
     */
    class ReadItemImageNodeViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView imageView;

        public ReadItemImageNodeViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_content);
        }

        public void setData(CommonNode node) {
            String url = node.uri;
            // Sets the URI first; loadScaledImage then installs a new controller and passes this
            // one as the old controller.
            imageView.setImageURI(url);
            loadScaledImage(imageView, url, screenWidth);
        }

    }
    /**
     * Loads url into the view and, when the final image arrives, resizes the view to the image
     * scaled to three quarters of screenWidth, capped at three times its natural size. With
     * screenWidth 1080 the target width is 810: a 1620 by 1000 image gets scale 0.5 and becomes
     * 810 by 500, while a 200 by 100 image would get 4.05 and is capped to 600 by 300. Failures
     * and intermediate images leave the view size unchanged.
     */
    void loadScaledImage(final SimpleDraweeView simpleDraweeView, String url, final int maxWidth) {


        // The layout params are captured once and changed inside the listener, so the size set
        // there applies to this view's current params object.
        final ViewGroup.LayoutParams layoutPars = simpleDraweeView.getLayoutParams();


        BaseControllerListener<ImageInfo> listener = new BaseControllerListener<ImageInfo>() {

            @Override
            public void onFinalImageSet(String id,
                                        @Nullable ImageInfo imageInfo,
                                        @Nullable Animatable animatable) {
                if (imageInfo == null) {
                    return;
                }

                int imageHeight = imageInfo.getHeight();

                int imageWidth = imageInfo.getWidth();

                // A reported width of zero gives an infinite scale, which the cap turns into 3, so
                // the width becomes 0 and the height three times the reported height.
                float scale = screenWidth * 0.75f / imageWidth;

                if (scale > 3) {
                    scale = 3f;
                }

                if (layoutPars != null) {
                    layoutPars.width = (int) (imageWidth * scale);
                    layoutPars.height = (int) (imageHeight * scale);
                }
                simpleDraweeView.setLayoutParams(layoutPars);
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
            }

            @Override
            public void onIntermediateImageSet(String id,
                                               @Nullable ImageInfo imageInfo) {
            }
        };

        // Decoding is bounded by these resize options, which are separate from the display size
        // chosen in the listener.
        ImageRequest request =
                ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(url))
                        .setResizeOptions(new ResizeOptions((int) (screenWidth * 0.75f), 60))
                        .build();
        DraweeController newController = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(simpleDraweeView.getController())

                .setControllerListener(listener)
                .setUri(Uri.parse(url))
                .build();
        simpleDraweeView.setController(newController);
    }
    /**
     * Holder for type 5 rows: a zoomable view from 1x up to 8x, loaded through FrescoHelper with a
     * default picture.
     */
    class LargeReadItemImageNodeViewHolder extends RecyclerView.ViewHolder {
        SubsamplingScaleImageView imageView;

        public LargeReadItemImageNodeViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_content);
            imageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CUSTOM);
            imageView.setMinScale(1.0f);
            imageView.setMaxScale(8.0f);
        }

        /**
         * Sizes the view before loading, from the node's own w and h: fit to screenWidth minus 40,
         * capped at four times the natural size. With screenWidth 1080, a 520 by 300 node scales
         * by 2 to 1040 by 600; a 200 by 150 node would scale by 5.2 and is capped to 800 by 600. A
         * node with no positive width keeps its current params, and a non-positive height falls
         * back to WRAP_CONTENT.
         */
        public void setData(CommonNode node) {
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            if (params != null && node.w > 0) {
                float paddingW = 40;
                float scale = (screenWidth - paddingW)/ node.w;
                if (scale > 4) {
                    scale = 4;
                }
                params.width = (int) (node.w* scale);
                params.height = (int) (node.h * scale);
                if (params.height <= 0) {
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            }
            imageView.setLayoutParams(params);
            FrescoHelper.loadBigImage(XWWorksReadActivity.this, imageView, node.uri, R.drawable.xw_tale_default_pic);
        }

    }

    /**
     * Holder for text rows; itemView is the TextView itself, and the text comes from the node's
     * uri field.
     */
    class ReadItemTextNodeViewHolder extends RecyclerView.ViewHolder {

        public ReadItemTextNodeViewHolder(View itemView) {
            super(itemView);
        }

        public void setData(CommonNode data) {
            TextView txtView = (TextView) itemView;
            // The colour is applied on every bind, so a reused row picks up the current day or
            // night colour.
            txtView.setTextColor(mCommonTextColor);
            XMViewUtil.setText(txtView, data.uri);
        }

        public void reset() {
            itemView.setVisibility(View.VISIBLE);
        }

        public void hide() {
            itemView.setVisibility(View.GONE);
        }
    }

    /**
     * Holder for the title row; the author and date lines collapse when empty.
     */
    class ReadItemTitleNodeViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView authorText;
        TextView publishDateText;
        TitleNode titleNode;

        public ReadItemTitleNodeViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.txt_content);
            authorText = itemView.findViewById(R.id.txt_author);
            publishDateText = itemView.findViewById(R.id.txt_publish_date);
            titleText.setTextColor(mCommonTextColor);
        }

        public void setData(TitleNode data) {
            // The node is stored in titleNode so the author click listener uses the data from the
            // latest bind.
            titleNode = data;
            XMViewUtil.setText(titleText, data.title);
            if (!TextUtils.isEmpty(data.author)) {
                authorText.setVisibility(View.VISIBLE);
                XMViewUtil.setText(authorText, data.author);
                authorText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opening an author's list closes the reader, so going back from that list
                        // does not return here.
                        startActivity(X_AuthorTaleListActivity.Instance(getApplicationContext(), titleNode.author));
                        finish();
                    }
                });
            } else {
                authorText.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(data.publishDate)) {
                publishDateText.setVisibility(View.VISIBLE);
                XMViewUtil.setText(publishDateText, data.publishDate);
            } else {
                publishDateText.setVisibility(View.GONE);
            }
            titleText.setTextColor(mCommonTextColor);
            publishDateText.setTextColor(mCommonTextColor);
        }

        public void reset() {
            itemView.setVisibility(View.VISIBLE);
        }

        public void hide() {
            itemView.setVisibility(View.GONE);
        }
    }

    class ReadItemCopyRightViewHolder extends RecyclerView.ViewHolder {
        TextView copyRightText;

        public ReadItemCopyRightViewHolder(View itemView) {
            super(itemView);
            copyRightText = itemView.findViewById(R.id.txt_content);
        }

        public void setData(CopyRightNode data) {
            XMViewUtil.setText(copyRightText, data.copyRight);
            copyRightText.setTextColor(mCommonTextColor);
        }

        public void reset() {
            itemView.setVisibility(View.VISIBLE);
        }

        public void hide() {
            itemView.setVisibility(View.GONE);
        }
    }

    class ReadItemTagListViewHolder extends RecyclerView.ViewHolder {
        FlowLayout tagLayout;

        public ReadItemTagListViewHolder(View itemView) {
            super(itemView);
            tagLayout = (FlowLayout) itemView;
        }

        /**
         * Clears the layout first because the holder is reused, then adds one clickable view per
         * distinct tag. Tags pass through a HashSet, so each duplicate appears once and the
         * display order need not match the list. Each view keeps its tag string as its view tag,
         * which the click listener reads to start a search after closing the reader.
         */
        public void setData(TagListNode data) {
            tagLayout.removeAllViews();
            final View.OnClickListener mClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    String key = v.getTag().toString();
                    startActivity(X_SearchResultListActivity.InstanceForTaleByCommonKey(getApplicationContext(), key));
                }
            };
            Iterator<String> iterator = (new HashSet<String>(data.tagList)).iterator();
            while (iterator.hasNext()) {
                String tag = iterator.next();
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                TextView v = ((TextView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.xw_tag_view_item,null));
                v.setTag(tag);
                XMViewUtil.setText(v, tag);
                v.setOnClickListener(mClickListener);
                tagLayout.addView(v, params);
            }
        }
    }

    /**
     * Reads both ad flags from the app config. The banner flag shows or hides the ad container and
     * is the only path that sets mAdView. Both flags are reported to analytics 200 ms later as the
     * strings "true" or "false".
     */
    private void initAdmobAD() {
        bShowBannerAD = XApp.getInstance().getAppConfig().isShowReadBannerAd();
        if (!bShowBannerAD) {
            vAdRoot.setVisibility(View.GONE);
        } else {
            vAdRoot.setVisibility(View.VISIBLE);
            mAdView = findViewById(R.id.adView);
        }
        final boolean bShowInterAD = XApp.getInstance().getAppConfig().isShowTaleInterAd();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Map<String, String> hashMap = new HashMap<>();
                hashMap.put("evt_read_ad_banner_flag", "" + bShowBannerAD);
                MobclickAgent.onEvent(XApp.getInstance().getApplicationContext(), "evt_read_ad_banner_flag", hashMap);

                Map<String, String> interMap = new HashMap<>();
                interMap.put("evt_read_ad_inter_flag", "" + bShowInterAD);
                MobclickAgent.onEvent(XApp.getInstance().getApplicationContext(), "evt_read_ad_inter_flag", interMap);
            }
        }, 200);
    }

    /**
     * Builds the launch intent carrying taleObj under READ_START_KEY. NEW_TASK lets a non-activity
     * context start it, and CLEAR_TOP clears activities above an existing reader in the task. The
     * read ad helper is reset on every call, even if the intent is never started.
     */
    public static Intent Instance(Context ctx, INodeableRead taleObj) {
        Intent intent = new Intent(ctx, XWWorksReadActivity.class);
        intent.putExtra(READ_START_KEY, taleObj);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        XApp.getInstance().getReadAdHelper().reset();
        return intent;
    }

    @Override
    public void onBackPressed() {
        // History is saved before the default back handling finishes the activity.
        menuAddBookHistory();
        super.onBackPressed();
    }
}
