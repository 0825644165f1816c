package com.jaldevik.dwf.utils;

/**
 * Interface between platform specific code and the core
 */
public interface PlatformUtils {

    /**
     * Instance of implementation of the Ads interface for advertisement purpose
     */
    Ads getAds();

    /**
     * Each getter returns the platform's implementation of the matching interface in this package.
     */
    Cloud getCloud();

    void share(String message);

    void promptRating();

    FacebookAuth getFacebookAuth();

    GoogleAuth getGoogleAuth();

    ConsentCollectForm getConsentCollectForm();

    Messaging getMessaging();

    ImageChooser getImageChooser();

    InAppPurchase getInAppPurchase();
}
