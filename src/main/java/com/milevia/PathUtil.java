package com.milevia;

import android.os.Environment;

import com.milevia.ui.XApp;

import java.io.File;

/**
 * Where the app keeps its files. The paths are set when the class loads, so every process (the
 * download service's too) has them; Init() sets them again and creates the folders.
 */
public class PathUtil {
    /** Chapter cache root: CACHE_PATH/__<type>/<book>/<chapter>. */
    public static String CACHE_PATH;
    /** Folder of the user's saved copy (.pi), kept outside the app's own data where possible. */
    public static String DOWNLOAD_INFO_PATH;

    private static String sRootPath;

    static {
        Init();
    }

    public static synchronized void Init() {
        XApp app = XApp.getInstance();
        File external = Environment.getExternalStorageDirectory();
        File root = new File(external, app.getRootDirName());
        File hidden = new File(external, app.getHideRootDirName());
        if (!sdcardIsOk() || !(root.mkdirs() || root.isDirectory()) || !root.canWrite()) {
            // No usable shared storage: fall back to the app's own storage.
            File own = app.getExternalFilesDir(null);
            if (own == null) {
                own = app.getFilesDir();
            }
            root = new File(own, app.getRootDirName());
            hidden = new File(own, app.getHideRootDirName());
        }
        sRootPath = root.getAbsolutePath();
        CACHE_PATH = sRootPath + "/cache";
        DOWNLOAD_INFO_PATH = hidden.getAbsolutePath();
        new File(CACHE_PATH).mkdirs();
        new File(DOWNLOAD_INFO_PATH).mkdirs();
    }

    public static boolean sdcardIsOk() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getRootPath() {
        return sRootPath;
    }

    /** Free bytes on the storage holding path. */
    public static long getSdcardFreeSize(String path) {
        return new File(path).getUsableSpace();
    }

    /**
     * Turns a site id or href into one file name, the same every time: characters that cannot
     * stand in a file name become "_" (e.g. "/123/456.html" gives "_123_456.html"). The names of
     * the directory files (read.dir, read.dir_t) are never produced.
     */
    public static String formatStringForPath(String s) {
        if (s == null) {
            return "";
        }
        String name = s.replaceAll("[/\\\\:*?\"<>|]", "_");
        return name.startsWith("read.dir") ? "_" + name : name;
    }
}
