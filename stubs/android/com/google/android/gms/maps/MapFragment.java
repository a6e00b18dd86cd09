// Stand-in for Google Maps' MapFragment (a platform Fragment): shows a plain solid view instead of map
// tiles; a tap on it is a map click and a drag pans the camera.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

	private final GoogleMap mMap = new GoogleMap();
	private float mDownX, mDownY, mLastX, mLastY;
	private boolean mDragging;

	public MapFragment() {}

	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(mMap);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(getActivity());
		view.setBackgroundColor(0xFFE8E4DA);
		final int slop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float density = v.getResources().getDisplayMetrics().density;
				// Only single-finger down, move and up are handled, so a second finger is ignored:
				// there is no pinch zoom or rotate gesture, which the Google Maps fragment offers.
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					mDownX = mLastX = event.getX();
					mDownY = mLastY = event.getY();
					mDragging = false;
					break;
				case MotionEvent.ACTION_MOVE:
					if (!mDragging && Math.hypot(event.getX() - mDownX, event.getY() - mDownY) < slop) {
						break;
					}
					mDragging = true;
					mMap.panBy(event.getX() - mLastX, event.getY() - mLastY, density);
					mLastX = event.getX();
					mLastY = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					if (mDragging) {
						mMap.cameraStopped();
					} else {
						mMap.click(event.getX() - v.getWidth() / 2f, event.getY() - v.getHeight() / 2f, density);
					}
					break;
				}
				return true;
			}
		});
		return view;
	}
}
