package com.renvenia.zonesafele;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.util.Log;

public class AdminAdvancedFragment extends PreferenceFragment
		implements Preference.OnPreferenceChangeListener {

	private static final String TAG = AdminAdvancedFragment.class.getSimpleName();

	public static final String KEY_PREF_FREQUENCY = "pref_key_frequency";
	public static final String KEY_PREF_SELF_TEST = "pref_key_self_test_on_power_on";
	public static final String KEY_PREF_ANTENNA = "pref_key_main_antenna";
	public static final String KEY_PREF_ANTENNA_MASKING = "pref_key_main_antenna_masking";


	private OnProgressChangedListener mListener;

	private ZoneSafeApplication mZoneSafeApplication;

	private ListPreference mPreferenceFrequency;
	private SwitchPreference mPreferenceSelfTest;
	private SwitchPreference mPreferenceAntenna;
	private SwitchPreference mPreferenceAntennaMasking;

	private int mCurrentRfConfig = 0x00;

	/**
	 * Called to do initial creation of a fragment.  This is called after
	 * onAttach and before onActivityCreated.
	 *
	 * @param savedInstanceState Bundle
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_admin_advanced);

		// Both requests below go through the application object, which is taken from the hosting
		// activity here.
		mZoneSafeApplication = (ZoneSafeApplication) getActivity().getApplication();

		// Get references to preferences
		mPreferenceFrequency = (ListPreference) findPreference(KEY_PREF_FREQUENCY);
		mPreferenceSelfTest = (SwitchPreference) findPreference(KEY_PREF_SELF_TEST);
		mPreferenceAntenna = (SwitchPreference) findPreference(KEY_PREF_ANTENNA);
		mPreferenceAntennaMasking = (SwitchPreference) findPreference(KEY_PREF_ANTENNA_MASKING);

		// Set up a listener whenever a preference changes
		mPreferenceFrequency.setOnPreferenceChangeListener(this);
		mPreferenceSelfTest.setOnPreferenceChangeListener(this);
		mPreferenceAntenna.setOnPreferenceChangeListener(this);
		mPreferenceAntennaMasking.setOnPreferenceChangeListener(this);

		// Request the current RF frequency (31) and RF configuration (21) parameters
		mListener.incrementOutstandingRequests(2);
		mZoneSafeApplication.requestReadParameter(ZoneSafeParameter.CHANNEL);
		mZoneSafeApplication.requestReadParameter(ZoneSafeParameter.RF_CONFIG);

	}

	/**
	 * Called when the fragment is first attached to its context.
	 * onCreate(Bundle) will be called after this.
	 *
	 * @param activity Activity
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement OnProgressChangedListener. Otherwise attaching
			// fails with a ClassCastException.
			mListener = (OnProgressChangedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() +
					getResources().getString(R.string.error_cast_onprogresschangedlistener));
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Register the BroadcastReceiver
		getActivity().registerReceiver(mZoneSafeReceiver, makeIntentFilters());

	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregister the BroadcastReceiver
		getActivity().unregisterReceiver(mZoneSafeReceiver);
	}

	// Handles parameter responses
	private final BroadcastReceiver mZoneSafeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action) {
				// Response to a read parameter command
				case "com.renvenia.zonesafele.ACTION_ZONESAFE_PARAMETER_RESPONSE": {

					// Get the parameter number and value
					int paramNumber = intent.getIntExtra(
							"com.renvenia.zonesafele.EXTRA_PARAMETER_NUMBER", -1);
					int paramValue = intent.getIntExtra(
							"com.renvenia.zonesafele.EXTRA_PARAMETER_VALUE", -1);

					// Only parameters 21 and 31 lower the counter. Other numbers, including the -1
					// default, are ignored.
					switch (paramNumber) {
						case ZoneSafeParameter.RF_CONFIG:
							// Update the RF Configuration preferences
							mCurrentRfConfig = paramValue;
							// Parameter 21 is a bit field: bit value 2 is self-test, 4 is antenna,
							// 8 is antenna masking. The whole value is kept so that later writes
							// preserve the other bits.
							if ((mCurrentRfConfig & 2) != 0) {
								mPreferenceSelfTest.setChecked(true);
							} else {
								mPreferenceSelfTest.setChecked(false);
							}

							if ((mCurrentRfConfig & 4) != 0) {
								mPreferenceAntenna.setChecked(true);
							} else {
								mPreferenceAntenna.setChecked(false);
							}

							if ((mCurrentRfConfig & 8) != 0) {
								mPreferenceAntennaMasking.setChecked(true);
							} else {
								mPreferenceAntennaMasking.setChecked(false);
							}

							mListener.decrementOutstandingRequests();
							break;
						case ZoneSafeParameter.CHANNEL:
							// Update the RF Frequency preference
							if (paramValue == ZoneSafeDevice.CHANNEL_902) {
								mPreferenceFrequency.setValue(String.valueOf(902));
								mPreferenceFrequency.setSummary(String.valueOf(902) +
										getResources().getString(R.string.megahertz));
							} else if (paramValue == ZoneSafeDevice.CHANNEL_9024) {
								mPreferenceFrequency.setValue(String.valueOf(902.4));
								mPreferenceFrequency.setSummary(String.valueOf(902.4) +
										getResources().getString(R.string.megahertz));
							} else if (paramValue == ZoneSafeDevice.CHANNEL_919) {
								mPreferenceFrequency.setValue(String.valueOf(919));
								mPreferenceFrequency.setSummary(String.valueOf(919) +
										getResources().getString(R.string.megahertz));
							} else if (paramValue == ZoneSafeDevice.CHANNEL_868) {
								mPreferenceFrequency.setValue(String.valueOf(868));
								mPreferenceFrequency.setSummary(String.valueOf(868) +
										getResources().getString(R.string.megahertz));
							}

							mListener.decrementOutstandingRequests();
							break;
					}
					break;
				}
				default:
					Log.d(TAG, getResources().getString(R.string.received_action) + action);
					break;
			}
		}
	};

	public static IntentFilter makeIntentFilters() {
		final IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("com.renvenia.zonesafele.ACTION_ZONESAFE_PARAMETER_RESPONSE");

		return intentFilter;
	}

	/**
	 * Called when a Preference has been changed by the user. This is
	 * called before the state of the Preference is about to be updated and
	 * before the state is persisted.
	 *
	 * @param preference The changed Preference.
	 * @param newValue   The new value of the Preference. Objects are bound to xml
	 *                   using the android:key attribute.
	 * @return True to update the state of the Preference with the new value.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		int rfConfigMask;

		switch (preference.getKey()) {
			case KEY_PREF_FREQUENCY:
				// Update the Frequency preference
				String frequencyValue = (String) newValue;

				// Send the new frequency (parameter 31) to the device
				int frequencyInt = 0;
				// This is the same mapping as the receiver, in reverse. "902.4" matches
				// String.valueOf(902.4). A value that matches none of them is sent as 0.
				if (frequencyValue.equals(String.valueOf(868))) {
					frequencyInt = ZoneSafeDevice.CHANNEL_868;
				} else if (frequencyValue.equals(String.valueOf(902))) {
					frequencyInt = ZoneSafeDevice.CHANNEL_902;
				} else if (frequencyValue.equals(String.valueOf(902.4))) {
					frequencyInt = ZoneSafeDevice.CHANNEL_9024;
				} else if (frequencyValue.equals(String.valueOf(919))) {
					frequencyInt = ZoneSafeDevice.CHANNEL_919;
				}
				mListener.incrementOutstandingRequests();
				mZoneSafeApplication.requestSetParameter(ZoneSafeParameter.CHANNEL, frequencyInt);
				// Returning false leaves the shown value as it was. It changes only when a
				// parameter response reaches the receiver.
				return false; // the preference itself is not updated here
			case KEY_PREF_SELF_TEST:
				// Update the RF Configuration parameter
				boolean selfTestValue = (boolean) newValue;

				// Send the new RF configuration (parameter 21) to the device
				rfConfigMask = 2;
				if (selfTestValue) {
					mCurrentRfConfig |= rfConfigMask;
				} else {
					// For mask 2, ~2 & 0xffff is 0xfffd. This clears bit 2, keeps the other low 16
					// bits, and drops any bits above 16.
					mCurrentRfConfig &= ~rfConfigMask & 0xffff;
				}
				mListener.incrementOutstandingRequests();
				// The full RF configuration is sent, so the three switches must all update the
				// same mCurrentRfConfig. Otherwise one write would undo another.
				mZoneSafeApplication.requestSetParameter(ZoneSafeParameter.RF_CONFIG, mCurrentRfConfig);
				return false; // the preference itself is not updated here
			case KEY_PREF_ANTENNA:
				// Update the RF Configuration parameter
				boolean antennaValue = (boolean) newValue;

				// Send the new RF configuration (parameter 21) to the device
				rfConfigMask = 4;
				if (antennaValue) {
					mCurrentRfConfig |= rfConfigMask;
				} else {
					mCurrentRfConfig &= ~rfConfigMask & 0xffff;
				}
				mListener.incrementOutstandingRequests();
				mZoneSafeApplication.requestSetParameter(ZoneSafeParameter.RF_CONFIG, mCurrentRfConfig);
				return false; // the preference itself is not updated here
			case KEY_PREF_ANTENNA_MASKING:
				// Update the RF Configuration parameter
				boolean antennaMaskingValue = (boolean) newValue;

				// Send the new RF configuration (parameter 21) to the device
				rfConfigMask = 8;
				if (antennaMaskingValue) {
					mCurrentRfConfig |= rfConfigMask;
				} else {
					mCurrentRfConfig &= ~rfConfigMask & 0xffff;
				}
				mListener.incrementOutstandingRequests();
				mZoneSafeApplication.requestSetParameter(ZoneSafeParameter.RF_CONFIG, mCurrentRfConfig);
				return false; // the preference itself is not updated here
		}

		return false;
	}
}
