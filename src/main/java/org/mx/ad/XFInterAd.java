/*
 * Wraps one interstitial ad. When ads are globally enabled, it creates the ad, attaches a listener
 * and requests the first load. Each close immediately requests the next ad so one is ready for the
 * following call. Registered callbacks are told when the ad opens and closes, and every listener
 * event is logged to analytics. After onDestroy drops the ad, showing returns false and reloading
 * does nothing.
 */
package org.mx.ad;

import android.content.Context;

import cn.bmob.v3.Bmob;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.milevia.ui.XApp;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class XFInterAd implements Serializable {

    /**
     * Null when ads are disabled or after onDestroy; every use below checks for null first.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Guarded by its own monitor. addInterAdCallBack rejects null, so entries are never null.
     */
    private final List<InterAdCallBack> interAdCallBackList = new ArrayList<>();

    public XFInterAd(Context context) {
        initView(context);
    }

    private void initView(Context context) {
        // Returning here leaves mInterstitialAd null, which makes the show and reload paths inert.
        if (!XApp.getInstance().getAppConfig().showADGlobalFlag) return;
        // 创建插页式广告
        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // The reload is requested before callbacks run, so the next ad starts loading
                // while listeners react to the close.
                requestNewInterstitial();
                // Callbacks run while holding the list lock, over a copy of the list, so a callback
                // may add or remove a callback from inside this loop.
                synchronized (interAdCallBackList) {
                    for (InterAdCallBack back : new ArrayList<>(interAdCallBackList)) {
                        if (back != null) back.onAdClose();
                    }
                }
                MobclickAgent.onEvent(Bmob.getApplicationContext(),"evt_read_interad_closed");
            }

            @Override
            public void onAdFailedToLoad(int i) {
                MobclickAgent.onEvent(Bmob.getApplicationContext(),"evt_read_interad_load_failed");
            }

            @Override
            public void onAdLeftApplication() {
                MobclickAgent.onEvent(Bmob.getApplicationContext(),"evt_read_interad_left_app");
            }

            @Override
            public void onAdOpened() {
                // Opening notifies onAdShow the same way close notifies onAdClose, over a copy
                // taken under the lock.
                synchronized (interAdCallBackList) {
                    for (InterAdCallBack back : new ArrayList<>(interAdCallBackList)) {
                        if (back != null) back.onAdShow();
                    }
                }
                MobclickAgent.onEvent(Bmob.getApplicationContext(),"evt_read_interad_ad_opend");
            }

            @Override
            public void onAdLoaded() {
                MobclickAgent.onEvent(Bmob.getApplicationContext(),"evt_read_interad_ad_loaded");
            }
        });

        requestNewInterstitial();
    }

    public void onResume() {

    }

    public void onPause() {

    }

    /**
     * Only the ad reference is dropped; registered callbacks stay in the list.
     */
    public void onDestroy() {
        mInterstitialAd = null;
    }

    /**
     * 若已经加载，就直接显示
     *
     * @return true:已开始显示
     */
    public boolean doShoawAd() {

        // Returns false while an ad is still loading, when ads are disabled, or after onDestroy,
        // so a caller can continue without an ad.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            return true;
        } else {
            return false;
        }

    }

    /**
     * 请求加载新的插页式广告
     */
    private void requestNewInterstitial() {
        if (mInterstitialAd != null) {
            mInterstitialAd.loadAd(new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build());
        }
    }

    /**
     * Duplicates are kept: adding the same callback twice makes it fire twice per event, and one
     * remove call takes out only the first occurrence.
     */
    public void addInterAdCallBack(InterAdCallBack back) {
        if (back == null) return;
        synchronized (interAdCallBackList) {
            interAdCallBackList.add(back);
        }
    }

    public void removeInterAdCallBack(InterAdCallBack back) {
        if (back == null) return;
        synchronized (interAdCallBackList) {
            interAdCallBackList.remove(back);
        }
    }
}
