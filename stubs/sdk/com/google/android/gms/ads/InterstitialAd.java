// Stand-in for the Mobile Ads interstitial: loads succeed, show() logs and opens then closes.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener = new AdListener();
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "Interstitial " + adUnitId + " loaded for " + request);
        loaded = true;
        adListener.onAdLoaded();
    }

    public void show() {
        if (!loaded) {
            Log.w("Ads", "Interstitial " + adUnitId + " not loaded, nothing shown");
            return;
        }
        loaded = false;
        Log.i("Ads", "Interstitial " + adUnitId + " shown");
        // Opened and closed fire back to back within show(); a real ad closes when dismissed.
        adListener.onAdOpened();
        adListener.onAdClosed();
    }
}
