/*
 * Colours the status bar with either a given colour or the theme's colorPrimaryDark. The
 * one-argument form resolves the colour and hands it to the two-argument form, which does nothing
 * before API 21.
 */
package com.milevia.reader.kikat;

import android.app.Activity;
import android.os.Build;
import android.util.TypedValue;
import android.view.WindowManager;

import com.milevia.reader.R;

/** Colours the status bar (API 21 and up; older systems keep theirs). */
public class StatusBarCompat {

    /** The theme's colorPrimaryDark. */
    public static void compat(Activity activity) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, resolveAttribute follows a colour reference to its final value in
        // data. When the theme lacks the attribute, nothing changes.
        if (activity.getTheme().resolveAttribute(R.attr.colorPrimaryDark, value, true)) {
            compat(activity, value.data);
        }
    }

    public static void compat(Activity activity, int statusColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Without this flag on the window, setStatusBarColor has no visible effect.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(statusColor);
        }
    }
}
