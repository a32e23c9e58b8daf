/*
 * Opens a one-tab pager titled 言情馆 whose only page is the category fragment for site 9, so getPage
 * ignores the position.
 */
package com.milevia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * 言情馆：晋江(9)的分类页
 */
public class X_JJWebSiteActivity extends XTabPagerActivity {

    /**
     * Same flags as the other entry screens, so an application context can launch it.
     */
    public static Intent Instance(Context context) {
        Intent it = new Intent(context, X_JJWebSiteActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return it;
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        initPager("言情馆", new String[]{"分类"});
    }

    @Override
    protected Fragment getPage(int position) {
        return WMCategoryFragment.Instance(9);
    }
}
