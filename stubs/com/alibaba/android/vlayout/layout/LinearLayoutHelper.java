// Stand-in for Alibaba vlayout (not served): rows one under another, as VirtualLayoutManager
// lays every run out.
package com.alibaba.android.vlayout.layout;

import com.alibaba.android.vlayout.LayoutHelper;

public class LinearLayoutHelper extends LayoutHelper {
}
