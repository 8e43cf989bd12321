package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' OnMapReadyCallback (not the library itself).
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
