package com.jaldevik.dwf.utils;

public interface ConsentCollectForm {
    /**
     * @param listener Response listener
     */
    void setListener(ConsentResponse listener);

    void requestConsent();

    /**
     * Return true if the form is applicable
     */
    boolean isApplicable();

    /**
     * Update consent form
     */
    void silentUpdate();

    public interface ConsentResponse {
        /**
         * The flag says whether parameters may be passed on to the ad provider.
         */
        void response(boolean sendParamsToAdmob);
    }
}
