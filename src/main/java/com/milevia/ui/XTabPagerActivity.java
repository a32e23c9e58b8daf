/*
 * Base for tabbed screens. A subclass calls initPager with a toolbar title and the tab titles, and
 * supplies each page through getPage. The pager adapter reads tabTitles for its count and labels,
 * and the tab strip is linked to the pager.
 */
package com.milevia.ui;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.api.utils.ContentUtils;
import com.ft.core.activity.BaseAppCompatActivity;
import com.milevia.xw.ui.util.AppSettings;
import com.wmxx.reads.R;

/**
 * 标签页面：工具栏 + 标签 + 翻页，书城与站点页共用 xw_read_common_list_act
 */
public abstract class XTabPagerActivity extends BaseAppCompatActivity {

    protected String[] tabTitles;

    /**
     * 每次调用都要新建页面，翻页适配器可能销毁后重建
     */
    protected abstract Fragment getPage(int position);

    protected void initPager(String title, String[] titles) {
        setContentView(R.layout.xw_read_common_list_act);
        tabTitles = titles;
        // The top banner container shows only when the app config enables it.
        findViewById(R.id.ad_container).setVisibility(
                XApp.getInstance().getAppConfig().isShowFrameTopBannerAd() ? View.VISIBLE : View.GONE);
        initToolbar(AppSettings.getInstance().isTransLanMode() ? ContentUtils.s2t(title) : title);
        ViewPager viewPager = findViewById(R.id.viewpager);
        // A limit equal to the tab count keeps every page alive beside the visible one, so
        // switching tabs does not rebuild pages.
        viewPager.setOffscreenPageLimit(titles.length);
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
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
                return getPage(position);
            }
        });
        TabLayout tabLayout = findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);
        // With a single title, the tab strip is hidden.
        tabLayout.setVisibility(titles.length > 1 ? View.VISIBLE : View.GONE);
    }
}
