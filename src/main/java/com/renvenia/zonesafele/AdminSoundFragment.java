/*
 * Offers a set of buttons, each of which sends one fixed play command to the controller through
 * the application's command characteristic; nothing is read back or shown as a result. A broadcast
 * receiver is registered while the fragment is resumed, but it only logs the actions it receives.
 */
package com.renvenia.zonesafele;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Lets the user try out the sounds the controller can play.
 */
public class AdminSoundFragment extends Fragment {
    private static final String TAG = AdminSoundFragment.class.getSimpleName();

    private ZoneSafeApplication mZoneSafeApplication;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the app's Application class to be ZoneSafeApplication. onCreate runs
        // before onCreateView, so the click listeners below find this field already set.
        mZoneSafeApplication = (ZoneSafeApplication) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every button is looked up and wired here. A layout without one of these ids makes
        // findViewById return null, and the setOnClickListener call on it then fails.
        View v = inflater.inflate(R.layout.fragment_admin_sound, container, false);
        // testButton is reused for each lookup. The listeners only use mZoneSafeApplication, so
        // reassigning the variable does not affect listeners already attached.
        Button testButton = (Button)v.findViewById(R.id.ButtonSong1);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each listener sends its own command code to MASTER. The buttons differ only in
                // that code, and the write's outcome is not checked.
                mZoneSafeApplication.writeToCommandCharacteristic(ZoneSafeDevice.MASTER, "P0");
            }
        });

        testButton = (Button)v.findViewById(R.id.ButtonSong2);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mZoneSafeApplication.writeToCommandCharacteristic(ZoneSafeDevice.MASTER, "P6");
            }
        });

        testButton = (Button)v.findViewById(R.id.ButtonUpDown);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mZoneSafeApplication.writeToCommandCharacteristic(ZoneSafeDevice.MASTER, "P1");
            }
        });

        testButton = (Button)v.findViewById(R.id.ButtonUpDown2);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mZoneSafeApplication.writeToCommandCharacteristic(ZoneSafeDevice.MASTER, "P5");
            }
        });

        testButton = (Button)v.findViewById(R.id.ButtonUp);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mZoneSafeApplication.writeToCommandCharacteristic(ZoneSafeDevice.MASTER, "P2");
            }
        });

        testButton = (Button)v.findViewById(R.id.ButtonDown);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mZoneSafeApplication.writeToCommandCharacteristic(ZoneSafeDevice.MASTER, "P3");
            }
        });

        testButton = (Button)v.findViewById(R.id.buttonTowTone);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mZoneSafeApplication.writeToCommandCharacteristic(ZoneSafeDevice.MASTER, "P4");
            }
        });
        return v;
    }

    /**
     * Has only a default branch, so every received action is just logged and nothing in the view
     * changes.
     */
    private final BroadcastReceiver mZoneSafeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                default:
                    Log.d(TAG, "AdminActivity received: " + action);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registers for all of the application's filters, so the log shows every action broadcast
        // while this fragment is resumed.
        getActivity().registerReceiver(mZoneSafeReceiver, ZoneSafeApplication.getAllIntentFilters());
    }


    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the receiver is never left registered after
        // the fragment pauses.
        getActivity().unregisterReceiver(mZoneSafeReceiver);
    }
}
