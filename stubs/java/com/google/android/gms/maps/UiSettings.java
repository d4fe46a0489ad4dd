// Stand-in for the Google Maps UiSettings: keeps the two switches the app sets.
package com.google.android.gms.maps;

public class UiSettings {
	private boolean mGesturesEnabled = true;
	private boolean mZoomControlsEnabled = true;

	public void setAllGesturesEnabled(boolean enabled) {
		mGesturesEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
	}
}
