/*
 * Lists the hosting AssessActivity's events in a RecyclerView, and shows a text view instead when
 * no items are left. The host provides the event list, the FilterManager passed to the adapter,
 * and the ToolbarScroller that list scrolling drives. When the activity broadcasts
 * ACTION_FILTER_CHANGED while this fragment is resumed, the adapter reapplies the filters and the
 * empty view is updated to match the new item count.
 */
package com.renvenia.zonesafele;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class AssessEventListFragment extends Fragment  {

    private static final String TAG = AssessEventListFragment.class.getSimpleName() ;
    private ZoneSafeApplication mZoneSafeApplication;
    /**
     * Set in onAttach, which runs before onCreateView, so the scroll listener below finds it set.
     */
    private ToolbarScroller mToolbarScroller;
    private RecyclerView mRecyclerView;
    private ZoneSafeEventListAdapter mZoneSafeEventListAdapter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment add its own items to the host's options menu.
        setHasOptionsMenu(true);
        mZoneSafeApplication = (ZoneSafeApplication)getActivity().getApplication();
    }

    private TextView mEmptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.fragment_assess_eventlist, container, false);

        // Get the recycler view and set it up
        mRecyclerView = (RecyclerView) v.findViewById(R.id.events_recycler_view);
        // Shown in place of the list when the adapter has no items. showHideEmptyView switches
        // between the two.
        mEmptyView = (TextView) v.findViewById(R.id.empty_list_item);
       // Improve performance when contents do not change the size of the RecyclerView. eg text length
        mRecyclerView.setHasFixedSize(true);
        // use a linear layout manager
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL,false));
        // add a divider drawn below items
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        mRecyclerView.setItemAnimator(new CustomItemAnimator(1000));
        mRecyclerView.setOnScrollListener(new RecyclerScrollListener(getActivity()) {
            @Override
            public void onMoved(int distance) {
                // The toolbar is translated by minus the distance the listener reports, so a
                // positive distance gives translateY a negative offset.
                mToolbarScroller.translateY(-distance);
            }
        });

        // Requires the host to be an AssessActivity that also implements FilterManager. The
        // adapter gets the same list object the activity holds in mEvents.
        ArrayList<ZoneSafeEvent> events = ((AssessActivity)getActivity()).getEvents();
        // specify an adapter
        mZoneSafeEventListAdapter = new ZoneSafeEventListAdapter(getActivity(), (FilterManager)getActivity(), events);
        mRecyclerView.setAdapter(mZoneSafeEventListAdapter);

        // Sets the starting visibility from the adapter's first item count.
        showHideEmptyView();

        return v;
    }

    private void showHideEmptyView() {
        // Zero items hides the list and shows the empty text; otherwise it does the reverse, so
        // exactly one of the two is visible.
        if(mZoneSafeEventListAdapter.getItemCount() == 0 ){
            mRecyclerView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // Checking here makes a wrong host fail at attach time, with a message built from the
            // activity and a string resource.
            mToolbarScroller = (ToolbarScroller) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + getResources().getString(R.string.error_cast_toolbarscroller));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_assess_eventlist, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only delegates. This fragment handles none of its menu items itself.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listens only for filter changes and only while resumed, so a change made while paused is
        // not applied until the next change arrives.
        getActivity().registerReceiver(mFilterReceiver, makeFilterIntentFilter());
    }


    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mFilterReceiver);

    }

    private final BroadcastReceiver mFilterReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case AssessActivity.ACTION_FILTER_CHANGED:
                    // applyFilters runs first so that getItemCount already reflects the new
                    // filters when showHideEmptyView reads it.
                    mZoneSafeEventListAdapter.applyFilters();
                    showHideEmptyView();
                    break;
            }

        }
    };

    private static IntentFilter makeFilterIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AssessActivity.ACTION_FILTER_CHANGED);
        return intentFilter;
    }
}
