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
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

/**
 * Displays the time on the ZoneSafe unit.
 */
public class MonitorTimeFragment extends Fragment {
	private static final String TAG = MonitorTimeFragment.class.getSimpleName();
	private TextView mTextViewTime;
	private ZoneSafeApplication mZoneSafeApplication;
	private CustomAnalogClock mCustomAnalogClock;

	public MonitorTimeFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mZoneSafeApplication = (ZoneSafeApplication) getActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_monitor_time, container, false);
		mTextViewTime = (TextView) view.findViewById(R.id.textViewTimeValue);
        // The analog clock stays hidden until the first time response sets it.
        mCustomAnalogClock = (CustomAnalogClock) view.findViewById(R.id.analogClock);
        // start with clock not visible
        mCustomAnalogClock.setVisibility(View.INVISIBLE);
		// no menu to create for this fragment
		return view;
	}

    @Override
    public void onResume() {
        super.onResume();
        // tell the ZoneSafe unit start sending notifications.
        mZoneSafeApplication.setTimeNotification(true);
        getActivity().registerReceiver(mZoneSafeReceiver, makeIntentFilters());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must stay paired with onResume: notifications off and receiver unregistered.
        mZoneSafeApplication.setTimeNotification(false);
        getActivity().unregisterReceiver(mZoneSafeReceiver);
    }
	
    private final BroadcastReceiver mZoneSafeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            switch (action) {
                case "com.renvenia.zonesafele.ACTION_ZONESAFE_TIME_RESPONSE":
                    // get the formatted time from the application
                    String monitorTime = intent.getStringExtra("com.renvenia.zonesafele.EXTRA_STRING");
                    // get the value of the time in millis
                    long timeMillis = intent.getLongExtra("com.renvenia.zonesafele.EXTRA_LONG", 0);
                    // translate to a calendar item
                    Calendar currentCal = Calendar.getInstance();
                    // Hour, minute and second are read in the phone's default time zone. A missing
                    // long extra gives 0, the epoch.
                    currentCal.setTime(new Date(timeMillis));
                    // update the text view with the newly formatted time
                    mTextViewTime.setText(monitorTime);
                    // set the analog clock to the right time
                    mCustomAnalogClock.setTime(currentCal.get(Calendar.HOUR_OF_DAY), currentCal.get(Calendar.MINUTE), currentCal.get(Calendar.SECOND));
                    // make the clock visible
                    mCustomAnalogClock.setVisibility(View.VISIBLE);
                    // The clock shows only after a time has been set, never the default face.
                    break;
                default:
                    // Other actions are only logged.
                    Log.d(TAG, getResources().getString(R.string.received_action) + action);
                    break;
            }
        }
    };

    public static IntentFilter makeIntentFilters() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renvenia.zonesafele.ACTION_ZONESAFE_TIME_RESPONSE");
        return intentFilter;
    }
}
