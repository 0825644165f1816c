/*
 * Creates the Android implementation of each platform service the game uses, all bound to one
 * AndroidApplication. Each helper is built once in the constructor, so the getters always return
 * the same instances. The launcher casts them back to their Android types to forward activity
 * results and lifecycle events. promptRating opens the store rating page and share opens the
 * system share action.
 */
package com.jaldevik.dwf;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.jaldevik.dwf.utils.Ads;
import com.jaldevik.dwf.utils.Cloud;
import com.jaldevik.dwf.utils.ConsentCollectForm;
import com.jaldevik.dwf.utils.FacebookAuth;
import com.jaldevik.dwf.utils.GoogleAuth;
import com.jaldevik.dwf.utils.ImageChooser;
import com.jaldevik.dwf.utils.InAppPurchase;
import com.jaldevik.dwf.utils.Messaging;
import com.jaldevik.dwf.utils.PlatformUtils;
import com.google.android.gms.ads.AdView;

public class AndroidPlatformUtils implements PlatformUtils {

	private AndroidGoogleAuth googleAuth;
	private final AndroidFacebookAuth facebookAuth;
	private AndroidConsentCollectForm consentCollectForm;
	private AndroidMessaging androidMessaging;
	private AndroidAds androidAds;
	private AndroidInAppPurchase androidInAppPurchase;
	private AndroidApplication application;
	private AndroidImageChooser androidImageChooser;
	private AndroidCloud androidCloud;

	public AndroidPlatformUtils(AndroidApplication application, AdView admobView) {
		// Building the helpers starts their work straight away; the billing helper, for example,
		// connects to the store in its constructor.
		androidAds = new AndroidAds(application, admobView);
		googleAuth = new AndroidGoogleAuth(application);
		facebookAuth = new AndroidFacebookAuth(application);
		androidMessaging = new AndroidMessaging(application);
		consentCollectForm = new AndroidConsentCollectForm(application);
		androidInAppPurchase = new AndroidInAppPurchase(application);
		this.application = application;
		androidImageChooser = new AndroidImageChooser(application);
		androidCloud = new AndroidCloud(application);
	}

	/**
	 * Returns the same object as getMessaging; the launcher uses it to register and unregister the
	 * broadcast receiver.
	 */
	public Messaging getAndroidMessaging() {
		return androidMessaging;
	}

	@Override
	public Ads getAds() {
		return androidAds;
	}

	@Override
	public GoogleAuth getGoogleAuth() {
		return googleAuth;
	}

	@Override
	public FacebookAuth getFacebookAuth() {
		return facebookAuth;
	}

	@Override
	public Messaging getMessaging() {
		return androidMessaging;
	}

	@Override
	public ConsentCollectForm getConsentCollectForm() {
		return consentCollectForm;
	}

	@Override
	public InAppPurchase getInAppPurchase() {
		return androidInAppPurchase;
	}

	@Override
	public ImageChooser getImageChooser() {
		return androidImageChooser;
	}

	@Override
	public Cloud getCloud() {
		return androidCloud;
	}

	@Override
	public void promptRating() {
		//Get the app's package name
		final String appPackageName = application.getContext().getPackageName();
		//Try to catch the Exception in case the Google Play Store app is not installed on this device
		Uri uri = Uri.parse("market://details?id=" + appPackageName);
		// Opens the store app's listing through the market URI; the catch branch opens the same
		// listing by its web address.
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		//Set the flags to prevent this window to be counted as part of our App Activity history
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
				Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
				Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		try {
			application.startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			application.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id="
							+ application.getContext().getPackageName())));
		}
	}

	@Override
	public void share(String content) {
		// Share text
		Intent sendIntent = new Intent();
		// A plain-text ACTION_SEND lets the system offer the apps that accept shared text.
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, content);
		sendIntent.setType("text/plain");
		application.startActivity(sendIntent);
	}

	private void unregisterReceivers() {
	}
}
