package com.jaldevik.dwf.utils;

/**
 * Generic interface for advertisement
 */
public interface Ads {

    /**
     * Bottom banner
     */
    void loadBottomBanner();
    boolean isBottomBannerLoaded();
    void showBottomBanner();
    void hideBottomBanner();

    /**
     * Interstitial
     */
    void loadInterstital();
    boolean isInterstitalLoaded();
    void showInterstitial();

    /**
     * Rewarded video advert
     */
    void loadRewardedVideo();
    boolean isRewardedVideoLoaded();
    /**
     * The listener is told the reward's name and amount once the user has watched the video and
     * earned the reward.
     */
    void showRewardedVideo(AdsListener listener);

    public interface AdsListener {
        /**
         * Called when user watched ads and got rewarded
         */
        void onReward(String name, int amount);
    }
}
