/* Stand-in for Bmob's cloud SDK (cn.bmob.v3): callback of BmobObject.save, given the new objectId. */
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class SaveListener<T> {
    public abstract void done(T objectId, BmobException e);
}
