package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' Marker (not the library itself): a marker placed on the map.
 */
public final class Marker {

    private LatLng mPosition;
    private String mTitle;

    public Marker(MarkerOptions options) {
        mPosition = options.getPosition();
        mTitle = options.getTitle();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }
}
