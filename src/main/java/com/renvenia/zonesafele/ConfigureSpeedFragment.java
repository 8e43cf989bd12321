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

/**
 * Edits the speed settings packed into device parameter 26. Every change writes the whole
 * parameter back, so the fragment keeps the last value read and changes only the bits of the
 * edited setting.
 */
public class ConfigureSpeedFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    // Constructor
    public ConfigureSpeedFragment() {
        // Required empty public constructor
    }

    // Logcat tag
    private final static String TAG = ConfigureSpeedFragment.class.getSimpleName();

    // Preference keys
    public static final  String KEY_PREF_SPEED_FILTER = "pref_key_zonesafe_speed_filter";
    public static final  String KEY_PREF_TRIP_POINT = "pref_key_zonesafe_trip_point";
    public static final  String KEY_PREF_SPEEDMODE_ENABLE = "pref_key_zonesafe_speedmode_enable";
    public static final  String KEY_PREF_SPEEDOUTPUT_ENABLE = "pref_key_zonesafe_speedoutput_enable";
    public static final  String KEY_PREF_CHIRP_ENABLE = "pref_key_zonesafe_chirp_enable";
    public static final  String KEY_PREF_POWER  = "pref_key_zonesafe_power";

    // Preferences loaded from the XML resource
    private EditTextPreference mPreferenceSpeedFilter;
    private EditTextPreference mPreferenceTripPoint;
    private SwitchPreference mPreferenceSpeedModeEnable;
    private SwitchPreference mPreferenceSpeedOutputEnable;
    private SwitchPreference mPreferenceChirpEnable;

    private ZoneSafeApplication mZoneSafeApplication;
    private OnProgressChangedListener mListener;

    // We keep track of current settings here, so we can change just the bits we want
    private int mCurrentSpeedConfig = 0x0000;


    /**
     * onAttach runs before onCreate, so mListener is already set when the read below is counted.
     * The count of one is cleared by the parameter 26 response in mZoneSafeReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences_configure_speed);

        mZoneSafeApplication = (ZoneSafeApplication)getActivity().getApplication();

        // Get a handle to the current settings
        mPreferenceSpeedFilter = (EditTextPreference) findPreference(KEY_PREF_SPEED_FILTER);
        mPreferenceTripPoint = (EditTextPreference) findPreference(KEY_PREF_TRIP_POINT);
        mPreferenceSpeedModeEnable = (SwitchPreference) findPreference(KEY_PREF_SPEEDMODE_ENABLE);
        mPreferenceSpeedOutputEnable = (SwitchPreference) findPreference(KEY_PREF_SPEEDOUTPUT_ENABLE);
        mPreferenceChirpEnable = (SwitchPreference) findPreference(KEY_PREF_CHIRP_ENABLE);

        // Set the input type - have to dig down to do it because of the way EditTextPreferences is implemented.
        mPreferenceSpeedFilter.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        mPreferenceTripPoint.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);

        // Set the onpreferencechangelistener to this
        mPreferenceSpeedFilter.setOnPreferenceChangeListener(this);
        mPreferenceTripPoint.setOnPreferenceChangeListener(this);
        mPreferenceSpeedModeEnable.setOnPreferenceChangeListener(this);
        mPreferenceSpeedOutputEnable.setOnPreferenceChangeListener(this);
        mPreferenceChirpEnable.setOnPreferenceChangeListener(this);

        // We need to get values from the device so we know what to put in the UI
        // Parameter 26: speed mode config
        mListener.incrementOutstandingRequests(1);
        mZoneSafeApplication.requestReadParameter(26);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented the callback interface.
        try {
            // If the activity does not implement OnProgressChangedListener, this rethrows with the
            // activity's description and the resource message appended.
            mListener = (OnProgressChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + getResources().getString(R.string.error_cast_onprogresschangedlistener));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Everyone register receivers when we come to the foreground. Anyone who doesn't, must unregister in onPause.
        getActivity().registerReceiver(mZoneSafeReceiver, makeIntentFilters());
    }

    // If you're not in the foreground, you don't need or want to be receiving anything.
    @Override
    public void onPause() {
        super.onPause();
        // The receiver is registered only between onResume and onPause. Responses broadcast while
        // paused are not seen here, so their outstanding count is not cleared by this fragment.
        getActivity().unregisterReceiver(mZoneSafeReceiver);
    }

    // This handles incoming broadcast intents.
    private final BroadcastReceiver mZoneSafeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Gets the intent's Action
            String action = intent.getAction();
            switch(action) {
                case "com.renvenia.zonesafele.ACTION_ZONESAFE_PARAMETER_RESPONSE": {
                    // A missing number reads as -1, which matches no case, so the intent is
                    // ignored. Other fragments listen for the same action, so numbers other than
                    // 26 are left to them.
                    int parameterNumber = intent.getIntExtra("com.renvenia.zonesafele.EXTRA_PARAMETER_NUMBER", -1);
                    int parameterValue = intent.getIntExtra("com.renvenia.zonesafele.EXTRA_PARAMETER_VALUE", -1);
                    switch(parameterNumber) {
                        case 26: {
                            // bit 15 speed mode, bit 14 audible speed output, bit 13 chirp, bits 8-11 sample rate, bits 0-7 threshold speed
                            mCurrentSpeedConfig = parameterValue; // save the whole thing
                            // Example: 0xC523 sets speed mode and speed output, leaves chirp off,
                            // gives sample rate (0x0500 >> 8) = 5 and trip speed 0x23 = 35.
                            if ((mCurrentSpeedConfig & 0x8000) != 0x0000) {
                                mPreferenceSpeedModeEnable.setChecked(true);
                            } else {
                                mPreferenceSpeedModeEnable.setChecked(false);
                            }
                            if ((mCurrentSpeedConfig & 0x4000) != 0x0000) {
                                mPreferenceSpeedOutputEnable.setChecked(true);
                            } else {
                                mPreferenceSpeedOutputEnable.setChecked(false);
                            }
                            if ((mCurrentSpeedConfig & 0x2000) != 0x0000) {
                                mPreferenceChirpEnable.setChecked(true);
                            } else {
                                mPreferenceChirpEnable.setChecked(false);
                            }
                            // Shift bits 8-11 down to the bottom to get the sample rate
                            int mSampleRate = (parameterValue & 0x0f00) >> 8;
                            // Setting both the text and the summary means the edit dialog opens on
                            // the device value and the row shows it.
                            mPreferenceSpeedFilter.setText(String.valueOf(mSampleRate));
                            mPreferenceSpeedFilter.setSummary(String.valueOf(mSampleRate));
                            // Mask off the top two hex digits to just the bottom byte to get the trip speed
                            int mTripSpeed = parameterValue  & 0x00ff;
                            mPreferenceTripPoint.setText(String.valueOf(mTripSpeed));
                            mPreferenceTripPoint.setSummary(String.valueOf(mTripSpeed));
                            // Clears the count added in onCreate, or the one added by a write in
                            // onPreferenceChange.
                            mListener.decrementOutstandingRequests();
                            break;
                        }
                    }
                    break;
                }
                default:
                    Log.d(TAG,getResources().getString(R.string.received_action) + action);
            }
        }
    };


    /**
     * Creates and returns an IntentFilter with the parameter response type in it
     *
     * @return an intent filter that watches for the parameter response
     */
    public static IntentFilter makeIntentFilters() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renvenia.zonesafele.ACTION_ZONESAFE_PARAMETER_RESPONSE");
        return intentFilter;
    }

    // Preference change listener
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        switch(preference.getKey()) {
            case KEY_PREF_SPEED_FILTER:
                // The new value is a string, so we need to parse it to an int; bits 8-11 hold 0 to 15
                int mNewSampleRate;
                try {
                    mNewSampleRate = Integer.parseInt((String) newValue);
                } catch (NumberFormatException e) {
                    return false;
                }
                if (mNewSampleRate > 0x0f) {
                    return false;
                }
                mCurrentSpeedConfig &= ~0x0f00; // zero out sample rate field
                // Example: a sample rate of 3 becomes 3 << 8 = 0x0300 and is ORed into the cleared
                // field.
                mCurrentSpeedConfig |= (mNewSampleRate << 8); // after shifting the new value to where it needs to be
                // Each write counts as outstanding. Only a parameter 26 response decrements the
                // count.
                mListener.incrementOutstandingRequests();
                mZoneSafeApplication.requestSetParameter(26, mCurrentSpeedConfig);
                break;

            case KEY_PREF_TRIP_POINT:
                // The new value is a string, so we need to parse it to an int; bits 0-7 hold 0 to 255
                int mNewTripPoint;
                try {
                    mNewTripPoint = Integer.parseInt((String) newValue);
                } catch (NumberFormatException e) {
                    return false;
                }
                if (mNewTripPoint > 0xff) {
                    return false;
                }
                mCurrentSpeedConfig &= ~0x00ff; // zero out trip point field
                // The trip point sits in bits 0-7, so the shift is zero; 35 is written as 0x23.
                mCurrentSpeedConfig |= (mNewTripPoint << 0); // after shifting the new value to where it needs to be
                mListener.incrementOutstandingRequests();
                mZoneSafeApplication.requestSetParameter(26, mCurrentSpeedConfig);
                break;

            case KEY_PREF_SPEEDMODE_ENABLE:
                // The new value here is a boolean - true if it's checked - so we need to set the appropriate bit
                boolean newSpeedModeValue = (Boolean)newValue;
                if (newSpeedModeValue) {
                    // Bits 15, 14 and 13 hold speed mode, audible speed output and chirp. Each
                    // switch sets or clears only its own bit.
                    mCurrentSpeedConfig |= 0x8000; // enable speed mode
                } else {
                    mCurrentSpeedConfig &= ~0x8000;  // disable speed mode
                }
                mListener.incrementOutstandingRequests();
                mZoneSafeApplication.requestSetParameter(26, mCurrentSpeedConfig);
                break;

            case KEY_PREF_SPEEDOUTPUT_ENABLE:
                // The new value here is a boolean - true if it's checked - so we need to set the appropriate bit
                boolean newSpeedOutputValue = (Boolean)newValue;
                if (newSpeedOutputValue) {
                    mCurrentSpeedConfig |= 0x4000; // enable audible speed output
                } else {
                    mCurrentSpeedConfig &= ~0x4000;  // turn off audible speed output
                }
                mListener.incrementOutstandingRequests();
                mZoneSafeApplication.requestSetParameter(26, mCurrentSpeedConfig);
                break;

            case KEY_PREF_CHIRP_ENABLE:
                // The new value here is a boolean - true if it's checked - so we need to set the appropriate bit
                boolean newChirpValue = (Boolean)newValue;
                if (newChirpValue) {
                    mCurrentSpeedConfig |= 0x2000; // enable chirps
                } else {
                    mCurrentSpeedConfig &= ~0x2000;  // turn off chirps
                }
                mListener.incrementOutstandingRequests();
                mZoneSafeApplication.requestSetParameter(26, mCurrentSpeedConfig);
                break;
        }
        // Returning false means Android neither stores newValue nor moves the widget. The shown
        // value changes only when a parameter 26 response is received.
        return false;

    }
}
