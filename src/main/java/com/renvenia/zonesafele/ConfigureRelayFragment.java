/*
 * Lets the user view and change relay 1: whether it is enabled and its time in seconds. onCreate
 * adds two outstanding requests and reads the RL1_CONFIG and RL1_TIME parameters. The receiver,
 * registered while the screen is resumed, fills each preference from its PARAMETER_RESPONSE and
 * decrements the count once. Edits become set requests: the time in tenths of a second, and enable
 * as RELAY1_ENABLED or RELAY1_DISABLED. The preferences themselves change only when a response
 * comes back.
 */
package com.renvenia.zonesafele;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.text.InputType;
import android.util.Log;

public class ConfigureRelayFragment extends PreferenceFragment implements
        OnPreferenceChangeListener {

    private static final String TAG = ConfigureRelayFragment.class.getSimpleName();

    public static final String KEY_PREF_RELAY1_TIME = "pref_key_zonesafe_relay1_time";
    public static final String KEY_PREF_RELAY1_ENABLE = "pref_key_zonesafe_relay1_enable";
    private EditTextPreference mPreferenceRelay1Time;
    private SwitchPreference mPreferenceRelay1Enable;

    private ZoneSafeApplication mZoneSafeApplication;

    /**
     * Host activity cast in onAttach, before onCreate uses it for the outstanding-request count.
     */
    private OnProgressChangedListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_configure_relay);
        mZoneSafeApplication = (ZoneSafeApplication) getActivity().getApplication();
        mPreferenceRelay1Time = (EditTextPreference) findPreference(KEY_PREF_RELAY1_TIME);
        mPreferenceRelay1Enable = (SwitchPreference) findPreference(KEY_PREF_RELAY1_ENABLE);

        // Number-only keyboard. Empty or unparsable text is still rejected in onPreferenceChange.
        mPreferenceRelay1Time.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        mPreferenceRelay1Time.setOnPreferenceChangeListener(this);
        mPreferenceRelay1Enable.setOnPreferenceChangeListener(this);
        // Matches the two reads below, since each response decrements the count once.
        mListener.incrementOutstandingRequests(2);
        // Parameter 23: relay 1 enable, 24: relay 1 time
        mZoneSafeApplication.requestReadParameter(ZoneSafeParameter.RL1_CONFIG);
        mZoneSafeApplication.requestReadParameter(ZoneSafeParameter.RL1_TIME);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnProgressChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + getResources().getString(R.string.error_cast_onprogresschangedlistener));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listens only while resumed, and is paired with unregisterReceiver in onPause.
        getActivity().registerReceiver(mZoneSafeReceiver, makeIntentFilters());
    }

    public static IntentFilter makeIntentFilters()
    {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renvenia.zonesafele.ACTION_ZONESAFE_PARAMETER_RESPONSE");
        return intentFilter;
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mZoneSafeReceiver);
    }

    private final BroadcastReceiver mZoneSafeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            switch (action) {
                case "com.renvenia.zonesafele.ACTION_ZONESAFE_PARAMETER_RESPONSE": {
                    int parameterNumber =intent.getIntExtra("com.renvenia.zonesafele.EXTRA_PARAMETER_NUMBER", -1);
                    // Defaults of -1 match no case, so such a response, or one for an unlisted
                    // parameter, changes nothing and leaves the count alone.
                    int parameterValue = intent.getIntExtra("com.renvenia.zonesafele.EXTRA_PARAMETER_VALUE", -1);
                    switch (parameterNumber) {
                        case ZoneSafeParameter.RL1_TIME: {
                            // The device reports the time in tenths of a second
                            int seconds = parameterValue / 10;
                            // Integer division drops the remainder, so 47 tenths shows as text 4
                            // and summary 4s.
                            mPreferenceRelay1Time.setText(String.valueOf(seconds));
                            mPreferenceRelay1Time.setSummary(String.valueOf(seconds) + "s");
                            mListener.decrementOutstandingRequests();
                            break;
                        }
                        case ZoneSafeParameter.RL1_CONFIG: {
                            // Only RELAY1_DISABLED unchecks the switch. Every other value, -1
                            // included, shows it enabled.
                            if (parameterValue == ZoneSafeDevice.RELAY1_DISABLED) {
                                mPreferenceRelay1Enable.setChecked(false);
                            } else {
                                mPreferenceRelay1Enable.setChecked(true);
                            }
                            mListener.decrementOutstandingRequests();
                            break;
                        }
                    }
                    break;
                }
                default: {
                    Log.d(TAG, getResources().getString(R.string.received_action) + action);
                    break;
                }
            }
        }
    };

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        // Text that fails to parse is rejected with no request. For the switch, newValue is the
        // Boolean passed by SwitchPreference.
        switch (key) {
            case KEY_PREF_RELAY1_TIME: {
                int parameterValue;
                try {
                    parameterValue = Integer.parseInt((String) newValue);
                } catch (NumberFormatException e) {
                    return false;
                }
                mListener.incrementOutstandingRequests();
                // Converts seconds to the device's tenths, so 3 s is sent as 30, the inverse of
                // the division in the receiver.
                mZoneSafeApplication.requestSetParameter(ZoneSafeParameter.RL1_TIME, parameterValue * 10);
                break;
            }
            case KEY_PREF_RELAY1_ENABLE: {
                boolean enabled = (boolean) newValue;
                // True maps to RELAY1_ENABLED and false to RELAY1_DISABLED. The receiver only
                // tests for RELAY1_DISABLED when reading the value back.
                int parameterValue = ZoneSafeDevice.RELAY1_ENABLED;
                if (!enabled) {
                    parameterValue = ZoneSafeDevice.RELAY1_DISABLED;
                }
                mListener.incrementOutstandingRequests();
                mZoneSafeApplication.requestSetParameter(ZoneSafeParameter.RL1_CONFIG, parameterValue);
                break;
            }
        }
        // Always false, so the framework does not store the new value. The switch and time change
        // only when the receiver handles the device's response.
        return false;
    }
}
