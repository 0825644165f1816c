package com.jaldevik.dwf;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class RegistrationTokenService extends FirebaseInstanceIdService {

    /**
     * Called when the token is refreshed
     * A broadcast intent is sent with it
     */
    @Override
    public void onTokenRefresh() {
        // Get a new token
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.d(RegistrationTokenService.class.getName(), "Refreshed token");

        // Send a broadcast intent
        Intent new_token_intent = new Intent(getString(R.string.action_REGISTRATION_TOKEN));
        // Setting the package keeps the broadcast, and the token it carries, inside this app.
        new_token_intent.setPackage(getPackageName());
        new_token_intent.putExtra("registration_token", token);
        sendBroadcast(new_token_intent);
    }

}
