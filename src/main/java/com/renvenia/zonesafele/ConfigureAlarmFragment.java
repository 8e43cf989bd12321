/*
 * Shows and edits three alarm settings of the controller: volume, alarm time and whether the push
 * button cancels the alarm. On creation it loads the preference screen and tells the host activity
 * to expect three replies. It then asks the application to read each setting. Parameter response
 * broadcasts fill the widgets, and each handled reply takes one from the activity's counter. User
 * edits are not applied to the widgets directly: onPreferenceChange converts the new value into
 * the device's encoding, sends a set request and adds one to the counter. The receiver then shows
 * the value that comes back in a response.
 */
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
import android.preference.SwitchPreference;
import android.text.InputType;
import android.util.Log;

public class ConfigureAlarmFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener{

    public static final String KEY_PREF_ALARM_VOLUME = "pref_key_zonesafe_alarm_volume";
    public static final String KEY_PREF_ALARM_TIME = "pref_key_zonesafe_alarm_time";
    public static final String KEY_PREF_ALARM_CANCELLATION = "pref_key_zonesafe_alarm_cancellation";
    public static final String KEY_PREF_ALARM_SPEED = "pref_key_alarm_speed";

    private ZoneSafeApplication mZoneSafeApplication;

    private ListPreference mPreferenceAlarmVolume;
    private EditTextPreference mPreferenceAlarmTime;
    private SwitchPreference mPreferenceAlarmCancellation;

    /**
     * Host activity, set in onAttach. It gets one increment per request sent and one decrement per
     * handled response.
     */
    private OnProgressChangedListener mListener;

    private static final String TAG = ConfigureAlarmFragment.class.getSimpleName();

