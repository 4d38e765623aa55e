/*
 * Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads), which no registry serves.
 * Here it is the plain callback base the stand-in AdView and InterstitialAd report to; every
 * callback does nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
