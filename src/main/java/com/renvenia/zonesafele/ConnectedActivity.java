/*
 * Shows and drives a live Bluetooth connection to a controller and its wakeup units, and lets the
 * user download, clear and upload the controller's event records. onCreate binds through the
 * application object and seeds the list with a controller card. Replies come back as broadcasts,
 * and mZoneSafeReceiver, registered only between onResume and onPause, turns them into adapter
 * updates and state flags. The reply for parameter 11 adds one card per wakeup and sends version
 * and mode requests for each, and checkUIComplete hides the spinner once every expected reply has
 * arrived. Download, clear and upload are started from the options menu, whose look follows the
 * same flags.
 */
package com.renvenia.zonesafele;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.renvenia.zonesafele.accounts.GenericAccountService;
import com.renvenia.zonesafele.util.SyncUtils;
import com.renvenia.zonesafele.util.UploadHelper;

import java.io.File;
import java.util.Date;

/**
 * Implements the adapter's listener so that card clicks and the assess, configure and monitor
 * buttons on each card call back into this activity.
 */
public class ConnectedActivity extends ActionBarActivity implements DeviceAdapter.OnDeviceActionListener {
    private final static String TAG = ConnectedActivity.class.getSimpleName();
    private String mDeviceName;
    private String mDeviceAddress;
    /**
     * Read from the launching intent with a default of true, then passed to both the adapter and
     * the bind call.
     */
    private boolean mDeviceIsLowEnergy;
    private ZoneSafeApplication mZoneSafeApplication;
    private Resources mResources;
    private BluetoothDevice mBluetoothDevice;

    /**
     * These three flags, together with the two received counters below, are the conditions
     * checkUIComplete waits for before it hides the progress spinner.
     */
    private boolean mGotSerial = false;
    private boolean mGotVersion = false;
    private boolean mGotNumWakeups = false;
    /**
     * Set once from the parameter 11 reply; checkUIComplete needs both the version and the mode
     * counters to reach this value.
     */
    private int mNumberOfWakeups = 0;
    private int mWakeupVersionsReceived = 0;
    private int mWakeupModesReceived = 0;
    /**
     * Set only by the download menu item or the confirmed discard dialog, and cleared by the first
     * count reply, so count replies nobody asked for are ignored.
     */
    private boolean mWaitingForEventCountResponse = false;
    /**
     * True while an event download is running; onCreateOptionsMenu reads it to show a spinner on
     * download and to disable clear and upload.
     */
    private boolean mWaitingForEventDataResponse = false;
    /**
     * Toggled by UploadTask on the UI thread so the menu can show a spinner on the upload item.
     */
    private boolean mUploading = false;
    /**
     * Index of the next event to request, advanced by the number of events each data reply
     * carries; mNumberOfEventsAvailable is the target taken from the count reply.
     */
    private int mCurrentEvent = 0;
    private int mNumberOfEventsAvailable = 0;
    private AlertDialog mDiscardDialog;
    private AlertDialog mTimeDialog;

