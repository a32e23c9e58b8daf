/*
 * Shows a fragment-hosted dialog that is pinned to the bottom of the screen, spans the full screen
 * width and puts its content in a reusable FrameLayout root. Subclasses supply a layout through
 * getLayoutId and fill it in initData, which receives either the saved state or the Bundle passed
 * to setParams. In night mode a tinted mask view is laid over the content, and a global layout
 * listener keeps its size matched to the root. The mIsShowing flag is set by the show overloads
 * and cleared by dismiss, cancel or any failure to show, so repeated show calls are ignored while
 * the dialog is up.
 */
package com.ft.core.dialog;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;

import com.milevia.ui.XApp;
import com.wmxx.reads.R;

public abstract class BaseDialog extends DialogFragment {
    /**
     * Bundle handed to initData when there is no saved state; it stays null until setParams is
     * called with a non-null value.
     */
    protected Bundle params;

    private FrameLayout mRootLayout;
    private FrameLayout.LayoutParams mMaskLp;
    private View mMaskView;
    /**
     * True while mMaskView is a child of mRootLayout; rootLayoutListener only resizes the mask
     * while this is set.
     */
    private boolean mAddedMask = false;

    /**
     * Requested window height in pixels; zero or less means onStart keeps whatever height the
     * window already has.
     */
    private int mHeight;

    private boolean mIsShowing = false;
    private DialogInterface.OnDismissListener mDismissListener;

    protected BaseDialog() {
    }

    public void setParams(Bundle params) {
        // A null argument is ignored, so an earlier Bundle is never cleared by passing null.
        if (params != null) {
            this.params = params;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(R.style.dialog_noboder, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);// 点击屏幕外部可关闭Dialog
        dialog.setCancelable(true);// 点击返回可关闭Dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);// 设置去除头部的title
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            final Window window = getDialog().getWindow();
            // The width is always the full screen width, and the height comes from setHeight when
            // positive: setHeight(600) gives a 600-pixel-tall window, while setHeight(0) keeps the
            // height from the window's current attributes.
            window.setLayout(XApp.getInstance().getScreenWidth(), mHeight > 0 ? mHeight : window.getAttributes().height);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setWindowAnimations(R.style.ft_base_dialog_style);
            // Combined with the full-width layout, this docks the window to the bottom edge of the
            // screen.
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is created once and reused until onDestroy, so a recreated view inflates into
        // the same FrameLayout; onDestroyView empties it first so the content is not inflated
        // twice.
        if (mRootLayout == null) {
            mRootLayout = new FrameLayout(getActivity());
        }
        inflater.inflate(getLayoutId(), mRootLayout, true);
        // initData runs right after the layout is inflated, so subclasses can look up views
        // through findViewById here.
        initData(savedInstanceState == null ? params : savedInstanceState);
        try {
            mRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(rootLayoutListener);

            if (XApp.getInstance().isNightMode()) {
                if (!mAddedMask) {
                    if (mMaskView == null) {
                        // The mask is built once and reused. Its first size is the root's current
                        // size, which can be 0 by 0 before the first layout pass, so
                        // rootLayoutListener corrects it afterwards.
                        mMaskView = new View(getActivity());
                        mMaskView.setBackgroundColor(XApp.getInstance().getResources().getColor(R.color.read_night_mode_color));
                        mMaskLp = new FrameLayout.LayoutParams(mRootLayout.getWidth(), mRootLayout.getHeight());
                    }
                    // Added as the last child, so it draws over the inflated content.
                    mRootLayout.addView(mMaskView, mMaskLp);
                    mAddedMask = true;
                }
            } else {
                // When night mode is off, a mask left from an earlier view is taken off the root.
                if (mAddedMask) {
                    mRootLayout.removeView(mMaskView);
                    mAddedMask = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mRootLayout;
    }

    public void setHeight(int height) {
        this.mHeight = height;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mRootLayout != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // API 16 and above uses removeOnGlobalLayoutListener; older releases only have
                    // removeGlobalOnLayoutListener.
                    mRootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(rootLayoutListener);
                } else {
                    mRootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(rootLayoutListener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mRootLayout.removeAllViews();
            // The mask went with the other views, so the next onCreateView adds it again.
            mAddedMask = false;
        }
    }


    protected abstract int getLayoutId();

    protected abstract void initData(Bundle savedInstance);

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        mDismissListener = onDismissListener;
    }

    public void show(AppCompatActivity activity) {
        if (activity != null && !activity.isFinishing()) {
            show(activity.getSupportFragmentManager());
        }
    }

    public void show(FragmentManager fragmentManager) {
        // A second show while this instance is marked as showing does nothing.
        if (isShowing()) {
            return;
        }
        try {
            mIsShowing = true;
            // Any fragment already registered under this class's tag is removed before showing, so
            // at most one dialog of this class is attached under that tag.
            Fragment fragment = fragmentManager.findFragmentByTag(getClass().getName());
            if (fragment != null) {
                fragmentManager.beginTransaction().remove(fragment).commit();
            }
            super.show(fragmentManager, getClass().getName());
        } catch (Exception e) {
            // The flag is reset when the show throws, so a later call can try again.
            mIsShowing = false;
            e.printStackTrace();
        }

    }

    /**
     * Same as show(FragmentManager) but the tag carries an id, so instances of one class with
     * different ids do not replace each other: uuid 42 gives the tag "<class name>-42".
     */
    public void show(FragmentManager fragmentManager, long uuid) {
        if (isShowing()) {
            return;
        }
        try {
            mIsShowing = true;
            Fragment fragment = fragmentManager.findFragmentByTag(getClass().getName() + "-" + uuid);
            if (fragment != null) {
                fragmentManager.beginTransaction().remove(fragment).commit();
            }
            super.show(fragmentManager, getClass().getName() + "-" + uuid);
        } catch (Exception e) {
            mIsShowing = false;
            e.printStackTrace();
        }

    }

    @Override
    public void dismiss() {
        mIsShowing = false;
        super.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        mIsShowing = false;
        super.onDismiss(dialog);
        // The external listener is called after the framework has handled the dismissal.
        if (mDismissListener != null) {
            mDismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        mIsShowing = false;
        super.onCancel(dialog);
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, findViewById must not be called, because the root it searches is gone.
        mRootLayout = null;
        mDismissListener = null;
    }

    public View findViewById(int id) {
        return mRootLayout.findViewById(id);
    }


    /**
     * Size applied to the mask by the last resize; both start at 0.
     */
    private int mLastHeight, mLastWidth;


    // 根布局尺寸变化时，同步夜间模式遮罩的大小
    private ViewTreeObserver.OnGlobalLayoutListener rootLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (!mAddedMask) {
                return;
            }
            int height = mRootLayout.getHeight();
            int width = mRootLayout.getWidth();
            // The layout params are only updated when the size actually changes. setLayoutParams
            // requests another layout, so updating on every pass would keep triggering new ones.
            if (mLastHeight != height || mLastWidth != width) {
                mMaskLp.width = width;
                mMaskLp.height = height;
                mMaskView.setLayoutParams(mMaskLp);
                mLastHeight = height;
                mLastWidth = width;
            }
        }
    };
}
