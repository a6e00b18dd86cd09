// Stand-in for Google Mobile Ads' OnInitializationCompleteListener: answered by MobileAds.initialize.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
	void onInitializationComplete(InitializationStatus initializationStatus);
}
