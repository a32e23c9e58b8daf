/*
 * Runs the search screen: typed text or a tapped tag goes through doSearch, which records it in
 * the saved history, logs an analytics event and opens X_SearchResultListActivity for novels or
 * tales. The novel and tale tag rows are filled from XApp once in onCreate, while the history row
 * is rebuilt in onResume so keys added by a search appear on return.
 */
package com.milevia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.api.utils.ContentUtils;
import com.ft.core.activity.BaseAppCompatActivity;
import com.milevia.xw.ui.util.AppSettings;
import com.nex3z.flowlayout.FlowLayout;
import com.umeng.analytics.MobclickAgent;
import com.wmxx.reads.R;

import java.util.List;

/**
 * 搜索：输入框、搜索历史与热门标签，结果交给 X_SearchResultListActivity
 */
public class X_SearchActivity extends BaseAppCompatActivity {

    private EditText edtSearch;

    public static Intent Instance(Context context) {
        Intent it = new Intent(context, X_SearchActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return it;
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.x_search_act);
        initToolbar(AppSettings.getInstance().isTransLanMode() ? ContentUtils.s2t("搜索") : "搜索");
        edtSearch = findViewById(R.id.edt_search);
        findViewById(R.id.btn_search_novel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so text of only spaces counts as empty and doSearch does nothing.
                doSearch(edtSearch.getText().toString().trim(), false);
            }
        });
        findViewById(R.id.btn_search_tale).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSearch(edtSearch.getText().toString().trim(), true);
            }
        });
        showTags(findViewById(R.id.flow_novel_tags), XApp.getInstance().getSearchNovelTagList(), false);
        showTags(findViewById(R.id.flow_tale_tags), XApp.getInstance().getSearchTaleTagList(), true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // History tags pass tale as false, so tapping one always searches novels, whichever button
        // first saved the key.
        showTags(findViewById(R.id.flow_history), AppSettings.getInstance().getSearchKey(), false);
    }

    private void showTags(FlowLayout flowLayout, List<String> tags, final boolean tale) {
        // Cleared first because onResume calls this on every return; without it the history tags
        // would be added again each time.
        flowLayout.removeAllViews();
        for (final String tag : tags) {
            TextView tv = (TextView) LayoutInflater.from(this).inflate(R.layout.xw_tag_view_item, flowLayout, false);
            tv.setText(tag);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each listener captures its own tag and the tale flag of the row it was built
                    // for.
                    doSearch(tag, tale);
                }
            });
            flowLayout.addView(tv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private void doSearch(String key, boolean tale) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        // A key already present stays where it is and only new keys go to the front: ["a","b"]
        // plus "c" saves ["c","a","b"], while plus "b" saves it unchanged.
        List<String> keys = AppSettings.getInstance().getSearchKey();
        if (!keys.contains(key)) {
            keys.add(0, key);
        }
        AppSettings.getInstance().setSearchKey(keys);
        MobclickAgent.onEvent(this, "evt_search", key);
        // Tales are searched by a common key; novels are searched on the title field.
        startActivity(tale ? X_SearchResultListActivity.InstanceForTaleByCommonKey(getApplicationContext(), key)
                : X_SearchResultListActivity.InstanceForNovel(getApplicationContext(), "title", key));
    }
}
