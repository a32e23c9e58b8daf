package com.milevia.ad;

import android.app.Activity;

import com.api.bb.MXRConfig;
import com.milevia.firebase.AccountSyncService;
import com.milevia.ui.XApp;
import com.milevia.ui.XWFrameActivity;

/**
 * Counts the chapters turned in the reader; once MXRConfig's skip count is reached, the frame's
 * interstitial may be shown, and showing one starts the count again.
 */
public class ReadAdHelper {
    private int chapterCount = 0;

    public void reset() {
        chapterCount = 0;
    }

    public void nextChapter() {
        chapterCount++;
    }

    public void preChapter() {
        chapterCount++;
    }

    public boolean isShowInterAd() {
        MXRConfig config = XApp.getInstance().getAppConfig();
        return chapterCount >= config.getReadInterSkipChapterCount() && config.isShowReadInterAd();
    }

    /** Never for VIP or hide-ads accounts; true when the interstitial started showing. */
    public boolean showInterAd(Activity activity) {
        if (activity == null || activity.isFinishing()
                || AccountSyncService.isHideAD() || AccountSyncService.isVIP()) {
            return false;
        }
        if (XWFrameActivity.interAd != null && XWFrameActivity.interAd.doShoawAd()) {
            reset();
            return true;
        }
        return false;
    }
}
