/*
 * Opens the tale search-result list filtered on the author field for the given name, under its own
 * activity class.
 */
package com.milevia.ui;

import android.content.Context;
import android.content.Intent;

/**
 * 作者的美文列表：按作者搜索美文
 */
public class X_AuthorTaleListActivity extends X_SearchResultListActivity {

    public static Intent Instance(Context context, String author) {
        return InstanceForTaleByAuthor(context, "author", author).setClass(context, X_AuthorTaleListActivity.class);
    }
}
