/*
 * Connects the rewarded-video ad to the rest of the app. loadRewardedVideoAd asks for an ad,
 * onRewardedVideoAdLoaded passes readiness to the registered callbacks, onRewarded credits the
 * diamonds, and onRewardedVideoAdClosed loads the next ad. The callback list is shared between
 * threads and guarded by its own lock. After onDestroy the ad is null, so later loads do nothing
 * and the list is empty.
 */
package com.milevia.ad;

import com.ft.core.XMessage;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.milevia.api.beans.AppUser;
import com.milevia.firebase.AccountSyncService;
import com.milevia.ui.XApp;
import com.milevia.xw.ui.util.AppSettings;
import com.umeng.analytics.MobclickAgent;

import org.mx.ad.XRewardAd;

import java.util.ArrayList;
import java.util.List;

import xiaofei.library.hermeseventbus.HermesEventBus;

/**
 * Listener of the rewarded video: loads it, tells the callbacks when one is ready to offer, and pays
 * the reward in diamonds once the video was watched.
 */
public class DiamondHelper implements RewardedVideoAdListener {
    /** Diamonds paid per watched video; the offer dialog (XWFrameActivity.showRewardTipDialog) promises 10. */
    private static final int REWARD_DIAMONDS = 10;

    /**
     * Set to null by onDestroy; every use checks for null first.
     */
    private RewardedVideoAd mRewardedVideoAd;
    /**
     * The list object itself is the lock for every add, remove, clear and copy.
     */
    private final List<XRewardAd.onRewardReady> callBacks = new ArrayList<>();

    public DiamondHelper(RewardedVideoAd rewardedVideoAd) {
        mRewardedVideoAd = rewardedVideoAd;
    }

    public void loadRewardedVideoAd() {
        // Skips the request while an ad is already loaded, so repeated calls do not replace a
        // ready video.
        if (mRewardedVideoAd != null && !mRewardedVideoAd.isLoaded()) {
            mRewardedVideoAd.loadAd(XApp.getInstance().getAppConfig().reward, new AdRequest.Builder().build());
        }
    }

    public void addCallBack(XRewardAd.onRewardReady callBack) {
        synchronized (callBacks) {
            callBacks.add(callBack);
        }
    }

    public void removeCallBack(XRewardAd.onRewardReady callBack) {
        synchronized (callBacks) {
            callBacks.remove(callBack);
        }
    }

    /**
     * Clears the callbacks before destroying the ad, so no listener is called once teardown
     * starts.
     */
    public void onDestroy() {
        synchronized (callBacks) {
            callBacks.clear();
        }
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.destroy(XApp.getInstance());
            mRewardedVideoAd = null;
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        MobclickAgent.onEvent(XApp.getInstance(), "evt_reward_ad_loaded");
        // The load is logged even when the config hides rewards; only the callbacks are skipped.
        if (!XApp.getInstance().getAppConfig().isShowReward()) return;
        // The callbacks run on a copy made under the lock, so a callback may add or remove itself
        // without breaking the loop or holding the lock.
        List<XRewardAd.onRewardReady> list;
        synchronized (callBacks) {
            list = new ArrayList<>(callBacks);
        }
        for (XRewardAd.onRewardReady callBack : list) {
            callBack.onRewardReady();
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {
        MobclickAgent.onEvent(XApp.getInstance(), "evt_reward_ad_opened");
    }

    @Override
    public void onRewardedVideoStarted() {
        MobclickAgent.onEvent(XApp.getInstance(), "evt_reward_ad_started");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        MobclickAgent.onEvent(XApp.getInstance(), "evt_reward_ad_closed");
        // Loading again on close keeps a video ready for the next offer.
        loadRewardedVideoAd();
    }

    /** Adds the diamonds as the diamond exchange spends them: a local change that the next sync uploads. */
    @Override
    public void onRewarded(RewardItem rewardItem) {
        // The diamonds are added to the cached user, e.g. a balance of 35 becomes 45, then the
        // user is saved and the change announced.
        AppUser user = AccountSyncService.getAppUser();
        user.setDiamonds(user.getDiamonds() + REWARD_DIAMONDS);
        AppSettings.getInstance().setUserCacheState(false);
        AppSettings.getInstance().saveCacheUser(user);
        // HermesEventBus delivers this message across the app's processes as well as within this
        // one.
        HermesEventBus.getDefault().post(XMessage.obtain(1025));
        MobclickAgent.onEvent(XApp.getInstance(), "evt_reward_ad_rewarded");
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        MobclickAgent.onEvent(XApp.getInstance(), "evt_reward_ad_left_app");
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // The error code is sent as the event's label so failures can be counted by code.
        MobclickAgent.onEvent(XApp.getInstance(), "evt_reward_ad_load_failed", String.valueOf(errorCode));
    }

    @Override
    public void onRewardedVideoCompleted() {
        MobclickAgent.onEvent(XApp.getInstance(), "evt_reward_ad_completed");
    }
}
