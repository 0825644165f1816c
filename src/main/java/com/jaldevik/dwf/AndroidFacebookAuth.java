/*
 * Signs the player in with Facebook on Android and turns the current Facebook profile into a game
 * Player. The constructor registers one login callback on a CallbackManager. The hosting activity
 * must pass its results through onActivityResult for performLogin's login flow and the invite
 * dialog's callbacks to arrive. A fresh login and silentLogin's token recovery both wait, when
 * needed, for the profile to be fetched through a ProfileTracker that stops after its first
 * change, and then pass getPlayer() to a listener. findFriends and inviteFriends build on that
 * session with a Graph request and the game-request dialog.
 */
package com.jaldevik.dwf;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.jaldevik.dwf.model.Player;
import com.jaldevik.dwf.utils.FacebookAuth;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.LoginStatusCallback;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

public class AndroidFacebookAuth implements FacebookAuth {

    public static final int RC_FACEBOOK_LOGIN = 9702;
    private CallbackManager callbackManager;
    private AndroidApplication app;

    /**
     * Set by performLogin and used by the login callback registered in the constructor.
     * silentLogin reports to its own parameter instead.
     */
    private FacebookAuth.LoginListener listener;

    /**
     * Set only by silentLogin. isLoggedIn and findFriends read the SDK's current token, not this
     * field.
     */
    private AccessToken accessToken;

    public AndroidFacebookAuth(AndroidApplication app)
    {
        this.app = app;
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult)
                    {
                        // Asks for the profile of the new token. The result may arrive later, so
                        // the null check below chooses between waiting and answering now.
                        Profile.fetchProfileForCurrentAccessToken();
                        Log.d("Success", "Login");
                        // A ProfileTracker starts tracking when constructed. This one stops at the
                        // first change, so later profile changes (a logout) don't reach it.
                        if (Profile.getCurrentProfile() == null) {
                            // Wait for the profile to be fetched
                            new ProfileTracker() {
                                @Override
                                protected void onCurrentProfileChanged(
                                        Profile oldProfile,
                                        Profile newProfile) {
                                    stopTracking();
                                    Log.v("facebook profile", newProfile.getName());

                                    if (listener != null) {
                                        listener.onLoggedIn(getPlayer());
                                    }
                                }
                            };
                        }
                        else
                        {
                            if (listener != null) {
                                listener.onLoggedIn(getPlayer());
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled login only shows a toast, and the listener is not called.
                        // Errors below are handled the same way.
                        Toast.makeText(app, app.getString(R.string.login_cancel),
                                Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Toast.makeText(app, exception.getLocalizedMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                });
        // Fetches the profile for any token kept from an earlier session, so isLoggedIn can become
        // true without a new login.
        Profile.fetchProfileForCurrentAccessToken();
    }

    @Override
    public boolean isLoggedIn()
    {
        // Both are needed because getPlayer reads the current profile.
        return AccessToken.getCurrentAccessToken() != null && Profile.getCurrentProfile() != null;
    }

    @Override
    public void silentLogin(final FacebookAuth.LoginListener listener){

        this.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Looks for an earlier login. onCompleted receives the recovered token, then the
                // same profile-wait logic as a fresh login follows.
                LoginManager.getInstance().retrieveLoginStatus(app, new LoginStatusCallback() {
                    @Override
                    public void onCompleted(AccessToken accessToken) {
                        // User was previously logged in
                        AndroidFacebookAuth.this.accessToken = accessToken;

                        Profile.fetchProfileForCurrentAccessToken();
                        if (Profile.getCurrentProfile() == null) {
                            // Wait for the profile to be fetched
                            new ProfileTracker() {
                                @Override
                                protected void onCurrentProfileChanged(
                                        Profile oldProfile,
                                        Profile newProfile) {
                                    stopTracking();
                                    Log.v("facebook profile", newProfile.getName());

                                    if (listener != null) {
                                        listener.onLoggedIn(getPlayer());
                                    }
                                }
                            };
                        }
                        else
                        {
                            if (listener != null) {
                                listener.onLoggedIn(getPlayer());
                            }
                        }
                    }

                    @Override
                    public void onFailure() {
                        // Failures are only logged, and the listener passed to silentLogin is not
                        // called.
                        Gdx.app.log("FAIL", "Fialed to log");// No access token could be retrieved for the user
                    }

                    @Override
                    public void onError(Exception exception) {
                        Gdx.app.log("FAIL", "error to log"); /// An error occurred
                    }
                });
            }
        });

    }

    @Override
    public void performLogin(final FacebookAuth.LoginListener listener)
    {

        this.listener = listener;

        // When already logged in, the answer comes at once on the caller's thread. With a null
        // listener the login flow starts even if a session exists.
        if (isLoggedIn() && listener != null)
        {
            listener.onLoggedIn(getPlayer());
        }
        else {
            app.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Requests public_profile and user_friends, and the friend list read by
                    // findFriends depends on user_friends.
                    LoginManager.getInstance()
                            .logInWithReadPermissions(app, Arrays.asList("public_profile", "user_friends"));
                }
            });
        }
    }

    @Override
    public Player getPlayer()
    {
        // Requires a current profile. Callers reach this only after isLoggedIn or a completed
        // profile fetch.
        Profile profile = Profile.getCurrentProfile();

        Player player = new Player();
        player.facebook_id = profile.getId();
        player.username = profile.getName();
        player.avatar = "";
        // Asks for a 128 by 128 picture URI. If none comes back, avatar stays the empty string.
        Uri profilePiture = profile.getProfilePictureUri(128 ,128);
        if (profilePiture != null)
        {
            player.avatar = profilePiture.toString();
        }

        return player;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The only route by which login and game-request results reach their callbacks.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }



    /**
     * Find an app specific list of the requester friends
     *
     * @param listener receives the ids of the friends found
     */
    public void findFriends(final FriendsListener listener) {
        // Without a session the listener is never called.
        if (!this.isLoggedIn()) {
            Log.e(AndroidFacebookAuth.class.getName(), "Attempt to findFriends() while not logged in with facebook");
            return;
        }

        GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "/me/friends", new GraphRequest.Callback() {
                public void onCompleted(GraphResponse response) {
                    List<String> friendIds = new ArrayList<String>();
                    try {
                        // A response with data [{"id":"a"},{"id":"b"}] gives ["a","b"]. A null
                        // response, missing JSON or a parse error means the listener is not
                        // called.
                        if (response != null && response.getJSONObject() != null) {
                            JSONArray data = response.getJSONObject().getJSONArray("data");
                            for (int i = 0; i < data.length(); i++) {
                                friendIds.add(data.getJSONObject(i).getString("id"));
                            }

                            Log.i(AndroidFacebookAuth.class.getName(), "Found " + friendIds.size() + " facebook friends");
                            if (listener != null) {
                                listener.onFriends(friendIds);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }

        )
        .executeAsync();
    }

    public void inviteFriends()
    {
        // The dialog's callbacks share the same callbackManager, so they depend on
        // onActivityResult too. All three handlers ignore the outcome.
        GameRequestDialog requestDialog = new GameRequestDialog(app);
        requestDialog.registerCallback(
                callbackManager,
                new FacebookCallback<GameRequestDialog.Result>() {
                    public void onSuccess(GameRequestDialog.Result result) {
                        result.getRequestId();
                    }

                    public void onCancel() {
                    }

                    public void onError(FacebookException error) {

                    }

                }
        );

        // The invite message comes from string resources.
        GameRequestContent content = new GameRequestContent.Builder()
                .setMessage(this.app.getString(R.string.play_invite))
                .build();
        requestDialog.show(content);
    }
}
