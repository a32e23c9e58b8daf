/* Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no registry here serves: no ad is ever loaded or shown. */
package com.google.android.gms.ads;

/** Ad events; every method does nothing unless overridden. */
public class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
