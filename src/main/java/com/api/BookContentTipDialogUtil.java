/*
 * Builds and shows a centred modal dialog telling the user a book is offline, with a single
 * confirm button that dismisses the dialog and then runs the caller's callback.
 */
package com.api;

import android.app.Activity;
import android.app.Dialog;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.milevia.ui.XApp;
import com.wmxx.reads.R;

public class BookContentTipDialogUtil {
    public static void showFormatUnsupportDialog(Activity activity, String title, String bookName, Runnable onConfirm) {
    }

    public static void showBookOffLineTipDialog(Activity activity, String title, String bookName, Runnable onConfirm) {
        final Dialog dialog = new Dialog(activity, R.style.dialog_noboder);
        final View view = LayoutInflater.from(XApp.getInstance().getApplicationContext()).inflate(R.layout.wm_exchange_vip_confirm_dialog, null);
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Dismissing before running the callback lets the callback open another screen or dialog
        // without this one still on top; a null callback only closes the dialog.
        view.findViewById(R.id.txt_vip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(onConfirm!=null)
                    onConfirm.run();
            }
        });
        // With cancel hidden, confirm is the only button. The tip text is the book_offline_tip
        // string with the book name substituted, then parsed as HTML.
        view.findViewById(R.id.txt_cancel).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.txt_tip)).setText(Html.fromHtml(String.format(XApp.getInstance().getResources().getString(R.string.book_offline_tip), bookName)));

        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setWindowAnimations(R.style.dialog_noboder);
        window.setGravity(Gravity.CENTER);
        // The width is the display width in pixels minus 40: a 1080 display gives 1040, which
        // leaves 20 on each side of the centred window.
        params.width = activity.getWindowManager().getDefaultDisplay().getWidth() - 40;
        window.setAttributes(params);
        // Skipping show while the activity is finishing avoids attaching a window to an activity
        // that is going away.
        if (!activity.isFinishing())
            dialog.show();
    }
}
