// Stand-in for Google Mobile Ads' AdRequest: a request carries nothing to the stand-in ad service.
package com.google.android.gms.ads;

public class AdRequest {

	private AdRequest() {}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
