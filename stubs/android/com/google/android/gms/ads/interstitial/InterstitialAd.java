// Stand-in for Google Mobile Ads' InterstitialAd: a load always yields an ad, and showing it puts up a
// plain full-screen placeholder panel (the word 広告 and a close control) instead of served ad content.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {

	private FullScreenContentCallback mCallback;

	private InterstitialAd() {}

	/**
	 * The load succeeds on the main thread, as a served ad would arrive.
	 */
	public static void load(Context context, String adUnitId, AdRequest adRequest, final InterstitialAdLoadCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onAdLoaded(new InterstitialAd());
			}
		});
	}

	public void setFullScreenContentCallback(FullScreenContentCallback callback) {
		mCallback = callback;
	}

	/**
	 * Puts the placeholder over the activity in a full-screen dialog; 閉じる dismisses it.
	 */
	public void show(Activity activity) {
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		FrameLayout panel = new FrameLayout(activity);
		panel.setBackgroundColor(Color.DKGRAY);

		TextView label = new TextView(activity);
		label.setText("広告");
		label.setTextColor(Color.WHITE);
		label.setTextSize(32);
		panel.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		TextView close = new TextView(activity);
		close.setText("閉じる");
		close.setTextColor(Color.WHITE);
		close.setTextSize(18);
		close.setPadding(32, 32, 32, 32);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		panel.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

		dialog.setContentView(panel);
		dialog.show();
		if (mCallback != null) {
			mCallback.onAdShowedFullScreenContent();
		}
	}
}
