/*
 * Shows and edits the controller's driver ID settings: an on/off switch backed by DRIVER_ID_MODE,
 * and a time in seconds backed by parameter 14. It works like the alarm fragment. onCreate adds
 * two to the host activity's request counter and reads both parameters. The receiver fills the
 * widgets from parameter responses and removes one from the counter per handled reply. Edits are
 * converted to the device's encoding and sent as set requests, without changing the widgets
 * directly.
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
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.text.InputType;
import android.util.Log;

public class ConfigureDriverIDFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener{

    public static final String KEY_PREF_DRIVERID_TIME = "pref_key_zonesafe_driverid_time";
    public static final String KEY_PREF_DRIVERID_ENABLE = "pref_key_zonesafe_driverid_enable";

    private ZoneSafeApplication mZoneSafeApplication;

    private EditTextPreference mPreferenceDriverIDTime;
    private SwitchPreference mPreferenceDriverIdEnable;

    /**
     * Host activity, cast in onAttach. The receiver and onPreferenceChange keep its counter in
     * step with requests sent and replies handled.
     */
    private OnProgressChangedListener mListener;

    private static final String TAG = ConfigureDriverIDFragment.class.getSimpleName();

    // Handles various broadcast events.
    private final BroadcastReceiver mZoneSafeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            switch (action) {
                case "com.renvenia.zonesafele.ACTION_ZONESAFE_PARAMETER_RESPONSE": {
                    // read the parameter value
                    int mParameterNumber = intent.getIntExtra("com.renvenia.zonesafele.EXTRA_PARAMETER_NUMBER", -1);
                    int mParameterData = intent.getIntExtra("com.renvenia.zonesafele.EXTRA_PARAMETER_VALUE", -1);
                    // Other parameter numbers go to the default case and leave the counter
                    // untouched.
                    switch (mParameterNumber) {
                        case ZoneSafeParameter.DRIVER_ID_MODE:
                        {
                            // Any mode except DRIVER_ID_DISABLED shows the switch as on.
                            if (mParameterData == ZoneSafeDevice.DRIVER_ID_DISABLED) {
                                mPreferenceDriverIdEnable.setChecked(false);
                            } else {
                                mPreferenceDriverIdEnable.setChecked(true);
                            }
                            mListener.decrementOutstandingRequests();
                            break;
                        }
                        case 14:
                        {
                            // Parameter 14 holds tenths of a second; for example, 305 becomes 30
                            // after truncating division and shows as 30s.
                            int seconds = mParameterData / 10;
                            mPreferenceDriverIDTime.setText(String.valueOf(seconds));
                            mPreferenceDriverIDTime.setSummary(String.valueOf(seconds) + "s");
                            mListener.decrementOutstandingRequests();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                default:
                {
                    // Do nothing.
                    Log.d(TAG, getResources().getString(R.string.received_action) + action);
                }
            }
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Load the driver ID preferences from an XML resource
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_configure_driverid);

        // initiate the application
        mZoneSafeApplication = (ZoneSafeApplication) getActivity().getApplication();

        // get references to the preference objects
        mPreferenceDriverIDTime = (EditTextPreference) findPreference(KEY_PREF_DRIVERID_TIME);
        mPreferenceDriverIdEnable = (SwitchPreference) findPreference(KEY_PREF_DRIVERID_ENABLE);


        // Set listeners for the preference change events
        mPreferenceDriverIDTime.setOnPreferenceChangeListener(this);
        mPreferenceDriverIdEnable.setOnPreferenceChangeListener(this);

        // Set input type
        mPreferenceDriverIDTime.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);


        // increment the outstanding requests by 2 on the activity
        mListener.incrementOutstandingRequests(2);

        // set the current values
        mZoneSafeApplication.requestReadParameter(ZoneSafeParameter.DRIVER_ID_MODE);
        mZoneSafeApplication.requestReadParameter(14);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on the host activity only while the fragment is resumed; onPause must
        // unregister it from the same activity.
        getActivity().registerReceiver(mZoneSafeReceiver, makeIntentFilters());
    }


    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mZoneSafeReceiver);
    }

    /**
     * Subscribes to parameter responses only.
     */
    public static IntentFilter makeIntentFilters() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renvenia.zonesafele.ACTION_ZONESAFE_PARAMETER_RESPONSE");

        return intentFilter;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Check that the host activity implements the callback interface
        try {
            mListener = (OnProgressChangedListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + getResources().getString(R.string.error_cast_onprogresschangedlistener));
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (preference.getKey()) {
            case KEY_PREF_DRIVERID_TIME:
            {
                String mNewStringValue = (String) newValue;
                // For example, "30" is sent as 300. Empty text writes nothing.
                int mNewTime;
                try {
                    mNewTime = Integer.parseInt(mNewStringValue) * 10; // time is sent multiplied by 10
                } catch (NumberFormatException e) {
                    // Non-numeric or out-of-range text is refused, with no request sent and no
                    // change to the counter.
                    return false;
                }
                mListener.incrementOutstandingRequests();
                mZoneSafeApplication.requestSetParameter(14, mNewTime);
                break;
            }
            case KEY_PREF_DRIVERID_ENABLE:
            {
                boolean mNewSwitchValue = (boolean) newValue;
                // Defaults to enabled; only switching off sends DRIVER_ID_DISABLED.
                int mNewSwitchIntValue = ZoneSafeDevice.DRIVER_ID_ENABLED;
                if (mNewSwitchValue == false)
                {
                    mNewSwitchIntValue = ZoneSafeDevice.DRIVER_ID_DISABLED;
                }
                // Counted now and taken back when the receiver handles a DRIVER_ID_MODE response.
                mListener.incrementOutstandingRequests();
                mZoneSafeApplication.requestSetParameter(ZoneSafeParameter.DRIVER_ID_MODE, mNewSwitchIntValue);
                break;
            }
        }
        // Always return false so Android won't call setPreference because we do that from the receiver
        return false;
    }
}
