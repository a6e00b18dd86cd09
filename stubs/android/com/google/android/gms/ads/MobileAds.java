// Stand-in for Google Mobile Ads' MobileAds (the ad SDK entry point): there is no ad service here.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

	/**
	 * Answers the listener on the main thread, as the SDK does once it is ready.
	 */
	public static void initialize(Context context, final OnInitializationCompleteListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onInitializationComplete(new InitializationStatus() {});
			}
		});
	}

	/**
	 * Does nothing: no ad runs inside the app's WebViews here.
	 */
	public static void registerWebView(WebView webView) {
	}
}
