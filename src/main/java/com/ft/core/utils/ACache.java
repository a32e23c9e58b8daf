package com.ft.core.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A small file cache of serialized objects, one file per key in the app's cache folder.
 */
public class ACache {
    /** An object that knows its cache key and when it was last cached. */
    public interface IACacheSupport {
        String getCacheKey();

        long getLastCacheTime();
    }

    private static ACache sInstance;
    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    public static synchronized ACache get(Context context) {
        if (sInstance == null) {
            sInstance = new ACache(new File(context.getCacheDir(), "ACache"));
        }
        return sInstance;
    }

    private File fileOf(String key) {
        try {
            return new File(dir, URLEncoder.encode(key, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores value under key, replacing what was there; a failed write leaves no entry. */
    public synchronized void put(String key, Serializable value) {
        File file = fileOf(key);
        dir.mkdirs();
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(value);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            FileHelper.closeQuietly(out);
            file.delete();
        }
    }

    /** The object stored under key, or null when there is none or it cannot be read. */
    public synchronized Object getAsObject(String key) {
        File file = fileOf(key);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            FileHelper.closeQuietly(in);
        }
    }
}
