package org.mx.ad;

/**
 * Told when an interstitial of XFInterAd opens and when it closes.
 */
public interface InterAdCallBack {
    void onAdShow();

    void onAdClose();
}
