// Stand-in for the rewarded video: loads succeed; show() logs, plays through and grants the unit's reward.
package com.google.android.gms.ads.reward;

import android.util.Log;

import com.google.android.gms.ads.AdRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RewardedVideoAd {
    private RewardedVideoAdListener listener;
    private String adUnitId;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        Log.i("Ads", "Rewarded video " + adUnitId + " loaded for " + request);
        this.adUnitId = adUnitId;
        loaded = true;
        listener.onRewardedVideoAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            Log.w("Ads", "Rewarded video not loaded, nothing shown");
            return;
        }
        loaded = false;
        Log.i("Ads", "Rewarded video " + adUnitId + " shown");
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoStarted();
        listener.onRewardedVideoCompleted();
        listener.onRewarded(rewardOf(adUnitId));
        listener.onRewardedVideoAdClosed();
    }

    /** The unit grants itself: the type is its id, the amount its trailing number (1 without one). */
    private static RewardItem rewardOf(String adUnitId) {
        Matcher amount = Pattern.compile("(\\d+)$").matcher(adUnitId);
        return new RewardItem(adUnitId, amount.find() ? Integer.parseInt(amount.group(1)) : 1);
    }
}
