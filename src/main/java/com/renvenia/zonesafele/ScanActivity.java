/*
 * Lists nearby Bluetooth devices whose names start with a product prefix, opens a tapped device in
 * ConnectedActivity, and uploads a chosen event file. onCreate gets the adapter (finishing at once
 * if there is none), moves an old stored sync server setting to the current one, builds the list
 * and asks for Bluetooth to be enabled. onResume registers mBluetoothReceiver, builds a fresh list
 * adapter and starts a scan, and onPause stops discovery and unregisters. startBluetoothScan asks
 * for coarse location first if it is missing; otherwise it starts discovery with a timed cancel
 * posted on mHandler. The receiver adds matching ACTION_FOUND results and refreshes the menu,
 * while UploadTask's mUploading flag drives the upload spinner in the menu.
 */
package com.renvenia.zonesafele;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvenia.zonesafele.accounts.GenericAccountService;
import com.renvenia.zonesafele.util.SyncUtils;
import com.renvenia.zonesafele.util.UploadHelper;

import java.io.File;

public class ScanActivity extends ActionBarActivity
        implements BluetoothDeviceListAdapter.OnDeviceActionListener {

    private final static String TAG = ScanActivity.class.getSimpleName();

    /**
     * Request code for the enable-Bluetooth dialog, checked in onActivityResult.
     */
    private final static int REQUEST_ENABLE_BT = 1;
    /**
     * Request code for the location prompt; it is matched only in onRequestPermissionsResult, a
     * separate callback from onActivityResult, so sharing the value 1 with REQUEST_ENABLE_BT does
     * not mix the two up.
     */
    private static final int PERMISSIONS_REQUEST_LOCATION_COARSE = 1;
    /**
     * Request code for the file picker; onActivityResult also requires RESULT_OK before reading
     * the picker's extras.
     */
    private final static int REQUEST_SELECT_EVENT_FILE = 2;
    private final static int ANIMATION_MS = 1000;

    /**
     * Null only on hardware without Bluetooth, in which case onCreate finishes the activity before
     * setting any other field.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private Toolbar mToolbar;
    private RecyclerView mRecyclerView;
    private TextView mEmptyView;
    private ImageView mImageViewLogo;
    /**
     * Replaced on every onResume; the receiver, menu handler and onItemClick always use the
     * current instance.
     */
    private BluetoothDeviceListAdapter mBluetoothDeviceListAdapter;
    /**
     * True while an UploadTask runs; onCreateOptionsMenu shows a progress view on the upload item
     * while it is set.
     */
    private boolean mUploading = false;
    /**
     * Re-read from preferences on each startBluetoothScan call.
     */
    private int mScanPeriodMs;
    /**
     * The pending discovery-cancel callback on mHandler, kept so that a new scan or a device tap
     * can remove it.
     */
    private Runnable mRunnable;
    private Handler mHandler;
    private Resources mResources;

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts are handled only while the
     * activity is in the foreground.
     */
    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // Every adapter state change rebuilds the menu; only STATE_OFF and STATE_ON also stop
            // or start a scan, and a missing extra reads as ERROR and matches neither case.
            if (intentAction.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                invalidateOptionsMenu();
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        stopBluetoothScan();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        startBluetoothScan();
                        break;
                }

            } else if (intentAction.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                // Discovery start and finish only rebuild the menu, so the scan item's progress
                // view follows isDiscovering().
                Log.d(TAG, mResources.getString(R.string.bt_discovery_started));
                invalidateOptionsMenu();
            } else if (intentAction.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                Log.d(TAG, mResources.getString(R.string.bt_discovery_finished));
                invalidateOptionsMenu();
            } else if (intentAction.equals(BluetoothDevice.ACTION_FOUND)) {
                // check for zonesafe device
                String btDeviceName = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
                // Found devices that broadcast no name are ignored; the others must, once
                // lower-cased, begin with the bt_name_suffix_lower_case string.
                if (btDeviceName != null) {
                    if (btDeviceName.toLowerCase().startsWith(mResources.getString(R.string.bt_name_suffix_lower_case))) {
                        // if it doesn't already exist add
                        if (!mBluetoothDeviceListAdapter.exists(btDeviceName)) {

                            // The device parcel supplies the address and transport type; RSSI
                            // defaults to 0 when the broadcast has none.
                            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
                            // Only DEVICE_TYPE_LE is marked low energy, so dual-mode and classic
                            // devices are stored with the flag false.
                            final ZoneSafeBluetoothDevice dev = new ZoneSafeBluetoothDevice(
                                    btDeviceName,
                                    device.getAddress(),
                                    rssi,
                                    (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) ? true : false,
                                    device);

                            // View changes run on the UI thread; the first match hides the empty
                            // view and shows the list.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mRecyclerView.getVisibility() == View.GONE) {
                                        mRecyclerView.setVisibility(View.VISIBLE);
                                        mEmptyView.setVisibility(View.GONE);
                                    }
                                    // The list is redrawn only when addDevice reports a change, on
                                    // top of the exists() check by name above.
                                    if (mBluetoothDeviceListAdapter.addDevice(dev)) {
                                        mBluetoothDeviceListAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the bluetooth adapter
        if (Build.VERSION.SDK_INT >= 18) {
            // From API 18 the adapter comes from BluetoothManager; older versions use the static
            // default adapter.
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                mBluetoothAdapter = bluetoothManager.getAdapter();
            }
        } else {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            // After finish() here, mResources and the views are never set.
            finish();
        } else {
            mResources = getResources();

            // Log whether BLE is supported on the device.
            if (Build.VERSION.SDK_INT >= 18) {
                boolean supportLowEnergy = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
                Log.d(TAG, mResources.getString(R.string.ble_support) + supportLowEnergy);
            }

            setContentView(R.layout.activity_scan);

            // check that the default values are set
            PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
            // Reads the same default preferences file that startBluetoothScan later reads for the
            // search time.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ZoneSafeApplication.getAppContext());
            String syncserver = sharedPref.getString("pref_key_sync_server",
                    "https://sync.example");
            // A stored server equal to the legacy address is overwritten with the current default;
            // commit() writes it synchronously before the UI is built.
            if (syncserver.equals("http://legacy-sync.example")) {
                // update to new url
                SharedPreferences.Editor prefEditor = sharedPref.edit();
                prefEditor.putString("pref_key_sync_server", "https://sync.example");
                prefEditor.commit();
            }

            mToolbar = (Toolbar) findViewById(R.id.scan_tool_bar);
            setSupportActionBar(mToolbar);

            mHandler = new Handler();

            mRecyclerView = (RecyclerView) findViewById(R.id.le_devices_recycler_view);
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            mRecyclerView.setHasFixedSize(true);

            // use a linear layout manager
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,
                    LinearLayoutManager.VERTICAL, false);
            mRecyclerView.setLayoutManager(linearLayoutManager);
            mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
            // Row add and remove animations use CustomItemAnimator with ANIMATION_MS.
            mRecyclerView.setItemAnimator(new CustomItemAnimator(ANIMATION_MS));

            mEmptyView = (TextView) findViewById(R.id.empty_list_item);
            mImageViewLogo = (ImageView) findViewById(R.id.logo);

            // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
            // fire an intent to display a dialog asking the user to grant permission to enable it.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The result only refreshes the menu in onActivityResult; the scan itself starts
                // from onResume or from the STATE_ON broadcast.
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant retries the scan that startBluetoothScan put off; a denial leaves discovery off,
        // and onResume will not scan without the permission.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_LOCATION_COARSE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startBluetoothScan();
                }
                break;

            default:
                break;
        }
        Log.d(TAG, "Other permission request code " + requestCode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs again after every invalidateOptionsMenu, so the items always reflect the current
        // adapter and upload state.
        getMenuInflater().inflate(R.menu.menu_scan, menu);
        MenuItem scanMenu = menu.findItem(R.id.menu_scan_devices);
        MenuItem uploadMenu = menu.findItem(R.id.menu_upload);
        // The scan item is hidden while Bluetooth is off, and while discovery runs it shows a
        // progress view instead of its icon.
        if (mBluetoothAdapter.isEnabled()) {
            scanMenu.setVisible(true);

            if (!mBluetoothAdapter.isDiscovering()) {
                scanMenu.setActionView(null);
            } else {
                scanMenu.setActionView(R.layout.actionbar_indeterminate_progress);
            }
        } else {
            scanMenu.setVisible(false);
        }

        if (mUploading) {
            uploadMenu.setActionView(R.layout.actionbar_indeterminate_progress);
        } else {
            uploadMenu.setActionView(null);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // A manual scan empties the list and shows the empty view; the receiver swaps them
            // back on the first match.
            case R.id.menu_scan_devices:
                // clear any existing scan results
                mBluetoothDeviceListAdapter.clear();
                mBluetoothDeviceListAdapter.notifyDataSetChanged();
                mRecyclerView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);

                startBluetoothScan();
                break;

            case R.id.menu_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;

            case R.id.menu_upload:

                // Opens FileDialogActivity at the external storage root with directory selection
                // off, selection mode 1 and an xml filter; the chosen file comes back as
                // REQUEST_SELECT_EVENT_FILE.
                intent = new Intent(this, FileDialogActivity.class);
                intent.putExtra("START_PATH", Environment.getExternalStorageDirectory().getPath());

                // can user select directories or not
                intent.putExtra("CAN_SELECT_DIR", false);

                intent.putExtra("SELECTION_MODE", 1);
                intent.putExtra("FORMAT_FILTER", new String[]{"xml"});

                startActivityForResult(intent, REQUEST_SELECT_EVENT_FILE);

                break;

            default:

        }

        // Returns true for every item, including unknown ids.
        return true;
    }

    /**
     * The list adapter is rebuilt on every resume, so results from before the pause are dropped.
     * Without location permission no scan starts here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Register for broadcasts showing the state of bluetooth connection
        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBluetoothReceiver, filter);

        // also while Bluetooth is off: it may come on (ACTION_STATE_CHANGED) and scan here
        mBluetoothDeviceListAdapter = new BluetoothDeviceListAdapter(this);
        mBluetoothDeviceListAdapter.setOnDeviceActionListener(this);
        mRecyclerView.setAdapter(mBluetoothDeviceListAdapter);

        // Without Bluetooth enabled no scan starts here; the STATE_ON broadcast starts one later.
        if (mBluetoothAdapter.isEnabled()) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                startBluetoothScan();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any answer from the enable dialog, yes or no, just rebuilds the menu so the scan item
        // matches the adapter.
        if (requestCode == REQUEST_ENABLE_BT) {
            invalidateOptionsMenu();
        } else if (requestCode == REQUEST_SELECT_EVENT_FILE && resultCode == Activity.RESULT_OK) {

            String eventFilePath = data.getStringExtra("RESULT_PATH");
            String eventFileName = data.getStringExtra("RESULT_NAME");

            File file = new File(eventFilePath);
            // A path that no longer exists is reported with a toast and nothing is uploaded.
            if (file.exists()) {
                // get the serial number from the filename
                try {
                    // The serial is the file name before the first underscore, e.g.
                    // "1234_events.xml" gives 1234; a name without an underscore does nothing, and
                    // a non-numeric prefix raises NumberFormatException.
                    int pos = eventFileName.indexOf('_');
                    if (pos > -1) {
                        String serialText = eventFileName.substring(0, pos);
                        int serial = Integer.parseInt(serialText);

                        // check we have an active network connection
                        ConnectivityManager connMgr = (ConnectivityManager)
                                getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

                        // Without a connected network only a toast is shown, and no sync account
                        // is created.
                        if (networkInfo != null && networkInfo.isConnected()) {

                            // create the sync account if necessary
                            SyncUtils.CreateSyncAccount(this);

                            // get the account
                            Account account = GenericAccountService.GetAccount(this);
                            // The upload runs only when an account is available, and it runs off
                            // the main thread.
                            if (account != null) {
                                new UploadTask(this, account, file, serial).execute();
                            }

                        } else {
                            Toast.makeText(this, mResources.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (IndexOutOfBoundsException ex) {
                    // Serial-parsing errors and other failures each get their own toast; any other
                    // exception is reported as a failed upload.
                    ex.printStackTrace();
                    Toast.makeText(this, getResources().getString(R.string.error_getting_serial), Toast.LENGTH_SHORT).show();
                } catch (NumberFormatException ex) {
                    Toast.makeText(this, getResources().getString(R.string.error_getting_serial), Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(this, getResources().getString(R.string.failed_to_upload_file), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.file_not_found), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_SELECT_EVENT_FILE && resultCode != Activity.RESULT_OK) {
            // Cancelling the picker, or any result other than RESULT_OK, only shows a toast.
            Toast.makeText(this, getResources().getString(R.string.no_file_selcted), Toast.LENGTH_SHORT).show();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Discovery stops before the receiver goes away; a cancel callback still pending on
        // mHandler only cancels discovery later.
        stopBluetoothScan();
        unregisterReceiver(mBluetoothReceiver);
    }

    /**
     * Starts discovery limited to the stored search time; lacking coarse location, it requests it
     * and returns, and a grant brings control back here through onRequestPermissionsResult.
     */
    private void startBluetoothScan() {

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    PERMISSIONS_REQUEST_LOCATION_COARSE);
            return;
        }

        // stop discovery once the configured scan period has elapsed; an earlier timeout would
        // cut this scan short
        mHandler.removeCallbacks(mRunnable);
        // Runs on the main thread once mScanPeriodMs has passed.
        mRunnable = new Runnable() {
            @Override
            public void run() {
                mBluetoothAdapter.cancelDiscovery();
            }
        };

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The search time is stored as a string in milliseconds. The default "5000" gives a
        // 5-second scan, which an emptied setting also gives.
        try {
            // A stored value such as "10000" gives a 10-second scan; other unparsable text also
            // falls back to 5000.
            mScanPeriodMs = Integer.parseInt(sharedPref.getString("pref_key_zonesafe_bluetooth_search_time",
                    String.valueOf(5000)));
        } catch (NumberFormatException e) {
            mScanPeriodMs = 5000;
        }

        // The cancel is scheduled before discovery starts, so every scan started here has a time
        // limit.
        mHandler.postDelayed(mRunnable, mScanPeriodMs);

        mBluetoothAdapter.startDiscovery();
    }

    /**
     * Cancels only a discovery that is running, and leaves any pending timeout callback in place.
     */
    private void stopBluetoothScan() {
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Opens ConnectedActivity for the tapped row with its name, address, LE flag and
     * BluetoothDevice; the timeout is removed and discovery is cancelled first, and a null device
     * from getDevice does nothing.
     */
    @Override
    public void onItemClick(int pos) {
        if (mBluetoothAdapter.isEnabled()) {
            ZoneSafeBluetoothDevice device = mBluetoothDeviceListAdapter.getDevice(pos);
            if (device != null) {
                final Intent intent = new Intent(this, ConnectedActivity.class);
                intent.putExtra("DEVICE_NAME", device.getDeviceName());
                intent.putExtra("DEVICE_ADDRESS", device.getDeviceAddress());
                intent.putExtra("DEVICE_IS_LOW_ENERGY", device.getIsLowEnergy());
                intent.putExtra("BT_DEVICE", device.getBluetoothDevice());
                if (mHandler != null && mRunnable != null) {
                    mHandler.removeCallbacks(mRunnable);
                }

                stopBluetoothScan();
                startActivity(intent);
            }
        } else {
            Toast.makeText(this, mResources.getString(R.string.bt_not_enabled), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs UploadHelper.doUpload on a background thread; onPreExecute and onPostExecute run on the
     * UI thread, setting and clearing mUploading and rebuilding the menu around the upload.
     */
    private class UploadTask extends AsyncTask<Void, Void, String> {
        private Activity mActivity;
        private Account mAccount;
        private File mFile;
        private int mSerial;

        public UploadTask(Activity activity, Account account, File file, int serial) {
            mActivity = activity;
            mAccount = account;
            mFile = file;
            mSerial = serial;
        }

        @Override
        protected void onPreExecute() {
            // Display a progress spinner here
            mUploading = true;
            invalidateOptionsMenu();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            // A null result means failure; any exception from doUpload is logged and turned into
            // null.
            String response = "";
            try {
                response = UploadHelper.doUpload(mActivity, mAccount, mFile, mSerial);

            } catch (Exception ex) {
                ex.printStackTrace();
                response = null;
            }
            return response;

        }

        @Override
        protected void onPostExecute(String result) {
            // Any non-null response, even an empty one, is reported as uploaded.
            Toast.makeText(getApplicationContext(), mResources.getString(result != null ? R.string.events_uploaded : R.string.failed_to_upload_file), Toast.LENGTH_LONG).show();
            // Remove progress spinner
            mUploading = false;
            invalidateOptionsMenu();
        }
    }
}
