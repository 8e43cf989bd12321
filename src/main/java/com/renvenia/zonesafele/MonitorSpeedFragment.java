/*
 * Shows the unit's speed on an analog gauge and lets the user switch the toggle output on and off.
 * onCreate asks the unit for parameter 26, and while the fragment is resumed the receiver does two
 * things: it feeds speed broadcasts to the Speedometer, and it takes the parameter response as the
 * current configuration, enabling the switch and setting it from bit 0x4000. Flipping the switch
 * sets or clears only that bit in the stored configuration and writes the whole value back as
 * parameter 26, so the other bits reported by the unit are kept.
 */
package com.renvenia.zonesafele;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

/*
 * Implements an analog speedometer fragment.
 *
 */
public class MonitorSpeedFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
    private static final String TAG = MonitorSpeedFragment.class.getSimpleName();
    private Switch mSwitchToggleOutput;
    private Speedometer mSpeedometer;
    private ZoneSafeApplication mZoneSafeApplication;
    /**
     * Last known value of parameter 26. It holds 0 until the unit's response replaces it whole,
     * and every switch change writes it back.
     */
    private int mCurrentSpeedConfig = 0;

    public MonitorSpeedFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mZoneSafeApplication = (ZoneSafeApplication) getActivity().getApplication();
        // read the speed configuration parameter
        mZoneSafeApplication.requestReadParameter(26);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_monitor_speed, container, false);
        mSwitchToggleOutput = (Switch) view.findViewById(R.id.switch1);
        mSpeedometer = (Speedometer) view.findViewById(R.id.Speedometer);
        // make sure the view is reset
         mSpeedometer.onSpeedChanged(0);
        // listen to button clicks, once the unit has answered the read of parameter 26 (a write
        // before then would clear its other bits)
        mSwitchToggleOutput.setEnabled(false);
        mSwitchToggleOutput.setOnCheckedChangeListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Speed notifications and the receiver follow the resumed lifetime; onPause turns both off
        // again in the same order.
        mZoneSafeApplication.setSpeedNotification(true);
        getActivity().registerReceiver(mZoneSafeReceiver, makeIntentFilters());
    }

    @Override
    public void onPause() {
        super.onPause();
        mZoneSafeApplication.setSpeedNotification(false);
        getActivity().unregisterReceiver(mZoneSafeReceiver);
    }

    private final BroadcastReceiver mZoneSafeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case "com.renvenia.zonesafele.ACTION_DEVICE_SPEED":
                    // The speed arrives as a string in tenths, so "523" becomes 52.3 on the gauge.
                    String strSpeed = intent.getStringExtra("com.renvenia.zonesafele.EXTRA_STRING");
                    // convert the format to a float and divide by 10
                    float fSpeed = Float.parseFloat(strSpeed) / 10;
                    // update the speedometer
                    mSpeedometer.onSpeedChanged(fSpeed);
                    break;
                case "com.renvenia.zonesafele.ACTION_ZONESAFE_PARAMETER_RESPONSE":
                    final int param = intent.getIntExtra("com.renvenia.zonesafele.EXTRA_PARAMETER_NUMBER", -1);
                    final int value = intent.getIntExtra("com.renvenia.zonesafele.EXTRA_PARAMETER_VALUE", -1);
                    // speed configuration parameter
                    if (param == 26) {
                        // get the new configuration
                        mCurrentSpeedConfig = value;
                        // The listener is already attached, so setChecked below fires
                        // onCheckedChanged whenever the state differs, and that writes the
                        // just-read value straight back to the unit.
                        mSwitchToggleOutput.setEnabled(true);
                        // bit 0x4000 enables the toggle output
                        if ((mCurrentSpeedConfig & 0x4000) != 0) {
                            mSwitchToggleOutput.setChecked(true);
                        } else {
                            mSwitchToggleOutput.setChecked(false);
                        }
                    }
                    break;
                default:
                    Log.d(TAG, getResources().getString(R.string.received_action) + action);
                    break;
            }
        }

    };

    public static IntentFilter makeIntentFilters() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renvenia.zonesafele.ACTION_DEVICE_SPEED");
        intentFilter.addAction("com.renvenia.zonesafele.ACTION_ZONESAFE_PARAMETER_RESPONSE");
        return intentFilter;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only bit 0x4000 is touched: with a config of 0x0003, checking gives 0x4003 and
        // unchecking returns 0x0003.
        if (isChecked) {
            // turn on toggle output
            mCurrentSpeedConfig |= 0x4000;
        } else {
            // turn off toggle output
            mCurrentSpeedConfig &= ~0x4000;
        }
        // send the new config to the device
        mZoneSafeApplication.requestSetParameter(26, mCurrentSpeedConfig);
    }

    /**
     * Single callback that takes a speed as a float, with the same signature as the Speedometer
     * call made by the receiver.
     */
    public interface SpeedChangeListener {
        void onSpeedChanged(float speed);
    }
}
