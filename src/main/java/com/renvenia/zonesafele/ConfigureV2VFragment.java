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

/**
 * Edits the V2V enable flag (parameter 11), which is written whole, and the gain-reduction field
 * of the RF config (parameter 21), which is edited in place so its other bits survive.
 */
public class ConfigureV2VFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    // Constructor
    public ConfigureV2VFragment() {
        // Required empty public constructor
    }

    // Logcat tag
    private final static String TAG = ConfigureV2VFragment.class.getSimpleName();

    // Preference keys
    public static final  String KEY_PREF_V2V_ENABLE = "pref_key_zonesafe_v2v_enable";
    public static final  String KEY_PREF_GAIN_REDUCTION = "pref_key_zonesafe_gain_reduction";

    // Preferences loaded from the XML resource
    private ListPreference mPreferenceGainReduction;
    private SwitchPreference mPreferenceV2VEnable;

    private ZoneSafeApplication mZoneSafeApplication;
    private OnProgressChangedListener mListener;
    private int mCurrentRfConfig = 0x00;  // we're getting some bits here we don't support,
                                            // and we need to not trash them


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences_configure_v2v);

        mZoneSafeApplication = (ZoneSafeApplication)getActivity().getApplication();

        // Get a handle to the current settings
        mPreferenceGainReduction = (ListPreference) findPreference(KEY_PREF_GAIN_REDUCTION);
        mPreferenceV2VEnable = (SwitchPreference) findPreference(KEY_PREF_V2V_ENABLE);

        // Set the onpreferencechangelistener to this
        mPreferenceGainReduction.setOnPreferenceChangeListener(this);
        mPreferenceV2VEnable.setOnPreferenceChangeListener(this);

        // We need to get values from the device so we know what to put in the UI
        // Parameter 11: V2V enable flag
        // Parameter 21: RF config, gain reduction in bits 4-6
        mListener.incrementOutstandingRequests(2);
        // onAttach has already set mListener. The count of two matches the two reads, and the case
        // for each response decrements once.
        mZoneSafeApplication.requestReadParameter(11);
        mZoneSafeApplication.requestReadParameter(ZoneSafeParameter.RF_CONFIG);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented the callback interface.
        try {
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
                    // ignored and the count is left unchanged.
                    int parameterNumber = intent.getIntExtra("com.renvenia.zonesafele.EXTRA_PARAMETER_NUMBER", -1);
                    int parameterValue = intent.getIntExtra("com.renvenia.zonesafele.EXTRA_PARAMETER_VALUE", -1);
                    switch(parameterNumber) {
                        case 11: {
                            // V2V is enabled only when this parameter is exactly 1
                            if (parameterValue == ZoneSafeDevice.V2V_ENABLED) {
                                mPreferenceV2VEnable.setChecked(true);
                            } else {
                                mPreferenceV2VEnable.setChecked(false);
                            }
                            mListener.decrementOutstandingRequests();
                            break;
                        }
                        case ZoneSafeParameter.RF_CONFIG: {
                            // We keep track of this since we're going to be setting single bits in it,
                            // and we need to not zero out the bits we're not touching.
                            mCurrentRfConfig = parameterValue;

                            // the gain reduction is in bits 4,5,6, so we mask and shift it down
                            int mCurrentGainReduction = ((parameterValue & 0x0070) >> 4);
                            // Field values 6, 4 and 0 map to high, medium and off. Example: 0x0064
                            // gives (0x64 & 0x70) >> 4 = 6, which is high. Any other value, such
                            // as 2, leaves the list's value and summary as they were.
                            if (mCurrentGainReduction == ZoneSafeDevice.GAIN_HIGH) {
                                mPreferenceGainReduction.setValue(getResources().getString(R.string.gain_reduction_high));
                                mPreferenceGainReduction.setSummary(getResources().getString(R.string.gain_reduction_high));
                            } else if (mCurrentGainReduction == ZoneSafeDevice.GAIN_MED) {
                                mPreferenceGainReduction.setValue(getResources().getString(R.string.gain_reduction_medium));
                                mPreferenceGainReduction.setSummary(getResources().getString(R.string.gain_reduction_medium));
                            } else if (mCurrentGainReduction == ZoneSafeDevice.GAIN_OFF) {
                                mPreferenceGainReduction.setValue(getResources().getString(R.string.gain_reduction_off));
                                mPreferenceGainReduction.setSummary(getResources().getString(R.string.gain_reduction_off));
                            }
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

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        switch(preference.getKey()) {
            case KEY_PREF_GAIN_REDUCTION:
                // The new value here is a string, but we need to set the bits for the actual value
                String newGainValue = (String)newValue;
                int mNewGainReductionBits = 0;

                // High is 0x60 = 6 << 4 and medium is 0x40 = 4 << 4, the same codes the receiver
                // decodes. A string that matches none leaves 0, the same bits as off.
                if (newGainValue.equals(getResources().getString(R.string.gain_reduction_high))) {
                    mNewGainReductionBits = 0x0060;
                } else if (newGainValue.equals(getResources().getString(R.string.gain_reduction_medium))) {
                    mNewGainReductionBits = 0x0040;
                } else if (newGainValue.equals(getResources().getString(R.string.gain_reduction_off))) {
                    mNewGainReductionBits = 0x0000;
                }
                // First we zero out bits 4 to 6, field is 0x070
                mCurrentRfConfig &= 0x0ff8f;
                // The mask 0xFF8F also drops any bits above 15. Example: 0x1234 masks to 0x1204,
                // and choosing high then gives 0x1264.
                mCurrentRfConfig |= mNewGainReductionBits;
                mListener.incrementOutstandingRequests();
                mZoneSafeApplication.requestSetParameter(ZoneSafeParameter.RF_CONFIG,mCurrentRfConfig);
                break;
            case KEY_PREF_V2V_ENABLE:
                // The new value here is a boolean - true if it's checked - so we need to write the parameter
                // to do it we need it as an integer with a zero or 1 in bit zero.
                boolean v2vEnabled = (Boolean)newValue;
                int v2vEnableValue = ZoneSafeDevice.V2V_DISABLED;
                if (v2vEnabled) {
                    v2vEnableValue = ZoneSafeDevice.V2V_ENABLED;
                }
                mListener.incrementOutstandingRequests();
                // Written as 0 or 1, matching the receiver's check for exactly 1.
                mZoneSafeApplication.requestSetParameter(11, v2vEnableValue);
        }

        // Returning false leaves the stored value and widget untouched. The display follows only
        // the device's parameter responses.
        return false;

    }
}
