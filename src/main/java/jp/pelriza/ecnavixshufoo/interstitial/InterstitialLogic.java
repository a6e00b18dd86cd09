/*
 * Loads one interstitial ad at a time and shows it only while the caller's page still matches.
 * adRequest starts a load and keeps the built AdRequest as an in-flight marker until either load
 * callback clears it. A successful load caches the ad, which showInterstitial displays and drops
 * once it appears on screen. Both fields live in the one process-wide instance, so one screen can
 * start the load and another can show the ad.
 */
package jp.pelriza.ecnavixshufoo.interstitial;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import jp.pelriza.ecnavixshufoo.BaseFragmentActivity;
import jp.pelriza.ecnavixshufoo.util.Logger;

public class InterstitialLogic {
    /**
     * Created lazily on the first getInstance call and reused for the rest of the process.
     */
    private static InterstitialLogic sInstance = null;
    private AdRequest mAdRequest = null;
    private InterstitialAd mInterstitialAd = null;

    private InterstitialLogic() {}

    public static InterstitialLogic getInstance() {
        if (sInstance == null) { sInstance = new InterstitialLogic(); }
        return sInstance;
    }

    public void adRequest(Context context) {
        if (context == null) { return; }
        // A non-null request means a load is still pending, so a second call before either
        // callback returns without starting another. After a load ends the field is null again, so
        // a later call starts a fresh load whose result replaces the cached ad.
        if (mAdRequest != null) { return; }
        String adId = "/0000000000/AD_UNIT_ID_PLACEHOLDER";

        mAdRequest = new AdRequest.Builder().build();
        InterstitialAd.load(context, adId, mAdRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                super.onAdLoaded(ad);
                // Clearing the marker on both outcomes lets the next adRequest start a new load.
                mAdRequest = null;
                mInterstitialAd = ad;
                Logger.debug("Interstitial onAdLoaded.");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                Logger.debug(String.format("Interstitial onAdFailedToLoad code (%s)", loadAdError.getCode()));
                mAdRequest = null;
                mInterstitialAd = null;
            }
        });
    }

    public boolean isAdLoaded() {
        return mInterstitialAd != null;
    }

    public void showInterstitial(Context context, int current) {
        Logger.debug("Interstitial displayInterstitial.");

        if (mInterstitialAd == null) {
            Logger.debug("Interstitial ad was not ready to be shown.");
            return;
        }

        // The callback is attached before the page check, so an ad held back on a page mismatch
        // stays cached. It is discarded only when it actually reaches the screen, and this class
        // does not request a replacement by itself.
        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
                mInterstitialAd = null;
            }
        });

        // The context must be a BaseFragmentActivity. The ad is shown only when current equals its
        // page number: for example, current 2 while the activity reports 3 returns without showing
        // the ad.
        BaseFragmentActivity bfa = (BaseFragmentActivity) context;
        if (current != bfa.getPageNumber()) {
            return;
        }

        mInterstitialAd.show(bfa);
    }
}
