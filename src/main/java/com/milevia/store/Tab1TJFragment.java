/*
 * Hosts four book-list pages in a ViewPager under a fixed-mode TabLayout. Tab titles are read from
 * string resources in onCreate. The pager adapter is built in onCreateView on the child fragment
 * manager, takes its page count from that title array, and creates an XCommonListFragment for each
 * position with its own list key. The inflated view is kept and reused when the view is recreated,
 * and selecting a tab moves the pager to the same position.
 */
package com.milevia.store;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.milevia.ui.BaseFragment;
import com.milevia.ui.XCommonListFragment;
import com.wmxx.reads.R;

public class Tab1TJFragment extends BaseFragment implements TabLayout.OnTabSelectedListener {

    protected Context activity;
    /**
     * Inner class so it can read tabTitles; the fragment's onCreate must have filled that array
     * before the pager asks for a count.
     */
    public class SimpleFragmentPagerAdapter extends FragmentStatePagerAdapter {
        public SimpleFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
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
            // Positions map one to one onto the four titles, so the count of 4 only ever asks for
            // positions 0 to 3. Position 0 uses InstanceWithParams while the others use Instance
            // with a different boolean flag each.
            XCommonListFragment page = null;
            switch (position) {
                case 0:
                    page=XCommonListFragment.InstanceWithParams("WMNewest",null, true, false);
                    break;
                case 1:
                    page=XCommonListFragment.Instance("WMBoy", false);
                    break;
                case 2:
                    page=XCommonListFragment.Instance("WMGirl", false);
                    break;
                case 3://耽美指南
                    page= XCommonListFragment.Instance("WMBL", true);
                    break;
                default:
                    break;
            }
            return page;
        }
    }

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private String[] tabTitles=null;
    private SimpleFragmentPagerAdapter pagerAdapter;
    public Tab1TJFragment() {
        super();
    }

    private View contentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this.getActivity();
        tabTitles = new String[] {
                getResources().getString(R.string.xw_hint_title_newest),
                getResources().getString(R.string.xw_hint_title_boy),
                getResources().getString(R.string.xw_hint_title_girl),
                getResources().getString(R.string.xw_hint_title_bl)
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The pager, adapter and tabs are set up only on the first call; later calls return the
        // same view tree after detaching it from its old parent.
        if (contentView==null){
            contentView = inflater.inflate(R.layout.xw_tab_novel_act, container, false);
            pagerAdapter = new SimpleFragmentPagerAdapter(this.getChildFragmentManager());
            viewPager = contentView.findViewById(R.id.viewpager);
            // A limit of 5 exceeds the four pages, so every page created by the pager stays alive
            // instead of being destroyed when it scrolls out of range.
            viewPager.setOffscreenPageLimit(5);
            viewPager.setAdapter(pagerAdapter);
            tabLayout = contentView.findViewById(R.id.sliding_tabs);
            tabLayout.setOnTabSelectedListener(this);
            // Creates one tab per adapter page using getPageTitle, so tab text follows tabTitles.
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
        }else{
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent!=null) {
                parent.removeView(contentView);
            }
        }
        return contentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is null if no view was created, so the refresh is skipped in that case.
        if (pagerAdapter!=null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Keeps the pager on the page of the chosen tab when the user taps a tab.
        viewPager.setCurrentItem(tab.getPosition());
    }
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

}
