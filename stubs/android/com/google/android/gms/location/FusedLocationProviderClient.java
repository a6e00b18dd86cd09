// Stand-in for Google Play services' FusedLocationProviderClient: the last location is the platform
// LocationManager's last known fix (gps, then network).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {

	private final LocationManager mLocationManager;

	FusedLocationProviderClient(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Completes with null when neither provider has a fix, and fails without location permission.
	 */
	public Task<Location> getLastLocation() {
		try {
			Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			return Tasks.forResult(location);
		} catch (SecurityException e) {
			return Tasks.forException(e);
		}
	}
}
