/*
 * Asks the controller for its position when the fragment is created, then plots the reply on a
 * Google map. The command goes out in onCreate. The reply comes back as a broadcast and is handled
 * by mZoneSafeReceiver, which is registered only between onResume and onPause. The receiver
 * decodes latitude and longitude into mLatLng and only then asks the child MapFragment for its
 * map, so onMapReady, which is reached only through that request, finds mLatLng set. The
 * MapFragment is found or created in onActivityCreated.
 */
package com.renvenia.zonesafele;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Requests the location of the controller and shows it on a map.
 */
public class AdminLocationFragment extends Fragment implements OnMapReadyCallback {

    private static final String TAG = AdminLocationFragment.class.getSimpleName();
    private ZoneSafeApplication mZoneSafeApplication;
    private MapFragment mMapFragment;
    /**
     * Last decoded position. It stays null until a valid reply arrives and is replaced by each
     * later reply.
     */
    private LatLng mLatLng;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the app's Application class to be ZoneSafeApplication.
        mZoneSafeApplication = (ZoneSafeApplication) getActivity().getApplication();
        sendGetLocation();
    }

    /**
     * Writes the text command to the controller's command characteristic. Nothing is returned
     * here; the answer arrives later as an admin response broadcast.
     */
    private void sendGetLocation() {
        // Request geo location
        mZoneSafeApplication.writeToCommandCharacteristic(ZoneSafeDevice.MASTER, "Z6");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_admin_location, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The map is held in the child fragment manager, so it is nested inside this fragment.
        // Looking it up first reuses a MapFragment restored after recreation instead of adding a
        // second one. A new one is made only when none is found.
        FragmentManager fm = getChildFragmentManager();
        mMapFragment = (MapFragment) fm.findFragmentById(R.id.map_container);
        if (mMapFragment == null) {
            mMapFragment = MapFragment.newInstance();
            fm.beginTransaction().replace(R.id.map_container, mMapFragment).commit();
        }
    }

    /**
     * Decodes a position reply into mLatLng and triggers a map refresh. It only sees broadcasts
     * while the fragment is resumed.
     */
    private final BroadcastReceiver mZoneSafeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case "com.renvenia.zonesafele.ACTION_ZONESAFE_ADMIN_RESPONSE":
                    byte[] bytes = intent.getByteArrayExtra("com.renvenia.zonesafele.EXTRA_BYTES");
                    // At least 11 bytes are needed so that indexes 3 to 10 exist, and the third
                    // byte must be 6. Shorter replies and other replies are ignored.
                    if(bytes != null && bytes.length > 10 && bytes[2] == 6) {
                        int latvhi = bytes[3];
                        // Java bytes are signed, so 0x9C reads as -100. Adding 256 gives 156,
                        // which keeps each part in 0..255 so the OR below is not filled with sign
                        // bits.
                        if (latvhi < 0) {latvhi = latvhi + 256;}
                        int lathi = bytes[4];
                        if (lathi < 0) {lathi = lathi + 256;}
                        int latmid = bytes[5];
                        if (latmid < 0) {latmid = latmid + 256;}
                        int latlo = bytes[6];
                        if (latlo < 0) {latlo = latlo + 256;}
                        // Big-endian 32-bit value in hundred-thousandths of a degree. For example,
                        // bytes 00 4B 3C 2A give 4930602, which is 49.30602. A first byte of 0x80
                        // or more lands in the sign bit, so FF FF FF 9C gives -100, which is
                        // -0.001.
                        int latvalue = (latvhi << 24) | (lathi << 16) | (latmid << 8) | latlo;
                        double lat = latvalue/100000.0;
                        int longvhi = bytes[7];
                        if (longvhi < 0) {longvhi = longvhi + 256;}
                        int longhi = bytes[8];
                        if (longhi < 0) {longhi = longhi + 256;}
                        int longmid = bytes[9];
                        if (longmid < 0) {longmid = longmid + 256;}
                        int longlo = bytes[10];
                        if (longlo < 0) {longlo = longlo + 256;}
                        // Same layout and scale as latitude, taken from bytes 7 to 10.
                        int longvalue = (longvhi << 24) | (longhi << 16) | (longmid << 8) | longlo;
                        double lng = longvalue/100000.0;
                        mLatLng = new LatLng(lat, lng);
                        // mLatLng must be assigned before this call because onMapReady reads it.
                        // Each accepted reply adds another marker, and earlier markers stay on the
                        // map.
                        mMapFragment.getMapAsync(AdminLocationFragment.this);
                    }
                    break;
                default:
                    // Every action the receiver is registered for arrives here; anything other
                    // than the admin response is only logged.
                    Log.d(TAG, "AdminActivity received: " + action);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registers for every filter the application defines, which is why the default branch
        // above logs unrelated actions.
        getActivity().registerReceiver(mZoneSafeReceiver, ZoneSafeApplication.getAllIntentFilters());
    }


    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume. A reply that arrives while the fragment is
        // paused is not seen.
        getActivity().unregisterReceiver(mZoneSafeReceiver);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.addMarker(new MarkerOptions()
                .position(mLatLng)
                .title(mLatLng.latitude + ", " + mLatLng.longitude));
        // Exactly 0,0 gets a wide zoom of 4. Any other position zooms to 10 for a closer view.
        if(mLatLng.latitude == 0.0 && mLatLng.longitude == 0.0) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 4));
        } else {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLatLng, 10));
        }
    }
}
