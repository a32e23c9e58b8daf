/*
 * Stand-in for the Umeng common SDK (com.umeng.commonsdk). Its served jar cannot load on a JVM (UMConfigure
 * fails bytecode verification), so this plain stand-in sets nothing up.
 */
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static void setLogEnabled(boolean enabled) {
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
    }
}