    /**
     * Keys read in onCreate; the name and address keys are reused when starting AdminActivity.
     */
    public final static String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public final static String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public final static String EXTRA_IS_LOW_ENERGY = "DEVICE_IS_LOW_ENERGY";
    public final static String EXTRA_BT_DEVICE = "BT_DEVICE";
    /**
     * Matched in onRequestPermissionsResult so that a granted storage permission resumes the
     * upload.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    private Toolbar mToolbar;
    private RecyclerView mRecyclerView;
    private DeviceAdapter mDeviceAdapter;
    private ProgressBar mProgress;
    /**
     * Duration handed to CustomItemAnimator for card insert and change animations.
     */
    private static final int ANIMATION_TIME_MS = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected);

        mResources = getResources();

        mToolbar = (Toolbar) findViewById(R.id.connected_tool_bar);
        setSupportActionBar(mToolbar);
        // The navigation listener below sends the up arrow through onBackPressed, so leaving this
        // way also disconnects instead of only finishing.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        final Intent intent = getIntent();
        mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
        mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);
        mDeviceIsLowEnergy = intent.getBooleanExtra(EXTRA_IS_LOW_ENERGY, true);
        mBluetoothDevice = intent.getParcelableExtra(EXTRA_BT_DEVICE);

        // Falls back to a generic title when the extra is missing or empty; the ACTION_DEVICE_NAME
        // reply may replace it later.
        if (mDeviceName != null && mDeviceName.length() > 0) {
            setTitle(mDeviceName);
        }   else    {
            setTitle(mResources.getString(R.string.zonesafe));
        }

        mProgress = (ProgressBar) findViewById(R.id.progressBar1);

        mRecyclerView = (RecyclerView) findViewById(R.id.device_recycler_view);
        mRecyclerView.setHasFixedSize(true);

        // A vertical, non-reversed list; the controller stays at position 0 and wakeups follow at
        // 1..n.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);

        RecyclerView.ItemAnimator itemAnimator = new CustomItemAnimator(ANIMATION_TIME_MS);
        mRecyclerView.setItemAnimator(itemAnimator);

        mDeviceAdapter = new DeviceAdapter(this, mDeviceIsLowEnergy);

        // initially add the controller as a device - the serial number and firmware version parameters come in asynchronously
        DeviceCardModel model = new DeviceCardModel();
        model.setDeviceType(DeviceCardModel.DEVICE_TYPE_CONTROLLER);
        model.setDeviceName(mDeviceName);
        // Address 'M' marks the controller card; onConfigureButtonClick relies on it to choose the
        // controller configure screen.
        model.setWakeupAddress('M');
        model.setVersion(mResources.getString(R.string.getting_version));
        model.setSerial(mResources.getString(R.string.getting_serial));
        model.setEvents("");
        mDeviceAdapter.add(model);

        mDeviceAdapter.setOnDeviceActionListener(this);
        mRecyclerView.setAdapter(mDeviceAdapter);

        mZoneSafeApplication = (ZoneSafeApplication) getApplication();
        // If binding fails, a toast is shown and onBackPressed disconnects and finishes the
        // activity.
        if (!mZoneSafeApplication.bind(mDeviceAddress, mDeviceIsLowEnergy, mBluetoothDevice)) {
            Toast.makeText(this, mResources.getString(R.string.bt_connection_failed), Toast.LENGTH_SHORT).show();
            onBackPressed();
         }
    }

    /**
     * Each action listed here must match a case string in the receiver's switch; an action missing
     * from the filter never reaches the receiver.
     */
    private static IntentFilter makeZoneSafeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renvenia.zonesafele.ACTION_ZONESAFE_CONNECTED");
        intentFilter.addAction("com.renvenia.zonesafele.ACTION_ZONESAFE_DISCONNECTED");
        intentFilter.addAction("com.renvenia.zonesafele.ACTION_ZONESAFE_PARAMETER_RESPONSE");
        intentFilter.addAction("com.renvenia.zonesafele.ACTION_DEVICE_SERIAL_NUMBER");
        intentFilter.addAction("com.renvenia.zonesafele.ACTION_DEVICE_FIRMWARE_VERSION");
        intentFilter.addAction("com.renvenia.zonesafele.ACTION_DEVICE_NAME");
        intentFilter.addAction("com.renvenia.zonesafele.ACTION_ZONESAFE_ERROR");
        intentFilter.addAction("com.renvenia.zonesafele.ACTION_ZONESAFE_EVENT_COUNT_RESPONSE");
        intentFilter.addAction("com.renvenia.zonesafele.ACTION_ZONESAFE_EVENT_DATA_RESPONSE");
        intentFilter.addAction("com.renvenia.zonesafele.ACTION_ZONESAFE_WAKEUP_VERSION");
        intentFilter.addAction("com.renvenia.zonesafele.ACTION_ZONESAFE_TIME_RESPONSE");
        return intentFilter;
    }


    /**
     * Example with two wakeups: serial, firmware version and the count must all be in, and two
     * version replies and two mode replies. Only then is the spinner hidden and the time
     * notification turned on, which the time reply handler turns off again.
     */
    private void checkUIComplete()
    {
        if (mGotSerial && mGotVersion && mGotNumWakeups && (mWakeupVersionsReceived == mNumberOfWakeups) && (mWakeupModesReceived == mNumberOfWakeups)) {
            mProgress.setVisibility(View.GONE);
            mZoneSafeApplication.setTimeNotification(true);
        }
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and may touch views and
     * the adapter directly.
     */
    private final BroadcastReceiver mZoneSafeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            switch(action) {
                case "com.renvenia.zonesafele.ACTION_ZONESAFE_CONNECTED": {
                    // On connect, four reads are sent at once and their replies arrive as separate
                    // broadcasts in any order; only the parameter read reports failure to request.
                    mZoneSafeApplication.requestReadDeviceName();
                    mZoneSafeApplication.requestReadDeviceFirmwareVersion();
                    mZoneSafeApplication.requestReadDeviceSerialNumber();
                    boolean requested = mZoneSafeApplication.requestReadParameter(11);
                    if (!requested)
                        Toast.makeText(ConnectedActivity.this, mResources.getString(R.string.failed_to_read_parameter), Toast.LENGTH_SHORT).show();
                    break;
                }
                case "com.renvenia.zonesafele.ACTION_ZONESAFE_DISCONNECTED": {
                    Toast.makeText(ConnectedActivity.this, mResources.getString(R.string.disconnected), Toast.LENGTH_SHORT).show();
                    // Hides the spinner whether it was showing loading or download progress; the
                    // flags are left as they are.
                    mProgress.setVisibility(View.GONE);
                    break;
                }
                case "com.renvenia.zonesafele.ACTION_ZONESAFE_PARAMETER_RESPONSE": {
                    int parameterNumber = intent.getIntExtra("com.renvenia.zonesafele.EXTRA_PARAMETER_NUMBER", -1);
                    switch (parameterNumber) {
                        case 11: // response has the number of wakeups in it
                            // The guard makes a repeated parameter 11 reply add no duplicate
                            // wakeup cards.
                            if (!mGotNumWakeups) {
                                mGotNumWakeups = true;
                                int value = intent.getIntExtra("com.renvenia.zonesafele.EXTRA_PARAMETER_VALUE", 0);
                                mNumberOfWakeups = value;
                                mWakeupVersionsReceived = 0;
                                // Example with value 2: cards '1' and '2' go in at positions 1 and
                                // 2, wakeup versions 1 and 2 are requested, and mode parameters 36
                                // and 37 are read.
                                for (int i = 0; i < value; i++) {
                                    DeviceCardModel model = new DeviceCardModel();
                                    model.setDeviceType(DeviceCardModel.DEVICE_TYPE_WAKEUP);
                                    model.setWakeupAddress((char)('1' + i));
                                    model.setVersion(mResources.getString(R.string.getting_version));
                                    mDeviceAdapter.add(model);
                                    // Offset by one because position 0 holds the controller card.
                                    mDeviceAdapter.notifyItemInserted(i + 1);
                                    mZoneSafeApplication.requestWakeupVersion(i + 1);
                                    mZoneSafeApplication.requestReadParameter(36 + i);
                                }
                                // With zero wakeups both counters already equal the count, so this
                                // call alone can finish loading if serial and version are in.
                                checkUIComplete();
                            }
                            break;
                        default:
                            // Parameters from 36 upward are taken as wakeup modes, but only once
                            // the wakeup cards exist. Example: parameter 37 gives wakeupNum 2,
                            // address '2' and card position 2.
                            if ((parameterNumber >= 36) && mGotNumWakeups) { // wakeup mode
                                int wakeupNum = parameterNumber - 36 + 1;
                                char wakeupAddress = (char)('0' + wakeupNum);
                                int operational = intent.getIntExtra("com.renvenia.zonesafele.EXTRA_PARAMETER_VALUE", 0);
                                // Only the low four bits pick the mode; values other than 0, 1 or
                                // 2 leave the label as it is but still count toward
                                // mWakeupModesReceived.
                                int mode = operational & 0xf;
                                if (mode == 0) mDeviceAdapter.updateWakeupMode(wakeupAddress, "Wakeup");
                                else if (mode == 1) mDeviceAdapter.updateWakeupMode(wakeupAddress, "GPS");
                                else if (mode == 2) mDeviceAdapter.updateWakeupMode(wakeupAddress, "Long Range");
                                mDeviceAdapter.notifyItemChanged(wakeupNum);
                                mWakeupModesReceived++;
                                checkUIComplete();
                            }
                            break;
                    }
                    break;
                }
                case "com.renvenia.zonesafele.ACTION_DEVICE_SERIAL_NUMBER": {
                    String serial = intent.getStringExtra("com.renvenia.zonesafele.EXTRA_STRING");
                    // Stores the serial on the controller card and marks it as received for
                    // checkUIComplete.
                    mDeviceAdapter.setControllerSerialNumber(serial);
                    mDeviceAdapter.notifyItemChanged(0); // add the serial number to the first item (the controller)
                    mGotSerial = true;
                    checkUIComplete();
                    break;
                }
                case "com.renvenia.zonesafele.ACTION_DEVICE_FIRMWARE_VERSION": {
                    String version = intent.getStringExtra("com.renvenia.zonesafele.EXTRA_STRING");
                    // Same pattern as the serial: update card 0, set the flag, then check whether
                    // loading is done.
                    mDeviceAdapter.setControllerSoftwareVersion(version);
                    mDeviceAdapter.notifyItemChanged(0); // add the version to the first item (the controller)
                    mGotVersion = true;
                    checkUIComplete();
                    break;
                }
                case "com.renvenia.zonesafele.ACTION_DEVICE_NAME": {
                    // The name reported by the device replaces whatever title was set from the
                    // intent.
                    mDeviceName = intent.getStringExtra("com.renvenia.zonesafele.EXTRA_STRING");
                    setTitle(mDeviceName);
                    break;
                }
                case "com.renvenia.zonesafele.ACTION_ZONESAFE_ERROR": {
                    String message = intent.getStringExtra("com.renvenia.zonesafele.EXTRA_MESSAGE");
                    Toast.makeText(ConnectedActivity.this, message, Toast.LENGTH_LONG).show();
                    mProgress.setVisibility(View.GONE);
                    // Errors flagged for disconnect leave the screen through onBackPressed;
                    // otherwise the menu is rebuilt from the current flags.
                    boolean disconnect = intent.getBooleanExtra("com.renvenia.zonesafele.EXTRA_DISCONNECT", false);
                    if (disconnect)
                        ConnectedActivity.this.onBackPressed();
                    else{
                        invalidateOptionsMenu();
                    }
                    break;
                }
                case "com.renvenia.zonesafele.ACTION_ZONESAFE_EVENT_COUNT_RESPONSE": {
                    // Each count reply is used at most once per request, because the flag is
                    // cleared before anything else is done.
                    if (mWaitingForEventCountResponse) {
                        mWaitingForEventCountResponse = false;
                        int count = intent.getIntExtra("com.renvenia.zonesafele.EXTRA_PARAMETER_VALUE", -1);
                        // The count is shown on the controller card for both kinds of request; an
                        // operation id of 0 is handled as the reply to a clear request and empties
                        // the stored event list.
                        int operationId = intent.getIntExtra("com.renvenia.zonesafele.EXTRA_PARAMETER_NUMBER", -1);
                        mDeviceAdapter.setControllerNumberOfEvents(count);

                        mDeviceAdapter.notifyItemChanged(0); // add the number of events to the first item (the controller)

                        if (operationId == 0) {
                            mZoneSafeApplication.clearZoneSafeEventList();
                            Toast.makeText(ConnectedActivity.this, mResources.getString(R.string.msg_events_cleared), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ConnectedActivity.this, mResources.getString(R.string.msg_events_available) + count, Toast.LENGTH_SHORT).show();
                            // A count of 0, or -1 when the extra is missing, only shows the toast
                            // and starts no download.
                            if (count > 0) {
                                mNumberOfEventsAvailable = count;
                                mCurrentEvent = 0;
                                mZoneSafeApplication.clearZoneSafeEventList();

                                // The spinner becomes a determinate bar from 0 to count, so each
                                // data reply can move it forward.
                                mProgress.setIndeterminate(false);
                                mProgress.setProgress(0);
                                mProgress.setMax(count);
                                mProgress.setVisibility(View.VISIBLE);
                                mWaitingForEventDataResponse = true;
                                invalidateOptionsMenu();
                                // Downloading starts at event index 0; later requests are sent
                                // from the data reply handler.
                                mZoneSafeApplication.requestEvent(mCurrentEvent);
                            }
                        }
                    }
                    break;
                }
                case "com.renvenia.zonesafele.ACTION_ZONESAFE_EVENT_DATA_RESPONSE": {
                    if (mWaitingForEventDataResponse) {
                        // Each reply reports how many events it carried. Example: 10 available and
                        // replies of 4, 4 and 2 move mCurrentEvent to 4, 8 and 10, asking next for
                        // index 4 and then 8, and stopping at 10.
                        int count = intent.getIntExtra("com.renvenia.zonesafele.EXTRA_EVENT_COUNT", 0);
                        // A reply carrying no events neither advances the index nor sends a new
                        // request.
                        if (count > 0) {
                            mCurrentEvent += count;
                            Log.d(TAG, mResources.getString(R.string.received_event) + mCurrentEvent + "/" + mNumberOfEventsAvailable);
                            mProgress.setProgress(mCurrentEvent);
                            if (mCurrentEvent >= mNumberOfEventsAvailable) {
                                Toast.makeText(ConnectedActivity.this, mResources.getString(R.string.event_download_completed), Toast.LENGTH_SHORT).show();
                                mProgress.setVisibility(View.GONE);
                                mWaitingForEventDataResponse = false;
                                invalidateOptionsMenu();
                            } else
                                mZoneSafeApplication.requestEvent(mCurrentEvent);
                        }
                    }
                    break;
                }
                case "com.renvenia.zonesafele.ACTION_ZONESAFE_WAKEUP_VERSION":{
                    // Version replies that arrive before the wakeup count is known are dropped
                    // without counting.
                    if (mGotNumWakeups) {
                        String version = intent.getStringExtra("com.renvenia.zonesafele.EXTRA_STRING");
                        char wakeupAddress = intent.getCharExtra("com.renvenia.zonesafele.EXTRA_SOURCE", 'M');
                        mDeviceAdapter.updateWakeupVersion(wakeupAddress, version);
                        // Turns the digit address into the card position, e.g. '2' gives 2,
                        // matching the cards added for parameter 11.
                        int wakeupNum = Integer.valueOf(wakeupAddress + "");
                        mDeviceAdapter.notifyItemChanged(wakeupNum);
                        mWakeupVersionsReceived++;
                        checkUIComplete();
                    }
                    break;
                }
                case "com.renvenia.zonesafele.ACTION_ZONESAFE_TIME_RESPONSE": {
                    // Turns off time notifications that checkUIComplete turned on, so the date
                    // check below runs on this reply.
                    mZoneSafeApplication.setTimeNotification(false);
                    Date zonedatetime = new Date(intent.getLongExtra("com.renvenia.zonesafele.EXTRA_LONG", 0));
                    String zonetimetext = intent.getStringExtra("com.renvenia.zonesafele.EXTRA_STRING");
                    Date now = new Date();
                    // Compares only year, month and day of month in the phone's local time zone,
                    // so a different time on the same day raises no prompt.
                    if ((now.getYear() != zonedatetime.getYear()) || (now.getMonth() != zonedatetime.getMonth()) || (now.getDate() != zonedatetime.getDate())) {
                        mTimeDialog = new AlertDialog.Builder(ConnectedActivity.this)
                                .setTitle(R.string.title_change_time)
                                .setMessage(mResources.getString(R.string.message_change_time) + zonetimetext)
                                .setIcon(R.drawable.ic_action_time_dark)
                                .setPositiveButton(R.string.change_time_ok, new DialogInterface.OnClickListener() {
                                    // Accepting opens the controller configure screen; cancel just
                                    // closes the dialog.
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent(ConnectedActivity.this, ConfigureActivity.class);
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton(R.string.change_time_cancel, null)
                                .create();
                        mTimeDialog.show();
                    }
                    break;
                }
                default: {
                    // Any other action in the filter is only logged.
                    Log.d(TAG, mResources.getString(R.string.received_action) + action);
                    break;
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is paired with onPause, so broadcasts sent while this screen is not in the
        // foreground are not handled here.
        registerReceiver(mZoneSafeReceiver, makeZoneSafeIntentFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mZoneSafeReceiver);
    }

    @Override
    public void onBackPressed() {
        // Every exit path here, including the toolbar, a failed bind and a disconnecting error,
        // disconnects before finishing.
        mZoneSafeApplication.disconnect();
        finish();
    }

    @Override
    public void onItemClick(int position) {
        // not used
    }

    @Override
    public void onItemLongClick(int position) {
        // Passes the card's name, the connection address and the card's address ('M' or a wakeup
        // digit) to the admin screen.
        DeviceCardModel model = mDeviceAdapter.getItem(position);
        Intent intent = new Intent(this, AdminActivity.class);
        intent.putExtra(EXTRAS_DEVICE_NAME, model.getDeviceName());
        intent.putExtra(EXTRAS_DEVICE_ADDRESS, mDeviceAddress);
        intent.putExtra("WAKEUP_ADDRESS", model.getWakeupAddress());
        invalidateOptionsMenu();
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_connected, menu);
        final MenuItem downloadEvents = menu.findItem(R.id.menu_download_events);
        final MenuItem clearEvents = menu.findItem(R.id.menu_clear_events);
        final MenuItem uploadEvents = menu.findItem(R.id.menu_upload_events);

        // The download and upload flags drive the menu each time it is rebuilt by
        // invalidateOptionsMenu.
        if (!mWaitingForEventDataResponse) {
            downloadEvents.setActionView(null);
            clearEvents.setEnabled(true);
            uploadEvents.setEnabled(true);
        }
        else{
            downloadEvents.setActionView(R.layout.actionbar_indeterminate_progress);
            clearEvents.setEnabled(false);
            uploadEvents.setEnabled(false);
        }

        // Upload shows its own spinner, set apart from the download state above.
        if (mUploading)
            uploadEvents.setActionView(R.layout.actionbar_indeterminate_progress);
        else
            uploadEvents.setActionView(null);


        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // Only a grant restarts startUpload; a denial or an empty result does nothing
                // more.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted save the file
                    startUpload();
                }
            }
            break;


        }
        // Runs after the switch, so it logs every request code, including the storage one.
        Log.d(TAG, "Other permission request code " + requestCode);
    }

    /**
     * Inner class so it can set mUploading and refresh the menu of this activity from its
     * UI-thread callbacks.
     */
    private class UploadTask extends AsyncTask<Void, Void, String> {

        private Activity mActivity;
        private Account mAccount;
        private File mFile;
        private int mSerial;

        public UploadTask(Activity activity, Account account, File file, int serialNumber) {
            mActivity = activity;
            mAccount = account;
            mFile = file;
            mSerial = serialNumber;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the upload, so the menu spinner shows for the whole
            // background run.
            mUploading = true;
            invalidateOptionsMenu();
        }

        @Override
        protected String doInBackground(Void... unused) {
            String message;
            try {
                 // Any exception is printed and mapped to null, which onPostExecute reports as a
                 // failed upload.
                 message = UploadHelper.doUpload(mActivity, mAccount, mFile, mSerial);
            } catch (Exception e) {
                e.printStackTrace();
                message = null;
            }
            return message;
        }

        @Override
        protected void onPostExecute(String msg) {
            // A non-null message counts as success whatever its text; null shows the failure
            // string.
            Toast.makeText(ConnectedActivity.this.getApplicationContext(), mResources.getString(msg != null ? R.string.events_uploaded : R.string.failed_to_upload_file), Toast.LENGTH_LONG).show();
            mUploading = false;
            invalidateOptionsMenu();
        }
    }

    private void startUpload()
    {
        // When permission is missing this only sends the request, and onRequestPermissionsResult
        // calls back here once it is granted.
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        } else {
            // The XML file is written from the downloaded events before the network is checked, so
            // it is created even when no network is available.
            if (mZoneSafeApplication.createEventsXMLFile()) {

                // first check the network is available
                final ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

                if (networkInfo != null && networkInfo.isConnected()) {

                    // Creates the sync account if needed, then fetches it; if none is returned, no
                    // upload is started and no message is shown.
                    SyncUtils.CreateSyncAccount(this);
                    final Account account = GenericAccountService.GetAccount(this);
                    if (account != null)
                        new UploadTask(this, account, mZoneSafeApplication.getCurrentXMLFile(), mZoneSafeApplication.getControllerSerialNumber()).execute();
                } else {
                    Toast.makeText(this, mResources.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, mResources.getString(R.string.failed_create_xml_file), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.menu_download_events: {
                // The flag is set before the request so the count reply is not ignored; it goes
                // down the download path when the operation id is not 0.
                mWaitingForEventCountResponse = true;
                mZoneSafeApplication.requestNumberOfEvents();
                handled = super.onOptionsItemSelected(item);
                break;
            }
            case R.id.menu_upload_events: {
                // Upload works from events already held by the application object, so nothing is
                // sent until a download has stored at least one.
                if (mZoneSafeApplication.getNumberOfZoneSafeEvents() > 0) {
                    startUpload();
                } else {
                    Toast.makeText(this, mResources.getString(R.string.events_not_downloaded), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.menu_clear_events: {
                // Clearing only happens after the user confirms in this dialog; cancel does
                // nothing.
                mDiscardDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.title_discard_events)
                        .setMessage(R.string.message_discard_events)
                        .setIcon(R.drawable.ic_action_discard_dark)
                        .setPositiveButton(R.string.discard_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Sets the waiting flag so the count reply that follows the clear
                                // is handled and, with operation id 0, empties the stored events.
                                mWaitingForEventCountResponse = true;
                                mZoneSafeApplication.requestClearEvents();
                            }
                        })
                        .setNegativeButton(R.string.discard_cancel, null)
                        .create();
                mDiscardDialog.show();
                break;
            }
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onAssessButtonClick(int position) {
        DeviceCardModel model = mDeviceAdapter.getItem(position);
        Intent intent = new Intent(this, AssessActivity.class);
        // Passes the card's address and the wakeup count, so the assess screen knows the target
        // and how many wakeups exist.
        intent.putExtra("com.renvenia.zonesafele.EXTRA_TO", model.getWakeupAddress());
        intent.putExtra("com.renvenia.zonesafele.EXTRA_NUM_WAKEUPS", mNumberOfWakeups);
        startActivity(intent);
    }

    @Override
    public void onConfigureButtonClick(int position) {
        DeviceCardModel model = mDeviceAdapter.getItem(position);

        // if the address is M then go to the main controller configure activity otherwise
        // go to the wakeup configure activity
        if(model.getWakeupAddress() == 'M') {
            // The controller screen needs no extras, while the wakeup screen gets the target
            // address.
            Intent intent = new Intent(this, ConfigureActivity.class);
            startActivity(intent);
        }
        else {
            Intent intent = new Intent(this, ConfigureWakeupActivity.class);
            intent.putExtra("com.renvenia.zonesafele.EXTRA_TO", model.getWakeupAddress());
            startActivity(intent);
        }
    }

    @Override
    public void onMonitorButtonClick(int position) {
        // Opens the same monitor screen whichever card's button was pressed.
        Intent intent = new Intent(this, MonitorActivity.class);
        startActivity(intent);
    }
}
