// Stand-in for the Mobile Ads banner view: an empty view whose loads always succeed.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "Banner " + adUnitId + " (" + adSize + ") loaded for " + request);
        // Succeeds at once, before returning; the real SDK loads asynchronously and may fail.
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }
}
