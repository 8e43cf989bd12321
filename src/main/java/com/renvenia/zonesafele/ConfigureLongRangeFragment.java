/*
 * Shows and edits three long-range settings of the device: the mode as a switch, the RNTO time in
 * seconds and the alarm threshold. onCreate registers this fragment as the change listener, adds
 * three to the host's outstanding-request count and issues one read per setting. The receiver is
 * active between onResume and onPause. It fills each field from the matching PARAMETER_RESPONSE
 * and decrements the count once. Edits become set requests, with the RNTO time converted to tenths
 * of a second, and the preferences never store the edits directly.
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
import android.util.Log;

public class ConfigureLongRangeFragment extends PreferenceFragment implements
        OnPreferenceChangeListener {

    private static final String TAG = ConfigureLongRangeFragment.class.getSimpleName();

    public static final String KEY_PREF_LR_ALARM_THRESHOLD = "pref_key_zonesafe_lr_alarm_threshold";
    public static final String KEY_PREF_LR_MODE = "pref_key_zonesafe_lr_mode";
    public static final String KEY_PREF_LR_RNTO_TIME = "pref_key_zonesafe_lr_rnto_time";
    private EditTextPreference mPreferenceLrAlarmThrehold;
    private SwitchPreference mPreferenceLrMode;
    private EditTextPreference mPreferenceLrRntoTime;

    private ZoneSafeApplication mZoneSafeApplication;

    /**
     * Set in onAttach, which runs before onCreate uses it. The cast fails at once if the activity
     * does not implement OnProgressChangedListener.
     */
    private OnProgressChangedListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_configure_long_range);
        mZoneSafeApplication = (ZoneSafeApplication) getActivity().getApplication();
        mPreferenceLrMode = (SwitchPreference) findPreference(KEY_PREF_LR_MODE);
        mPreferenceLrRntoTime = (EditTextPreference) findPreference(KEY_PREF_LR_RNTO_TIME);
        mPreferenceLrAlarmThrehold = (EditTextPreference) findPreference(KEY_PREF_LR_ALARM_THRESHOLD);
        mPreferenceLrMode.setOnPreferenceChangeListener(this);
        mPreferenceLrRntoTime.setOnPreferenceChangeListener(this);
        mPreferenceLrAlarmThrehold.setOnPreferenceChangeListener(this);
        // Must equal the three reads below, because each response decrements the count once.
        mListener.incrementOutstandingRequests(3);
        // Parameter 18: long range mode, 19: RNTO time, 35: alarm threshold
        mZoneSafeApplication.requestReadParameter(ZoneSafeParameter.LR_MODE);
        mZoneSafeApplication.requestReadParameter(19);
        mZoneSafeApplication.requestReadParameter(ZoneSafeParameter.LR_THRESH);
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

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mZoneSafeReceiver);
    }

    public static IntentFilter makeIntentFilters()
    {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renvenia.zonesafele.ACTION_ZONESAFE_PARAMETER_RESPONSE");
        return intentFilter;
    }

    private final BroadcastReceiver mZoneSafeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            switch (action) {
                case "com.renvenia.zonesafele.ACTION_ZONESAFE_PARAMETER_RESPONSE": {
                    // Defaults of -1 match no case here, so such a response, or one for an
                    // unlisted parameter, changes nothing and leaves the count alone.
                    int parameterNumber =intent.getIntExtra("com.renvenia.zonesafele.EXTRA_PARAMETER_NUMBER", -1);
                    int parameterValue = intent.getIntExtra("com.renvenia.zonesafele.EXTRA_PARAMETER_VALUE", -1);
                    switch (parameterNumber) {
                        case 19: {
                            // The device reports the time in tenths of a second
                            int currentTime = parameterValue / 10;
                            // Integer division drops the remainder, so 25 tenths shows as text 2
                            // and summary 2s.
                            mPreferenceLrRntoTime.setText(String.valueOf(currentTime));
                            mPreferenceLrRntoTime.setSummary(String.valueOf(currentTime) + "s");
                            mListener.decrementOutstandingRequests();
                            break;
                        }
                        case ZoneSafeParameter.LR_THRESH: {
                            String parameterValueString = String.valueOf(parameterValue);
                            mPreferenceLrAlarmThrehold.setText(parameterValueString);
                            mPreferenceLrAlarmThrehold.setSummary(parameterValueString);
                            mListener.decrementOutstandingRequests();
                            break;
                        }
                        case ZoneSafeParameter.LR_MODE: {
                            // Only exactly 1 counts as on. A value of 0, -1 or anything else shows
                            // the switch off.
                            if (parameterValue == 1) {
                                mPreferenceLrMode.setChecked(true);
                            } else {
                                mPreferenceLrMode.setChecked(false);
                            }
                            mListener.decrementOutstandingRequests();
                            break;
                        }
                    }
                    break;
                }
                default: {
                    // Reached only by an action outside makeIntentFilters; it is logged and
                    // ignored.
                    Log.d(TAG, getResources().getString(R.string.received_action) + action);
                    break;
                }
            }
        }
    };

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        // Text fields reject input that cannot be parsed and send no request. For the switch,
        // newValue is the Boolean passed by SwitchPreference.
        switch (key) {
            case KEY_PREF_LR_RNTO_TIME: {
                int parameterValue;
                try {
                    parameterValue = Integer.parseInt((String) newValue);
                } catch (NumberFormatException e) {
                    return false;
                }
                mListener.incrementOutstandingRequests();
                // Converts seconds to tenths, the inverse of the division in the receiver, so 3 s
                // is sent as 30.
                mZoneSafeApplication.requestSetParameter(19, parameterValue * 10);
                break;
            }
            case KEY_PREF_LR_ALARM_THRESHOLD: {
                int parameterValue;
                try {
                    parameterValue = Integer.parseInt((String) newValue);
                } catch (NumberFormatException e) {
                    return false;
                }
                mListener.incrementOutstandingRequests();
                mZoneSafeApplication.requestSetParameter(ZoneSafeParameter.LR_THRESH, parameterValue);
                break;
            }
            case KEY_PREF_LR_MODE: {
                // Unboxes the switch's Boolean. True maps to 1 and false to 0, the same encoding
                // the receiver reads back.
                boolean enabled = (boolean) newValue;
                int parameterValue = 1;
                if (!enabled) {
                    parameterValue = 0;
                }
                mListener.incrementOutstandingRequests();
                mZoneSafeApplication.requestSetParameter(ZoneSafeParameter.LR_MODE, parameterValue);
                break;
            }
        }
        // Always false, so the switch and fields keep their old state until the device's response
        // is applied by the receiver.
        return false;
    }
}
