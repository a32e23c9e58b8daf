package com.milevia.ppdata;

import android.text.TextUtils;

import com.api.content.ShelfDataSyncService;
import com.milevia.firebase.AccountSyncService;
import com.milevia.ui.XApp;

public class PayUtil {
    /**
     * Requires a non-empty id, then any one of three things: the book is bought on the shelf, the
     * user is VIP, or its numeric prefix is a free book in the app config.
     */
    public final static boolean isPayed(String bookId){
        int t2 = -1;
        try{
            // Ids take the form "<number>__...", so "42__abc" yields 42. Without "__", or with a
            // null id, this throws and t2 stays -1.
            t2 = Integer.parseInt(bookId.substring(0,bookId.indexOf("__")));
        }catch (Exception e){
            e.printStackTrace();
        }
        return !TextUtils.isEmpty(bookId) && (ShelfDataSyncService.isPayedBook(bookId) || AccountSyncService.isVIP() || XApp.getInstance().getAppConfig().isFreeBook(t2));
    }
}
