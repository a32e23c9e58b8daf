/*
 * Wraps one SharedPreferences file with typed read and save pairs. Each constructor call fetches
 * the same file through the application instance, so values saved by one instance are read by any
 * other.
 */
package com.ft.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.milevia.ui.XApp;

/**
 * Typed key-value settings in the application's preferences. Every instance reads and writes the
 * same store.
 */
public class CommonSettings {
    private final SharedPreferences prefs;

    public CommonSettings() {
        // Needs XApp.getInstance() to be set before the first CommonSettings is created.
        prefs = XApp.getInstance().getSharedPreferences("ft_common_settings", Context.MODE_PRIVATE);
    }

    public boolean readBool(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public void saveBool(String key, boolean value) {
        // apply() writes to disk in the background; a read right after still sees the new value,
        // but a crash before the write finishes can lose it.
        prefs.edit().putBoolean(key, value).apply();
    }

    public int readInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public void saveInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public long readLong(String key, long def) {
        return prefs.getLong(key, def);
    }

    public void saveLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    /** An absent key gives "". */
    public String readStr(String key) {
        // Passes "" as the default to the two-argument form.
        return readStr(key, "");
    }

    public String readStr(String key, String def) {
        return prefs.getString(key, def);
    }

    public void saveStr(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
