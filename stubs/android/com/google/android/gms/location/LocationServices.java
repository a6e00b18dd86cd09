// Stand-in for Google Play services' LocationServices: hands out the stand-in fused location client.
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {

	private LocationServices() {}

	public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
		return new FusedLocationProviderClient(activity);
	}
}
