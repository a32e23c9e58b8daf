/*
 * Posts every toast to the main looper through one shared Handler, so callers on background
 * threads can show toasts too; the shorter overloads use XApp as the context and a short duration.
 */
package com.milevia.xw.ui.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.milevia.ui.XApp;

/** Toasts that may be asked for from any thread; they are shown on the main thread. */
public class ToastUtil {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static void showToast(String text) {
        showToast(XApp.getInstance(), text, false);
    }

    public static void showToast(int resId) {
        showToast(XApp.getInstance(), XApp.getInstance().getString(resId), false);
    }

    public static void showToast(Context context, CharSequence text) {
        showToast(context, text, false);
    }

    public static void showToast(Context context, final CharSequence text, final boolean longDuration) {
        // Only the application context is captured by the Runnable, so a queued toast does not
        // hold on to an activity that may close before it runs.
        final Context app = context.getApplicationContext();
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(app, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }
}
