/*
 * Shows up to three recommended books related to the book passed in the launch intent. onCreate
 * reads that book and the end flag, binds five item views and the ad container, then calls
 * getData. getData builds a Bmob table query whose table and filter depend on the book id and
 * category. Its callback parses each JSON row into a BBNovel with Gson, drops the current book and
 * hands the list to onDataLoaded, which shuffles it and fills the first three views. The change
 * button reruns the same query, and the banner, when looked up, follows the activity's resume,
 * pause and destroy.
 */
package com.milevia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;

import com.api.bb.BBNovel;
import com.api.content.BookContentFetcherCollection;
import com.api.utils.ContentUtils;
import com.ft.core.activity.BaseAppCompatActivity;
import com.google.gson.Gson;
import com.milevia.reader.kikat.StatusBarCompat;
import com.milevia.store.BaseBookItemView;
import com.milevia.xw.ui.util.AppSettings;
import com.milevia.xw.ui.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;
import com.wmxx.reads.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mx.ad.XFBanner;

/**
 * 查看推荐列表的书籍
 */
public class X_WMReadRecommendActivity extends BaseAppCompatActivity {

    /**
     * The layout has five slots, but onDataLoaded fills at most the first three and always hides
     * the fourth and fifth.
     */
    private BaseBookItemView bookItemView1;
    private BaseBookItemView bookItemView2;
    private BaseBookItemView bookItemView3;
    private BaseBookItemView bookItemView4;
    private BaseBookItemView bookItemView5;

    View recommendLayout;

    /**
     * Read from the intent in onCreate; when the extra is missing it is null, and getData then
     * falls back to the default table and a fixed category.
     */
    BBNovel novel;

    Toolbar toolbar;

    private XFBanner mAdView;
    private View vAdRoot;
    /**
     * Set from app config in initAdmobAD; mAdView is looked up only when this is true, so the null
     * checks in the lifecycle methods skip the banner otherwise.
     */
    private boolean bShowBannerAD = false;

    /**
     * The extra key, including its trailing colon, must match the one read in onCreate; endFlag
     * decides whether the title text is shown. onNewIntent re-reads only endFlag, not the book.
     */
    public static Intent Instance(Context context, BBNovel novel,boolean endFlag) {
        Intent it = new Intent(context, X_WMReadRecommendActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.putExtra("WMReadRecommendActivity_book:", novel);
        it.putExtra("endFlag",endFlag);
        return it;
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.wm_read_over_recommend_act);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar can return null, and the catch keeps that from aborting onCreate.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        novel = (BBNovel) getIntent().getSerializableExtra("WMReadRecommendActivity_book:");

        TextView mViewTitle = findViewById(R.id.txt_title);

        boolean endFlag = getIntent().getBooleanExtra("endFlag",false);

        mViewTitle.setVisibility(endFlag ? View.VISIBLE : View.GONE);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        StatusBarCompat.compat(X_WMReadRecommendActivity.this);


        recommendLayout = findViewById(R.id.l_recommend);

        // Hidden until onDataLoaded has at least one book, so an empty first result leaves the
        // whole block invisible.
        recommendLayout.setVisibility(View.GONE);

        bookItemView1 = findViewById(R.id.v_base_book_1);
        bookItemView2 = findViewById(R.id.v_base_book_2);
        bookItemView3 = findViewById(R.id.v_base_book_3);
        bookItemView4 = findViewById(R.id.v_base_book_4);
        bookItemView5 = findViewById(R.id.v_base_book_5);

        // Must run after setContentView because it looks up the ad views.
        initAdmobAD();

        // Each click repeats the identical query (skip 0, limit 10); a different selection comes
        // only from the shuffle in onDataLoaded.
        findViewById(R.id.txt_change).setOnClickListener(new View.OnClickListener() {
                                                             @Override
                                                             public void onClick(View view) {
                                                                 getData();
                                                             }
                                                         }
        );

        getData();
    }

    /**
     * 查询推荐书籍列表
     */
    private void getData() {
        // Loading stays on screen until the callback dismisses it, which it skips when the
        // activity is finishing.
        showLoading();
        String dbName = null;

        String bid = novel != null?novel.getId():null;
        int type = -1;
        if (!TextUtils.isEmpty(bid)) {
            type = BookContentFetcherCollection.getBookType(bid);
        }

        // A positive type from getBookType picks the table; with no book, bid is null, type stays
        // -1 and "D1DBook" is used.
        dbName = type > 0 ? BookContentFetcherCollection.getTableName(type) : "D1DBook";
        BmobQuery<JSONObject> query = null;
        // Ids starting with "3__" match categoryId exactly and ids starting with "19__" match
        // category exactly, both newest updateDate first; all others use a contains match on
        // category, or a fixed category when none is set, with no explicit order.
        if (bid != null && bid.startsWith("3__")){
            query = new BmobQuery<>(dbName);
            query.addWhereEqualTo("categoryId", novel.categoryId);
            query.order("-updateDate");
        }else if (bid != null && bid.startsWith("19__")){
            query = new BmobQuery<>(dbName);
            query.addWhereEqualTo("category", novel.category);
            query.order("-updateDate");
        }else{
            query = new BmobQuery<>(dbName);
            if (novel!=null && !TextUtils.isEmpty(novel.category)){
                query.addWhereContains("category",novel.category);
            }else{
                query.addWhereContains("category","乡土风情");
            }
        }

        query.setSkip(0);

        // Network first, Bmob's local cache when the network fails, so results can be stale
        // offline.
        query.setCachePolicy(BmobQuery.CachePolicy.NETWORK_ELSE_CACHE);

        // At most ten rows; after the current book is removed and three are shown, the rest are
        // discarded.
        query.setLimit(10);

        query.findObjectsByTable(new QueryListener<JSONArray>() {
            @Override
            public void done(final JSONArray ary, BmobException e) {
                // The callback can arrive after the activity has closed; returning early avoids
                // touching its views.
                if (isFinishing()){
                    return;
                }
                dismissLoading();
                if (e != null) {
                    // The error code goes to analytics, but parsing still proceeds whenever ary is
                    // non-null.
                    MobclickAgent.onEvent(XApp.getInstance().getApplicationContext(), "evt_bmob_data_error", e.getErrorCode() + "");
                }
                if (ary != null) {
                    List<BBNovel> list = new ArrayList<>();
                    Gson gson = new Gson();
                    BBNovel bbNovel;
                    JSONObject object;
                    for (int i=0;i<ary.length();i++) {
                        object = ary.optJSONObject(i);
                        bbNovel = gson.fromJson(object.toString(), BBNovel.class);
                        // Rows without updateDate get a fixed placeholder timestamp, so every
                        // parsed book has a non-empty value.
                        if (TextUtils.isEmpty(bbNovel.updateDate)) {
                            bbNovel.updateDate = "2017-08-01 00:00";
                        }
                        list.add(bbNovel);
                    }
                    if (bid != null){
                        // List.remove compares with BBNovel.equals, so the current book is dropped
                        // only if that equality matches a parsed copy. A book without an id has
                        // nothing to drop (its equals would throw).
                        list.remove(novel);
                    }
                    onDataLoaded(list);
                } else {
                    e.printStackTrace();
                    ToastUtil.showToast(XApp.getInstance().getResources().getString(R.string.txt_server_error));
                }
            }
        });
    }

