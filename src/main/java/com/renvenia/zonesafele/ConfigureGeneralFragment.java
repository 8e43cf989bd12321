/*
 * Shows and edits the device's unit address, number of wakeups, date and time as a preference
 * screen. onCreate asks the application to read parameter 2 and the wakeups parameter, and adds
 * two to the host activity's outstanding-request count. Each matching PARAMETER_RESPONSE broadcast
 * fills in one field and takes one off that count. Edits are parsed and sent as set requests
 * instead of being saved locally. A picked date or time is merged with the last device-reported
 * time before it is written. While the screen is resumed, it turns time notifications on and
 * listens for the response broadcasts, and onPause undoes both.
 */
package com.renvenia.zonesafele;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.text.InputType;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

public class ConfigureGeneralFragment extends PreferenceFragment implements
        OnPreferenceChangeListener, OnDateSetListener, OnTimeSetListener {

    private static final String TAG = ConfigureGeneralFragment.class.getSimpleName();

    public static final String KEY_PREF_UNIT_ADDRESS = "pref_key_zonesafe_unit_address";
    public static final String KEY_PREF_WAKEUPS = "pref_key_zonesafe_wakeups";
    public static final String KEY_PREF_DATE = "pref_key_zonesafe_date";
    public static final String KEY_PREF_TIME = "pref_key_zonesafe_time";
    private EditTextPreference mPreferenceUnitAddress;
    private EditTextPreference mPreferenceNumberofWakeups;
    private Preference mPreferenceTime;
    private Preference mPreferenceDate;
    /**
     * Last device time taken from a TIME_RESPONSE. It stays null until the first one arrives, and
     * until then the picker merges start from the phone's clock instead.
     */
    private Date mCurrentDate;

    private ZoneSafeApplication mZoneSafeApplication;

    /**
     * Host activity cast in onAttach. The fragment lifecycle runs onAttach before onCreate, so
     * this is already set when onCreate changes the count.
     */
    private OnProgressChangedListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_configure_general);
        mZoneSafeApplication = (ZoneSafeApplication) getActivity().getApplication();
        mPreferenceUnitAddress = (EditTextPreference) findPreference(KEY_PREF_UNIT_ADDRESS);
        mPreferenceNumberofWakeups = (EditTextPreference) findPreference(KEY_PREF_WAKEUPS);
        mPreferenceDate = findPreference(KEY_PREF_DATE);
        mPreferenceTime = findPreference(KEY_PREF_TIME);
        mPreferenceUnitAddress.setOnPreferenceChangeListener(this);
        mPreferenceNumberofWakeups.setOnPreferenceChangeListener(this);
        // Number-only keyboards limit what can be typed, but the text can still fail to parse, for
        // example when empty; onPreferenceChange rejects that case.
        mPreferenceUnitAddress.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        mPreferenceNumberofWakeups.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);

        mPreferenceDate.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                // The picker opens on the phone's current date, not the device's. The chosen value
                // comes back through onDateSet because this fragment is passed as the listener.
                final Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);
                new DatePickerDialog(getActivity(), ConfigureGeneralFragment.this, year, month, day).show();
                // Returning false leaves the click unconsumed, so the preference's own click
                // handling still runs after the dialog is shown.
                return false;
            }
        });
        mPreferenceTime.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                final Calendar c = Calendar.getInstance();
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int minute = c.get(Calendar.MINUTE);
                // Always a 24-hour picker, whatever the phone's locale setting is.
                boolean is24HourView = true;
                new TimePickerDialog(getActivity(), ConfigureGeneralFragment.this, hour, minute, is24HourView).show();
                return false;
            }
        });
        // Two reads follow, and each response decrements the count once. This number must match
        // the count of requestReadParameter calls below, or the progress count never returns to
        // its starting value.
        mListener.incrementOutstandingRequests(2);
        // Parameter 2: unit address, parameter 11: number of wakeups
        mZoneSafeApplication.requestReadParameter(2);
        mZoneSafeApplication.requestReadParameter(ZoneSafeParameter.NO_OF_WAKEUPS);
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
        // Paired with the false call in onPause, so time notifications are on only while this
        // screen is in front.
        mZoneSafeApplication.setTimeNotification(true);
        // Registered only while resumed, and each registration is paired with the
        // unregisterReceiver call in onPause.
        getActivity().registerReceiver(mZoneSafeReceiver, makeIntentFilters());
    }

    @Override
    public void onPause() {
        super.onPause();
        mZoneSafeApplication.setTimeNotification(false);
        getActivity().unregisterReceiver(mZoneSafeReceiver);
    }

    /**
     * These are the two actions the receiver switches on. Adding an action here also needs a
     * matching case in onReceive.
     */
    public static IntentFilter makeIntentFilters()
    {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renvenia.zonesafele.ACTION_ZONESAFE_PARAMETER_RESPONSE");
        intentFilter.addAction("com.renvenia.zonesafele.ACTION_ZONESAFE_TIME_RESPONSE");
        return intentFilter;
    }

    private final BroadcastReceiver mZoneSafeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            switch (action) {
                case "com.renvenia.zonesafele.ACTION_ZONESAFE_TIME_RESPONSE": {
                    // If the long extra is missing, the default 0 gives the epoch, Date(0).
                    mCurrentDate = new Date(intent.getLongExtra("com.renvenia.zonesafele.EXTRA_LONG", 0));
                    String dateTimeSummary = intent.getStringExtra("com.renvenia.zonesafele.EXTRA_STRING");
                    // Expects exactly one space, between a date part and a time part. Any other
                    // number of parts leaves both summaries unchanged, although mCurrentDate has
                    // already been updated above.
                    String[] dateTimeParts = dateTimeSummary.split(" ");
                    if (dateTimeParts.length == 2) {
                        mPreferenceDate.setSummary(dateTimeParts[0]);
                        mPreferenceTime.setSummary(dateTimeParts[1]);
                    }
                    break;
                }
                case "com.renvenia.zonesafele.ACTION_ZONESAFE_PARAMETER_RESPONSE": {
                    // Missing extras default to -1, which matches no case. Such a response, or one
                    // for any other parameter number, changes nothing and does not touch the
                    // outstanding count.
                    int parameterNumber =intent.getIntExtra("com.renvenia.zonesafele.EXTRA_PARAMETER_NUMBER", -1);
                    int parameterValue = intent.getIntExtra("com.renvenia.zonesafele.EXTRA_PARAMETER_VALUE", -1);
                    String parameterValueString = String.valueOf(parameterValue);
                    switch (parameterNumber) {
                        case 2: {
                            // The text, which seeds the edit dialog, and the summary, which shows
                            // in the list, are both set from the device's value.
                            mPreferenceUnitAddress.setText(parameterValueString);
                            mPreferenceUnitAddress.setSummary(parameterValueString);
                            mListener.decrementOutstandingRequests();
                            break;
                        }
                        case ZoneSafeParameter.NO_OF_WAKEUPS: {
                            mPreferenceNumberofWakeups.setText(parameterValueString);
                            mPreferenceNumberofWakeups.setSummary(parameterValueString);
                            mListener.decrementOutstandingRequests();
                            break;
                        }
                    }
                    break;
                }
                default: {
                    // Reached only by an action outside makeIntentFilters; it is logged and
                    // otherwise ignored.
                    Log.d(TAG, getResources().getString(R.string.received_action) + action);
                    break;
                }
            }
        }
    };

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // An edit that parses as an int adds one outstanding request and sends a set request. Text
        // that throws NumberFormatException, such as an empty string, is rejected and no request
        // is sent.
        String key = preference.getKey();
        switch (key) {
            case KEY_PREF_UNIT_ADDRESS: {
                int parameterValue;
                try {
                    parameterValue = Integer.parseInt((String) newValue);
                } catch (NumberFormatException e) {
                    return false;
                }
                mListener.incrementOutstandingRequests();
                mZoneSafeApplication.requestSetParameter(2, parameterValue);
                break;
            }
            case KEY_PREF_WAKEUPS: {
                int parameterValue;
                try {
                    parameterValue = Integer.parseInt((String) newValue);
                } catch (NumberFormatException e) {
                    return false;
                }
                mListener.incrementOutstandingRequests();
                mZoneSafeApplication.requestSetParameter(ZoneSafeParameter.NO_OF_WAKEUPS, parameterValue);
                break;
            }
        }
        // Always false, so the framework does not store the typed value. A field changes only in
        // the receiver, when a PARAMETER_RESPONSE for that parameter arrives.
        return false;
    }

    /**
     * Replaces only year, month and day. Hour, minute and seconds are kept from the last time the
     * device reported (the phone's before its first report). The month is zero-based in both the
     * picker and Calendar.
     */
    @Override
    public void onDateSet(android.widget.DatePicker view, int year,
                          int monthOfYear, int dayOfMonth) {
        // Starts from now and overlays the device time when one is known. For example, device time
        // 10:42:30 and picked day 5 gives day 5 at 10:42:30, with milliseconds kept as well.
        Calendar c = Calendar.getInstance();
        if (mCurrentDate != null) {
            c.setTime(mCurrentDate);
        }
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, monthOfYear);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        // Sends the merged time. The date and time summaries are updated only by TIME_RESPONSE
        // broadcasts, not here.
        mZoneSafeApplication.writeToTimeCharacteristic(c.getTime());
    }

    /**
     * Replaces only hour and minute. The date and seconds are kept from the last time the device
     * reported (the phone's before its first report).
     */
    @Override
    public void onTimeSet(android.widget.TimePicker view, int hourOfDay, int minute) {
        Calendar c = Calendar.getInstance();
        if (mCurrentDate != null) {
            c.setTime(mCurrentDate);
        }
        // HOUR_OF_DAY takes 0 to 23, which matches the 24-hour picker. For example, device time
        // 10:42:30 and a pick of 18:05 gives 18:05:30 on the device's date.
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        mZoneSafeApplication.writeToTimeCharacteristic(c.getTime());
    }

}
