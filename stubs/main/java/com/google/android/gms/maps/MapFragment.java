package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

/**
 * Stand-in for Google Maps' MapFragment (not the library itself): a framework fragment whose view
 * draws its GoogleMap plainly, a background and a dot with its title per marker, placed around
 * the camera target at the camera zoom.
 */
public class MapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    /** Hands the map to the callback from the main thread's queue. */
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
        View view = new MapSurface(getActivity(), mMap);
        mMap.setView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        mMap.setView(null);
        super.onDestroyView();
    }

    private static class MapSurface extends View {

        private final GoogleMap mMap;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapSurface(Context context, GoogleMap map) {
            super(context);
            mMap = map;
            mPaint.setTextSize(12f * getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawColor(Color.rgb(229, 227, 223));
            float density = getResources().getDisplayMetrics().density;
            CameraPosition camera = mMap.getCameraPosition();
            // Plain equirectangular projection: the world is 256 dp wide at zoom 0.
            double worldWidth = 256.0 * density * Math.pow(2.0, camera.zoom);
            for (Marker marker : mMap.getMarkers()) {
                float x = (float) (getWidth() / 2.0
                        + (marker.getPosition().longitude - camera.target.longitude) / 360.0 * worldWidth);
                float y = (float) (getHeight() / 2.0
                        - (marker.getPosition().latitude - camera.target.latitude) / 360.0 * worldWidth);
                mPaint.setColor(Color.RED);
                canvas.drawCircle(x, y, 6f * density, mPaint);
                if (marker.getTitle() != null) {
                    mPaint.setColor(Color.BLACK);
                    canvas.drawText(marker.getTitle(), x + 8f * density, y, mPaint);
                }
            }
        }
    }
}
