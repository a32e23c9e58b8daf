/*
 * Stand-in for Bmob's cloud SDK (cn.bmob.v3): this install's id, a UUID kept in SharedPreferences once Bmob is
 * initialized. Before that (e.g. a UserAppState built early) it answers a UUID held in memory, which is then
 * kept unless an earlier run already stored one.
 */
package cn.bmob.v3;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class BmobInstallation {
    private static String sInstallationId;
    private static boolean sStored;

    public String getInstallationId() {
        synchronized (BmobInstallation.class) {
            if (sInstallationId == null) {
                sInstallationId = UUID.randomUUID().toString();
            }
            Context context = Bmob.getApplicationContext();
            if (!sStored && context != null) {
                SharedPreferences prefs = context.getSharedPreferences("bmob_installation", Context.MODE_PRIVATE);
                String saved = prefs.getString("installationId", null);
                if (saved == null) {
                    prefs.edit().putString("installationId", sInstallationId).apply();
                } else {
                    sInstallationId = saved;
                }
                sStored = true;
            }
            return sInstallationId;
        }
    }
}
