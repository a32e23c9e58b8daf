/*
 * A frame that inflates a retry layout into itself and forwards clicks on its retry button to a
 * single listener, which the host may set or replace at any time.
 */
package com.milevia.reader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.milevia.reader.R;

/**
 * The "network error" state of a list: a message and a retry button that calls the listener. The
 * host shows and hides it.
 */
public class NetworkErrorLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener mListener;

    public NetworkErrorLayout(Context context) {
        super(context);
        init(context);
    }

    public NetworkErrorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /**
     * Both constructors come here. Inflating with this as root attaches the layout's views as
     * children, so findViewById can then find the retry button.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.core_network_error_layout, this);
        findViewById(R.id.btn_core_retry).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so a click before one is set does nothing.
                if (mListener != null) {
                    mListener.onRefresh();
                }
            }
        });
    }
}
