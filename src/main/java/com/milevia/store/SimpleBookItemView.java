/*
 * A frame layout that inflates a cover-and-title item, binds one BBNovel to it and opens that
 * novel's detail screen when tapped. Every constructor ends in initView, and setData stores the
 * book that the click listener later reads.
 */
package com.milevia.store;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.api.bb.BBNovel;
import com.milevia.ui.XWNovelDetailActivity;
import com.milevia.widget.XMViewUtil;
import com.wmxx.reads.R;

import lib.lhh.fiv.library.FrescoImageView;

public  class  SimpleBookItemView extends FrameLayout {

    private FrescoImageView ivCover;
    private TextView txtBookName;


    /**
     * Read by the click listener at tap time, so the screen it opens always matches the most
     * recent setData call.
     */
    BBNovel book;

    public SimpleBookItemView(@NonNull Context context) {
        super(context);
        initView();
    }

    public SimpleBookItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SimpleBookItemView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Inflating with this as root adds the layout's views as children of this frame, so the
        // findViewById calls below search them.
        LayoutInflater.from(getContext()).inflate(R.layout.wm_simple_book_item_view , this);
        txtBookName = findViewById(R.id.txt_name) ;
        ivCover = findViewById(R.id.iv_cover);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no book bound, a tap does nothing.
                if(book != null){
                    getContext().startActivity(XWNovelDetailActivity.Instance(getContext(),book));
                }
            }
        });
    }

    public void setData( BBNovel book){
        this.book = book;
        // A null book collapses the item with GONE rather than showing stale text or cover; a
        // later non-null book makes it VISIBLE again.
        if(this.book == null){
            setVisibility(View.GONE);
            return;
        }else{
            setVisibility(View.VISIBLE);
        }
        XMViewUtil.setText(txtBookName, book.title);
        XMViewUtil.setCoverData(ivCover,this.book.getCover());
    }
}
