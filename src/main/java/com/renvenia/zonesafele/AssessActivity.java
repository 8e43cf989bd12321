/*
 * Shows the recorded events for either the controller or one wakeup device in swipeable tabs. A
 * right-hand drawer holds per-event-type filters, and a menu action shares the events as an XML
 * file. The address in the intent selects the tab set, the title and the starting filters. The
 * events fetched once in onCreate answer every count, date and list query that tab fragments make
 * through FilterManager. Changing a filter updates mFilters and broadcasts ACTION_FILTER_CHANGED
 * so that listening fragments can refresh.
 */
package com.renvenia.zonesafele;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AssessActivity extends ActionBarActivity implements ToolbarScroller, FilterManager, ViewPager.OnPageChangeListener {
    private ZoneSafeApplication mZoneSafeApplication;
    private Resources mResources;
    /**
     * Address of the device whose events are shown. ZoneSafeDevice.MASTER means the controller;
     * any other char is a wakeup.
     */
    private char mWakeupAddress;

    private Toolbar mToolbar;
    private SlidingTabLayout mSlidingTabLayout;
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;
    private SlidingTabsPagerAdapter mSlidingTabsPagerAdapter;

    // Events filter drawer
    private FilterDrawerAdapter mFilterDrawerAdapter;
    /**
     * Event type names indexed by event id. Their count sets how many filters exist.
     */
    private String[] mEventIdNames;
    private RecyclerView mFilterDrawerRecycleView;
    private DrawerLayout mFilterDrawerLayout;

    // Collect the event to start with
    private ArrayList<ZoneSafeEvent> mEvents;

    public static final String EXTRA_EVENT_ID = "com.renvenia.zonesafele.EXTRA_EVENT_ID";
    public static final String EXTRA_TO = "com.renvenia.zonesafele.EXTRA_TO";
    public static final String EXTRA_NUM_WAKEUPS = "com.renvenia.zonesafele.EXTRA_NUM_WAKEUPS";
    public static final String EXTRA_ENABLED = "com.renvenia.zonesafele.EXTRA_ENABLED";
    public static final String ACTION_FILTER_CHANGED="com.renvenia.zonesafele.ACTION_FILTER_CHANGED";


    private static final String TAG = AssessActivity.class.getSimpleName();
    /**
     * One flag per event id, keyed 0 to n-1 in insertion order, so each key equals its index.
     */
    private SparseBooleanArray mFilters;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assess);

        mResources = getResources();

        // Find what wakeup address was clicked on to get the assessments
        Intent intent = getIntent();
        // If the extra is missing, the activity shows the controller.
        mWakeupAddress = intent.getCharExtra(EXTRA_TO, ZoneSafeDevice.MASTER);
        // Only whether this is above zero is used, as the flag passed to getZoneSafeEvents below.
        int numOfWakeups = intent.getIntExtra(EXTRA_NUM_WAKEUPS, 0);

        // Get the tool bar
        mToolbar = (Toolbar)findViewById(R.id.assess_tool_bar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        String [] tabsNames;
        String [] tabsFragments;
        // The controller and the wakeups use different title and fragment arrays. Titles and
        // fragments are paired by position, so the two arrays in each pair must have the same
        // length.
        if(mWakeupAddress == ZoneSafeDevice.MASTER) {
            tabsNames = mResources.getStringArray(R.array.assess_tab_titles_controller);
            tabsFragments = mResources.getStringArray(R.array.assess_tab_fragments_controller);
        } else {
            tabsNames = mResources.getStringArray(R.array.assess_tab_titles_wakeup);
            tabsFragments = mResources.getStringArray(R.array.assess_tab_fragments_wakeup);
        }
        // Build the sliding tab
        mSlidingTabsPagerAdapter = new SlidingTabsPagerAdapter(getSupportFragmentManager(), this, tabsNames, tabsFragments);
        // The pager holds the tab pages and the SlidingTabLayout draws the tab strip for it.
        // Setting this activity as page listener lets onPageSelected reset the toolbar on every
        // tab switch.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSlidingTabsPagerAdapter);
        mSlidingTabLayout = (SlidingTabLayout)findViewById(R.id.tabs);
        // Set the distribution mode for the tabs
        mSlidingTabLayout.setDistributeEvenly(true);
        // Set custom tab indicator line color
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return mResources.getColor(R.color.tabsIndicatorColor);
            }
        });
        // Set listeners
        mSlidingTabLayout.setOnPageChangeListener(this);
        mSlidingTabLayout.setViewPager(mViewPager);
        // Hold in memory the fragments
        mViewPager.setOffscreenPageLimit(tabsNames.length);

        // mEvents must be loaded before the filter loop below, because the controller branch
        // counts events through getEventCount, which iterates mEvents. The cast assumes the
        // application returns an ArrayList.
        mZoneSafeApplication = (ZoneSafeApplication) getApplication();
        // Filter events based on who was selected.
        mEvents = (ArrayList<ZoneSafeEvent>) mZoneSafeApplication.getZoneSafeEvents(mWakeupAddress, (numOfWakeups>0));
        if(mWakeupAddress == ZoneSafeDevice.MASTER) {
            setTitle(mResources.getString(R.string.title_assess_controller));
        } else {
            // A wakeup's title is the wakeup title string with the address char appended.
            setTitle(mResources.getString(R.string.title_assess_wakeup) + mWakeupAddress);
        }

        mEventIdNames = mResources.getStringArray(R.array.event_id_names);
        mFilters = new SparseBooleanArray(mEventIdNames.length);

        // Controller: enable the event types that have events; wakeup: enable only event type 11
        for (int i = 0; i < mEventIdNames.length; i++) {
            // For the controller, an event type with 3 events starts checked and one with 0 events
            // starts unchecked.
            if(mWakeupAddress == ZoneSafeDevice.MASTER) {
                mFilters.append(i, getEventCount(i) > 0);
            } else {
                mFilters.append(i, (i == ZoneSafeEvent.WAKEUP_ERROR));
            }
        }

        // Right drawer - select what events to show
        mFilterDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mFilterDrawerRecycleView = (RecyclerView) findViewById(R.id.RightDrawerRecyclerView);
        mFilterDrawerRecycleView.setHasFixedSize(true);
        mFilterDrawerRecycleView.setLayoutManager(new LinearLayoutManager(this));

        mFilterDrawerAdapter = new FilterDrawerAdapter(this, mEventIdNames);
        mFilterDrawerRecycleView.setAdapter(mFilterDrawerAdapter);
    }

    public char getWakeupAddress() {
        return mWakeupAddress;
    }

    @Override
    public boolean getFilterState(int id) {
        // valueAt takes an index, not a key. It still finds the right flag because keys were
        // appended as 0..n-1 in order, and updateFilterState replaces values in place when it is
        // given an id that is already present.
        return mFilters.valueAt(id);
    }

    @Override
    public void updateFilterState(int id, boolean checked) {
        mFilters.put(id, checked);
        // The broadcast carries the id and its new state. AssessEventListFragment listens for this
        // action while resumed and reapplies its filters.
        Intent intent = new Intent(ACTION_FILTER_CHANGED);
        intent.putExtra(EXTRA_EVENT_ID, id);
        intent.putExtra(EXTRA_ENABLED, checked);
        sendBroadcast(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_assess, menu);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // When the user grants storage access, startUpload runs again and now passes its
            // permission check. A denial, or the empty arrays of a cancelled request, leads to no
            // further action.
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startUpload();

                }
                break;
            }
            default:
                break;
        }
        Log.d(TAG, "Other permission request code " + requestCode);
    }

    /**
     * Works in two steps. Without write permission it only asks for it and returns, and the work
     * resumes from onRequestPermissionsResult. With permission, the application writes the events
     * XML file, and that file is offered to other apps through ACTION_SEND.
     */
    private void startUpload() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

            // The callback method gets the result of the request.
        } else {
            if(mZoneSafeApplication.createEventsXMLFile()) {
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/xml");
                shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(mZoneSafeApplication.getCurrentXMLFile()));
                startActivity(shareIntent);
            } else {
                // If the XML file could not be created, nothing is shared and only this toast is
                // shown.
                Toast.makeText(this,
                        mResources.getString(R.string.failed_create_xml_file), Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Request code that onRequestPermissionsResult matches to resume the upload.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_share_events:
                startUpload();
                break;
            case R.id.menu_filter_events:
                // The filter menu item toggles the right drawer: it closes the drawer if it is
                // open and opens it otherwise.
                if(mFilterDrawerLayout.isDrawerOpen(mFilterDrawerRecycleView)) {
                    mFilterDrawerLayout.closeDrawer(mFilterDrawerRecycleView);
                } else {
                    mFilterDrawerLayout.openDrawer(mFilterDrawerRecycleView);
                }
                break;
            default:
                // Items not handled here go to the superclass, and its result is returned.
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Nothing to do
    }

    @Override
    public void onPageSelected(int position) {
        // Reset the toolbar position when the page is switched
        translateY(0);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void translateY(int amount) {
        mSlidingTabLayout.setTranslationY(amount);
        mToolbar.setTranslationY(amount);
    }

    /**
     * Get the list of filtered events.
     */
    public ArrayList<ZoneSafeEvent> getEvents() {
        return mEvents;
    }

    @Override
    public int getEventCount(int eventId) {
        // Linear scan over mEvents, so the cost grows with the number of events loaded for this
        // device.
        int totalOfEventId = 0;
        for(ZoneSafeEvent evt: mEvents) {
            if(evt.getEventId() == eventId) {
                totalOfEventId ++;
            }
        }
        return totalOfEventId;
    }

    @Override
    public Date getEarliestEvent(int eventId) {
        // Starts at the current time and moves back only for a matching earlier event. With no
        // match, or only future matches, it returns now. For example, matches at 09:00 and 08:00
        // yesterday give 08:00 yesterday.
        Date periodStart = Calendar.getInstance().getTime();
        for(ZoneSafeEvent evt: mEvents) {
            if(evt.getEventId() == eventId && evt.getEventDateTime().before(periodStart)) {
                periodStart = evt.getEventDateTime();
            }
        }
        return periodStart;
    }

    @Override
    public Date getLatestEvent(int eventId) {
        // Mirror of getEarliestEvent. It starts at now and moves forward only for a later matching
        // event, so the result is never earlier than the time of the call, and past-only matches
        // give now.
        Date periodEnd = new Date(); // now
        for(ZoneSafeEvent evt: mEvents) {
            if(evt.getEventId() == eventId && evt.getEventDateTime().after(periodEnd)) {
                periodEnd = evt.getEventDateTime();
            }
        }
        return periodEnd;
    }

    @Override
    public int getEventCount(int eventId, Date startPeriod, Date endPeriod) {
        int totalOfEventId = 0;
        for(ZoneSafeEvent evt: mEvents) {
            // The start is inclusive and the end exclusive. For 10:00 to 11:00, an event at
            // exactly 10:00 is counted and one at 11:00 is not.
            if(evt.getEventId() == eventId && evt.getEventDateTime().getTime() >= startPeriod.getTime()
                    && evt.getEventDateTime().before(endPeriod) ) {
                totalOfEventId ++;
            }
        }
        return totalOfEventId;
    }

    @Override
    public ArrayList<ZoneSafeEvent> getEvents(int eventId) {
        // Builds a new list in mEvents order, so adding to or removing from the result leaves
        // mEvents unchanged.
        ArrayList<ZoneSafeEvent> events = new ArrayList<>();
        for(ZoneSafeEvent evt: mEvents) {
            if(evt.getEventId() == eventId) {
                events.add(evt);
            }
        }
        return events;
    }
}
