package com.ft.core.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.milevia.reader.kikat.StatusBarCompat;
import com.milevia.ui.XApp;
import com.wmxx.reads.R;

import org.mx.ad.XFBanner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Base of the app's screens: a loading dialog, one shared background thread, XApp's activity stack
 * and the night-mode mask over the content. onCreate installs no content, so subclasses may still
 * request window features after super.onCreate.
 */
public class BaseAppCompatActivity extends AppCompatActivity {

    private static final ExecutorService sBackground = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "base-activity#background");
            t.setDaemon(true);
            return t;
        }
    });

    /** Re-applied on every resume, and by screens that toggle night mode while shown. */
    protected NightModeMask resumeTarget;

    /** A banner a subclass hosts; screens resume it after changing their style. */
    protected XFBanner baseAdView;

    private ProgressDialog mLoadingDialog;

    /**
     * False for screens that draw their own reading theme (the reader); they get no night mask.
     */
    protected boolean isBaseFeatureEnabled() {
        return true;
    }

    /**
     * True for screens that set their own window features and night style (the tale reader); they
     * get no night mask either.
     */
    protected boolean isFeatureEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XApp.getInstance().pushActivity(this);
        if (isBaseFeatureEnabled() && !isFeatureEnabled()) {
            resumeTarget = new NightModeMask(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (resumeTarget != null) {
            resumeTarget.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        dismissLoading();
        XApp.getInstance().popActivity(this);
        super.onDestroy();
    }

    /** The layout's toolbar as the action bar, with this title and an up arrow that closes the screen. */
    protected Toolbar initToolbar(CharSequence title) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        StatusBarCompat.compat(this);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        return toolbar;
    }

    public void runOnBackgroundThread(Runnable r) {
        sBackground.execute(r);
    }

    public void showLoading() {
        showLoading(getString(R.string.ft_hint_loading), true);
    }

    public void showLoading(String msg, boolean cancelable) {
        showLoading(msg, cancelable, null);
    }

    public void showLoading(String msg, boolean cancelable, DialogInterface.OnCancelListener l) {
        if (isFinishing()) {
            return;
        }
        if (mLoadingDialog == null) {
            mLoadingDialog = new ProgressDialog(this);
        }
        mLoadingDialog.setMessage(msg);
        mLoadingDialog.setCancelable(cancelable);
        mLoadingDialog.setCanceledOnTouchOutside(false);
        mLoadingDialog.setOnCancelListener(l);
        if (!mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
    }

    public void dismissLoading() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * Lays a dim view over the content while XApp is in night mode, and removes it otherwise.
     */
    public static class NightModeMask {
        private final AppCompatActivity mActivity;
        private View mMask;

        NightModeMask(AppCompatActivity activity) {
            mActivity = activity;
        }

        public void onResume() {
            ViewGroup content = mActivity.findViewById(android.R.id.content);
            if (content == null) {
                return;
            }
            if (XApp.getInstance().isNightMode()) {
                if (mMask == null) {
                    mMask = new View(mActivity);
                    mMask.setBackgroundColor(mActivity.getResources().getColor(R.color.read_night_mode_color));
                }
                if (mMask.getParent() == null) {
                    content.addView(mMask, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                // Kept above content a screen adds later.
                mMask.bringToFront();
            } else if (mMask != null && mMask.getParent() != null) {
                ((ViewGroup) mMask.getParent()).removeView(mMask);
            }
        }
    }
}
