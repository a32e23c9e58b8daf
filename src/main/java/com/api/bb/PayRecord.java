/*
 * Payment record saved through Bmob, holding t_id, bid, type and the app version string captured
 * at construction. Two records are equal when their t_id values match or are both null, and
 * hashCode follows the same rule.
 */
package com.api.bb;

import com.milevia.ui.XApp;

import cn.bmob.v3.BmobObject;

import java.io.Serializable;

public class PayRecord extends BmobObject implements Serializable {
    public String t_id;
    public String bid;
    public String version;

    public PayRecord(){
        // The version string is the version name followed by the version code in parentheses.
        version = XApp.getInstance().getLocalVersionName()+"("+XApp.getInstance().getLocalVersionCode()+")";
    }

    public String type;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PayRecord)) return false;

        PayRecord that = (PayRecord) o;

        return t_id != null ? t_id.equals(that.t_id) : that.t_id == null;
    }

    @Override
    public int hashCode() {
        return t_id != null ? t_id.hashCode() : 0;
    }
}
