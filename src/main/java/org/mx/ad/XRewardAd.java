/*
 * Holds the rewarded video ad for the given context and hands its listener role to a
 * DiamondHelper, which starts the first load at construction. Callback registration and reloads
 * pass through to the helper, while show, pause and resume act on the ad directly.
 */
package org.mx.ad;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.milevia.ad.DiamondHelper;

import java.io.Serializable;

public class XRewardAd implements Serializable {

    private RewardedVideoAd mRewardViewAd;
    DiamondHelper diamondHelper;

    public XRewardAd(Context context) {
        mRewardViewAd = MobileAds.getRewardedVideoAdInstance(context);

        // The helper wraps the same ad and is set as its listener, so ad events reach it.
        diamondHelper = new DiamondHelper(mRewardViewAd);
        mRewardViewAd.setRewardedVideoAdListener(diamondHelper);
        diamondHelper.loadRewardedVideoAd();
    }

    public void addCallBack(onRewardReady callBack) {
        if (callBack == null) return;
        // After onDestroy the helper is null, so registrations are then ignored.
        if (diamondHelper != null)
            diamondHelper.addCallBack(callBack);
    }

    public void removeCallBack(onRewardReady callBack) {
        if (callBack == null) return;
        if (diamondHelper != null)
            diamondHelper.removeCallBack(callBack);
    }

    public void load() {
        diamondHelper.loadRewardedVideoAd();
    }

    /**
     * Does nothing unless an ad has finished loading; it does not start a load.
     */
    public void show() {
        if (mRewardViewAd.isLoaded()) {
            mRewardViewAd.show();
        }
    }

    public void onDestroy() {
        diamondHelper.onDestroy();
        diamondHelper = null;
    }

    public void onResume(Context context) {
        mRewardViewAd.resume(context);
    }

    public void onPause(Context context) {
        mRewardViewAd.pause(context);
    }

    /**
     * Implemented by callers and registered through addCallBack.
     */
    public interface onRewardReady {
        void onRewardReady();
    }
}
