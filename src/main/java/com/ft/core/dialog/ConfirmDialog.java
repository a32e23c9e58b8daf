/*
 * Shows a question with a title, text and one or two buttons. newInstance packs the texts, the
 * button count and the highlighted side into a Bundle under the KEY_ constants and hands it to
 * setParams. initData later reads the Bundle back by the same keys and wires each button through
 * setButton. The listener is the only state kept outside the Bundle, in a field, so a dialog built
 * by the no-argument constructor has no listener and a tap on it only closes it.
 */
package com.ft.core.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.milevia.widget.XMViewUtil;
import com.wmxx.reads.R;

/**
 * A question with one or two buttons (left = cancel, right = confirm); the highlighted button is
 * drawn emphasised. A tap closes the dialog and tells the listener which button it was.
 */
public class ConfirmDialog extends BaseDialog {

    /**
     * Receives only the side that was tapped; the dialog is already dismissed by then.
     */
    public interface ConfirmDialogClickListener {
        void onClicked(ConfirmDialogClickedBtn btn);
    }

    public enum ConfirmDialogClickedBtn {
        LEFT, RIGHT
    }

    /**
     * Stored in the Bundle by its name(), so renaming a constant breaks the match in initData.
     */
    public enum HightLightingButtonType {
        LEFT, RIGHT
    }

    /**
     * Bundle keys shared by newInstance (writing) and initData (reading).
     */
    private static final String KEY_BUTTON_COUNT = "button_count";
    private static final String KEY_TITLE = "title";
    private static final String KEY_LEFT = "left";
    private static final String KEY_RIGHT = "right";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_HIGHLIGHT = "highlight";

    /**
     * Not part of the Bundle, so it is set only through newInstance.
     */
    private ConfirmDialogClickListener mListener;

    public ConfirmDialog() {
    }

    /** Two buttons. tag names the question for the caller only. */
    public static ConfirmDialog newInstance(String tag, Context ctx, ConfirmDialogClickListener l, String title,
                                            String leftBtn, String rightBtn, String content, HightLightingButtonType hl) {
        // The two-button form is the general form with buttonCount fixed at 2.
        return newInstance(tag, ctx, l, 2, title, leftBtn, rightBtn, content, hl);
    }

    /** With buttonCount 1 only the right button shows. */
    public static ConfirmDialog newInstance(String tag, Context ctx, ConfirmDialogClickListener l, int buttonCount,
                                            String title, String leftBtn, String rightBtn, String content,
                                            HightLightingButtonType hl) {
        ConfirmDialog dialog = new ConfirmDialog();
        Bundle b = new Bundle();
        b.putInt(KEY_BUTTON_COUNT, buttonCount);
        b.putString(KEY_TITLE, title);
        b.putString(KEY_LEFT, leftBtn);
        b.putString(KEY_RIGHT, rightBtn);
        b.putString(KEY_CONTENT, content);
        // A null hl stores null, which matches neither LEFT nor RIGHT in initData, so both buttons
        // are drawn normal.
        b.putString(KEY_HIGHLIGHT, hl == null ? null : hl.name());
        dialog.setParams(b);
        dialog.mListener = l;
        return dialog;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.core_confirm_dialog;
    }

    @Override
    protected void initData(Bundle b) {
        if (b == null) {
            return;
        }
        TextView txtTitle = (TextView) findViewById(R.id.txt_core_title);
        String title = b.getString(KEY_TITLE);
        // A null or empty title hides the title view instead of leaving an empty line.
        txtTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        XMViewUtil.setText(txtTitle, title);
        XMViewUtil.setText((TextView) findViewById(R.id.txt_core_content), b.getString(KEY_CONTENT));

        String highlight = b.getString(KEY_HIGHLIGHT);
        TextView btnLeft = (TextView) findViewById(R.id.btn_core_left);
        TextView btnRight = (TextView) findViewById(R.id.btn_core_right);
        // Each button is highlighted only when its enum name equals the stored string, so at most
        // one is emphasised.
        setButton(btnLeft, b.getString(KEY_LEFT), HightLightingButtonType.LEFT.name().equals(highlight), ConfirmDialogClickedBtn.LEFT);
        setButton(btnRight, b.getString(KEY_RIGHT), HightLightingButtonType.RIGHT.name().equals(highlight), ConfirmDialogClickedBtn.RIGHT);
        // A missing count reads as 2; any value below 2 (0 or 1) hides the left button, and the
        // right button always stays visible.
        if (b.getInt(KEY_BUTTON_COUNT, 2) < 2) {
            btnLeft.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the text, marks the button selected and bold when highlighted, and binds the click to
     * the side given in which.
     */
    private void setButton(TextView button, String text, boolean highlighted, final ConfirmDialogClickedBtn which) {
        XMViewUtil.setText(button, text);
        button.setSelected(highlighted);
        button.setTypeface(null, highlighted ? Typeface.BOLD : Typeface.NORMAL);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means the listener runs with this dialog already closing, and a
                // tap with no listener still closes it.
                dismiss();
                if (mListener != null) {
                    mListener.onClicked(which);
                }
            }
        });
    }
}
