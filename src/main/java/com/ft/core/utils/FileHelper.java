package com.ft.core.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and asset helpers. com.api.utils.FileHelper hands its asset reading on to this class.
 */
public class FileHelper {

    /** The asset's text in UTF-8, or null when it cannot be read. */
    public static String readAssetsJsonFile(Context context, String asset) {
        try {
            return readStringFromBuffer(context.getAssets().open(asset));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies an asset byte for byte to destPath, creating its folders. A failed copy leaves no file
     * behind, so a partial copy is never taken for a cached chapter.
     */
    public static void copyAssetsData(Context context, String assetPath, String destPath) {
        File dest = new File(destPath);
        dest.getParentFile().mkdirs();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(assetPath);
            out = new FileOutputStream(dest);
            copy(in, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            closeQuietly(out);
            dest.delete();
        } finally {
            closeQuietly(in);
        }
    }

    /** Reads the stream to its end as UTF-8 text and closes it. */
    public static String readStringFromBuffer(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            copy(in, bos);
            return bos.toString("UTF-8");
        } finally {
            closeQuietly(in);
        }
    }

    public static String readFiletoString(String path, String charset) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            copy(in, bos);
            return bos.toString(charset);
        } finally {
            closeQuietly(in);
        }
    }

    /** Writes data to path, replacing the file and creating its folders. */
    public static void writeFromBuffer(String path, byte[] data) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }

    static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
