package com.renvenia.zonesafele;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

/**
 * Fragment to display a list of ZoneSafe events.
 * Uses a RecycleView to scroll though the list and a DrawerLayout to display a
 * drawer for entering filter criteria.
 */
public class MonitorEventsFragment extends Fragment implements FilterManager {
    /**
     * Broadcast action name for filter changes. The filter callbacks in this class act directly
     * and do not send it.
     */
    public static final String ACTION_FILTER_CHANGED = "com.renvenia.zonesafele.ACTION_FILTER_CHANGED";

    private static final String TAG = MonitorEventsFragment.class.getSimpleName();

    private ZoneSafeApplication mZoneSafeApplication;
    private DrawerLayout mFilterDrawerLayout;
    private RecyclerView mFilterDrawerRecycleView;
    private FilterDrawerAdapter mFilterDrawerAdapter;
    private RecyclerView mRecyclerView;
    private ZoneSafeEventListLiveAdapter mZoneSafeEventListLiveAdapter;
    private TextView mEmptyView;
    private Resources mResources;
    private String[] mEventIdNames;
    /**
     * One entry per event id name, keyed 0..n-1 in ascending order; true means events of that id
     * are shown.
     */
    private SparseBooleanArray mFilters;
    private boolean mEnableMonitoring = true;
    /**
     * The two waiting flags gate the receiver. A response is acted on only while its flag is set,
     * so unrequested or repeated broadcasts are dropped.
     */
    private boolean mWaitingForEventCountResponse = false;
    private boolean mWaitingForEventDataResponse = false;
    // asks again a second later, without holding up the main thread
    private final Handler mHandler = new Handler();
    private final Runnable mRestartDownload = new Runnable() {
        @Override
        public void run() {
            startEventDownload();
        }
    };
    /**
     * Event count reported by the unit for the current download.
     */
    private int mNumberOfEventsAvailable = 0;
    /**
     * Index of the next event to request. It advances by the block size of each data response, not
     * by one.
     */
    private int mCurrentEvent = 0;
    private final long INTERVAL = 1000;


    /**
     * Required parameterless constructor
     */
    public MonitorEventsFragment() { }

