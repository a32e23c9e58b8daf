/*
 * Builds a ranking screen once per fragment instance and reuses it on later view creation. The
 * first onCreateView inflates the root and calls initView, which shows up to three randomly chosen
 * top-ranked books, wires the header tiles and appends one RankTopItemView row per configured
 * ranking. Every tile or row click opens X_BookListActivity, and all but the first tile pass a
 * filter map whose "order" value selects the ranking, plus an empty range map. Row titles,
 * descriptions and icons come from two resource arrays that must line up with a hard-coded list of
 * order values.
 */
package com.milevia.store;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.api.bb.BBNovel;
import com.milevia.ui.BaseFragment;
import com.milevia.ui.XApp;
import com.milevia.ui.X_BookListActivity;
import com.milevia.widget.XMViewUtil;
import com.shuyu.frescoutil.FrescoHelper;
import com.wmxx.reads.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Tab1RankFragment extends BaseFragment {

    protected Context activity;
    private View contentViewRoot;

    private int mDataOffset=0;

    private LinearLayout contentView;

    public void setDataOffset(int dataOffset) {
        this.mDataOffset = dataOffset;
    }

    /**
     * Looks the string up in the application-wide resources from XApp rather than in the
     * fragment's own resources.
     */
    public String getResString(int id){
        return XApp.getInstance().getResources().getString(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this.getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is inflated and populated only once, so the random book picks and the appended
        // rows are kept when the view is recreated rather than rebuilt.
        if (contentViewRoot == null){
            contentViewRoot = inflater.inflate(R.layout.base_rank_fragment_content,container,false);
            initView();
        }else{
            // A view can have only one parent, so the cached root is detached from the container
            // it was last added to before it is returned again.
            ViewGroup parent = (ViewGroup) contentViewRoot.getParent();
            if (parent!= null){
                parent.removeView(contentViewRoot);
            }
        }
        return contentViewRoot;
    }

    /**
     * init any view components
     */
    private void initView(){
        SimpleBookItemView simpleBookItemView1 = contentViewRoot.findViewById(R.id.s_base_book_1);
        SimpleBookItemView simpleBookItemView2 = contentViewRoot.findViewById(R.id.s_base_book_2);
        SimpleBookItemView simpleBookItemView3 = contentViewRoot.findViewById(R.id.s_base_book_3);
        // Works on a copy, so removing the picked books leaves the list returned by XApp
        // unchanged.
        List<BBNovel> topBooks=new ArrayList<>(XApp.getInstance().getTopRankRecommendBooks());
        BBNovel topBook=null;
        // Removing each pick means the three slots never show the same entry. With 5 books the
        // bounds are nextInt(5), then nextInt(4), then nextInt(3); with only 2 books the third
        // slot finds the list empty and is hidden.
        if(!topBooks.isEmpty()) topBook=topBooks.remove(new Random(System.currentTimeMillis()).nextInt(topBooks.size()));
        if(topBook!=null)simpleBookItemView1.setData(topBook);else simpleBookItemView1.setVisibility(View.GONE);
        topBook=null;
        if(!topBooks.isEmpty()) topBook=topBooks.remove(new Random(System.currentTimeMillis()).nextInt(topBooks.size()));
        if(topBook!=null)simpleBookItemView2.setData(topBook);else simpleBookItemView2.setVisibility(View.GONE);
        topBook=null;
        if(!topBooks.isEmpty()) topBook=topBooks.remove(new Random(System.currentTimeMillis()).nextInt(topBooks.size()));
        if(topBook!=null)simpleBookItemView3.setData(topBook);else simpleBookItemView3.setVisibility(View.GONE);

        // Container that receives one RankTopItemView row per configured ranking in the loop
        // below.
        contentView = contentViewRoot.findViewById(R.id.content_view);

        // Shows the bundled top-1 drawable as a circular image.
        FrescoHelper.loadFrescoImageCircle(contentViewRoot.findViewById(R.id.iv_rank_top1), "",R.drawable.ic_rank_top1,false);
        contentViewRoot.findViewById(R.id.v_rank_top1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other tiles, this one uses the Instance overload that takes two extra
                // strings instead of the filter and range maps.
                startActivity(X_BookListActivity.Instance(XApp.getInstance(),"WMNewBook","新书榜","-updateDate","上榜时间："));
            }
        });


        //主编推荐
        contentViewRoot.findViewById(R.id.v_recommend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String,Object> filterParam = new HashMap<>();
                // Order 9 is used only by this tile; the header tiles use 1 and 2 and the rows use
                // 3 to 8 and 10, so each entry point asks for a different ranking.
                filterParam.put("order",9);
                HashMap<String, Object> rangeParam = new HashMap<>();
                startActivity(X_BookListActivity.Instance(XApp.getInstance(),"SQ_RankBook","主编推荐", filterParam, rangeParam, null, null));
            }
        });

        FrescoHelper.loadFrescoImageCircle(contentViewRoot.findViewById(R.id.iv_rank_top2), "",R.drawable.ic_rank_top2,false);
        contentViewRoot.findViewById(R.id.v_rank_top2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Map<String,Object> filterParam = new HashMap<>();
                filterParam.put("order",1);
                HashMap<String, Object> rangeParam = new HashMap<>();
                startActivity(X_BookListActivity.Instance(XApp.getInstance(),"SQ_RankBook","热搜榜",filterParam,rangeParam,null,null));
            }
        });

        FrescoHelper.loadFrescoImageCircle(contentViewRoot.findViewById(R.id.iv_rank_top3), "",R.drawable.ic_rank_top3,false);
        contentViewRoot.findViewById(R.id.v_rank_top3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Map<String,Object> filterParam = new HashMap<>();
                filterParam.put("order",2);
                HashMap<String, Object> rangeParam = new HashMap<>();
                startActivity(X_BookListActivity.Instance(XApp.getInstance(),"SQ_RankBook","潜力榜",filterParam,rangeParam,null,null));
            }
        });

        // Entries come in pairs: the entry at index 2*i is the title of row i and the entry at
        // 2*i+1 is its description.
        String[] ranks_title = XApp.getInstance().getResources().getStringArray(R.array.rank_top_title);

        // The icon array is read as resource ids, using 0 when an entry has none, and the
        // TypedArray must be recycled once they are copied out.
        TypedArray ta = getResources().obtainTypedArray(R.array.rank_icon);
        int rank_icons[] = new int[ta.length()];
        for (int i = 0; i < rank_icons.length; i++) {
            rank_icons[i] = ta.getResourceId(i, 0);
        }
        ta.recycle(); //!!! remember recycle

        int [] orders = {3,4,5,6,7,8,10};
        // All three sources must describe the same number of rows, currently 7. A title array of
        // 14 entries passes. A length of 15 also passes, because integer division gives 7 and the
        // last entry is ignored. Any other mismatch throws while the view is being built.
        if (ranks_title.length/2 != rank_icons.length || ranks_title.length/2 != orders.length){
            throw new RuntimeException("参数配置不正确啊。");
        }
        for (int i=0; i<ranks_title.length/2; i++){
            RankTopItemView topItemView = new RankTopItemView(XApp.getInstance());

            // These are copied into final locals so each row's listener keeps the order and title
            // of its own iteration.
            final int order = orders[i];
            final String title = ranks_title[i*2];
            topItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String,Object> filterParam = new HashMap<>();
                    filterParam.put("order",order);
                    HashMap<String, Object> rangeParam = new HashMap<>();
                    startActivity(X_BookListActivity.Instance(XApp.getInstance(),"SQ_RankBook",title,filterParam,rangeParam,null,null));
                }
            });

            // The title also serves as the title of the opened book list, and the description is
            // shown only in the row.
            topItemView.setData(ranks_title[i*2], ranks_title[i*2+1], rank_icons[i]);
            contentView.addView(topItemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public enum  RefreshType{
        REFRESH,
        LOAD_MORE
    }

    /**
     * A list row whose constructors all inflate ft_rank_item_view into the row itself, so setData
     * can find the title, description and icon views among its children.
     */
    private static class RankTopItemView extends LinearLayout {

        public RankTopItemView(Context context) {
            super(context);

            initView(context);
        }

        public RankTopItemView(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);

            initView(context);
        }

        public RankTopItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);

            initView(context);
        }

        private void initView(Context context){
            LayoutInflater.from(context).inflate(R.layout.ft_rank_item_view, this);
        }

        /**
         * Fills the inflated children and loads the given resource as a circular icon; it must run
         * after initView, which every constructor guarantees.
         */
        public void setData(String title, String desc, @IdRes int iconId){
            XMViewUtil.setText(findViewById(R.id.txt_title), title);
            XMViewUtil.setText(findViewById(R.id.txt_desc), desc);
            FrescoHelper.loadFrescoImageCircle(findViewById(R.id.iv_icon), "",iconId,false);
        }
    }
}
