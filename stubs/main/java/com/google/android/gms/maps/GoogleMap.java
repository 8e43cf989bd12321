package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' GoogleMap (not the library itself; the real one needs Google Play
 * services and map tiles): keeps its markers and camera and redraws the view that shows it.
 * getMarkers() is the stand-in's own, for tests.
 */
public final class GoogleMap {

    private List<Marker> mMarkers = new ArrayList<>();
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0.0, 0.0), 2f);
    private View mView;

    GoogleMap() {
    }

    /** The view that draws this map, redrawn on every change. */
    void setView(View view) {
        mView = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        redraw();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        mCameraPosition = update.mPosition;
        redraw();
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    /** The markers added so far, oldest first. */
    public List<Marker> getMarkers() {
        return mMarkers;
    }

    private void redraw() {
        if (mView != null) {
            mView.invalidate();
        }
    }
}
