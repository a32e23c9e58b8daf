/*
 * Shows, for one source type, a list whose first row is a grid of site tiles and whose remaining
 * rows are categories. onCreateView builds the view once, keeps it in contentView and reuses it
 * later. On every call it rebuilds mListItems from CategoryTool and refreshes CommonAdapter.
 * CommonAdapter picks each row type from the item's class, sending WebSiteInfo to SiteViewHolder
 * and WMCategory to CategoryViewHolder. Tapping a site opens an activity chosen by its srcType,
 * and tapping a category opens X_BookListActivity with a table name and category key derived from
 * the category's srcType.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.api.content.BookContentFetcherCollection;
import com.api.content.d1d.Du1DuBookContentFetcher;
import com.milevia.store.CategoryTool;
import com.milevia.store.WMCategory;
import com.milevia.store.WMSite;
import com.milevia.widget.FTGridView;
import com.milevia.widget.XMViewUtil;
import com.shuyu.frescoutil.FrescoHelper;
import com.wmxx.reads.R;
import com.xtime.wr.widget.RecyclerViewItemDecoration;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lib.lhh.fiv.library.FrescoImageView;

import space.sye.z.library.RefreshRecyclerView;
import space.sye.z.library.manager.RecyclerMode;
import space.sye.z.library.manager.RecyclerViewManager;

public class WMCategoryFragment extends BaseFragment {
    protected Context context;
    private View contentView;
    private LinkedList<Object> mListItems;
    private CommonAdapter mAdapter;
    RefreshRecyclerView recyclerView;

    /**
     * srcType travels in the arguments bundle, which onCreateView reads. A fragment made without
     * this factory has no arguments to read there.
     */
    public static WMCategoryFragment Instance(int srcType) {
        WMCategoryFragment hfragment = new WMCategoryFragment();
        Bundle args = new Bundle();
        args.putInt("srcType", srcType);
        hfragment.setArguments(args);
        return hfragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured here because CommonAdapter takes its LayoutInflater from this context, so the
        // adapter can only be built after onCreate.
        context = getActivity();
        mListItems = new LinkedList<Object>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view and adapter are kept across view recreation. On reuse the view is
        // detached from its old parent, because a view can have only one parent.
        if(contentView == null){
            contentView = inflater.inflate(R.layout.xw_common_xcommonlist_layout, container, false);
            recyclerView = contentView.findViewById(R.id.recyclerView);
            contentView.findViewById(R.id.ad_container).setVisibility(View.GONE);
            mAdapter = new CommonAdapter();
            // Adds a divider of size 4 between rows.
            recyclerView.real().addItemDecoration(RecyclerViewItemDecoration.instanceForDividerSizeWidthDefaultColor(4));
            RecyclerViewManager
                    .with(mAdapter, new LinearLayoutManager(getContext()))
                    .setMode(RecyclerMode.NONE)
                    .into(recyclerView, getContext());
        } else {
            ViewGroup parent = (ViewGroup)contentView.getParent();
            if(parent != null)
                parent.removeView(contentView);
        }

        // The list is rebuilt on every call, so a reused view still reflects the current
        // CategoryTool data for this srcType.
        int srcType = getArguments().getInt("srcType");

        mListItems.clear();
        // The site row goes first at position 0, followed by the categories. getItemViewType
        // relies on these classes to choose row types.
        mListItems.add(new WebSiteInfo(CategoryTool.getSiteInfo(srcType)));
        mListItems.addAll(CategoryTool.getCategories(srcType));
        mAdapter.notifyDataSetChanged();

        return contentView;
    }

    /**
     * Wraps a copy of the site list so the header row has its own class in the mixed Object list.
     */
    class WebSiteInfo{
        List<WMSite> sites = new ArrayList<WMSite>();
        public WebSiteInfo(List<WMSite> list){
            sites.addAll(list);
        }
    }

    private class SiteViewHolder  extends RecyclerView.ViewHolder{
        private FTGridView gridView;
        private List<WMSite> mData = new ArrayList<>();
        public SiteViewHolder(View itemView) {
            super(itemView);
            gridView = itemView.findViewById(R.id.ft_list);
        }

        /**
         * Copies the sites into mData and attaches a new grid adapter on each bind. The click
         * listener reads mData, so a click matches what the grid shows.
         */
        public void setData(WebSiteInfo o) {
            mData.clear();
            mData.addAll(o.sites);

            SiteGridAdapter adapter = new SiteGridAdapter();
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    WMSite site = mData.get(position);
                    if(site == null)
                        return;
                    // Types 4 and 5 share one activity, and 9 opens another. Any other srcType
                    // does nothing.
                    switch (site.srcType){
                        case 4:
                        case 5:
                            startActivity(X_CoolWebSiteActivity.Instance(XApp.getInstance(), XApp.getInstance().isFF));
                            break;
                        case 9:
                            startActivity(X_JJWebSiteActivity.Instance(XApp.getInstance()));
                            break;
                    }
                }
            });
            adapter.notifyDataSetChanged();
        }

        private class SiteGridAdapter extends BaseAdapter {
            public SiteGridAdapter(){
            }

            @Override
            public int getCount() {
                return mData.size();
            }

            @Override
            public WMSite getItem(int position) {
                return mData.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Every item reports id 0, so clicks are resolved by position in mData instead.
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Inflates only when no recycled view is offered. Title and background are set
                // again on every call, so a recycled tile shows its new site.
                if(convertView == null)
                    convertView = LayoutInflater.from(XApp.getInstance()).inflate(R.layout.wm_website_item_layout, null);
                TextView txtWebsiteName = convertView.findViewById(R.id.txt_title);
                txtWebsiteName.setText(getItem(position).name);
                // The site's coverId is applied as the title's background resource.
                txtWebsiteName.setBackgroundResource(getItem(position).coverId);
                return convertView;
            }
        }
    }

    private class CategoryViewHolder  extends RecyclerView.ViewHolder{
        private TextView txtName;
        private FrescoImageView ivCover;
        private WMCategory mData;
        public CategoryViewHolder(View itemView) {
            super(itemView);
            // The listener is set once and reads mData at click time, so it acts on whichever
            // category was bound last. setData must run before any click.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String dbTable = BookContentFetcherCollection.getTableName(mData.srcType);
                    // Falls back to the D1DBook table when the category's srcType has no table
                    // name.
                    if(TextUtils.isEmpty(dbTable))
                        dbTable = "D1DBook";
                    // Type 3 turns the category name into an id through Du1DuBookContentFetcher,
                    // while type 19 and all other types pass the name itself. Every branch opens
                    // the list sorted by rateUp, with null as the last argument.
                    if(mData.srcType == 3)
                        startActivity(X_BookListActivity.Instance(XApp.getInstance(),
                                dbTable,
                                mData.title, Du1DuBookContentFetcher.getCategoryId(mData.categoryName),
                                "rateUp",
                                null));
                    else if(mData.srcType == 19)
                        startActivity(X_BookListActivity.Instance(XApp.getInstance(),
                                dbTable,
                                mData.title, mData.categoryName,
                                "rateUp",
                                null));
                    else
                        startActivity(X_BookListActivity.Instance(XApp.getInstance(),
                                dbTable,
                                mData.title, mData.categoryName,
                                "rateUp",
                                null));
                }
            });

            txtName = itemView.findViewById(R.id.txt_name);
            ivCover = itemView.findViewById(R.id.iv_cover);
        }

        public void setData(WMCategory cat) {
            mData = cat;
            XMViewUtil.setText(txtName, mData.title);
            // Loads mData.cover into ivCover through FrescoHelper each time a category is bound.
            FrescoHelper.loadFrescoImage(ivCover, "", mData.cover, false);
        }
    }

    /**
     * Serves mListItems to the RecyclerView. View type 1 is a category, 2 is the site row, and -1
     * covers any other item.
     */
    private class CommonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        protected LayoutInflater inflater;
        CommonAdapter(){
            inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder mViewHolder = null;
            // The type numbers must match getItemViewType: 1 builds a category row, and 2 builds
            // the site grid row.
            if (viewType == 1) {
                View itemView = inflater.inflate(R.layout.wm_category_item_layout, null);
                // The row is inflated without a parent, so it gets explicit layout params to fill
                // the list's width and wrap its height.
                itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                mViewHolder = new CategoryViewHolder(itemView);
            } else if(viewType == 2){
                View itemView = inflater.inflate(R.layout.xw_category_data_layout, null);
                itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                mViewHolder = new SiteViewHolder(itemView);
            }
            return mViewHolder;
        }

        @Override
        public int getItemViewType(int position) {
            Object obj = mListItems.get(position);
            if (obj instanceof WMCategory)
                return 1;
            else if(obj instanceof WebSiteInfo)
                return 2;
            else
                return -1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Dispatch is by holder class. The casts hold because getItemViewType gave each
            // position the holder built for its item's class.
            if(holder instanceof CategoryViewHolder)
                ((CategoryViewHolder)holder).setData((WMCategory) mListItems.get(position));
            else if(holder instanceof SiteViewHolder)
                ((SiteViewHolder)holder).setData((WebSiteInfo)mListItems.get(position));
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }
    }
}
