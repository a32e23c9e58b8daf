/*
 * Opens a one-tab pager titled 爽文馆 whose only page is the category list for site 4 or site 5,
 * chosen by a boolean extra that Instance sets.
 */
package com.milevia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * 爽文馆：笔下阁(4)或翻翻(5)的分类页
 */
public class X_CoolWebSiteActivity extends XTabPagerActivity {

    private static final String KEY_IS_FF = "is_ff";

    public static Intent Instance(Context context, boolean isFF) {
        Intent it = new Intent(context, X_CoolWebSiteActivity.class);
        it.putExtra(KEY_IS_FF, isFF);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return it;
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        initPager("爽文馆", new String[]{"分类"});
    }

    @Override
    protected Fragment getPage(int position) {
        // A missing extra reads as false and gives site 4; true gives site 5.
        return WMCategoryFragment.Instance(getIntent().getBooleanExtra(KEY_IS_FF, false) ? 5 : 4);
    }
}
