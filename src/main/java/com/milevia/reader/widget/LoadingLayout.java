/*
 * A frame view holding a loading layout with one tip text; callers set the text and toggle the
 * whole view with show and hide.
 */
package com.milevia.reader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.milevia.reader.R;

public class LoadingLayout extends FrameLayout {

    private TextView mTxtTip;


    public LoadingLayout(Context context) {
        super(context);
        init(context);
    }

    public LoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    public void setMessage(String msg) {
        mTxtTip.setText(msg);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.common_load_layout, this);
        mTxtTip = findViewById(R.id.txt_tip);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    /**
     * GONE rather than INVISIBLE also removes the view from layout, so siblings take back its
     * space until show is called.
     */
    public void hide() {
        setVisibility(View.GONE);
    }
}
