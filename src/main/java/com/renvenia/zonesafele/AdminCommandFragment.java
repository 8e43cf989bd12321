/*
 * Lets an administrator type a command, send it to the connected ZoneSafe device through the
 * application object, and see the device's reply. If the application reports low energy mode, a
 * spinner of characteristic names picks the GATT characteristic the command is written to;
 * otherwise the command goes through sendCommand and the spinner is hidden. sendMessage sets
 * mSending, and the broadcast receiver, registered from onResume to onPause, shows a reply only
 * while that flag is set, then clears it; displayData restores the button label. The fragment
 * lifecycle runs onAttach, then onCreate, then onCreateView, which supplies the wakeup address and
 * the low energy flag before the layout is built.
 */
package com.renvenia.zonesafele;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;

public class AdminCommandFragment extends Fragment
        implements AdapterView.OnItemSelectedListener {
    private static final String TAG = AdminCommandFragment.class.getSimpleName();
    private Spinner mSpinnerCharacteristics;
    private ArrayAdapter<String> mSpinnerAdapter;
    private ZoneSafeApplication mZoneSafeApplication;
    private String mSelectedCharacteristicName;
    private EditText mEditTextCommand;
    private TextView mTextViewPromptCharacteristic;
    private Button mButtonSend;
    private TextView mTextViewResponse;
    /**
     * True from sendMessage until the first reply broadcast is shown; replies other than connect
     * and disconnect notices are ignored while it is false.
     */
    private boolean mSending = false;
    /**
     * Copied from the hosting AdminActivity in onAttach and passed with every command, on both the
     * characteristic write and the sendCommand paths.
     */
    private char mWakeupAddress;
    /**
     * Read from the application in onCreate; it decides whether the spinner is shown and whether
     * commands are written to a characteristic or sent with sendCommand.
     */
    private boolean mIsLowEnergy = false;

    /**
     * Connect and disconnect toasts appear whether or not a command is outstanding; every other
     * action is displayed only while mSending is set, so the first reply after a send ends the
     * wait.
     */
    private final BroadcastReceiver mZoneSafeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case "com.renvenia.zonesafele.ACTION_ZONESAFE_CONNECTED":
                    Toast.makeText(getActivity(), getResources().
                            getString(R.string.connected), Toast.LENGTH_SHORT).show();
                    break;
                case "com.renvenia.zonesafele.ACTION_ZONESAFE_DISCONNECTED":
                    Toast.makeText(getActivity(), getResources().
                            getString(R.string.disconnected), Toast.LENGTH_SHORT).show();
                    break;
                case "com.renvenia.zonesafele.ACTION_ZONESAFE_PARAMETER_RESPONSE":
                    if(mSending) {
                        // Missing extras default to -1, so a response without a parameter number
                        // or value shows -1 in the reply text.
                        int paramNumber = intent.getIntExtra(
                                "com.renvenia.zonesafele.EXTRA_PARAMETER_NUMBER", -1);
                        int paramValue = intent.getIntExtra(
                                "com.renvenia.zonesafele.EXTRA_PARAMETER_VALUE", -1);
                        displayData(null, getResources().getString(R.string.parameter_number) +
                                paramNumber + "\n" + getResources().
                                getString(R.string.parameter_value) + paramValue);
                        mSending = false;
                    }
                    break;
                case "com.renvenia.zonesafele.ACTION_ZONESAFE_EVENT_COUNT_RESPONSE":
                    if(mSending) {
                        int events = intent.getIntExtra(
                                "com.renvenia.zonesafele.EXTRA_PARAMETER_VALUE", -1);
                        displayData(null, getResources().getString(
                                R.string.events) + events);
                        // message contains text, not hex bytes, so we don't display hex
                        mSending = false;
                    }
                    break;

                case "com.renvenia.zonesafele.ACTION_ZONESAFE_ERROR":
                    if(mSending) {
                        // Error replies show the raw bytes in hex followed by the message text,
                        // the same way as admin replies.
                        byte[] bytes = intent.getByteArrayExtra(
                                "com.renvenia.zonesafele.EXTRA_BYTES");
                        String errorMsg = intent.getStringExtra(
                                "com.renvenia.zonesafele.EXTRA_MESSAGE");
                        displayData(bytes, errorMsg);
                        mSending = false;
                    }
                    break;
                case "com.renvenia.zonesafele.ACTION_ZONESAFE_ADMIN_RESPONSE":
                    if(mSending) {
                        byte[] bytes = intent.getByteArrayExtra(
                                "com.renvenia.zonesafele.EXTRA_BYTES");
                        String message = intent.getStringExtra(
                                "com.renvenia.zonesafele.EXTRA_MESSAGE");
                        displayData(bytes, message);
                        mSending = false;
                    }
                    break;

                case "com.renvenia.zonesafele.ACTION_ZONESAFE_TIME_RESPONSE":
                    if(mSending) {
                        byte[] bytes = intent.getByteArrayExtra(
                                "com.renvenia.zonesafele.EXTRA_BYTES");
                        // The time reply takes its text from EXTRA_STRING, while the admin and
                        // error replies read EXTRA_MESSAGE.
                        String message = intent.getStringExtra(
                                "com.renvenia.zonesafele.EXTRA_STRING");
                        displayData(bytes, message);
                        // Turns off the time notification that sendMessage turned on for a command
                        // starting with 'T'.
                        mZoneSafeApplication.setTimeNotification(false);
                        mSending = false;
                    }
                    break;

                // Any other action the application's filters deliver is logged and, if a command
                // is outstanding, shown as hex bytes plus its EXTRA_STRING text.
                default:
                    Log.d(TAG, "AdminActivity received: " + action);
                    if(mSending) {
                        byte[] bytes = intent.getByteArrayExtra(
                                "com.renvenia.zonesafele.EXTRA_BYTES");
                        String message = intent.getStringExtra(
                                "com.renvenia.zonesafele.EXTRA_STRING");
                        displayData(bytes, message);
                        mSending = false;
                    }
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_admin_command, container, false);

        mSpinnerCharacteristics = (Spinner)v.findViewById(R.id.spinnerCharacteristics);
        mEditTextCommand = (EditText)v.findViewById(R.id.editTextCmd);
        mTextViewPromptCharacteristic = (TextView)v.findViewById(R.id.textViewPromptCharacteristic);

        // The keyboard's send action runs the same path as the Send button; other editor actions
        // return false so the editor's default handling still applies.
        mEditTextCommand.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessage();
                    handled = true;
                }
                return handled;
            }
        });

        mButtonSend = (Button)v.findViewById(R.id.buttonSend);
        mTextViewResponse = (TextView)v.findViewById(R.id.textReply);

        // In low energy mode the spinner lists the characteristic_names array and onItemSelected
        // records the chosen name for sendMessage; in classic mode both the prompt and the spinner
        // are removed from the layout.
        if(mIsLowEnergy) {
            mSpinnerAdapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_spinner_item);
            mSpinnerCharacteristics.setAdapter(mSpinnerAdapter);
            mSpinnerCharacteristics.setOnItemSelectedListener(this);
            populateSpinner(getResources().getStringArray(R.array.characteristic_names));
        } else {
            mTextViewPromptCharacteristic.setVisibility(View.GONE);
            mSpinnerCharacteristics.setVisibility(View.GONE);
        }

        mButtonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });
        return v;
    }

    /**
     * Marks a command as outstanding and hides the keyboard before the command is read, so the
     * reply receiver is ready before anything is sent.
     */
    private void sendMessage() {
        mSending = true;
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditTextCommand.getWindowToken(), 0);
        String command = mEditTextCommand.getText().toString();
        // A command whose first character is 'T', for example "T", turns on the application's time
        // notification; an empty command skips the check, so charAt never runs on an empty string.
        if(command.length() > 0) {
            if(command.charAt(0) == 'T') {
                mZoneSafeApplication.setTimeNotification(true);
            }
        }
        // The low energy path writes the command even when it is empty, while the classic path
        // below sends nothing for an empty command.
        if(mIsLowEnergy) {
            if(mSelectedCharacteristicName != null) {
                // The spinner's display name is mapped to a UUID, and the characteristic the
                // application returns for it is passed directly to writeToCharacteristic.
                UUID characteristicUUID = lookupUUID(mSelectedCharacteristicName);
                BluetoothGattCharacteristic bluetoothGattCharacteristic =
                        mZoneSafeApplication.getCharacteristicByUUID(characteristicUUID);
                try {
                    boolean commandRequested = mZoneSafeApplication.writeToCharacteristic(
                            mWakeupAddress, command, bluetoothGattCharacteristic);
                    // On success the button reads as sending and the old reply is cleared;
                    // displayData puts the Send label back when the reply arrives.
                    if(commandRequested) {
                        mButtonSend.setText(getResources().getString(R.string.sending));
                        mTextViewResponse.setText("");
                    } else {
                        Toast.makeText(getActivity(),
                                getResources().getString(R.string.failed_to_send_command),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), getResources().getString(
                            R.string.error_processing_command),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), getResources().getString(
                        R.string.no_characteristic_selected), Toast.LENGTH_SHORT).show();
            }
        } else {
            if(command.length() > 0) {
                try {
                    boolean commandRequested = mZoneSafeApplication.sendCommand(command, mWakeupAddress);
                    if(commandRequested) {
                        mButtonSend.setText(getResources().getString(R.string.sending));
                        mTextViewResponse.setText("");
                    } else {
                        Toast.makeText(getActivity(),
                                getResources().getString(R.string.failed_to_send_command),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), getResources().getString(
                            R.string.error_processing_command),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Compares the name with the command, event and response string resources in turn; any other
     * name, including an unexpected one, falls through to the time characteristic UUID.
     */
    private UUID lookupUUID(String characteristicName) {
        UUID characteristicUUID;
        if(characteristicName.equals(getResources().getString(R.string.char_command))) {
            characteristicUUID = ZoneSafeApplication.ZONESAFE_COMMAND_CHARACTERISTIC_UUID;
        } else if(characteristicName.equals(getResources().getString(R.string.char_event))) {
            characteristicUUID = ZoneSafeApplication.ZONESAFE_EVENT_CHARACTERISTIC_UUID;
        } else if(characteristicName.equals(getResources().getString(R.string.char_response))) {
            characteristicUUID = ZoneSafeApplication.ZONESAFE_RESPONSE_CHARACTERISTIC_UUID;
        } else {
            characteristicUUID = ZoneSafeApplication.ZONESAFE_TIME_CHARACTERISTIC_UUID;
        }
        return characteristicUUID;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an AdminActivity; any other activity makes this cast throw
        // ClassCastException.
        mWakeupAddress = ((AdminActivity)activity).getWakeupAddress();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        mZoneSafeApplication = (ZoneSafeApplication)getActivity().getApplication();
        // This must be set here, before onCreateView reads it to choose between the spinner and
        // the hidden layout.
        mIsLowEnergy = mZoneSafeApplication.getIsLowEnergy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is live only between onResume and onPause; a reply that arrives while
        // paused is not shown and mSending stays set.
        getActivity().registerReceiver(mZoneSafeReceiver,
                ZoneSafeApplication.getAllIntentFilters());
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mZoneSafeReceiver);
    }

    /**
     * Replaces the adapter's contents with the given names in array order, so a spinner position
     * is also the index into the array.
     */
    private void populateSpinner(String[] characteristics) {
        mSpinnerAdapter.clear();
        for(String characteristic : characteristics) {
            mSpinnerAdapter.add(characteristic);
        }
        mSpinnerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        mSelectedCharacteristicName = mSpinnerAdapter.getItem(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Builds the reply text as hex bytes, then a newline, then the text; for bytes {0x01,
     * (byte)0xAB} and text "OK" it shows "01 ab \nOK". Negative bytes format as two unsigned hex
     * digits.
     */
    private void displayData(byte[] bytes, String textString) {
        String data = "";
        if (bytes != null && bytes.length > 0) {
            // The capacity is only a starting size; the builder grows as each byte adds three
            // characters.
            final StringBuilder stringBuilder = new StringBuilder(bytes.length);
            for(byte byteChar : bytes)
                stringBuilder.append(String.format("%02x ", byteChar));
            data = stringBuilder.toString() + "\n";
        }
        // A null text leaves only the hex part, and with no bytes and no text the reply view is
        // cleared.
        if(textString != null) {
            data += textString;
        }
        mTextViewResponse.setText(data);
        mButtonSend.setText(getResources().getString(R.string.prompt_send));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_admin_command, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No menu items are handled here; all selections go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