    /**
     * Shuffles in place: each index i is swapped with a random index in [0, size), seeded by the
     * current time. With three books, i=0 drawing 2 swaps the first and last; a single book is
     * never moved.
     */
    private static void randList(List<BBNovel> data) {
        Random rand = new Random(System.currentTimeMillis());
        int random = 0;
        int size = data.size();
        for (int i = 0; i < data.size(); i++) {
            random = rand.nextInt(size);
            if (random != i) {
                BBNovel b = data.get(i);
                data.set(i, data.get(random));
                data.set(random, b);
            }
        }
    }

    /**
     * 打乱列表后最多展示三本推荐书籍
     */
    private void onDataLoaded(List<BBNovel> novels) {

        // Each shown book is removed from the front, so the next check sees the next one. Five
        // books fill views 1 to 3 and leave two unused; two books leave view 3 hidden.
        randList(novels);
        if(novels.size()>0) {
            recommendLayout.setVisibility(View.VISIBLE);
            bookItemView1.setVisibility(View.VISIBLE);
            bookItemView1.setData(novels.remove(0));
        } else {
            // recommendLayout is not touched here, so it keeps whatever visibility an earlier load
            // gave it.
            bookItemView1.setVisibility(View.GONE);
        }

        if(novels.size()>0) {
            bookItemView2.setVisibility(View.VISIBLE);
            bookItemView2.setData(novels.remove(0));
        } else {
            bookItemView2.setVisibility(View.GONE);
        }

        if(novels.size()>0) {
            bookItemView3.setVisibility(View.VISIBLE);
            bookItemView3.setData(novels.remove(0));
        } else {
            bookItemView3.setVisibility(View.GONE);
        }

        bookItemView4.setVisibility(View.GONE);
        bookItemView5.setVisibility(View.GONE);
    }

    /**
     * 初始化广告
     */
    private void initAdmobAD() {

        bShowBannerAD = XApp.getInstance().getAppConfig().isShowDetilBannerAd();

        vAdRoot = findViewById(R.id.ad_container);

        if (!bShowBannerAD) {
            vAdRoot.setVisibility(View.GONE);
        } else {
            mAdView = findViewById(R.id.adView);
            vAdRoot.setVisibility(View.VISIBLE);
        }

        // The analytics events are posted 200 ms later on the main thread: the banner flag as the
        // string "true" or "false", and an inter flag event with no attributes.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Map<String, String> mapData = new HashMap<String, String>();
                mapData.put("evt_read_ad_banner_flag", bShowBannerAD + "");
                MobclickAgent.onEvent(XApp.getInstance().getApplicationContext(), "evt_read_ad_banner_flag", mapData);

                MobclickAgent.onEvent(XApp.getInstance().getApplicationContext(), "evt_read_ad_inter_flag", (Map<String, String>) null);
            }
        }, 200);

    }

    @Override
    public void onResume() {
        // Forwarded only when the banner was looked up in initAdmobAD.
        if (mAdView != null)
            mAdView.onResume();
        // The title is set on every resume, so a change to AppSettings' isTransLanMode made
        // elsewhere shows on return; when it is on, the title goes through ContentUtils.s2t.
        String title = "您可能喜欢的书";
        boolean isMapToTra = AppSettings.getInstance().isTransLanMode();
        if (!TextUtils.isEmpty(title)){
            toolbar.setTitle(isMapToTra ? ContentUtils.s2t(title) : title);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (mAdView != null)
            mAdView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mAdView != null)
            mAdView.onDestroy();
        super.onDestroy();

    }

    @Override
    protected void onNewIntent(Intent it) {
        super.onNewIntent(it);
        // Only the title visibility is refreshed; the book and the shown list stay as they were.
        TextView mViewTitle = findViewById(R.id.txt_title);

        boolean endFlag = it.getBooleanExtra("endFlag",false);

        mViewTitle.setVisibility(endFlag ? View.VISIBLE : View.GONE);
    }
}
