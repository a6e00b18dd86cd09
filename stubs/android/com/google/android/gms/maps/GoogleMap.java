// Stand-in for Google Maps' GoogleMap: no map is rendered; it keeps the camera, which camera moves and
// drags on MapFragment's plain view change, and reports taps and camera idle to the app's listeners.
// Screen offsets map to degrees by a linear projection around the camera target (256 dp per 360° at zoom 0).
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMapClickListener {
		void onMapClick(LatLng latLng);
	}

	public interface OnCameraIdleListener {
		void onCameraIdle();
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final UiSettings mUiSettings = new UiSettings();
	private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	private OnMapClickListener mClickListener;
	private OnCameraIdleListener mIdleListener;

	// Camera idle comes once after the last of several quick moves, as on a device.
	private final Runnable mIdle = new Runnable() {
		@Override
		public void run() {
			if (mIdleListener != null) {
				mIdleListener.onCameraIdle();
			}
		}
	};

	GoogleMap() {}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mClickListener = listener;
	}

	public void setOnCameraIdleListener(OnCameraIdleListener listener) {
		mIdleListener = listener;
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	public void setMapType(int type) {
	}

	public void setIndoorEnabled(boolean enabled) {
	}

	public void setBuildingsEnabled(boolean enabled) {
	}

	public void setMyLocationEnabled(boolean enabled) {
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void moveCamera(CameraUpdate update) {
		mCamera = update.position;
		cameraStopped();
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/** The point dx, dy pixels from the view's centre. */
	LatLng fromScreen(float dx, float dy, float density) {
		double deg = 360.0 / (256.0 * density * Math.pow(2, mCamera.zoom));
		LatLng t = mCamera.target;
		return new LatLng(t.latitude - dy * deg * Math.cos(Math.toRadians(t.latitude)), t.longitude + dx * deg);
	}

	void click(float dx, float dy, float density) {
		if (mClickListener != null) {
			mClickListener.onMapClick(fromScreen(dx, dy, density));
		}
	}

	/** The content follows the finger, so the camera target moves the other way. */
	void panBy(float dx, float dy, float density) {
		mCamera = new CameraPosition(fromScreen(-dx, -dy, density), mCamera.zoom, mCamera.tilt, mCamera.bearing);
	}

	void cameraStopped() {
		mHandler.removeCallbacks(mIdle);
		mHandler.post(mIdle);
	}
}
