// Stand-in for Facebook login: the login intent is answered by the phone with the typed account name ("account" extra) or a cancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.LoginStatusCallback;
import com.facebook.Profile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    /** The code the app reserves for the Facebook login (its RC_FACEBOOK_LOGIN). */
    public static final int REQUEST_CODE = 9702;

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                String name = data == null ? null : data.getStringExtra("account");
                if (resultCode != Activity.RESULT_OK || name == null) {
                    callback.onCancel();
                    return;
                }
                // The same typed name always gives the same id: the top 64 bits of a name-based
                // UUID of "facebook:" plus the name, as unsigned decimal.
                String userId = Long.toUnsignedString(UUID.nameUUIDFromBytes(("facebook:" + name).getBytes(StandardCharsets.UTF_8)).getMostSignificantBits());
                AccessToken token = new AccessToken(userId);
                AccessToken.setCurrentAccessToken(token);
                Profile.setCurrentProfile(new Profile(userId, name));
                callback.onSuccess(new LoginResult(token));
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /** Finds the token kept from an earlier login. */
    public void retrieveLoginStatus(Context context, LoginStatusCallback callback) {
        // Reads the stored token synchronously, with no server check.
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            callback.onCompleted(token);
        } else {
            callback.onFailure();
        }
    }
}
