/*
 * Shows a set of color buttons, and each click sends the master controller a two-character light
 * command through the application object. The application reference is cached in onCreate, which
 * Android runs before onCreateView, so the click handlers can use it. While the fragment is
 * resumed, a broadcast receiver registered with the application's full set of intent filters logs
 * each action it receives and changes nothing else.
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
 * The fragment where an admin can control the controller's colors.
 */
public class AdminColorFragment extends Fragment {

	private static final String TAG = AdminColorFragment.class.getSimpleName();

	private ZoneSafeApplication mZoneSafeApplication;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Cached once so every button handler can reach the device connection without repeating
		// the cast.
		mZoneSafeApplication = (ZoneSafeApplication) getActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.fragment_admin_color, container, false);

		// Each button writes "L" plus its index to ZoneSafeDevice.MASTER: white 0, red 1, green 2,
		// blue 3, yellow 4, pink 5, cyan 6.
		final Button buttonWhite = (Button) v.findViewById(R.id.buttonWhite);
		buttonWhite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
                mZoneSafeApplication.writeToCommandCharacteristic(ZoneSafeDevice.MASTER, "L0");
			}

		});
		final Button buttonRed = (Button) v.findViewById(R.id.buttonRed);
		buttonRed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
                mZoneSafeApplication.writeToCommandCharacteristic(ZoneSafeDevice.MASTER, "L1");
			}

		});
		final Button buttonGreen = (Button) v.findViewById(R.id.buttonGreen);
		buttonGreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
                mZoneSafeApplication.writeToCommandCharacteristic(ZoneSafeDevice.MASTER, "L2");
			}

		});
		final Button buttonBlue = (Button) v.findViewById(R.id.buttonBlue);
		buttonBlue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
                mZoneSafeApplication.writeToCommandCharacteristic(ZoneSafeDevice.MASTER, "L3");
			}

		});
		final Button buttonYellow = (Button) v.findViewById(R.id.buttonYellow);
		buttonYellow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
                mZoneSafeApplication.writeToCommandCharacteristic(ZoneSafeDevice.MASTER, "L4");
			}

		});
		final Button buttonPink = (Button) v.findViewById(R.id.buttonPink);
		buttonPink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
                mZoneSafeApplication.writeToCommandCharacteristic(ZoneSafeDevice.MASTER, "L5");
			}

		});
		final Button buttonCyan = (Button) v.findViewById(R.id.buttonCyan);
		buttonCyan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
                mZoneSafeApplication.writeToCommandCharacteristic(ZoneSafeDevice.MASTER, "L6");
			}

		});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Register the BroadcastReceiver
		getActivity().registerReceiver(mZoneSafeReceiver, ZoneSafeApplication.getAllIntentFilters());
	}

	/**
	 * Pairs with the registration in onResume, so the receiver is registered only while the
	 * fragment is resumed; unregistering a receiver that is not registered throws
	 * IllegalArgumentException.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Unregister the BroadcastReceiver
		getActivity().unregisterReceiver(mZoneSafeReceiver);
	}

	// Logs every received broadcast
	private final BroadcastReceiver mZoneSafeReceiver = new BroadcastReceiver() {
		// The switch has only a default branch, so every action is logged and no view is updated.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action) {

				default:
					Log.d(TAG, "AdminActivity received: " + action);
			}
		}
	};
}
