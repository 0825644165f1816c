/*
 * Declares Google sign-in: performLogin reports the signed-in Player, or an error code and
 * description, to its listener.
 */
package com.jaldevik.dwf.utils;

import com.jaldevik.dwf.model.Player;

public interface GoogleAuth {

    boolean isLoggedIn();

    Player getPlayer();

    public interface LoginListener {
        void onLoggedIn(Player player);
        void onError(int code, String description);
    }

    void performLogin(LoginListener listener);
}
