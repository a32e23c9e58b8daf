package com.api.net;

import android.content.Context;
import android.content.IntentFilter;

import com.api.exception.NetErrorException;
import com.api.exception.UIException;
import com.api.network.ConnectUtil;
import com.ft.core.utils.AndroidUtils;
import com.milevia.ui.XApp;
import com.milevia.xw.ui.NetStateBroadcastReceiver;

import java.io.IOException;

/**
 * The content fetchers' way onto the network, over ConnectUtil, and the switch of the network-state
 * receiver.
 */
public class NetWorkUtil {
    private static NetStateBroadcastReceiver sNetStateReceiver;

    /**
     * The page at url, decoded by charset detection. Offline: NetErrorException; HTTP 404:
     * NetErrorResourceNotFoundException; any other failure: UIException.
     */
    public static String getNetString(String url) throws UIException {
        Context context = XApp.getInstance();
        if (!AndroidUtils.isOnline(context)) {
            throw new NetErrorException("网络不可用，请检查网络状态");
        }
        try {
            return new ConnectUtil(context).getX(url);
        } catch (IOException e) {
            throw new UIException("网络错误、稍候重试.");
        }
    }

    public static synchronized void registerNetStateChangeReceiver(Context context) {
        if (sNetStateReceiver == null) {
            sNetStateReceiver = new NetStateBroadcastReceiver();
            context.registerReceiver(sNetStateReceiver, new IntentFilter(NetStateBroadcastReceiver.NET_CHANGE_ACTION));
        }
    }

    public static synchronized void unRegisterNetStateChangeReceiver(Context context) {
        if (sNetStateReceiver != null) {
            context.unregisterReceiver(sNetStateReceiver);
            sNetStateReceiver = null;
        }
    }
}
