// Stand-in for the Facebook profile: stored with the token at login, so it is never pending; it has no picture.
package com.facebook;

import android.net.Uri;

public class Profile {
    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Uri getProfilePictureUri(int width, int height) {
        return null;
    }

    public static Profile getCurrentProfile() {
        String name = AccessToken.preferences().getString("profile_name", null);
        AccessToken token = AccessToken.getCurrentAccessToken();
        return name == null || token == null ? null : new Profile(token.getUserId(), name);
    }

    public static void setCurrentProfile(Profile profile) {
        AccessToken.preferences().edit().putString("profile_name", profile.name).apply();
    }

    public static void fetchProfileForCurrentAccessToken() {
        // The profile was stored with the token.
    }
}
