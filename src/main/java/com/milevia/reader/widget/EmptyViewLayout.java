/*
 * A frame view that inflates a fixed empty-state layout into itself and lets callers set the one
 * message text shown in it.
 */
package com.milevia.reader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.milevia.reader.R;
import com.milevia.widget.XMViewUtil;

public class EmptyViewLayout extends FrameLayout {

    TextView txtMessage;

    public EmptyViewLayout(Context context) {
        super(context);
        init(context);
    }

    public EmptyViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setMessage(int id) {
        txtMessage.setText(id);
    }

    public void setMessage(String str) {
        XMViewUtil.setText(txtMessage, str);
    }

    private void init(Context context) {
        // Passing this as root attaches the inflated children directly, so the findViewById below
        // finds the text view; both constructors run this before any setMessage call.
        LayoutInflater.from(context).inflate(R.layout.ft_empty_layout, this);
        txtMessage = findViewById(R.id.txt_msg);
    }
}
