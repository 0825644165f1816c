// Stand-in for the consent SDK's form: shown, it logs and answers with the first option offered.
package com.google.ads.consent;

import android.content.Context;
import android.util.Log;

import java.net.URL;

public class ConsentForm {
    private final Context context;
    private final ConsentFormListener listener;
    private final boolean personalizedOption;

    private ConsentForm(Builder builder) {
        context = builder.context;
        listener = builder.listener;
        personalizedOption = builder.personalizedOption;
    }

    public void load() {
        listener.onConsentFormLoaded();
    }

    /**
     * Closes at once with no ad-free choice, storing the answer as consent status before the
     * listener hears it.
     */
    public void show() {
        listener.onConsentFormOpened();
        ConsentStatus answer = personalizedOption ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED;
        Log.i("Consent", "Consent form shown, answered " + answer);
        ConsentInformation.getInstance(context).setConsentStatus(answer);
        listener.onConsentFormClosed(answer, false);
    }

    public static class Builder {
        private final Context context;
        private ConsentFormListener listener = new ConsentFormListener() {};
        private boolean personalizedOption;

        /**
         * The policy URL is ignored, where the consent SDK's form links to it.
         */
        public Builder(Context context, URL privacyPolicyUrl) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalizedOption = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
