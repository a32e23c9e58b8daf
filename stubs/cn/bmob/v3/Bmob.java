/*
 * Stand-in for Bmob's cloud SDK (cn.bmob.v3), which no registry serves. The cloud tables are replaced by a
 * local table store: each table is a JSON array of rows in <Table>.json, in the folder named by the system
 * property "bmob.data.dir" (default: the folder "bmob" under the app's files dir). A missing table is an empty
 * table. All store work runs on one background thread, one job after another; each callback comes once, on
 * the main thread.
 */
package cn.bmob.v3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.bmob.v3.exception.BmobException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class Bmob {
    public static final String DATA_DIR_PROPERTY = "bmob.data.dir";

    private static volatile Context sContext;
    private static final ExecutorService sWorker = Executors.newSingleThreadExecutor();

    public static void initialize(Context context, String appId) {
        sContext = context;
    }

    /** The local store has no server, so the domain is not used. */
    public static void resetDomain(String url) {
    }

    /** The context given to initialize, or null before it. */
    public static Context getApplicationContext() {
        return sContext;
    }

    static File dataDir() {
        String dir = System.getProperty(DATA_DIR_PROPERTY);
        if (dir != null && !dir.isEmpty()) {
            return new File(dir);
        }
        return new File(sContext.getFilesDir(), "bmob");
    }

    static JSONArray readTable(String table) throws Exception {
        File file = new File(dataDir(), table + ".json");
        if (!file.exists()) {
            return new JSONArray();
        }
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        return new JSONArray(new String(bytes, "UTF-8"));
    }

    static void writeTable(String table, JSONArray rows) throws Exception {
        File dir = dataDir();
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, table + ".json"))) {
            out.write(rows.toString().getBytes("UTF-8"));
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    interface Work<R> {
        R run() throws Exception;
    }

    interface Done<R> {
        void done(R result, BmobException e);
    }

    /** Runs work on the store thread, then hands its result or error to done once, on the main thread. */
    static <R> void run(final Work<R> work, final Done<R> done) {
        sWorker.execute(new Runnable() {
            @Override
            public void run() {
                R result = null;
                BmobException error = null;
                try {
                    result = work.run();
                } catch (BmobException e) {
                    error = e;
                } catch (Exception e) {
                    error = new BmobException(e);
                }
                final R r = result;
                final BmobException err = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        done.done(r, err);
                    }
                });
            }
        });
    }
}
