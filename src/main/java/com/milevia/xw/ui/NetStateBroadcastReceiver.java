/*
 * Turns each connectivity-change broadcast into one status message posted on HermesEventBus. It
 * reads the Wi-Fi and mobile states from ConnectivityManager. A connected Wi-Fi wins; otherwise a
 * connected mobile link is graded by its subtype, and anything else counts as no network.
 */
package com.milevia.xw.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ft.core.XMessage;

import xiaofei.library.hermeseventbus.HermesEventBus;

/**
 * 网络状态改变广播接收器
 */
public class NetStateBroadcastReceiver extends BroadcastReceiver {

    public static String NET_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            // Other actions post nothing, and so does a missing ConnectivityManager below.
            if (action.equals(NET_CHANGE_ACTION)) {
                ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (conn != null) {
                    // A state stays null when that network type is not reported, and the checks
                    // below treat null as not connected.
                    NetworkInfo.State wifi = null;
                    NetworkInfo.State mobile = null;
                    NetworkInfo netInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (netInfo != null) {
                        wifi = netInfo.getState();
                    }
                    netInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    if (netInfo != null) {
                        mobile = netInfo.getState();
                    }

                    // 513: wifi 或 4G, 514: 较慢的移动网络, 515: 无网络
                    if (wifi != null && NetworkInfo.State.CONNECTED == wifi) {
                        HermesEventBus.getDefault().post(XMessage.obtain(513));
                    } else if (mobile != null && NetworkInfo.State.CONNECTED == mobile) {
                        // The mobile info is fetched again, and NetStateManager.is4GorWifi on its
                        // subtype picks the fast or the slow code.
                        NetworkInfo mobileInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                        boolean is4g = NetStateManager.is4GorWifi(mobileInfo.getSubtype());
                        HermesEventBus.getDefault().post(XMessage.obtain(is4g ? 513 : 514));
                    } else {
                        HermesEventBus.getDefault().post(XMessage.obtain(515));
                    }
                }
            }
        }
    }
}
