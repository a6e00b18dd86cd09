// Stand-in for Google Mobile Ads' FullScreenContentCallback: told when a full-screen ad is shown.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

	public void onAdShowedFullScreenContent() {
	}
}