    /* ---------------------------------------------------------
     * ----------- Fragment overrides ----------------------------------------------------------
     * --------------------------------------------------------- */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The host activity's application must be a ZoneSafeApplication, or this cast throws
        // ClassCastException.
        mZoneSafeApplication = (ZoneSafeApplication)getActivity().getApplication();
        mResources = getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_monitor_events, container, false);
        mRecyclerView = (RecyclerView)view.findViewById(R.id.events_recycler_view);
        mEmptyView = (TextView)view.findViewById(R.id.empty_list_item);

        // The length of this array fixes the number of filters and drawer rows.
        mEventIdNames = mResources.getStringArray(R.array.event_id_names);
        mFilters = new SparseBooleanArray(mEventIdNames.length);
        // Keys are appended in ascending order so that key and position stay equal, which
        // getFilterState relies on. A filter starts enabled only if the application already holds
        // at least one event of that id.
        for (int i = 0; i < mEventIdNames.length; i++) {
            mFilters.append(i, (mZoneSafeApplication.getNumberOfZoneSafeEvents(i) > 0));
        }

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        mRecyclerView.setItemAnimator(new CustomItemAnimator(1000));
        // The adapter is given this fragment, which implements FilterManager, so it can read
        // filter state and counts.
        mZoneSafeEventListLiveAdapter = new ZoneSafeEventListLiveAdapter(getActivity(), this);

        mRecyclerView.setAdapter(mZoneSafeEventListLiveAdapter);

        // switch the empty text view and the main view based on the number of items to display
        showHideEmptyView();

        /* --------------------------------------------------------------------------
         * build the filter recycle view drawer
         * -------------------------------------------------------------------------- */
        mFilterDrawerLayout = (DrawerLayout)view.findViewById(R.id.drawer_layout);
        mFilterDrawerRecycleView = (RecyclerView)view.findViewById(R.id.RightDrawerRecyclerView);
        mFilterDrawerRecycleView.setHasFixedSize(true);
        mFilterDrawerRecycleView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The drawer gets the same names array, so drawer row i matches filter index i.
        mFilterDrawerAdapter = new FilterDrawerAdapter(this, mEventIdNames);
        mFilterDrawerRecycleView.setAdapter(mFilterDrawerAdapter);

        return view;
    }

    /**
     * Exactly one of the list and the empty text is visible. This runs at creation and after every
     * filter change.
     */
    private void showHideEmptyView() {
            // switch recycle view with textview depending on list size
            if (mZoneSafeEventListLiveAdapter.getItemCount() == 0) {
                mRecyclerView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
            } else {
                mRecyclerView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
            }
    }

    @Override
    public void onResume() {
        super.onResume();
        // register for notofications
        getActivity().registerReceiver(mZoneSafeReceiver, makeIntentFilters());
        // start the download cycle
        startEventDownload();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(mZoneSafeReceiver);
        // onResume starts the download cycle again
        mHandler.removeCallbacks(mRestartDownload);
    }

    /**
     * These action strings must match the case labels in mZoneSafeReceiver, or the responses are
     * never delivered.
     */
    public static IntentFilter makeIntentFilters() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renvenia.zonesafele.ACTION_ZONESAFE_EVENT_COUNT_RESPONSE");
        intentFilter.addAction("com.renvenia.zonesafele.ACTION_ZONESAFE_EVENT_DATA_RESPONSE");
        return intentFilter;
    }

    /* ---------------------------------------------------------
     * initialize the download process to get the list of events from the ZoneSafe
     * base unit. The number of events is first requested. The download is triggered
     * in the data response to the event count.
     * --------------------------------------------------------- */
    private void startEventDownload() {
        // Every restart of the cycle passes through here, so clearing mEnableMonitoring stops
        // further requests.
        if (mEnableMonitoring) {
            // wait for the event count response
            mWaitingForEventCountResponse = true;
            // get the number of events available on the ZoneSafe unit
            mZoneSafeApplication.requestNumberOfEvents();
        }
    }

    /**
     * Broadcast receiver handles 2 actions:
     * 1) the number of events available on the ZoneSafe unit
     * 2) data from a ZoneSafe event download
     */
    private final BroadcastReceiver mZoneSafeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            switch (action) {
                /*
                 * This notification is sent when the host requests the number of events
                 * available to be downloaded.
                 */
                case "com.renvenia.zonesafele.ACTION_ZONESAFE_EVENT_COUNT_RESPONSE":
                    // Count responses are ignored unless this fragment asked for one.
                    if (mWaitingForEventCountResponse) {
                        mWaitingForEventCountResponse = false;
                        // A missing extra gives -1, which takes the no-events branch unless the
                        // parameter number is 0.
                        final int eventCount = intent.getIntExtra("com.renvenia.zonesafele.EXTRA_PARAMETER_VALUE", -1);
                        final int paramNumber = intent.getIntExtra("com.renvenia.zonesafele.EXTRA_PARAMETER_NUMBER", -1);
                        // A parameter number of 0 is treated as a response to retry: wait one
                        // second, then ask for the count again.
                        if (paramNumber == 0) {
                            // wait a sec, then restart the process
                            mHandler.postDelayed(mRestartDownload, INTERVAL);
                        } else if (eventCount > 0) {
                            // A new download always starts from index 0.
                            mNumberOfEventsAvailable = eventCount;
                            mCurrentEvent = 0;
                            // Set before the request so that the first data response is accepted.
                            mWaitingForEventDataResponse = true;
                            // tell the ZoneSafe unit to send the first event
                            mZoneSafeApplication.requestEvent(mCurrentEvent);
                        } else {
                            // there are no events available. The event data response never comes in.
                            // wait a sec, then restart the process
                            mHandler.postDelayed(mRestartDownload, INTERVAL);
                        }
                    }
                    break;
                /*
                 * A block of events has been received. Advance past the received events and
                 * request the next one until all available events have been downloaded.
                 */
                case "com.renvenia.zonesafele.ACTION_ZONESAFE_EVENT_DATA_RESPONSE":
                    // Data responses outside a download are ignored.
                    if (mWaitingForEventDataResponse) {
                        // A missing extra or a block of zero leaves the index unchanged and sends
                        // no new request.
                        final int eventCount = intent.getIntExtra("com.renvenia.zonesafele.EXTRA_EVENT_COUNT", 0);
                        if (eventCount > 0) {
                            // Example: with 10 available and blocks of 4, requests go to 0, 4 and
                            // 8. After the third block the index is 12, which ends the download.
                            mCurrentEvent += eventCount;
                            mZoneSafeEventListLiveAdapter.applyFilters();
                            showHideEmptyView();
                            // Uses >= because the last block can carry the index past the
                            // available count.
                            if (mCurrentEvent >= mNumberOfEventsAvailable) {
                                // done with this download, clear the ZoneSafe unit and start over
                                mWaitingForEventDataResponse = false;
                                // No count request is sent here. Setting this flag lets the next
                                // count response start a new download.
                                mWaitingForEventCountResponse = true;
                                mZoneSafeApplication.requestClearEvents();
                            } else {
                                // get the next event
                                mZoneSafeApplication.requestEvent(mCurrentEvent);
                            }
                        }
                    }
                    break;
            }
        }
    };

    /* --------------------------------------------------------------------------
     * add the options menu
     * -------------------------------------------------------------------------- */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_monitor_events, menu);
    }

    /* --------------------------------------------------------------------------
     * handle menu selections
     * -------------------------------------------------------------------------- */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.menu_filter_events:
                // The same menu item opens the drawer when it is closed and closes it when it is
                // open.
                if (mFilterDrawerLayout.isDrawerOpen(mFilterDrawerRecycleView)) {
                    mFilterDrawerLayout.closeDrawer(mFilterDrawerRecycleView);
                }  else {
                    mFilterDrawerLayout.openDrawer(mFilterDrawerRecycleView);
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /* ---------------------------------------------------------
     * ----------- FilterManager Interface ----------------------------------------------------------
     * --------------------------------------------------------- */
    /**
     * Update the filter state when a user selects a filter item.
     * @param index The index of the filter that was changed
     * @param state The new state of that filter. true = enabled
     */
    @Override
    public void updateFilterState(int index, boolean state) {
        // put replaces any existing entry, so there is one state per index.
        mFilters.put(index, state);
        // The adapter refilters first, so the empty-view check sees the filtered count.
        mZoneSafeEventListLiveAdapter.applyFilters();
        // use the filter state to show/hide the EmptyView textview and the RecyclerView
        showHideEmptyView();
    }

    @Override
    public boolean getFilterState(int index) {
        // valueAt takes a position, not a key. This matches the index only because keys are
        // contiguous from 0.
        return mFilters.valueAt(index);
    }

    @Override
    public int getEventCount(int eventId) {
        return mZoneSafeApplication.getNumberOfZoneSafeEvents(eventId);
    }

    @Override
    public int getEventCount(int eventId, Date startPeriod, Date endPeriod) {
        return 0;
    }

    @Override
    public ArrayList<ZoneSafeEvent> getEvents(int eventId) {
        return null;
    }

    @Override
    public Date getEarliestEvent(int eventId) {
        return null;
    }

    @Override
    public Date getLatestEvent(int eventId) {
        return null;
    }
}
