/*
 * Chapter index for one book. The book and current chapter arrive as intent extras, the directory
 * is read from the primary cache on a background thread, and the list is filled on the UI thread.
 * Volume entries are dropped, the current chapter is highlighted and scrolled to, and picking a
 * row opens the reader at that chapter and closes the index.
 */
package com.milevia.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.api.bb.BBNovel;
import com.api.bb.BaseBook;
import com.api.content.BookContentFetcherCollection;
import com.api.content.Chapter;
import com.api.utils.ContentUtils;
import com.ft.core.activity.BaseAppCompatActivity;
import com.milevia.xw.ui.util.AppSettings;
import com.wmxx.reads.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 目录：书的章节列表，当前章节高亮，点击从该章开头阅读
 */
public class WMReadIndexActivity extends BaseAppCompatActivity {

    private static final String KEY_BOOK = "index_book";
    private static final String KEY_CHAPTER = "index_chapter";

    /**
     * Both objects travel as Serializable extras and are read back with getSerializableExtra in
     * onCreate.
     */
    public static Intent Instance(Context context, BBNovel book, Chapter current) {
        Intent it = new Intent(context, WMReadIndexActivity.class);
        it.putExtra(KEY_BOOK, book);
        it.putExtra(KEY_CHAPTER, current);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return it;
    }

    private BBNovel mBook;
    private Chapter mCurrent;
    private final List<Chapter> mChapters = new ArrayList<Chapter>();
    private ArrayAdapter<Chapter> mAdapter;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.xw_simple_list_act);
        mBook = (BBNovel) getIntent().getSerializableExtra(KEY_BOOK);
        mCurrent = (Chapter) getIntent().getSerializableExtra(KEY_CHAPTER);
        // mBook must be in the intent because its name is read here. The name is passed through
        // ContentUtils.s2t when isTransLanMode is on.
        initToolbar(AppSettings.getInstance().isTransLanMode() ? ContentUtils.s2t(mBook.getName()) : mBook.getName());
        final ListView listView = findViewById(R.id.list);
        // mChapters is the adapter's backing list, so adding to it and calling
        // notifyDataSetChanged shows the chapters without a new adapter.
        mAdapter = new ArrayAdapter<Chapter>(this, android.R.layout.simple_list_item_1, mChapters) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                Chapter c = getItem(position);
                tv.setText(AppSettings.getInstance().isTransLanMode() ? ContentUtils.s2t(c.getName()) : c.getName());
                // Chapter.equals decides which row is current, for both the selected state and the
                // highlight colour. With no match, every row stays normal.
                tv.setSelected(c.equals(mCurrent));
                tv.setTextColor(getResources().getColor(c.equals(mCurrent) ? R.color.xw_index_current_color : R.color.xw_index_normal_color));
                return tv;
            }
        };
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the reader at the tapped chapter, then finishes so that back does not
                // return to the index.
                startActivity(XWNovelReadActivity.InstanceForDirectory(getApplicationContext(), mBook, mChapters.get(position)));
                finish();
            }
        });
        showLoading();
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                final List<Chapter> chapters = new ArrayList<Chapter>();
                try {
                    // Any exception while building the book or reading the directory is only
                    // logged. Chapters gathered before it are still shown, and if there are none,
                    // the empty text appears.
                    BaseBook book = BaseBook.createBaseBook(mBook);
                    for (Chapter c : BookContentFetcherCollection.getContentFetcher(book).getDirectoryFromPrimaryCacheSync(book)) {
                        // Entries for which isVolume is true are left out, so list positions count
                        // only the remaining chapters.
                        if (!c.isVolume()) {
                            chapters.add(c);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When the screen is closing, the result is dropped, and dismissLoading is
                        // skipped too.
                        if (isFinishing()) {
                            return;
                        }
                        dismissLoading();
                        mChapters.addAll(chapters);
                        mAdapter.notifyDataSetChanged();
                        findViewById(R.id.txt_empty).setVisibility(chapters.isEmpty() ? View.VISIBLE : View.GONE);
                        // indexOf uses Chapter.equals and gives -1 when the current chapter is
                        // absent. Index 0 is already at the top, so only positive indices scroll;
                        // for example, 12 makes row 12 the first visible.
                        int index = mChapters.indexOf(mCurrent);
                        if (index > 0) {
                            listView.setSelection(index);
                        }
                    }
                });
            }
        });
    }
}
