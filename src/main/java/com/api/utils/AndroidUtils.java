package com.api.utils;

import android.content.Context;

/** The content layer's name for com.ft.core.utils.AndroidUtils. */
public class AndroidUtils {
    public static boolean isOnline(Context context) {
        return com.ft.core.utils.AndroidUtils.isOnline(context);
    }
}
