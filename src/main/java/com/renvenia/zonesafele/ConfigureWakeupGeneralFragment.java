package com.renvenia.zonesafele;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.widget.Toast;

/**
 * Preference screen for one wakeup's config parameter. Mode lives in the low four bits and power
 * level in the next four bits, so every edit must keep the other field intact.
 */
public class ConfigureWakeupGeneralFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    private static final String TAG = ConfigureWakeupGeneralFragment.class.getSimpleName();

    private ZoneSafeApplication mZoneSafeApplication;
    private OnProgressChangedListener mListener;

    // Preferences
    private ListPreference mPreferenceWakeupMode;
    private EditTextPreference mPreferenceWakeupPower;

    // Shared Preferences
    public static final String KEY_PREF_WAKEUP_MODE = "pref_key_zonesafe_wakeup_mode";
    public static final String KEY_PREF_WAKEUP_POWER = "pref_key_zonesafe_wakeup_power";

    // Parameters about this wakeup
    private char mWakeupAddress;
    /**
     * Set in onAttach, which runs before onCreate, so onCreate can rely on it being ready.
     */
    private int mWakeupId;
    private int mWakeupConfigParameterId;

    // Current config for this wakeup
    private int mCurrentWakeupConfig = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences_configure_wakeup_general);

        mZoneSafeApplication = (ZoneSafeApplication)getActivity().getApplication();

        // Setup event handlers for mode preferences
        mPreferenceWakeupPower = (EditTextPreference)findPreference(KEY_PREF_WAKEUP_POWER);
        mPreferenceWakeupMode = (ListPreference)findPreference(KEY_PREF_WAKEUP_MODE);
        mPreferenceWakeupPower.setOnPreferenceChangeListener(this);
        mPreferenceWakeupMode.setOnPreferenceChangeListener(this);

        // Read the existing wakeup config parameters
        mListener.incrementOutstandingRequests(1);
        // Each wakeup has one config parameter, numbered from 36 for wakeup 1. For example,
        // address '3' gives id 3 and parameter 38.
        mWakeupConfigParameterId = ZoneSafeParameter.WUP_CONFIG_START + mWakeupId - 1;
        mZoneSafeApplication.requestReadParameter(mWakeupConfigParameterId);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mListener = (OnProgressChangedListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + getResources().getString(R.string.error_cast_onprogresschangedlistener));
        }

        // Get the parameters about this wakeup
        mWakeupAddress = ((ConfigureWakeupActivity) activity).getWakeupAddress();
        // Digits give 0 to 9 and letters give 10 to 35. Any other character gives -1, which maps
        // to parameter 34.
        mWakeupId = Character.getNumericValue(mWakeupAddress);
    }

    /**
     * Must stay paired with the unregister in onPause. Broadcasts sent while paused never reach
     * this fragment.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Register broadcast receiver to notify UI updates
        getActivity().registerReceiver(mZoneSafeReceiver, makeIntentFilters());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister broadcast receiver
        getActivity().unregisterReceiver(mZoneSafeReceiver);
    }

    // Handles parameter responses and errors broadcast by the application
    private final BroadcastReceiver mZoneSafeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            switch(action) {
                case "com.renvenia.zonesafele.ACTION_ZONESAFE_PARAMETER_RESPONSE":
                    // A missing extra reads as -1. That never matches the parameter id, which is
                    // at least 34.
                    final int param = intent.getIntExtra("com.renvenia.zonesafele.EXTRA_PARAMETER_NUMBER", -1);
                    final int value = intent.getIntExtra("com.renvenia.zonesafele.EXTRA_PARAMETER_VALUE", -1);

                    // Responses for other parameters are ignored and leave the outstanding counter
                    // unchanged.
                    if (param == mWakeupConfigParameterId) {
                        Log.d(TAG, "Received Wakeup Config Parameter value: " + value);

                        // Store the config value in our local variable
                        mCurrentWakeupConfig = value;

                        // Get mode and signal strength from parameter value and update controls
                        int mode = mCurrentWakeupConfig & 0x0F;
                        // Mode values above 2 leave the list showing its previous choice. For
                        // example, 0x32 gives mode 2 (long range) and level 3.
                        if (mode == ZoneSafeDevice.WAKEUP_MODE_WAKEUP) {
                            mPreferenceWakeupMode.setValue(getResources().getString(R.string.wakeup_mode_wakeup));
                            mPreferenceWakeupMode.setSummary(getResources().getString(R.string.wakeup_mode_wakeup));
                        } else if (mode == ZoneSafeDevice.WAKEUP_MODE_GPS) {
                            mPreferenceWakeupMode.setValue(getResources().getString(R.string.wakeup_mode_gps));
                            mPreferenceWakeupMode.setSummary(getResources().getString(R.string.wakeup_mode_gps));
                        } else if (mode == ZoneSafeDevice.WAKEUP_MODE_LONG_RANGE) {
                            mPreferenceWakeupMode.setValue(getResources().getString(R.string.wakeup_mode_long_range));
                            mPreferenceWakeupMode.setSummary(getResources().getString(R.string.wakeup_mode_long_range));
                        }

                        // Bits above the low byte are dropped here, so the level is always in the
                        // range 0 to 15.
                        int signal_strength = (mCurrentWakeupConfig & 0xF0) >> 4;
                        mPreferenceWakeupPower.setText(String.valueOf(signal_strength));
                        mPreferenceWakeupPower.setSummary("Level " + String.valueOf(signal_strength));

                        // Decrement the outstanding requests counter. This indicates that we're done (for now)
                        mListener.decrementOutstandingRequests();
                    }
                    break;

                // Any error ends one outstanding request, whatever request caused it.
                case "com.renvenia.zonesafele.ACTION_ZONESAFE_ERROR":
                    final String message = intent.getStringExtra("com.renvenia.zonesafele.EXTRA_MESSAGE");
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

                    // Decrement the outstanding requests counter. This indicates that we're done (for now)
                    mListener.decrementOutstandingRequests();
                    break;

                default:
                    Log.d(TAG, getResources().getString(R.string.received_action) + action);
                    break;
            }
        }
    };

    /**
     * Must list every action that onReceive handles, otherwise those cases never run.
     */
    public static IntentFilter makeIntentFilters() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renvenia.zonesafele.ACTION_ZONESAFE_PARAMETER_RESPONSE");
        intentFilter.addAction("com.renvenia.zonesafele.ACTION_ZONESAFE_ERROR");
        return intentFilter;
    }

    // Handle UI changes in Preferences screen
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Nothing here updates the controls. They change only when onReceive handles a parameter
        // response.
        switch(preference.getKey()) {
            case KEY_PREF_WAKEUP_POWER:
                // Convert from string to int and set bits of signal strength to upper four bits of config value, don't change anything else
                // The level has four bits: 0 to 15
                int newSignalStrength;
                try {
                    newSignalStrength = Integer.parseInt((String)newValue);
                } catch (NumberFormatException e) {
                    return false;
                }
                if (newSignalStrength > 0x0f) {
                    return false;
                }
                // Keeps only the mode bits. This clears the old level and anything above the low
                // byte.
                mCurrentWakeupConfig &= 0x0F;
                mCurrentWakeupConfig |= newSignalStrength << 4;

                // Send the new config settings to the wakeup
                mListener.incrementOutstandingRequests();
                mZoneSafeApplication.requestSetParameter(mWakeupConfigParameterId, mCurrentWakeupConfig);
                break;

            case KEY_PREF_WAKEUP_MODE:
                // Convert from string to int and set bits of mode to lower four bits of config value, don't change anything else
                int newModeValue = ZoneSafeDevice.WAKEUP_MODE_WAKEUP;
                String newModeString = (String)newValue;
                if (newModeString.equals(getResources().getString(R.string.wakeup_mode_wakeup))) {
                    newModeValue = ZoneSafeDevice.WAKEUP_MODE_WAKEUP;
                } else if (newModeString.equals(getResources().getString(R.string.wakeup_mode_gps))) {
                    newModeValue = ZoneSafeDevice.WAKEUP_MODE_GPS;
                } else if (newModeString.equals(getResources().getString(R.string.wakeup_mode_long_range))) {
                    newModeValue = ZoneSafeDevice.WAKEUP_MODE_LONG_RANGE;
                }
                // Unknown strings fall back to mode 0. The mask also drops any bits above the low
                // byte.
                mCurrentWakeupConfig = ((mCurrentWakeupConfig & 0xF0) | newModeValue);

                // Send the new config settings to the wakeup
                mListener.incrementOutstandingRequests();
                mZoneSafeApplication.requestSetParameter(mWakeupConfigParameterId, mCurrentWakeupConfig);
                break;
        }

        // Returning false tells the UI to not update its value at this time
        return false;
    }
}
