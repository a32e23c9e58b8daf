/* Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no registry here serves: no ad is ever loaded or shown. */
package com.google.android.gms.ads;

import android.content.Context;

/** Never loads: isLoaded() stays false and no ad event is fired. */
public final class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
