// Stand-in for a Google account: its id derives from the account name; it has no photo.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleSignInAccount {
    private final String name;

    GoogleSignInAccount(String name) {
        this.name = name;
    }

    public String getId() {
        return Long.toUnsignedString(UUID.nameUUIDFromBytes(("google:" + name).getBytes(StandardCharsets.UTF_8)).getMostSignificantBits());
    }

    public String getDisplayName() {
        return name;
    }

    public Uri getPhotoUrl() {
        return null;
    }
}
