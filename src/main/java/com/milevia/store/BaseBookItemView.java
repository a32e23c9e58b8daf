/*
 * A card view that shows one BBNovel's title, author, category, brief and cover, and opens a
 * detail screen for it when tapped. setData binds the fields and stores the novel. The click
 * handler is set once during inflation and reads that stored field at tap time, so it always uses
 * the most recently bound novel.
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

import cn.bmob.v3.Bmob;

import com.api.bb.BBNovel;
import com.milevia.ui.XWNovelDetailActivity;
import com.milevia.widget.XMViewUtil;
import com.wmxx.reads.R;

import lib.lhh.fiv.library.FrescoImageView;

public class BaseBookItemView extends FrameLayout {

    private TextView txtName;
    private TextView txtAuthor;
    private TextView txtBrief;
    private TextView txtCategory;
    private FrescoImageView ivCover;
    /**
     * Null until the first non-null setData; a tap before then passes null to the detail
     * activity's factory.
     */
    BBNovel novel;

    public BaseBookItemView(@NonNull Context context) {
        super(context);
        initView();
    }

    public BaseBookItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BaseBookItemView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.wm_base_book_item_view, this);
        //点击进入小说详情
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent is built with the application context from Bmob but started through
                // this view's own context.
                getContext().startActivity(XWNovelDetailActivity.Instance(Bmob.getApplicationContext(), novel));
            }
        });

        txtName = contentView.findViewById(R.id.txt_name);
        txtAuthor = contentView.findViewById(R.id.txt_author);
        txtBrief = contentView.findViewById(R.id.txt_brief);
        txtCategory = contentView.findViewById(R.id.txt_category);

        ivCover = contentView.findViewById(R.id.iv_cover);
    }

    public void setData(BBNovel novel) {
        // A null novel hides the card and leaves the previously stored novel in place.
        if (novel == null) {
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);
        this.novel = novel;
        XMViewUtil.setText(txtName, novel.title);
        XMViewUtil.setText(txtAuthor, novel.author);
        XMViewUtil.setText(txtCategory, novel.category);
        XMViewUtil.setText(txtBrief, novel.brief);
        XMViewUtil.setCoverData(ivCover, this.novel.getCover());
    }

}
