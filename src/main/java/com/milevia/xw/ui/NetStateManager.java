package com.milevia.xw.ui;

import android.telephony.TelephonyManager;

/** Sorts mobile networks into fast and slow for NetStateBroadcastReceiver. */
public class NetStateManager {
    /** The subtype of LTE carrier aggregation, which TelephonyManager does not publish. */
    private static final int NETWORK_TYPE_LTE_CA = 19;

    /** True for 4G-class and faster subtypes: LTE, LTE-CA, IWLAN (Wi-Fi calling) and NR (5G). */
    public static boolean is4GorWifi(int networkSubtype) {
        return networkSubtype == TelephonyManager.NETWORK_TYPE_LTE
                || networkSubtype == NETWORK_TYPE_LTE_CA
                || networkSubtype == TelephonyManager.NETWORK_TYPE_IWLAN
                || networkSubtype == TelephonyManager.NETWORK_TYPE_NR;
    }
}
