package com.api.utils;

import android.content.Context;

import java.io.File;

/**
 * File helpers of the content layer; asset reading is com.ft.core.utils.FileHelper's.
 */
public class FileHelper {

    public static String readAssetsJsonFile(Context context, String asset) {
        return com.ft.core.utils.FileHelper.readAssetsJsonFile(context, asset);
    }

    public static void creatDirs(String path) {
        new File(path).mkdirs();
    }

    /**
     * Renames the file away before deleting it, so a new file of the same name can be made at
     * once even while the old one is still being released.
     */
    public static boolean deleteFileSafely(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        File tmp = new File(file.getAbsolutePath() + "." + System.currentTimeMillis() + ".del");
        return file.renameTo(tmp) ? tmp.delete() : file.delete();
    }

    /** Deletes a file, or a folder with all it holds. */
    public static void deleteDir(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteDir(c);
            }
        }
        deleteFileSafely(f);
    }

    /** Moves from onto to, replacing what is at to. */
    public static boolean renameFile(String from, String to) {
        File target = new File(to);
        if (target.exists()) {
            target.delete();
        }
        return new File(from).renameTo(target);
    }
}
