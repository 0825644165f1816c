/*
 * Collects the user's ad-personalization consent with Google's Consent SDK and reports it to the
 * game as one boolean, where true means personalized ads. silentUpdate fetches the current status
 * for the publisher id. When that status is UNKNOWN and the request location is in the EEA or
 * unknown, it moves on to requestConsent, which builds the consent form on the UI thread and shows
 * it once loaded. setListener answers at once from cached state when it can; otherwise the stored
 * listener hears the answer later from silentUpdate or the form.
 */
package com.jaldevik.dwf;

import android.util.Log;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.jaldevik.dwf.utils.ConsentCollectForm;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;

public class AndroidConsentCollectForm implements ConsentCollectForm {

    private ConsentResponse listener;
    private AndroidApplication app;

    private ConsentForm form;

    public AndroidConsentCollectForm(AndroidApplication app)
    {
        this.app = app;

        ConsentInformation.getInstance(app).addTestDevice("A701EC80A6CFE6DD48FD45DCA98BC962");
        ConsentInformation.getInstance(app).addTestDevice("874039057786CBE4A96B3C3F8E28722C");
    }

    @Override
    public void silentUpdate()
    {
        // The publisher id is read from string resources and sent as a one-element array.
        String publisherId = app.getString(R.string.ads_publisher_id);
        ConsentInformation consentInformation = ConsentInformation.getInstance(app);
        String[] publisherIds = {publisherId};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                Log.d("CONSENT", "Consent updated: "+consentStatus.name());

                // Examples: UNKNOWN in the EEA opens the form; PERSONALIZED answers true;
                // NON_PERSONALIZED answers false; UNKNOWN outside the EEA also answers false.
                if (consentStatus == ConsentStatus.UNKNOWN && ConsentInformation.getInstance(app.getContext()).isRequestLocationInEeaOrUnknown())
                {
                    // No answer is given here; the listener hears the result later from the form
                    // callbacks.
                    requestConsent();
                }
                else if (listener != null){
                    // There will not be a popup
                    listener.response(consentStatus == ConsentStatus.PERSONALIZED);
                }
            }

            // On failure the listener hears false, as for an unknown status.
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                Log.d("CONSENT", "Consent status retrieval error: "+errorDescription);
                if (listener != null) {
                    listener.response(false);
                }
            }
        });
    }

    @Override
    public void setListener(ConsentResponse listener)
    {
        this.listener = listener;
        // Outside the EEA the answer is true straight away, without reading the stored status.
        if (!ConsentInformation.getInstance(app.getContext()).isRequestLocationInEeaOrUnknown())
        {
            if (listener != null) {
                listener.response(true);
            }
        }

        else {
            ConsentStatus consentStatus = ConsentInformation.getInstance(app.getContext()).getConsentStatus();

            // Inside the EEA with an UNKNOWN status, nothing is reported yet, and the listener
            // waits for silentUpdate or the form.
            if (consentStatus != ConsentStatus.UNKNOWN && listener != null) {
                listener.response(consentStatus == ConsentStatus.PERSONALIZED);
            }
        }
    }


    @Override
    public void requestConsent()
    {
        Log.d("CONSENT", "Running on UI thread");
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("CONSENT", "Should ask : "+ConsentInformation.getInstance(app.getContext()).isRequestLocationInEeaOrUnknown());

                // Checks the location again on the UI thread. Outside the EEA no form is built and
                // the listener is not called.
                if (ConsentInformation.getInstance(app.getContext()).isRequestLocationInEeaOrUnknown())
                {
                    URL privacyUrl = null;
                    try {
                        privacyUrl = new URL("https://www.studio.example/privacy_policy");
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    // Kept in a field so onConsentFormLoaded can show it. The form offers both
                    // personalized and non-personalized options.
                    form = new ConsentForm.Builder(app.getContext(), privacyUrl)
                            .withListener(new ConsentFormListener() {
                                @Override
                                public void onConsentFormLoaded() {
                                    // Consent form loaded successfully.
                                    Log.d("CONSENT", "Consent form loaded");

                                    // While the activity is finishing, the form is not shown and
                                    // no answer reaches the listener.
                                    if (!app.isFinishing())
                                    {
                                        form.show();
                                    }
                                }

                                @Override
                                public void onConsentFormOpened() {
                                    // Consent form was displayed.
                                    Log.d("CONSENT", "Consent form opened");
                                }

                                @Override
                                public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                                    // Consent form was closed.
                                    Log.d("CONSENT", "User answer the consent form : "+consentStatus.name());
                                    if (listener != null) {
                                        // Only PERSONALIZED maps to true; NON_PERSONALIZED and
                                        // UNKNOWN both map to false.
                                        listener.response(consentStatus == ConsentStatus.PERSONALIZED);
                                    }
                                }

                                @Override
                                public void onConsentFormError(String errorDescription) {
                                    // Consent form error: the listener hears false, as for an
                                    // unknown status.
                                    Log.d("CONSENT", "Consent loading error: "+errorDescription);
                                    if (listener != null) {
                                        listener.response(false);
                                    }
                                }
                            })
                            .withPersonalizedAdsOption()
                            .withNonPersonalizedAdsOption()
                            .build();
                    // Loading is asynchronous; the form appears from onConsentFormLoaded.
                    form.load();
                }
            }
        });
    }

    @Override
    public boolean isApplicable()
    {
        return ConsentInformation.getInstance(app.getContext()).isRequestLocationInEeaOrUnknown();
    }
}
