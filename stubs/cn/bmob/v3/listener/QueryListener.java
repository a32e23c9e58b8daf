/* Stand-in for Bmob's cloud SDK (cn.bmob.v3): callback of BmobQuery.findObjectsByTable. */
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class QueryListener<T> {
    public abstract void done(T result, BmobException e);
}
