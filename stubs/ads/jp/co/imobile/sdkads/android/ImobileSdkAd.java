// Stand-in for the i-mobile ad SDK, which no registry serves here: only the members the app calls.
// It shows no ad; the full-screen showAd reports the ad closed at once.
package jp.co.imobile.sdkads.android;

import android.app.Activity;
import android.view.ViewGroup;

public class ImobileSdkAd {
	public static void registerSpotInline(Activity activity, String publisherId, String mediaId, String spotId) {
	}

	public static void registerSpotFullScreen(Activity activity, String publisherId, String mediaId, String spotId) {
	}

	public static void start(String spotId) {
	}

	public static void showAd(Activity activity, String spotId, ViewGroup adView) {
	}

	public static void showAd(Activity activity, String spotId, ImobileSdkAdListener listener) {
		listener.onAdCloseCompleted();
	}

	public static void activityDestory() {
	}
}
