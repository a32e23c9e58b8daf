/*
 * Lists tale channels and their tags in one plain ListView built from XApp's channel list; tapping
 * a tag opens the tale search for that tag, and tapping a channel header does nothing.
 */
package com.milevia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.api.bb.CategoryTag;
import com.ft.core.activity.BaseAppCompatActivity;
import com.wmxx.reads.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 美文频道：按频道列出标签，点标签搜该标签的美文
 */
public class X_XWSubBookListActivity extends BaseAppCompatActivity {

    public static Intent Instance(Context context) {
        Intent it = new Intent(context, X_XWSubBookListActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return it;
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.xw_simple_list_act);
        initToolbar(getString(R.string.xw_title_tale_channel));
        // 频道名为标题行（tag 为 null），其后是该频道的标签
        final List<String> rows = new ArrayList<String>();
        // tags runs parallel to rows with one entry per row: a channel A with tags x and y adds
        // rows 【A】, x, y (the last two indented) and tags null, x, y.
        final List<String> tags = new ArrayList<String>();
        for (CategoryTag channel : XApp.getInstance().getTaleChannelTagList()) {
            rows.add("【" + channel.name + "】");
            tags.add(null);
            for (String tag : channel.tagList) {
                rows.add("    " + tag);
                tags.add(tag);
            }
        }
        ListView listView = findViewById(R.id.list);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows carry null, so taps on them are ignored; the click position indexes
                // both lists because the adapter shows rows in order.
                if (tags.get(position) != null) {
                    // Searches the tagList field with the bare tag text, not the indented row
                    // label.
                    startActivity(X_SearchResultListActivity.InstanceForTale(getApplicationContext(), "tagList", tags.get(position)));
                }
            }
        });
    }
}
