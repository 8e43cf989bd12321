/*
 * Hosts the configuration screen: a ViewPager of preference fragments under sliding tabs, and a
 * progress bar driven by a request counter that the fragments change through
 * OnProgressChangedListener. Choosing the share item clears a map and asks the application to read
 * parameter 0. Each parameter response broadcast then stores its value and requests the next
 * number, until an error response ends the run. The collected map is written as an XML file on
 * external storage and offered to other apps through an ACTION_SEND intent. The mGettingParameters
 * flag ties these steps together: the receiver acts only while it is true, and the share item
 * shows a spinner during that time.
 */
package com.renvenia.zonesafele;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public class ConfigureActivity extends ActionBarActivity implements OnProgressChangedListener {
    private static final String TAG = ConfigureActivity.class.getSimpleName();

    private Resources mResources;
    /**
     * Maps parameter number to value and is filled during a share run. LinkedHashMap keeps the
     * order in which numbers were first stored, and that becomes the order of the Parameter
     * elements in the XML. A repeated number overwrites its value but keeps its first position.
     */
    private LinkedHashMap<Integer, Integer> mParameters;

    private SlidingTabsPreferencePagerAdapter mSlidingTabsPreferencePagerAdapter;

    private ViewPager mViewPager;

    private SlidingTabLayout mSlidingTabLayout;

    private ProgressBar mProgressBar;

    /**
     * True from the share action until an error response ends the read. While true, the receiver
     * handles broadcasts, onResume restarts the read and the share item shows a spinner.
     */
    private boolean mGettingParameters = false;
    /**
     * Number of requests the fragments are still waiting on; the progress bar shows only while it
     * is above zero.
     */
    private int mOutstandingRequests = 0;

    /**
     * Set only after a successful write, and then passed as the stream of the share intent.
     */
    private File mConfigXMLFile;

    private ZoneSafeApplication mZoneSafeApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure);
        mResources = getResources();

        Toolbar toolbar = (Toolbar) findViewById(R.id.configure_tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // make the back button in actionbar perform the same action as the back button on the device
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                                               public void onClick(View v) {
                                                   onBackPressed();
                                               }
                                           }
        );

        String[] titles = mResources.getStringArray(R.array.configure_tab_controller_titles);
        String[] classes = mResources.getStringArray(R.array.configure_tab_controller_fragments);
        mSlidingTabsPreferencePagerAdapter = new SlidingTabsPreferencePagerAdapter(getFragmentManager(), this, titles, classes);

        // Get the ViewPager and set its adapter
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSlidingTabsPreferencePagerAdapter);

        // Setup the sliding tab layout
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
		    	return mResources.getColor(R.color.tabsIndicatorColor);
            }

		});
        mSlidingTabLayout.setViewPager(mViewPager);

        // stop the view pager from recreating invisible fragments
        mViewPager.setOffscreenPageLimit(titles.length);

        // Find the progress bar, in case it will become active
        mProgressBar = (ProgressBar)findViewById(R.id.progressBar1);

        // get the application
        mZoneSafeApplication = (ZoneSafeApplication) getApplication();
    }

    // called by the fragments displaying data to increment the outstanding requests flag
    @Override
    public synchronized void incrementOutstandingRequests() {
        // Synchronized with the other counter methods, so calls from different threads are applied
        // one at a time; each change re-runs toggleProgress.
        mOutstandingRequests++;
        toggleProgress();
    }

    @Override
    public synchronized void incrementOutstandingRequests(int value) {
        // Used by fragments that send several reads at once; for example, the alarm fragment adds
        // 3 before its three reads, and each handled response takes one back.
        mOutstandingRequests += value;
        toggleProgress();
    }

    // called by the fragments displaying data to decrement the outstanding requests flag
    @Override
    public synchronized void decrementOutstandingRequests() {
        // The counter is not clamped; whenever it is zero or below, toggleProgress hides the bar.
        mOutstandingRequests--;
        toggleProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so responses broadcast while paused are
        // never seen here: a read of the parameters that was under way starts again.
        registerReceiver(mZoneSafeReceiver, makeIntentFilters());
        if (mGettingParameters) {
            // A fresh map drops values gathered before the pause, so the restarted run does not
            // mix old and new readings.
            mParameters = new LinkedHashMap<Integer, Integer>();
            mZoneSafeApplication.requestReadParameter(0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(mZoneSafeReceiver);
    }

    // writes the collected parameters to an XML file on external storage
    private boolean createConfigXmlFile()
    {
        // get the file name
        SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.date_format_config_file));
        // The date pattern comes from a string resource. For example, serial 1234 and a formatted
        // date D give the name 1234_D_Config.xml.
        String currentDateandTime = sdf.format(new Date());

        String fileName = mZoneSafeApplication.getControllerSerialNumber() + "_" + currentDateandTime + "_" + "Config.xml";
        String folderName = getResources().getString (R.string.zonesafe);
        File folder = new File (Environment.getExternalStorageDirectory() + File.separator + folderName + File.separator);
        // Creates the folder and any missing parents under the external storage root; an existing
        // folder is left as it is.
        folder.mkdirs();
        File xmlFile = new File(folder, fileName);
        // A file with the same name is reused, and opening the FileOutputStream below truncates
        // it, so its old contents are replaced.
        if(!xmlFile.exists()) {
            try {
                xmlFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        // Write the XML file
        FileOutputStream fileOutputStream;
        try {
            fileOutputStream = new FileOutputStream(xmlFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        XmlSerializer serializer = Xml.newSerializer();
        try {
            serializer.setOutput(fileOutputStream, "UTF-8");
            // The indent-output feature makes the serializer put each element on its own indented
            // line.
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            // Writes Zonesafe as the root. Inside it goes a Config block, whose Id and Name
            // elements both carry the controller serial, followed by a Parameters block.
            serializer.startTag(null, "Zonesafe");
            serializer.startTag(null, "Config");
            serializer.startTag(null, "Id");
            serializer.attribute(null, "ID", String.valueOf(mZoneSafeApplication.getControllerSerialNumber()));
            serializer.endTag(null, "Id");
            serializer.startTag(null, "Name");
            serializer.attribute(null, "Name", String.valueOf(mZoneSafeApplication.getControllerSerialNumber()));
            serializer.endTag(null, "Name");
            serializer.endTag(null, "Config");
            serializer.startTag(null, "Parameters");

            // iterate over the map
            for (Map.Entry<Integer, Integer> entry : mParameters.entrySet()) {
                serializer.startTag(null, "Parameter");
                serializer.attribute(null, "Id", String.valueOf(entry.getKey()));
                serializer.attribute(null, "Data", String.valueOf(entry.getValue()));
                serializer.attribute(null, "Info", "");
                serializer.endTag(null, "Parameter");
            }
            serializer.endTag(null, "Parameters");
            serializer.endTag(null, "Zonesafe");
            // endDocument closes any tags still open, and the flush comes before the close, so
            // buffered output reaches the file.
            serializer.endDocument();
            serializer.flush();
            fileOutputStream.close();
        } catch (Exception e)
        {
            // Any failure while writing closes the stream quietly and reports false;
            // mConfigXMLFile then keeps its previous value.
            e.printStackTrace();
            try {
                fileOutputStream.close();
            } catch (IOException ignored) {
            }
            return false;
        }
        // save the file
        mConfigXMLFile = xmlFile;

        return true;
    }


    /**
     * Lists the four broadcast actions the activity listens for; each one has a branch in
     * mZoneSafeReceiver.
     */
    public IntentFilter makeIntentFilters() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renvenia.zonesafele.ACTION_ZONESAFE_OTHER_RESPONSE");
        intentFilter.addAction("com.renvenia.zonesafele.ACTION_ZONESAFE_ERROR_RESPONSE");
        intentFilter.addAction("com.renvenia.zonesafele.ACTION_ZONESAFE_PARAMETER_RESPONSE");
        intentFilter.addAction("com.renvenia.zonesafele.ACTION_DEVICE_SERIAL_NUMBER");

        return intentFilter;
    }
    // Handles various broadcast events.
    private final BroadcastReceiver mZoneSafeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // Each branch does nothing unless a share run is under way, so broadcasts outside a
            // run are ignored.
            switch(action)
            {
                case "com.renvenia.zonesafele.ACTION_ZONESAFE_PARAMETER_RESPONSE":
                {
                    if (!mGettingParameters)
                    {
                        break;
                    }
                    // read the parameter value
                    int mParameterNumber = intent.getIntExtra("com.renvenia.zonesafele.EXTRA_PARAMETER_NUMBER", -1);
                    int mParameterData = intent.getIntExtra("com.renvenia.zonesafele.EXTRA_PARAMETER_VALUE", -1);
                    Log.d(TAG, "Received Parameter " + mParameterNumber + " " + mParameterData);

                    // A missing number or value extra is stored as -1, the default passed to
                    // getIntExtra.
                    mParameters.put(mParameterNumber, mParameterData);

                    // request the next parameter; reading stops with an error response
                    mParameterNumber++;
                    // The run moves forward one number per response; for example, a response for
                    // parameter 5 stores its value and asks for 6.
                    mZoneSafeApplication.requestReadParameter(mParameterNumber);
                    break;
                }
                case "com.renvenia.zonesafele.ACTION_ZONESAFE_OTHER_RESPONSE":
                {
                    if (mGettingParameters)
                    {
                        String mOther = intent.getStringExtra("com.renvenia.zonesafele.EXTRA_STRING");
                        Log.d(TAG, "Received Other Response " + mOther);
                    }
                    break;
                }
                case "com.renvenia.zonesafele.ACTION_DEVICE_SERIAL_NUMBER":
                {
                    if (mGettingParameters)
                    {
                        String serial_number = intent.getStringExtra("com.renvenia.zonesafele.EXTRA_STRING");
                        Log.d(TAG, "Received Serial Parameter " + ZoneSafeParameter.SERIAL_LO + " " + Integer.parseInt(serial_number));

                        // The serial arrives as a string and is stored under SERIAL_LO as an int.
                        // The run then carries on from DRIVER_ID_MODE rather than from the next
                        // number.
                        mParameters.put(ZoneSafeParameter.SERIAL_LO, Integer.parseInt(serial_number));
                        mZoneSafeApplication.requestReadParameter(ZoneSafeParameter.DRIVER_ID_MODE);
                    }
                    break;
                }

                case "com.renvenia.zonesafele.ACTION_ZONESAFE_ERROR_RESPONSE":
                   {
                       if (mGettingParameters)
                       {
                           // read the error response
                           String mError = intent.getStringExtra("com.renvenia.zonesafele.EXTRA_STRING");
                           Log.d(TAG, "Received Error Response " + mError);
                           // The flag is cleared before the file is written, so later parameter
                           // responses are ignored. invalidateOptionsMenu then rebuilds the menu
                           // without the spinner.
                           mGettingParameters = false;
                           invalidateOptionsMenu();
                           if (createConfigXmlFile()) {
                               // Shares the file through a file Uri with type text/xml, so the
                               // user can pick an app that handles ACTION_SEND for that type.
                               Intent sendIntent = new Intent(Intent.ACTION_SEND);
                               sendIntent.setType("text/xml");
                               sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mConfigXMLFile));
                               startActivity(sendIntent);
                           } else {
                               // Notify user that the xml file failed to be created
                               Toast.makeText(ConfigureActivity.this, mResources.getString(R.string.failed_create_xml_file), Toast.LENGTH_SHORT).show();
                           }
                       }
                       break;
                   }
                default:
                {
                    if (mGettingParameters)
                    {
                        // Unknown actions are only logged, and only during a run.
                        Log.d(TAG, "ConfigureActivity received: " + action);
                    }
                    break;
                }
            }
        }
    };


    /*
     * Shows the progress bar while mOutstandingRequests is >0
     */
    private void toggleProgress() {
        if (mOutstandingRequests > 0) {
            // Make sure the progress bar is visible
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            // Hide the progress bar when idle
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_configure, menu);

        // Hook up the progress bar animation
        MenuItem shareMenu = menu.findItem(R.id.menu_share_config);
        // Runs again after each invalidateOptionsMenu, so the share item shows an indeterminate
        // progress view just while mGettingParameters is true.
        if (mGettingParameters) {
            shareMenu.setActionView(R.layout.actionbar_indeterminate_progress);
        } else {
            shareMenu.setActionView(null);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_share_config:
            {
                // ignore if we are already busy
                if (mGettingParameters)
                {
                    // A second tap during a run is consumed without starting another read.
                    return true;
                }
                // create a new map
                mParameters = new LinkedHashMap<Integer, Integer>();

                // now start reading the parameters
                mZoneSafeApplication.requestReadParameter(0);

                // Set right after the first request is made; the receiver drops parameter
                // responses while this flag is false.
                mGettingParameters = true;
                invalidateOptionsMenu();     // change the action bar item
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public int getOutstandingRequests()
    {
        // Lets the fragments read the current count.
        return mOutstandingRequests;
    }

}
