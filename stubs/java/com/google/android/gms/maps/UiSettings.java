// Stand-in for the Google Maps UiSettings: accepts the two switches the app sets.
package com.google.android.gms.maps;

public class UiSettings {

	public void setAllGesturesEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}
}
