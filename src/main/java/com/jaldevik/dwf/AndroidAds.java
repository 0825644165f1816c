/*
 * Connects the game's Ads interface to Google Mobile Ads on Android, covering a bottom smart
 * banner, an interstitial and a rewarded video. The constructor initializes the SDK and gives each
 * ad object a listener. Those listeners set the boolean flags that the is...Loaded getters return
 * to game code. Each load, show and hide call is posted to the UI thread with runOnUiThread, while
 * the flags are written both from those calls and from SDK callbacks. Every request comes from
 * buildAdRequest, which asks for non-personalized ads when the stored consent calls for it.
 */
package com.jaldevik.dwf;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.jaldevik.dwf.utils.Ads;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * Because the class extends AdListener, the instance is the banner's own listener. Its onAdLoaded
 * and onAdFailedToLoad therefore cover only the banner; the interstitial and the rewarded video
 * have separate listeners.
 */
public class AndroidAds extends AdListener implements Ads {

    private AndroidApplication application;

    private AdView adView;
    private InterstitialAd interstitialAd;

    /**
     * Set by onAdLoaded and cleared by hideBottomBanner. When it is false, showBottomBanner sends
     * a new banner request.
     */
    private boolean isBannerLoaded;
    /**
     * Set by the interstitial's own listener. showInterstitial clears it as soon as it is called,
     * so each loaded interstitial counts as shown once.
     */
    private boolean isInterstitialLoaded;

    /**
     * Stops loadBottomBanner from sending a second banner request. onAdLoaded and
     * onAdFailedToLoad clear it.
     */
    private boolean isLoading;

    /**
     * Set when a rewarded video loads and cleared when one closes. A failed load leaves it
     * unchanged.
     */
    private boolean isRewardedVideoLoaded;
    private RewardedVideoAd mRewardedVideoAd;
    /**
     * Holds the listener from the latest showRewardedVideo call, and onRewarded reports to it.
     */
    private AdsListener adsListener;

    private RewardedVideoAdListener rewardedAdsListener = new RewardedVideoAdListener() {
        @Override
        public void onRewardedVideoAdLoaded() {
            isRewardedVideoLoaded = true;
        }

        @Override
        public void onRewardedVideoAdOpened() {}

        @Override
        public void onRewardedVideoStarted() {}

        @Override
        public void onRewardedVideoAdClosed() {
            // Closing uses up the video, so the flag is cleared and a new one is requested
            // straight away. This keeps a video ready for the next showRewardedVideo.
            isRewardedVideoLoaded = false;
            loadRewardedVideo();
        }

        @Override
        public void onRewarded(RewardItem rewardItem) {
            if (adsListener != null)
            {
                adsListener.onReward(rewardItem.getType(), rewardItem.getAmount());
            }
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {}

        @Override
        public void onRewardedVideoAdFailedToLoad(int i) {}

        @Override
        public void onRewardedVideoCompleted() {}
    };

    public AndroidAds(AndroidApplication application, AdView adView)
    {
        this.adView = adView;
        this.application = application;

        isBannerLoaded = false;
        isRewardedVideoLoaded = false;
        isLoading = false;
        isInterstitialLoaded = false;

        // Must run before any ad loads. The app id comes from string resources.
        MobileAds.initialize(application, application.getString(R.string.ads_app_id));

        // Bottom banner
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(application.getString(R.string.ads_bottom_banner_unit_id));
        adView.setAdListener(this);

        // Reward video
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(application);
        mRewardedVideoAd.setRewardedVideoAdListener(rewardedAdsListener);

        // Interstitial
        interstitialAd = new InterstitialAd(application);
        interstitialAd.setAdUnitId(application.getString(R.string.ads_after_game_unit_id));
        // Only onAdLoaded is overridden, so after a failed interstitial load isInterstitialLoaded
        // stays false.
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                isInterstitialLoaded = true;
            }
        });
    }

    private AdRequest buildAdRequest()
    {
        AdRequest.Builder requestBuilder = new AdRequest.Builder();

        // Sends a non-personalized request in two cases: the status is NON_PERSONALIZED, or it is
        // UNKNOWN while the location is in the EEA or unknown. PERSONALIZED, and UNKNOWN outside
        // the EEA, give a plain request.
        ConsentStatus actualConsent = ConsentInformation.getInstance(application).getConsentStatus();
        if (actualConsent == ConsentStatus.NON_PERSONALIZED
                || (ConsentInformation.getInstance(application).isRequestLocationInEeaOrUnknown() && actualConsent == ConsentStatus.UNKNOWN))
        {
            Log.d("CONSENT", "Sending non personnalized ad request");
            Bundle extras = new Bundle();
            // An "npa" extra of "1" attached to the AdMobAdapter bundle asks AdMob for
            // non-personalized ads.
            extras.putString("npa", "1");
            requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        return requestBuilder.build();
    }

    @Override
    public void loadBottomBanner() {
        // Skips the call while a banner request is pending, until onAdLoaded or onAdFailedToLoad
        // clears the flag.
        if (isLoading)
        {
            return;
        }

        isLoading = true;

        application.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The banner stays hidden while it loads. Only showBottomBanner makes it visible.
                adView.setVisibility(View.GONE);
                adView.loadAd(buildAdRequest());
            }
        });
    }

    @Override
    public void onAdLoaded() {
        isLoading = false;
        isBannerLoaded = true;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        isLoading = false;
    }

    @Override
    public void showBottomBanner() {
        application.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If no banner is loaded, for example after hideBottomBanner, this sends a new
                // request without setting isLoading. The view is made visible either way.
                if (!isBannerLoaded)
                {
                    adView.loadAd(buildAdRequest());
                }
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void hideBottomBanner() {
        application.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adView.setVisibility(View.GONE);
                // Clearing the flag makes the next showBottomBanner request a fresh banner.
                isBannerLoaded = false;
            }
        });
    }

    @Override
    public boolean isBottomBannerLoaded() {
        return isBannerLoaded;
    }

    @Override
    public void loadRewardedVideo() {

        application.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRewardedVideoAd.loadAd(application.getString(R.string.ads_rewarded_video_unit_id), buildAdRequest());
            }
        });
    }

    @Override
    public void showRewardedVideo(AdsListener listener) {
        // Stored before the post, so each call replaces the listener that onRewarded will report
        // to.
        adsListener = listener;
        application.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checks the SDK's own isLoaded state rather than the isRewardedVideoLoaded flag.
                // If no video is ready, nothing is shown and the listener is never called.
                if (mRewardedVideoAd.isLoaded())
                {
                    mRewardedVideoAd.show();
                }
            }
        });
    }

    @Override
    public boolean isRewardedVideoLoaded() {
        return isRewardedVideoLoaded;
    }


    @Override
    public void loadInterstital() {
        application.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                interstitialAd.loadAd(buildAdRequest());
            }
        });
    }

    @Override
    public void showInterstitial() {
        application.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                interstitialAd.show();
            }
        });
        // Runs on the caller's thread right after posting, so the flag is already false before
        // show runs on the UI thread.
        isInterstitialLoaded = false;
    }

    @Override
    public boolean isInterstitalLoaded() {
        return isInterstitialLoaded;
    }
}
