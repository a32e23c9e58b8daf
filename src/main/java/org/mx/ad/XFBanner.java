/*
 * A RelativeLayout that hosts a smart-size banner ad and logs each ad event to analytics. On
 * construction it inflates its own layout. If global ad display is off, it hides itself. Otherwise
 * it builds an AdView with the unit id, starts a load, attaches a listener that reports every ad
 * callback, and adds the ad into the inflated container. The host must forward onResume, onPause
 * and onDestroy so the AdView is paused, resumed and released. These calls do nothing while adView
 * is null.
 */
package org.mx.ad;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.milevia.reader.R;
import com.milevia.ui.XApp;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;

public class XFBanner extends RelativeLayout implements Serializable {
    /**
     * Ad unit id; only the attribute constructors fill it, taking it from the xad_unit_id
     * attribute or the read_banner string.
     */
    private String adId;
    /**
     * Stays null when ads are globally disabled, so the lifecycle methods below skip it.
     */
    private AdView adView;

    public XFBanner(Context context) {
        super(context);
        initView(context);
    }

    public XFBanner(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        //获取自定义属性
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.XADStyle);
        if (array != null) {
            adId = array.getString(R.styleable.XADStyle_xad_unit_id);
            // TextUtils.isEmpty treats a missing attribute (null) and an empty value alike, so
            // both fall back to the read_banner resource.
            if (TextUtils.isEmpty(adId)) adId = this.getResources().getString(com.wmxx.reads.R.string.read_banner);
            array.recycle();
        }

        initView(context);
    }

    public XFBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.XADStyle);
        if (array != null) {
            adId = array.getString(R.styleable.XADStyle_xad_unit_id);
            array.recycle();
        }

        // Unlike the two-argument constructor, the fallback here runs outside the null check, so
        // it applies even when no TypedArray was returned.
        if(TextUtils.isEmpty(adId)){
            adId = this.getResources().getString(com.wmxx.reads.R.string.read_banner);
        }
        initView(context);
    }

    private void initView(Context context) {
        // Inflation happens before the ad check, so the container exists even when the banner ends
        // up hidden.
        LayoutInflater.from(XApp.getInstance()).inflate(com.wmxx.reads.R.layout.wm_x_banner, this);
        // When ads are off the view collapses with GONE and returns before adView is created.
        if (!XApp.getInstance().getAppConfig().isShowADGlobal()) {
            this.setVisibility(GONE);
            return;
        }

        // The AdView is built on the application context rather than the context passed in.
        adView = new AdView(XApp.getInstance().getApplicationContext());
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(adId);
        adView.loadAd(new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build());
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                MobclickAgent.onEvent(XApp.getInstance().getApplicationContext(),"evt_read_banner_closed");
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                MobclickAgent.onEvent(XApp.getInstance().getApplicationContext(),"evt_read_banner_load_failed");
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                MobclickAgent.onEvent(XApp.getInstance().getApplicationContext(),"evt_read_banner_left_app");
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                MobclickAgent.onEvent(XApp.getInstance().getApplicationContext(),"evt_read_banner_ad_opend");
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                MobclickAgent.onEvent(XApp.getInstance().getApplicationContext(),"evt_read_banner_ad_loaded");
            }
        });
        // This lookup depends on the inflation at the top of this method; if the layout has no
        // v_ad_container, viewGroup is null and addView throws.
        ViewGroup viewGroup = this.findViewById(com.wmxx.reads.R.id.v_ad_container);
        viewGroup.addView(adView);
    }

    /**
     * Releases the AdView; the host should call this when the screen goes away.
     */
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * Forwarded from the host's resume so the AdView can resume.
     */
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Forwarded from the host's pause so the AdView can pause.
     */
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void setStyle() {

    }


}
