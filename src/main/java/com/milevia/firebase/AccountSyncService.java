package com.milevia.firebase;

import android.content.Context;
import android.content.SharedPreferences;

import com.api.bb.BBPayRecord;
import com.api.content.ShelfDataSyncService;
import com.ft.core.XMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.milevia.api.beans.AppUser;
import com.milevia.ppdata.SKUConfigV2;
import com.milevia.ppdata.SKUItemV2;
import com.milevia.ui.XApp;
import com.milevia.ui.XWFrameActivity;
import com.milevia.xw.ui.util.AppSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;
import xiaofei.library.hermeseventbus.HermesEventBus;

/**
 * The account of this device: one AppUser, cached through AppSettings and kept in the Bmob table
 * "AppUser" (found by uid). Paid state is read from it here; it changes only through doPaySuccess
 * or a merge with the server copy. Every change ends with event 1025.
 */
public class AccountSyncService {
    private static final String PAY_RECORDS_PREFS = "x_pay_records";
    private static final String PAY_RECORDS_KEY = "cache_pay_records";

    private static AppUser sUser;

    /**
     * Loads the cached account once, whatever the flag; later calls keep the loaded instance, which
     * other parts of the app hold on to.
     */
    public static synchronized void Init(boolean reload) {
        if (sUser == null) {
            sUser = AppSettings.getInstance().getCacheUser();
        }
    }

    /** Never null; loads the cached account on first use. */
    public static synchronized AppUser getAppUser() {
        Init(true);
        return sUser;
    }

    public static boolean isVIP() {
        return getAppUser().isVIP();
    }

    public static boolean isSuperVIP() {
        return getAppUser().isSuperVIP();
    }

    public static boolean isHideAD() {
        AppUser user = getAppUser();
        return user.removeADFlag || user.isSuperVIP();
    }

    public static String getPayUUID() {
        return getAppUser().getUid();
    }

    /**
     * Merges prefUser into fileUser (nothing when either is null).
     */
    public static void mergeUser(AppUser prefUser, AppUser fileUser) {
        if (prefUser != null && fileUser != null) {
            fileUser.mergeFrom(prefUser);
        }
    }

    /**
     * Fetches the server copy, merges it into the local account, saves the result locally and on
     * the server, and hands the paid books to the shelf. Returns at once; the query answers on the
     * main thread.
     */
    public static void doSync() {
        final AppUser user = getAppUser();
        BmobQuery<AppUser> query = new BmobQuery<>();
        query.addWhereEqualTo("uid", user.getUid());
        query.findObjects(new FindListener<AppUser>() {
            @Override
            public void done(List<AppUser> list, BmobException e) {
                if (e == null) {
                    synchronized (AccountSyncService.class) {
                        if (list != null && !list.isEmpty()) {
                            mergeUser(list.get(0), user);
                        }
                        AppSettings.getInstance().saveCacheUser(user);
                    }
                    pushUser(user);
                    ShelfDataSyncService.doUpdatePayedBooks(new HashSet<>(user.payedBookIds));
                }
                HermesEventBus.getDefault().post(XMessage.obtain(1025));
            }
        });
    }

    public static void doSyncAccountSynclyWithUI(WeakReference<XWFrameActivity> activity) {
        doSync();
    }

    /**
     * Grants what the item sells, then saves and uploads the account.
     */
    public static void doPaySuccess(SKUItemV2 item, Map<String, String> params) {
        if (item == null) {
            return;
        }
        AppUser user = getAppUser();
        synchronized (AccountSyncService.class) {
            if (SKUConfigV2.action_code_vip.equals(item.action)) {
                user.addVIPDays(item.arg1);
            } else if (SKUConfigV2.action_code_vip_super.equals(item.action)) {
                user.setSuperVIP();
            } else if (SKUConfigV2.action_code_remove_ad.equals(item.action)) {
                user.removeADFlag = true;
                user.touch();
            } else if (SKUConfigV2.action_code_charge.equals(item.action)) {
                user.setDiamonds(user.getDiamonds() + item.arg1);
            }
            AppSettings.getInstance().saveCacheUser(user);
        }
        pushUser(user);
        HermesEventBus.getDefault().post(XMessage.obtain(1025));
    }

    /** Creates the server row the first time, updates it afterwards. */
    private static void pushUser(final AppUser user) {
        if (user.getObjectId() == null) {
            user.save(new SaveListener<String>() {
                @Override
                public void done(String objectId, BmobException e) {
                    if (e == null && objectId != null) {
                        synchronized (AccountSyncService.class) {
                            user.setObjectId(objectId);
                            AppSettings.getInstance().saveCacheUser(user);
                        }
                    }
                }
            });
        } else {
            user.update(new UpdateListener() {
                @Override
                public void done(BmobException e) {
                }
            });
        }
    }

    // ---- pay records waiting for upload ----

    public static synchronized void cachePayInfo(BBPayRecord record) {
        List<BBPayRecord> records = loadPayRecords();
        records.remove(record);
        records.add(record);
        savePayRecords(records);
    }

    public static synchronized void clearPayInfo(BBPayRecord record) {
        List<BBPayRecord> records = loadPayRecords();
        if (records.remove(record)) {
            savePayRecords(records);
        }
    }

    /** Uploads the cached records; each leaves the cache once the server has it. */
    public static void doSyncCachePayRecords() {
        for (final BBPayRecord record : loadPayRecords()) {
            record.save(new SaveListener<String>() {
                @Override
                public void done(String objectId, BmobException e) {
                    if (e == null) {
                        clearPayInfo(record);
                    }
                }
            });
        }
    }

    private static SharedPreferences payPrefs() {
        return XApp.getInstance().getSharedPreferences(PAY_RECORDS_PREFS, Context.MODE_PRIVATE);
    }

    private static synchronized List<BBPayRecord> loadPayRecords() {
        List<BBPayRecord> records = null;
        try {
            records = new Gson().fromJson(payPrefs().getString(PAY_RECORDS_KEY, null),
                    new TypeToken<ArrayList<BBPayRecord>>() {}.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return records != null ? records : new ArrayList<BBPayRecord>();
    }

    private static void savePayRecords(List<BBPayRecord> records) {
        payPrefs().edit().putString(PAY_RECORDS_KEY, new Gson().toJson(records)).apply();
    }
}
