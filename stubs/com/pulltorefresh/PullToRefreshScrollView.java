// Stand-in for the pull-to-refresh ScrollView library (com.pulltorefresh, not served): the app
// only finds it in a layout and sets no refresh listener, so a plain ScrollView does the job.
package com.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class PullToRefreshScrollView extends ScrollView {
    public PullToRefreshScrollView(Context context) {
        super(context);
    }

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
