// Stand-in for the Google Maps GoogleMap: accepts markers and camera moves and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
	private final UiSettings mUiSettings = new UiSettings();

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void clear() {
	}

	public void addMarker(MarkerOptions options) {
	}

	public void moveCamera(CameraUpdate update) {
	}

	/**
	 * Finishes at once; the real map waits for the animation.
	 */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		if (callback != null) {
			callback.onFinish();
		}
	}
}
