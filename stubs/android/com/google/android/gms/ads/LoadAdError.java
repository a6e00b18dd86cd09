// Stand-in for Google Mobile Ads' LoadAdError: the error code handed to a failed ad load.
package com.google.android.gms.ads;

public class LoadAdError {

	private final int mCode;

	public LoadAdError(int code) {
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}
}
