/*
 * Builds the bookstore screen as a four-tab pager on XTabPagerActivity: onCreate passes the title
 * and the tab labels, and the pager asks getPage for each tab's fragment by position. One
 * options-menu item opens the search screen and records an analytics event.
 */
package com.milevia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.milevia.store.Tab1JingXuanFragment;
import com.milevia.store.Tab1RankFragment;
import com.milevia.store.Tab1TJFragment;
import com.umeng.analytics.MobclickAgent;

/**
 * 书城：精选 / 推荐 / 排行 / 分类
 */
public class X_BookStoreActivity extends XTabPagerActivity {

    /**
     * NEW_TASK lets callers start it from a non-activity context; CLEAR_TOP brings back an
     * instance already in the task and closes the screens above it.
     */
    public static Intent Instance(Context context) {
        Intent it = new Intent(context, X_BookStoreActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return it;
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        initPager("书城", new String[]{"精选", "推荐", "排行", "分类"});
    }

    @Override
    protected Fragment getPage(int position) {
        // Positions follow the labels passed in onCreate: 0 is 精选, 1 is 推荐, 2 is 排行, and 3 or any
        // higher position falls to the category page.
        switch (position) {
            case 0:
                return new Tab1JingXuanFragment();
            case 1:
                return new Tab1TJFragment();
            case 2:
                return new Tab1RankFragment();
            default:
                // 3 = 第一读：站点行同时列出两个子站
                return WMCategoryFragment.Instance(3);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is what onOptionsItemSelected checks for; SHOW_AS_ACTION_ALWAYS keeps it on
        // the bar instead of in the overflow.
        menu.add(0, 1, 0, "搜索").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            // An application context is enough here because the search intent carries NEW_TASK.
            startActivity(X_SearchActivity.Instance(getApplicationContext()));
            MobclickAgent.onEvent(this, "evt_frame_search");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
