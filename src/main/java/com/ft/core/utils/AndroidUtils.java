/*
 * Static device helpers with no shared state except the fixed notification id and channel id.
 * isOnline reads the active network, isMainProcess compares this process's name with the package
 * name, and addNotification and removeNotifaction post and cancel one ongoing notification under
 * the same id.
 */
package com.ft.core.utils;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Process;
import android.support.v4.app.NotificationCompat;

/**
 * Device helpers. com.api.utils.AndroidUtils hands its network check on to this class.
 */
public class AndroidUtils {
    /**
     * Shared by addNotification and removeNotifaction, so a second add replaces the notification
     * and one remove clears it.
     */
    private static final int APP_NOTIFICATION_ID = 0x5701;
    private static final String APP_CHANNEL_ID = "app_shortcut";

    /**
     * A missing connectivity service or no active network both give false.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** True in the process named after the package, i.e. not in a service's own process. */
    public static boolean isMainProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // When the process list is unavailable or this pid is not in it, the method falls through
        // and answers true.
        if (am != null && am.getRunningAppProcesses() != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return context.getPackageName().equals(info.processName);
                }
            }
        }
        return true;
    }

    /** Puts an ongoing notification that opens the app when tapped. */
    public static void addNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        // Notification channels exist only from Android O; the channel is created on every call,
        // which leaves an existing channel with the same id in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(APP_CHANNEL_ID, label,
                    NotificationManager.IMPORTANCE_LOW));
        }
        // Can be null when the package has no launcher activity; then the notification is posted
        // without a tap action.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, APP_CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(label)
                .setOngoing(true);
        if (launch != null) {
            // FLAG_IMMUTABLE is passed only from Android M, the level where that flag exists;
            // older releases get 0.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        }
        nm.notify(APP_NOTIFICATION_ID, builder.build());
    }

    public static void removeNotifaction(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(APP_NOTIFICATION_ID);
        }
    }
}
