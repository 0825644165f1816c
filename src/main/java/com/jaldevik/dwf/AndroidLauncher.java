/*
 * Hosts the libGDX game in a full-screen Android activity, with an ad banner over the bottom of
 * the game view. onCreate builds the platform services and passes them to the game, together with
 * any launch event from the starting intent. It adds the game view before the banner so the banner
 * draws on top. onResume and onPause register and unregister the messaging receiver. Activity and
 * permission results are forwarded to the platform helpers that made those requests.
 */
package com.jaldevik.dwf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.jaldevik.dwf.client.Event;
import com.jaldevik.dwf.client.GameClient;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.ads.AdView;

import java.io.IOException;

public class AndroidLauncher extends AndroidApplication {

	private AndroidPlatformUtils platformUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before content is set, so this runs ahead of
		// setContentView.
		setFullscreen();

		RelativeLayout layout = new RelativeLayout(this);
		AndroidApplicationConfiguration cfg = new AndroidApplicationConfiguration();
		// Requests two samples for multisample anti-aliasing.
		cfg.numSamples = 2;

		AdView admobView = new AdView(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Pins the banner to the bottom edge, at full width and its own height.
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		setContentView(layout);

		platformUtils = new AndroidPlatformUtils(this, admobView);
		DwfGame game = new DwfGame(platformUtils);
		game.launchEvent = getLaunchEvent();

		platformUtils.getConsentCollectForm().silentUpdate();

		layout.addView(initializeForView(game, cfg));

		layout.addView(admobView, params);

		// Gdx.app is set by initializeForView just above, so logging can only be switched off
		// after that call.
		Gdx.app.setLogLevel(Application.LOG_NONE);

		NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears every notification this app has posted once the activity opens.
		nMgr.cancelAll();
	}

	public Event getLaunchEvent() {
		Event event = null;
		// The intent needs both the type and data extras; without them the game gets a null launch
		// event.
		if (getIntent() != null &&
				getIntent().hasExtra("type") &&
				getIntent().hasExtra("data")) {
			event = new Event();
			event.type = getIntent().getStringExtra("type");
			ObjectMapper mapper = new ObjectMapper();
			JsonNode data = null;
			try {
				// The data extra is parsed as JSON. If parsing fails, the event keeps its type and
				// its data stays unset.
				data = mapper.readTree(getIntent().getStringExtra("data"));
				event.data = GameClient.processEventData(event.type, data);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return event;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re register application broadcast receiver
		registerReceiver((BroadcastReceiver) platformUtils.getAndroidMessaging(), new IntentFilter(
				getString(R.string.action_REGISTRATION_TOKEN)));
	}

	@Override
	protected void onPause() {
		// Balances the registration in onResume, because unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		super.onPause();

		// Unregister application broadcast receiver
		unregisterReceiver((BroadcastReceiver) platformUtils.getAndroidMessaging());
	}

	private void setFullscreen() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to all three handlers; the Google auth and image chooser each act only
		// on their own request code.
		super.onActivityResult(requestCode, resultCode, data);
		((AndroidFacebookAuth) platformUtils.getFacebookAuth()).onActivityResult(requestCode, resultCode, data);
		((AndroidImageChooser) platformUtils.getImageChooser()).onActivityResult(requestCode, resultCode, data);
		((AndroidGoogleAuth) platformUtils.getGoogleAuth()).onActivityResult(requestCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		((AndroidCloud) platformUtils.getCloud()).onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
