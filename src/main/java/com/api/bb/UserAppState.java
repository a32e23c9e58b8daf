/*
 * Holds per-installation flags as a Bmob cloud object, recording the installation id when it is
 * constructed, and prints itself as Gson JSON.
 */
package com.api.bb;

import cn.bmob.v3.BmobInstallation;
import cn.bmob.v3.BmobObject;

import com.google.gson.Gson;

import java.io.Serializable;

public class UserAppState extends BmobObject implements Serializable {

    public boolean rateState = false;
    public boolean hasNewReply = false;
    public String installationId = new BmobInstallation().getInstallationId();


    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
