// Stand-in for Alibaba vlayout (com.alibaba.android:vlayout, not served): the layout of one
// sub-adapter's run of rows. Only the linear run is used, which VirtualLayoutManager lays out.
package com.alibaba.android.vlayout;

public abstract class LayoutHelper {
}
