// Stand-in for Alibaba vlayout (not served): a vertical list layout for DelegateAdapter, whose
// sub-adapters all use LinearLayoutHelper.
package com.alibaba.android.vlayout;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class VirtualLayoutManager extends LinearLayoutManager {
    public VirtualLayoutManager(Context context) {
        super(context, VERTICAL, false);
    }
}
