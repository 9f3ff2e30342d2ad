// Stand-in for the i-mobile ad SDK's listener, which no registry serves here: the one callback the app uses.
package jp.co.imobile.sdkads.android;

public interface ImobileSdkAdListener {
	void onAdCloseCompleted();
}
