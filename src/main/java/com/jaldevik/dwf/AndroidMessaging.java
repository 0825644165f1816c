/*
 * Delivers the push registration token to the game, both by reading it from Firebase and from
 * broadcasts that carry a new token. setTokenListener stores the listener and reads the current
 * token at once on the UI thread. onReceive forwards tokens from broadcasts that the launcher
 * registers this receiver for.
 */
package com.jaldevik.dwf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.jaldevik.dwf.utils.Messaging;
import com.google.firebase.iid.FirebaseInstanceId;

public class AndroidMessaging extends BroadcastReceiver implements Messaging {
	private AndroidApplication androidApplication;
	private TokenListener tokenListener;

	public AndroidMessaging(AndroidApplication androidApplication) {
		this.androidApplication = androidApplication;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Acts only on the app's registration-token action when a registration_token extra is
		// present; other broadcasts are ignored.
		if (intent != null && intent.getAction().equals(context.getString(R.string.action_REGISTRATION_TOKEN))
				&& intent.hasExtra("registration_token")) {
			String registrationToken = intent.getStringExtra("registration_token");
			if (tokenListener != null) {
				tokenListener.onToken(registrationToken);
			}
		}
	}

	@Override
	public void setTokenListener(TokenListener tokenListener) {
		this.tokenListener = tokenListener;
		androidApplication.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Null when no token exists yet, in which case the listener waits for the
				// broadcast instead.
				String registrationToken = FirebaseInstanceId.getInstance().getToken();
				if (registrationToken != null && AndroidMessaging.this.tokenListener != null) {
					AndroidMessaging.this.tokenListener.onToken(registrationToken);
				}
			}
		});
	}
}
