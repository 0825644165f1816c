/*
 * Signs the player in with Google Sign-In and turns the signed-in account into a game Player. The
 * constructor builds a client with default options and picks up any account already signed in, so
 * isLoggedIn can be true before any login call. performLogin launches the sign-in screen, and the
 * hosting activity must forward its result to onActivityResult. handleSignInResult then stores the
 * account and reports success, or the failure code, to the listener on the libGDX thread.
 */
package com.jaldevik.dwf;

import android.content.Intent;
import android.util.Log;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.jaldevik.dwf.model.Player;
import com.jaldevik.dwf.utils.GoogleAuth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class AndroidGoogleAuth implements GoogleAuth {

	/**
	 * Request code for the sign-in activity; onActivityResult ignores results that carry any other
	 * code.
	 */
	private static final int RC_GOOGLE_SIGN_IN = 9701;
	private static final String TAG = "AndroidGoogleAuth";
	private final AndroidApplication app;
	private GoogleSignInAccount account;
	private LoginListener listener;

	private GoogleSignInClient mGoogleSignInClient;

	public AndroidGoogleAuth(AndroidApplication app) {
		this.app = app;

		GoogleSignInOptions gso = new GoogleSignInOptions.
				Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).
				build();

		mGoogleSignInClient = GoogleSignIn.getClient(app, gso);
		// Null when no account has signed in before; this field alone drives isLoggedIn and
		// getPlayer.
		account = GoogleSignIn.getLastSignedInAccount(app);
	}

	@Override
	public boolean isLoggedIn() {
		return account != null;
	}

	@Override
	public void performLogin(LoginListener listener) {
		// Only the latest listener is kept, so a second call replaces the first before any result
		// arrives.
		this.listener = listener;
		// Activities are started from the Android UI thread, not from the game thread that calls
		// this.
		app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent signInIntent = mGoogleSignInClient.getSignInIntent();
				app.startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN);
			}
		});

	}

	@Override
	public Player getPlayer() {
		// Builds a fresh Player from the stored account on every call, so it needs a signed-in
		// account; check isLoggedIn first.
		Player player = new Player();
		player.google_id = account.getId();
		player.username = account.getDisplayName();
		player.avatar = "";
		if (account.getPhotoUrl() != null) {
			player.avatar = account.getPhotoUrl().toString();
		}
		return player;
	}

	public void onActivityResult(int requestCode, Intent data) {
		if (requestCode == RC_GOOGLE_SIGN_IN) {
			// The Task returned from this call is always completed, no need to attach
			// a listener.
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			handleSignInResult(task);
		}
	}

	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
		try {
			// getResult throws ApiException when sign-in fails, which leaves the previous account
			// in place and moves to the catch branch.
			account = completedTask.getResult(ApiException.class);
			if (listener != null) {
				// Posting hands the callback to the libGDX thread, so game code does not run on
				// the Android UI thread.
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						listener.onLoggedIn(getPlayer());
					}
				});
			}
		} catch (final ApiException e) {
			// The ApiException status code indicates the detailed failure reason.
			// Please refer to the GoogleSignInStatusCodes class reference for more information.
			Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
			if (listener != null) {
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						listener.onError(e.getStatusCode(), e.getLocalizedMessage());
					}
				});
			}
		}
	}
}
