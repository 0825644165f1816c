/*
 * Declares the Facebook sign-in contract. Explicit and silent login both report a Player, or an
 * error code and text, through LoginListener. Friend lookup returns a list of strings.
 */
package com.jaldevik.dwf.utils;

import com.jaldevik.dwf.model.Player;

import java.util.List;

public interface FacebookAuth {

    boolean isLoggedIn();

    Player getPlayer();

    public interface LoginListener {
        void onLoggedIn(Player player);
        void onError(int code, String description);
    }

    public interface FriendsListener {
        void onFriends(List<String> players);
    }

    void performLogin(LoginListener listener);

    void silentLogin(LoginListener listener);

    void findFriends(FriendsListener listener);

    void inviteFriends();
}
