// Stand-in for Google Mobile Ads' InitializationStatus: handed to the listener when MobileAds.initialize is done.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
