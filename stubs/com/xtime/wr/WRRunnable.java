// Stand-in for the app's in-house com.xtime.wr module (not published): a Runnable that holds its
// target only weakly, so a posted task does not keep a finished screen alive.
package com.xtime.wr;

import java.lang.ref.WeakReference;

public abstract class WRRunnable<T> implements Runnable {
    private final WeakReference<T> mRef;

    public WRRunnable(T obj) {
        mRef = new WeakReference<T>(obj);
    }

    /** The target, or null once it has been collected. */
    public T getWRObj() {
        return mRef.get();
    }
}
