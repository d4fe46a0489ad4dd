// Stand-in for the Google Maps CameraUpdate.
package com.google.android.gms.maps;

public final class CameraUpdate {
}
