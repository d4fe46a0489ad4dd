// Stand-in for the Google Maps GoogleMap: keeps its markers and camera target and zoom, draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	private final UiSettings mUiSettings = new UiSettings();
	private final List<MarkerOptions> mMarkers = new ArrayList<MarkerOptions>();
	private LatLng mTarget;
	private float mZoom;

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void clear() {
		mMarkers.clear();
	}

	public void addMarker(MarkerOptions options) {
		mMarkers.add(options);
	}

	public void moveCamera(CameraUpdate update) {
		if (update.target != null) {
			mTarget = update.target;
		}
		mZoom = update.zoom;
	}

	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			callback.onFinish();
		}
	}

	public List<MarkerOptions> getMarkers() {
		return mMarkers;
	}
}
