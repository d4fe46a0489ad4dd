// Stand-in for the Google Maps MarkerOptions.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	/**
	 * Ignored, unlike the real builder.
	 */
	public MarkerOptions position(LatLng position) {
		return this;
	}

	public MarkerOptions title(String title) {
		return this;
	}
}
