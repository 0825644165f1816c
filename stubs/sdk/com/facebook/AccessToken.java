// Stand-in for the Facebook access token: the current one is kept per install; every user that signs in is known to this JVM.
package com.facebook;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AccessToken {
    /** The user ids that signed in through the stand-in (the whole phone is one JVM). */
    static final Set<String> SIGNED_IN_USERS = ConcurrentHashMap.newKeySet();

    private final String userId;

    public AccessToken(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public static AccessToken getCurrentAccessToken() {
        String userId = preferences().getString("user_id", null);
        return userId == null ? null : new AccessToken(userId);
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        SIGNED_IN_USERS.add(accessToken.userId);
        preferences().edit().putString("user_id", accessToken.userId).apply();
    }

    static SharedPreferences preferences() {
        return ActivityThread.currentApplication().getSharedPreferences("facebook", Context.MODE_PRIVATE);
    }
}
