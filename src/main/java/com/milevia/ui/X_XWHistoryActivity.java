/*
 * Hosts two tabs, XHistoryFragment and XFavTaleFragment, in a ViewPager. onCreate shows or hides
 * the top ad container from app config, sets up the toolbar and back navigation, then attaches a
 * FragmentStatePagerAdapter and links the TabLayout to it. tabTitles must be assigned before the
 * adapter is attached, since the adapter reads it for the page count and the tab labels.
 */
package com.milevia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.ft.core.activity.BaseAppCompatActivity;
import com.milevia.reader.kikat.StatusBarCompat;
import com.wmxx.reads.R;

/**
 * 阅读历史与美文收藏
 */
public class X_XWHistoryActivity extends BaseAppCompatActivity {

    private SimpleFragmentPagerAdapter pagerAdapter;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Its order must match the positions in getItem's switch; its length sets the page count.
     */
    private String[] tabTitles = null;

    public static Intent Instance(Context context) {
        Intent it = new Intent(context, X_XWHistoryActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return it;
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.xw_read_common_list_act);
        // Read once per onCreate; the container is only shown or hidden here, and no banner view
        // is bound.
        boolean isShowFrameBannerAD = XApp.getInstance().getAppConfig().isShowFrameTopBannerAd();

        ViewGroup vAdRoot = findViewById(R.id.ad_container);
        if (isShowFrameBannerAD){
            vAdRoot.setVisibility(View.VISIBLE);
        }else{
            vAdRoot.setVisibility(View.GONE);
        }

        tabTitles = new String[]{
                "阅读历史",
                "美文收藏"
        };
        Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.ft_title_read_history);
        setSupportActionBar(mToolbar);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        StatusBarCompat.compat(X_XWHistoryActivity.this);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        pagerAdapter = new SimpleFragmentPagerAdapter(getSupportFragmentManager());

        viewPager = findViewById(R.id.viewpager);
        // With only two pages, a limit of 2 keeps both fragments alive, so switching tabs does not
        // recreate them.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);

        // Give the TabLayout the ViewPager
        tabLayout = findViewById(R.id.sliding_tabs);
        // Builds one tab per page, labelled from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
    }


    /**
     * A non-static inner class so it can read the activity's tabTitles.
     */
    public class SimpleFragmentPagerAdapter extends FragmentStatePagerAdapter {

        public SimpleFragmentPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 and 1 get a fresh fragment; any other position returns null, but
            // getCount keeps positions within tabTitles' two entries.
            BaseFragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new XHistoryFragment();
                    break;
                case 1:
                    fragment = new XFavTaleFragment();
                    break;
            }
            return fragment;
        }

    }


}
