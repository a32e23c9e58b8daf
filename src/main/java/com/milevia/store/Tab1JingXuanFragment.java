/*
 * Builds a featured-books page in a pull-to-refresh scroll view, with recommendation sections
 * whose books are drawn at random from the lists in homeData. onCreateView inflates the layout
 * only once and keeps it, initView finds the item views and wires the section buttons, and setData
 * refills every section each time the view is created. A tap on a section header redraws only that
 * section, while the rank tiles and the more buttons open list or web screens. The network-error
 * retry path calls fetchData, which sets the LOADING state and then calls loadData.
 */
package com.milevia.store;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.api.bb.BBNovel;
import com.api.bb.HomeData;
import com.milevia.reader.widget.EmptyViewLayout;
import com.milevia.reader.widget.LoadingLayout;
import com.milevia.reader.widget.NetworkErrorLayout;
import com.milevia.ui.BaseFragment;
import com.milevia.ui.XApp;
import com.milevia.ui.X_BookListActivity;
import com.milevia.ui.X_CoolWebSiteActivity;
import com.milevia.ui.X_JJWebSiteActivity;
import com.milevia.widget.XMViewUtil;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.wmxx.reads.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Tab1JingXuanFragment extends BaseFragment {
    /**
     * Resolves strings through the application instance, so it does not depend on the fragment
     * being attached to an activity.
     */
    public String getResString(int id) {
        return XApp.getInstance().getResources().getString(id);
    }
    /**
     * State codes passed to setState; fetchData uses only LOADING.
     */
    private static final int LOADING = 1;
    private static final int LOADING_COMPLETED = 2;
    private static final int LOADING_FAILED = 3;
    private static final int NORMAL = 4;
    private LoadingLayout mLoadingLayout;
    private NetworkErrorLayout mNetworkErrLayout;


    /**
     * Starts as a default object so the first onCreateView has data to draw from before any load,
     * and it is also what the shuffle buttons copy from later.
     */
    HomeData homeData = HomeData.newDefault();
    private View contentView;
    private PullToRefreshScrollView mScrollView;
    private RefreshType mRefreshType = RefreshType.REFRESH;
    private EmptyViewLayout mEmptyViewLayout;

    private View txtBoyHyH;
    private View txtGirlHyH;
    private View txtBlHyH;

    private View txtJingDianHyH;

    private View txtLoveMore;
    private View txtRecommendHyH;

    private TextView txtRank1;
    private TextView txtRank2;
    private TextView txtRank3;
    private TextView txtRank4;

    private SimpleBookItemView boyHyhBook1;

    private SimpleBookItemView boyHyhBook2;
    private SimpleBookItemView boyHyhBook3;

    private SimpleBookItemView girlHyhBook1;

    private SimpleBookItemView girlHyhBook2;
    private SimpleBookItemView girlHyhBook3;

    private SimpleBookItemView gameHyhBook1;

    private SimpleBookItemView gameHyhBook2;
    private SimpleBookItemView gameHyhBook3;

    private SimpleBookItemView jingDianHyhBook1;

    private SimpleBookItemView jingDianHyhBook2;
    private SimpleBookItemView jingDianHyhBook3;

    private BaseBookItemView loveBookBaseItemView1;

    private BaseBookItemView loveBookBaseItemView2;
    private BaseBookItemView loveBookBaseItemView3;
    private BaseBookItemView loveBookBaseItemView4;
    private BaseBookItemView loveBookBaseItemView5;
    private BaseBookItemView loveBookBaseItemView6;


    private BaseBookItemView djdzkBaseItemView1;

    private BaseBookItemView djdzkBaseItemView2;
    private BaseBookItemView djdzkBaseItemView3;
    private BaseBookItemView djdzkBaseItemView4;
    private BaseBookItemView djdzkBaseItemView5;


    Map<String, Object> extraParams = new HashMap<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view and every field looked up from it persist across view destruction, so
        // inflation, listeners and lookups happen only on the first call.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.wm_fragment_jingxuan, container, false);
            mScrollView = contentView.findViewById(R.id.pull_refresh_list);
            // The ad slot stays GONE, so it takes no space on the page.
            contentView.findViewById(R.id.ad_container).setVisibility(View.GONE);
            mEmptyViewLayout = contentView.findViewById(R.id.empty_view);
            mLoadingLayout = contentView.findViewById(R.id.pb_loading);
            mNetworkErrLayout = contentView.findViewById(R.id.networkTips);
            mNetworkErrLayout.setRefreshListener(new NetworkErrorLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Retry from the error layout is always treated as a full refresh rather than
                    // loading more.
                    mRefreshType = RefreshType.REFRESH;
                    fetchData();
                }
            });
            initView();
        } else {
            // Reuse the cached view: detach it from its previous parent first
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) {
                parent.removeView(contentView);
            }
        }

        // Runs on every view creation, so a recreated page shows a fresh random pick from the
        // current homeData.
        setData(homeData);
        return contentView;
    }

    private void initView() {
        txtBoyHyH = contentView.findViewById(R.id.btn_boyhyh);
        txtGirlHyH = contentView.findViewById(R.id.btn_girlhyh);
        // The field named for Bl is bound to the game button, and its listener calls setGameTJ,
        // which draws from blRecommends.
        txtBlHyH = contentView.findViewById(R.id.btn_gamehyh);
        txtLoveMore = contentView.findViewById(R.id.btn_lovemore);
        txtRecommendHyH = contentView.findViewById(R.id.txt_recommend_djdzk);
        txtJingDianHyH = contentView.findViewById(R.id.btn_jingdianhyh);

        txtBoyHyH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBoyTJ();
            }
        });

        txtGirlHyH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setGirlTJ();
            }
        });


        txtBlHyH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setGameTJ();
            }
        });


        txtJingDianHyH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setJingDianTJ();
            }
        });
        txtLoveMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(X_BookListActivity.Instance(XApp.getInstance(),
                        "WMLove",
                        "爽文连连看",
                        "-rateUp",
                        null));
            }
        });

        txtRecommendHyH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the whole dhdzkList to the list screen, so it shows the same pool that
                // the five-item section samples from.
                startActivity(X_BookListActivity.Instance(XApp.getInstance(), "重磅推荐", homeData.dhdzkList));
            }
        });


        txtRank1 = contentView.findViewById(R.id.txt_rank1);
        txtRank2 = contentView.findViewById(R.id.txt_rank2);
        txtRank3 = contentView.findViewById(R.id.txt_rank3);
        txtRank4 = contentView.findViewById(R.id.txt_rank4);
        txtRank1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(X_BookListActivity.Instance(XApp.getInstance(), "WMNewest", "更新榜", "-updateDate", "最后更新："));
            }
        });
        txtRank2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(X_BookListActivity.Instance(XApp.getInstance(), "WMNewBook", "新书榜", "-updateDate", "上榜时间："));
            }
        });
        txtRank3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(X_JJWebSiteActivity.Instance(XApp.getInstance()));
            }
        });
        // INVISIBLE keeps the tile's space in the layout; an invisible view receives no taps, so
        // the listener below only fires once the tile is made visible.
        txtRank4.setVisibility(View.INVISIBLE);
        txtRank4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(X_CoolWebSiteActivity.Instance(XApp.getInstance(), XApp.getInstance().isFF));
            }
        });

        // The s, ss, sss and ssss id prefixes feed the boy, girl, game and jingdian rows in that
        // order.
        boyHyhBook1 = contentView.findViewById(R.id.s_base_book_1);
        boyHyhBook2 = contentView.findViewById(R.id.s_base_book_2);
        boyHyhBook3 = contentView.findViewById(R.id.s_base_book_3);

        girlHyhBook1 = contentView.findViewById(R.id.ss_base_book_1);
        girlHyhBook2 = contentView.findViewById(R.id.ss_base_book_2);
        girlHyhBook3 = contentView.findViewById(R.id.ss_base_book_3);
        gameHyhBook1 = contentView.findViewById(R.id.sss_base_book_1);
        gameHyhBook2 = contentView.findViewById(R.id.sss_base_book_2);
        gameHyhBook3 = contentView.findViewById(R.id.sss_base_book_3);
        jingDianHyhBook1 = contentView.findViewById(R.id.ssss_base_book_1);
        jingDianHyhBook2 = contentView.findViewById(R.id.ssss_base_book_2);
        jingDianHyhBook3 = contentView.findViewById(R.id.ssss_base_book_3);

        loveBookBaseItemView1 = contentView.findViewById(R.id.love_base_book_1);
        loveBookBaseItemView2 = contentView.findViewById(R.id.love_base_book_2);
        loveBookBaseItemView3 = contentView.findViewById(R.id.love_base_book_3);
        loveBookBaseItemView4 = contentView.findViewById(R.id.love_base_book_4);
        loveBookBaseItemView5 = contentView.findViewById(R.id.love_base_book_5);
        loveBookBaseItemView6 = contentView.findViewById(R.id.love_base_book_6);

        djdzkBaseItemView1 = contentView.findViewById(R.id.v_base_book_11);
        djdzkBaseItemView2 = contentView.findViewById(R.id.v_base_book_12);
        djdzkBaseItemView3 = contentView.findViewById(R.id.v_base_book_13);
        djdzkBaseItemView4 = contentView.findViewById(R.id.v_base_book_14);
        djdzkBaseItemView5 = contentView.findViewById(R.id.v_base_book_15);
    }


    private void setBoyTJ() {
        // Copying the list lets the removals below pick distinct books without changing
        // homeData.boyRecommends.
        List<BBNovel> tempData = new ArrayList<>(homeData.boyRecommends);
        // A new Random seeded with the current milliseconds is created on each call; calls within
        // the same millisecond get the same seed and so the same index sequence.
        Random rm = new Random(System.currentTimeMillis());
        // Each remove shrinks the copy, so the three books are distinct; with five entries the
        // bounds are 5, 4, then 3. The list needs at least three entries, because nextInt throws
        // IllegalArgumentException when the remaining size reaches zero.
        BBNovel tempBook1 = tempData.remove(rm.nextInt(tempData.size()));
        BBNovel tempBook2 = tempData.remove(rm.nextInt(tempData.size()));
        BBNovel tempBook3 = tempData.remove(rm.nextInt(tempData.size()));
        boyHyhBook1.setData(tempBook1);
        boyHyhBook2.setData(tempBook2);
        boyHyhBook3.setData(tempBook3);
    }

    private void setGirlTJ() {
        // Same draw as setBoyTJ; a LinkedList copy behaves the same for these index removals.
        List<BBNovel> tempData = new LinkedList<>(homeData.girlRecommends);
        Random rm = new Random(System.currentTimeMillis());
        BBNovel tempBook1 = tempData.remove(rm.nextInt(tempData.size()));
        BBNovel tempBook2 = tempData.remove(rm.nextInt(tempData.size()));
        BBNovel tempBook3 = tempData.remove(rm.nextInt(tempData.size()));
        girlHyhBook1.setData(tempBook1);
        girlHyhBook2.setData(tempBook2);
        girlHyhBook3.setData(tempBook3);
    }

    private void setJingDianTJ() {
        // Same three-distinct-book draw, from homeData.jingdian; it needs at least three entries.
        List<BBNovel> tempData = new ArrayList<>(homeData.jingdian);
        Random rm = new Random(System.currentTimeMillis());
        BBNovel tempBook1 = tempData.remove(rm.nextInt(tempData.size()));
        BBNovel tempBook2 = tempData.remove(rm.nextInt(tempData.size()));
        BBNovel tempBook3 = tempData.remove(rm.nextInt(tempData.size()));
        jingDianHyhBook1.setData(tempBook1);
        jingDianHyhBook2.setData(tempBook2);
        jingDianHyhBook3.setData(tempBook3);
    }

    private void setGameTJ() {
        // Draws from blRecommends for the views named game; it needs at least three entries.
        List<BBNovel> tempData = new ArrayList<>(homeData.blRecommends);
        Random rm = new Random(System.currentTimeMillis());
        BBNovel tempBook1 = tempData.remove(rm.nextInt(tempData.size()));
        BBNovel tempBook2 = tempData.remove(rm.nextInt(tempData.size()));
        BBNovel tempBook3 = tempData.remove(rm.nextInt(tempData.size()));
        gameHyhBook1.setData(tempBook1);
        gameHyhBook2.setData(tempBook2);
        gameHyhBook3.setData(tempBook3);
    }

    private void setLoveData() {
        // Six removals, so jqnnList needs at least six entries. With exactly six, every book is
        // shown and only the order is random.
        List<BBNovel> tempData = new ArrayList<>(homeData.jqnnList);
        Random rm = new Random(System.currentTimeMillis());
        BBNovel tempBook1 = tempData.remove(rm.nextInt(tempData.size()));
        BBNovel tempBook2 = tempData.remove(rm.nextInt(tempData.size()));
        BBNovel tempBook3 = tempData.remove(rm.nextInt(tempData.size()));
        BBNovel tempBook4 = tempData.remove(rm.nextInt(tempData.size()));
        BBNovel tempBook5 = tempData.remove(rm.nextInt(tempData.size()));
        BBNovel tempBook6 = tempData.remove(rm.nextInt(tempData.size()));
        loveBookBaseItemView1.setData(tempBook1);
        loveBookBaseItemView2.setData(tempBook2);
        loveBookBaseItemView3.setData(tempBook3);
        loveBookBaseItemView4.setData(tempBook4);
        loveBookBaseItemView5.setData(tempBook5);
        loveBookBaseItemView6.setData(tempBook6);
    }

    private void setDJDZKData() {
        // Five removals, so dhdzkList needs at least five entries; the more button above opens the
        // full list.
        List<BBNovel> tempData = new ArrayList<>(homeData.dhdzkList);
        Random rm = new Random(System.currentTimeMillis());
        BBNovel tempBook1 = tempData.remove(rm.nextInt(tempData.size()));
        BBNovel tempBook2 = tempData.remove(rm.nextInt(tempData.size()));
        BBNovel tempBook3 = tempData.remove(rm.nextInt(tempData.size()));
        BBNovel tempBook4 = tempData.remove(rm.nextInt(tempData.size()));
        BBNovel tempBook5 = tempData.remove(rm.nextInt(tempData.size()));
        djdzkBaseItemView1.setData(tempBook1);
        djdzkBaseItemView2.setData(tempBook2);
        djdzkBaseItemView3.setData(tempBook3);
        djdzkBaseItemView4.setData(tempBook4);
        djdzkBaseItemView5.setData(tempBook5);
    }


    /**
     * Labels and drawables are fixed and ignore homeData. The cover views are looked up again on
     * each call instead of being stored in fields.
     */
    private void setRankData() {
        XMViewUtil.setText(txtRank1, "更新榜");
        XMViewUtil.setCoverData(contentView.findViewById(R.id.iv_rank1), R.drawable.rank_bg_004);
        XMViewUtil.setText(txtRank2, "新书榜");
        XMViewUtil.setCoverData(contentView.findViewById(R.id.iv_rank2), R.drawable.rank_bg_003);

        XMViewUtil.setText(txtRank3, "言情馆");
        XMViewUtil.setCoverData(contentView.findViewById(R.id.iv_rank3), R.drawable.rank_bg_001);
        XMViewUtil.setText(txtRank4, "爽文馆");
        XMViewUtil.setCoverData(contentView.findViewById(R.id.iv_rank4), R.drawable.rank_bg_002);
    }

    private void setData(HomeData data) {
        // The field is replaced even when data is null. In that case the method returns early and
        // every section keeps the books it already shows.
        this.homeData = data;
        if (homeData == null) {
            return;
        }
        // Sections are filled in this order; if one list is too short, the exception stops the
        // sections after it from being filled.
        setBoyTJ();
        setGameTJ();
        setGirlTJ();
        setLoveData();
        setDJDZKData();
        setRankData();
        setJingDianTJ();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Stored in mRefreshType; the retry listener always sets REFRESH.
     */
    public enum RefreshType {
        REFRESH,
        LOAD_MORE
    }

    public void fetchData() {
        // The loading state is set before loadData starts, so any state change that loading
        // reports comes after LOADING.
        setState(LOADING);
        loadData();
    }


    /**
     * Protected, so a subclass can override it to supply the actual loading.
     */
    protected void loadData() {
    }

    public void setState(int state) {

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

}
