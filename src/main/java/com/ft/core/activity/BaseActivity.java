package com.ft.core.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import com.milevia.ui.XApp;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Plain activity base that keeps XApp's activity stack. displayRef dims the screen below this one
 * while a swipe-back reveals it.
 */
public class BaseActivity extends Activity {

    protected DisplayRef displayRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<Activity> activities = XApp.getInstance().getAllActivities();
        displayRef = new DisplayRef(activities.isEmpty() ? null : activities.get(activities.size() - 1));
        XApp.getInstance().pushActivity(this);
    }

    @Override
    protected void onDestroy() {
        XApp.getInstance().popActivity(this);
        super.onDestroy();
    }

    /**
     * The previous screen's decor view, with a black overlay whose alpha follows the slide.
     */
    public static class DisplayRef {
        private final WeakReference<Activity> mPrevious;
        private final ColorDrawable mShade = new ColorDrawable(Color.BLACK);

        DisplayRef(Activity previous) {
            mPrevious = new WeakReference<>(previous);
        }

        /** alpha 0 shows the previous screen undimmed, 1 fully dark. */
        public void changePreAlpha(float alpha) {
            View decor = getPreviousDecor();
            if (decor == null) {
                return;
            }
            mShade.setBounds(0, 0, decor.getWidth(), decor.getHeight());
            mShade.setAlpha((int) (Math.max(0f, Math.min(1f, alpha)) * 255));
            decor.getOverlay().remove(mShade);
            decor.getOverlay().add(mShade);
        }

        /** Clears the shade; the previous screen comes back at full light. */
        public void toLight(boolean keepShade) {
            View decor = getPreviousDecor();
            if (decor != null && !keepShade) {
                decor.getOverlay().remove(mShade);
            }
        }

        private View getPreviousDecor() {
            Activity a = mPrevious.get();
            return a == null || a.isFinishing() ? null : a.getWindow().getDecorView();
        }
    }
}