    // Handles various broadcast events.
    private final BroadcastReceiver mZoneSafeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            switch (action) {
                // Handles only the three parameters this fragment reads; any other number is
                // ignored without touching the counter.
                case "com.renvenia.zonesafele.ACTION_ZONESAFE_PARAMETER_RESPONSE": {
                    // read the parameter value
                    int mParameterNumber = intent.getIntExtra("com.renvenia.zonesafele.EXTRA_PARAMETER_NUMBER", -1);
                    int mParameterData = intent.getIntExtra("com.renvenia.zonesafele.EXTRA_PARAMETER_VALUE", -1);
                    switch (mParameterNumber) {
                        case ZoneSafeParameter.ALARM_VOLUME:
                        {
                            // A value that matches none of the three volume constants leaves the
                            // list unchanged, but it still counts as a reply.
                            if (mParameterData == ZoneSafeDevice.ALARM_VOLUME_LOW) {
                                mPreferenceAlarmVolume.setValue(getResources().getString(R.string.alarm_volume_low));
                                mPreferenceAlarmVolume.setSummary(getResources().getString(R.string.alarm_volume_low));
                            } else if (mParameterData == ZoneSafeDevice.ALARM_VOLUME_MEDIUM) {
                                mPreferenceAlarmVolume.setValue(getResources().getString(R.string.alarm_volume_mid));
                                mPreferenceAlarmVolume.setSummary(getResources().getString(R.string.alarm_volume_mid));
                            } else if (mParameterData == ZoneSafeDevice.ALARM_VOLUME_HIGH) {
                                mPreferenceAlarmVolume.setValue(getResources().getString(R.string.alarm_volume_high));
                                mPreferenceAlarmVolume.setSummary(getResources().getString(R.string.alarm_volume_high));
                            }
                            mListener.decrementOutstandingRequests();
                            break;
                        }
                        case ZoneSafeParameter.PB_CONFIG:
                        {
                            // Any value other than PUSH_BUTTON_DISABLED turns the switch on.
                            if (mParameterData == ZoneSafeDevice.PUSH_BUTTON_DISABLED) {
                                mPreferenceAlarmCancellation.setChecked(false);
                            } else {
                                mPreferenceAlarmCancellation.setChecked(true);
                            }
                            mListener.decrementOutstandingRequests();
                            break;
                        }
                        case ZoneSafeParameter.ALARM_TIME:
                        {
                            // The device counts in tenths of a second, and integer division
                            // truncates; for example, 125 shows as 12 with the summary 12s.
                            int seconds = mParameterData / 10;
                            mPreferenceAlarmTime.setText(String.valueOf(seconds));
                            mPreferenceAlarmTime.setSummary(String.valueOf(seconds) + "s");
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
        // Load the alarm preferences from an XML resource
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_configure_alarm);

        // initiate the application
        mZoneSafeApplication = (ZoneSafeApplication) getActivity().getApplication();

        // get references to the preference objects
        mPreferenceAlarmVolume = (ListPreference) findPreference(KEY_PREF_ALARM_VOLUME);
        mPreferenceAlarmTime = (EditTextPreference) findPreference(KEY_PREF_ALARM_TIME);
        mPreferenceAlarmCancellation = (SwitchPreference) findPreference(KEY_PREF_ALARM_CANCELLATION);


        // Set listeners for the preference change events
        mPreferenceAlarmVolume.setOnPreferenceChangeListener(this);
        mPreferenceAlarmTime.setOnPreferenceChangeListener(this);
        mPreferenceAlarmCancellation.setOnPreferenceChangeListener(this);


        // Set input type
        mPreferenceAlarmTime.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);

        // increment the outstanding requests by 3 on the activity
        mListener.incrementOutstandingRequests(3);

        // set the current values
        mZoneSafeApplication.requestReadParameter(ZoneSafeParameter.ALARM_VOLUME);
        mZoneSafeApplication.requestReadParameter(ZoneSafeParameter.ALARM_TIME);
        mZoneSafeApplication.requestReadParameter(ZoneSafeParameter.PB_CONFIG);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Check that the host activity implements the callback interface
        try {
            // Fails at attach time with a ClassCastException whose message names the activity,
            // before any counter call is made.
            mListener = (OnProgressChangedListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + getResources().getString(R.string.error_cast_onprogresschangedlistener));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on the host activity, so it listens only while this fragment is resumed; it
        // must be unregistered from the same activity in onPause.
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
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (preference.getKey()) {
            case KEY_PREF_ALARM_VOLUME:
            {
                String mNewVolume = (String) newValue;
                // LOW is also the fallback when the chosen text matches none of the three volume
                // strings.
                int mNewAlarmVolume = ZoneSafeDevice.ALARM_VOLUME_LOW;
                if (mNewVolume.equals(getResources().getString(R.string.alarm_volume_low)))
                {
                    mNewAlarmVolume = ZoneSafeDevice.ALARM_VOLUME_LOW;
                }
                else if (mNewVolume.equals(getResources().getString(R.string.alarm_volume_mid)))
                {
                    mNewAlarmVolume = ZoneSafeDevice.ALARM_VOLUME_MEDIUM;
                }
                else if (mNewVolume.equals(getResources().getString(R.string.alarm_volume_high)))
                {
                    mNewAlarmVolume = ZoneSafeDevice.ALARM_VOLUME_HIGH;
                }
                // One increment per set request, matched by the receiver's decrement when a
                // response for this parameter arrives.
                mListener.incrementOutstandingRequests();
                mZoneSafeApplication.requestSetParameter(ZoneSafeParameter.ALARM_VOLUME, mNewAlarmVolume);
                break;
            }
            case KEY_PREF_ALARM_TIME:
            {
                String mNewStringValue = (String) newValue;
                // For example, "12" is sent as 120. Empty text, which the number input type still
                // allows, writes nothing.
                int mNewTime;
                try {
                    mNewTime = Integer.parseInt(mNewStringValue) * 10; // time is sent multiplied by 10
                } catch (NumberFormatException e) {
                    // Text that is not a whole number, or is beyond int range, is refused before
                    // any request is sent or the count changes.
                    return false;
                }
                mListener.incrementOutstandingRequests();
                mZoneSafeApplication.requestSetParameter(ZoneSafeParameter.ALARM_TIME, mNewTime);
                break;
            }
            case KEY_PREF_ALARM_CANCELLATION:
            {
                boolean mNewSwitchValue = (boolean) newValue;
                // Switch on maps to PUSH_BUTTON_ENABLED, and off to PUSH_BUTTON_DISABLED.
                int mAlarmCancellation = ZoneSafeDevice.PUSH_BUTTON_DISABLED;
                if (mNewSwitchValue == true)
                {
                    mAlarmCancellation = ZoneSafeDevice.PUSH_BUTTON_ENABLED;
                }
                mListener.incrementOutstandingRequests();
                mZoneSafeApplication.requestSetParameter(ZoneSafeParameter.PB_CONFIG, mAlarmCancellation);
                break;
            }
        }
        // Always return false so Android won't call setPreference because we do that from the receiver
        return false;
    }

}
