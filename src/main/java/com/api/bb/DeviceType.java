/*
 * Gathers the app's package name and version, plus the device model, brand and OS levels, once
 * into a shared instance, and renders that instance as JSON through toString.
 */
package com.api.bb;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.gson.Gson;
import com.milevia.ui.XApp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DeviceType {

    String packageName;
    String versionCode;
    String versionName;
    String model;
    String brand;
    String sdkVersion;
    String osVersion;
    private static DeviceType deviceType;

    /**
     * The instance is created and cached on the first call. If the package lookup or the encoding
     * throws, the fields not yet set stay null, and the same instance is still returned from then
     * on.
     */
    public static DeviceType Instance() {
        if (deviceType == null) {
            deviceType = new DeviceType();
            PackageManager manager = XApp.getInstance().getApplicationContext().getPackageManager();
            PackageInfo info = null;
            try {
                info = manager.getPackageInfo(XApp.getInstance().getApplicationContext().getPackageName(), 0);
                deviceType.sdkVersion = Build.VERSION.SDK_INT + "";
                deviceType.packageName = info.packageName;
                // Model, brand and OS release are URL-encoded as UTF-8, so for example spaces
                // become plus signs.
                deviceType.model = URLEncoder.encode(Build.MODEL, "utf-8");
                deviceType.brand = URLEncoder.encode(Build.BRAND, "utf-8");
                deviceType.versionCode = Integer.toString(info.versionCode);
                deviceType.versionName = info.versionName;
                deviceType.osVersion = URLEncoder.encode(Build.VERSION.RELEASE,"utf-8");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return deviceType;
    }

    @Override
    public String toString() {
        // Gson skips static fields, so the cached instance reference is left out of the JSON.
        return new Gson().toJson(this);
    }
}
