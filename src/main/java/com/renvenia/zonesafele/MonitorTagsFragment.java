/*
 * Keeps a live list of RFID tag reads reported by the ZoneSafe unit, with the newest at the top.
 * While the fragment is resumed it turns on tag-read notifications and registers a receiver. Each
 * tag-read broadcast becomes a ZoneSafeTagRead stamped with the phone's current time and is handed
 * to ZoneSafeTagListAdapter, and then the list scrolls to the top. onPause turns notifications off
 * and unregisters the receiver, so reads sent while paused are not added. A menu item empties the
 * adapter and tells the RecyclerView how many rows went away.
 */
package com.renvenia.zonesafele;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

/**
 * Implements the RFID tag reading display. Uses a RecycleView to scroll though the
 * list.
 */
public class MonitorTagsFragment extends Fragment {
    private static final String TAG = MonitorTagsFragment.class.getSimpleName();
    private static final int ANIMATION_TIME_MS = 500;

    private RecyclerView mRecyclerView;
    private ZoneSafeTagListAdapter mZoneSafeTagListAdapter;
    private TextView mEmptyView;
    private ZoneSafeApplication mZoneSafeApplication;

    public MonitorTagsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mZoneSafeApplication = (ZoneSafeApplication) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_monitor_tags, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.tags_recycler_view);
        mEmptyView = (TextView) view.findViewById(R.id.empty_list_item);

        // Size is not fixed because each read and each clear changes the adapter's item count.
        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        mRecyclerView.setItemAnimator(new CustomItemAnimator(ANIMATION_TIME_MS));
        mZoneSafeTagListAdapter = new ZoneSafeTagListAdapter(getActivity());

        mRecyclerView.setAdapter(mZoneSafeTagListAdapter);

        // switch recycle view with textview depending on list size
        if (mZoneSafeTagListAdapter.getItemCount() == 0) {
            // This choice is made once, when the view is built; from then on the receiver makes
            // the list visible whenever a read arrives.
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Notifications from the unit and the receiver follow the resumed lifetime; onPause turns
        // both off.
        mZoneSafeApplication.setTagReadNotification(true);
        getActivity().registerReceiver(mZoneSafeReceiver, makeIntentFilters());
    }

    @Override
    public void onPause() {
        super.onPause();
        mZoneSafeApplication.setTagReadNotification(false);
        getActivity().unregisterReceiver(mZoneSafeReceiver);
    }

    private final BroadcastReceiver mZoneSafeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            switch (action) {
                case "com.renvenia.zonesafele.ACTION_ZONESAFE_TAG_READ":
                    // Missing extras fall back to battery 'H', RSSI 0 and family code 0, and the
                    // serial number is null when absent.
                    char battery = intent.getCharExtra("com.renvenia.zonesafele.EXTRA_BATTERY", 'H');
                    int rssi = intent.getIntExtra("com.renvenia.zonesafele.EXTRA_RSSI", 0);
                    int familyCode = intent.getIntExtra("com.renvenia.zonesafele.EXTRA_FAMILY_CODE", 0);
                    String serialNumber = intent.getStringExtra("com.renvenia.zonesafele.EXTRA_RFID");
                    // The timestamp is taken on the phone when the broadcast arrives, not read
                    // from the unit.
                    Date dt = Calendar.getInstance().getTime();
                    ZoneSafeTagRead tagRead = new ZoneSafeTagRead(serialNumber, rssi, battery, dt, familyCode);
                    mZoneSafeTagListAdapter.addTagRead(tagRead);
                    // The insertion is reported at position 0 and the view is scrolled there, so
                    // the newest read stays in sight at the top. The list is then shown, since at
                    // least one row now exists.
                    mZoneSafeTagListAdapter.notifyItemInserted(0);
                    mRecyclerView.scrollToPosition(0);
                    mRecyclerView.setVisibility( View.VISIBLE );
                    mEmptyView.setVisibility(View.GONE);
                    break;
                default:
                    Log.d(TAG, getResources().getString(R.string.received_action) + action);
                    break;
            }
        }
    };

    public static IntentFilter makeIntentFilters() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renvenia.zonesafele.ACTION_ZONESAFE_TAG_READ");
        return intentFilter;
    }

    /* --------------------------------------------------------------------------
     * add menu to this fragment
     * -------------------------------------------------------------------------- */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_monitor_tags, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.menu_clear_tags:
                // The count is taken before clear() so notifyItemRangeRemoved gets the number of
                // rows that were on screen; for example, 7 reads give a removal of positions 0 to
                // 6.
                final int count = mZoneSafeTagListAdapter.getItemCount();
                mZoneSafeTagListAdapter.clear();
                mZoneSafeTagListAdapter.notifyItemRangeRemoved(0, count);
                handled = true;
                break;
            default:
                // Other items go to the Fragment default, which reports them as not handled.
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
