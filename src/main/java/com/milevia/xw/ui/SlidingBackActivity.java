/*
 * Hosts subclass screens inside a SlidingBackLayout that finishes the activity when slid away.
 * onCreate installs the frame layout with the base setContentView. The overridden setContentView
 * then inflates subclass layouts into that container.
 */
package com.milevia.xw.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.ft.core.activity.BaseActivity;
import com.milevia.ui.XApp;
import com.milevia.xw.ui.view.SlidingBackLayout;
import com.wmxx.reads.R;

public class SlidingBackActivity extends BaseActivity {
    private SlidingBackLayout mSlidingLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super is needed here because the override below inflates into mSlidingLayout, which is
        // still null at this point.
        super.setContentView(R.layout.act_sliding_close_layout);
        mSlidingLayout = findViewById(R.id.sliding_layout);
        mSlidingLayout.setSlidingListener(new SlidingBackLayout.SlidingListener() {
            @Override
            public void startSlide() {
                displayRef.changePreAlpha(0.0f);
            }

            @Override
            public void slidOut() {
                displayRef.toLight(false);
                finish();
            }

            @Override
            public  boolean isIntercepted(){
                return isSlidingIntercepted();
            }
        });
    }

    @Override
    public void setContentView(int layoutId) {
        // Subclasses must call this after super.onCreate, since mSlidingLayout is only set there.
        LayoutInflater.from(this).inflate(layoutId, mSlidingLayout);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        XApp.getInstance().popActivity(SlidingBackActivity.this);
    }

    /**
     * Also removes this activity from XApp's record. With clearChildren it empties the decor view,
     * printing any failure instead of throwing.
     */
    public void finish(boolean clearChildren){
        super.finish();
        XApp.getInstance().popActivity(SlidingBackActivity.this);
        if(clearChildren) {
            try {
                ViewGroup group = (ViewGroup) getWindow().getDecorView();
                group.removeAllViews();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Default answer the layout gets through isIntercepted; subclasses override it.
     */
    protected boolean isSlidingIntercepted(){
        return false;
    }

}
