/*
 * Counts how many events of each enabled tag-data event type carry each positive tag number, and
 * shows those counts as pie slices. The busiest tag is highlighted and named in the centre. The
 * host activity supplies a FilterManager through onAttach, which must run before populateChartData
 * reads filter states and events. onCreateView builds the chart once. After that, a receiver that
 * is registered only between onResume and onPause rebuilds the data whenever a filter-changed
 * broadcast arrives. Selecting a slice rewrites the centre text from the same label and entry
 * lists built during population.
 */
package com.renvenia.zonesafele;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvenia.zonesafele.util.ChartColors;
import com.renvenia.zonesafele.util.ChartValueFormatter;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;

import java.util.ArrayList;
import java.util.List;

/**
 * This UI fragment displays the detect counts of the reporting tags in a pie
 * chart, one slice per tag. Filtering changes are broadcast and this class
 * listens and updates its pie chart.
 */
public class AssessTagsFragment extends Fragment implements OnChartValueSelectedListener {

    final private static String TAG = AssessTagsFragment.class.getSimpleName();

    private FilterManager mFilterManager;
    private PieChart mChart;
    private PieData mPieData;
    /**
     * Maps tag number to detect count. SparseIntArray keeps its keys in ascending order, so slices
     * come out sorted by tag number.
     */
    private SparseIntArray mTagArray;
    /**
     * Kept in step with mLabels: the entry and label at position i describe the same tag, and each
     * entry's x-index is i.
     */
    private List<Entry> mEntryList;
    private ArrayList<String> mLabels;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_assess_tags, container, false);

        mChart = (PieChart) v.findViewById(R.id.chart);

        // Needs mChart assigned first, because populateChartData calls setData and highlightValue
        // on it.
        populateChartData();
        Legend legend = mChart.getLegend();
        legend.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);

        mChart.setRotationEnabled(false);
        mChart.setDescription(null);
        mChart.setDrawCenterText(true);
        mChart.setOnChartValueSelectedListener(this);
        mChart.animateXY(1000, 1000);

        return v;
    }

    private void populateChartData() {

        mLabels = new ArrayList<>();
        mEntryList = new ArrayList<>();
        // All three collections are recreated on every call, so a filter change replaces earlier
        // counts instead of adding to them.
        mTagArray = new SparseIntArray();
        // Event ids are taken as 0 to n-1, where n is the number of configured event names.
        int numZoneAlarmTypes = getResources().getStringArray(R.array.event_id_names).length;

        // Determine all valid tag detects for the active filter.
        for (int eventId = 0; eventId < numZoneAlarmTypes; eventId++) {
            if (mFilterManager.getFilterState(eventId) && ZoneSafeEvent.isTagDataEvent(eventId)) {

                ArrayList<ZoneSafeEvent> events = mFilterManager.getEvents(eventId);
                for (ZoneSafeEvent evt : events) {
                    int tag = evt.getEventData();
                    // Only tags above zero are counted. For example, events with data 3, 3, 5 and
                    // 0 give the counts {3: 2, 5: 1}.
                    if (tag > 0) {
                        int current = mTagArray.get(tag, 0);
                        current++;
                        mTagArray.put(tag, current);
                    }
                }
            }
        }

        // Finds the tag with the most detects.
        int highestValue = 0;
        // Stays -1 when no tag was counted, and in that case the centre text is not rewritten
        // below.
        int highestIndex = -1;
        Entry highestEntry = null;
        for (int i = 0; i < mTagArray.size(); i++) {
            int tagNumber = mTagArray.keyAt(i);
            int numberOfEvents = mTagArray.valueAt(i);
            Entry e = new Entry(numberOfEvents, i);
            mLabels.add(getResources().getString(R.string.chart_tag_label) + tagNumber);
            mEntryList.add(e);

            // Strict comparison means that on a tie the first key wins, which is the lowest tag
            // number. For example, {2: 4, 7: 4} highlights tag 2.
            if (numberOfEvents > highestValue) {
                highestValue = numberOfEvents;
                highestIndex = i;
                highestEntry = e;
            }
        }

        PieDataSet dataSet = new PieDataSet(mEntryList, getResources().getString(R.string.chart_tag_dataset));
        // Colours are applied to the slices in order from ALL_COLORS.
        dataSet.setColors(ChartColors.ALL_COLORS);
        mPieData = new PieData(mLabels, dataSet);
        mPieData.setValueFormatter(new ChartValueFormatter());
        mChart.setData(mPieData);
        mChart.highlightValue(highestIndex, 0);

        // Shows the highest entry in the centre of the chart.
        if (highestEntry != null) {
            // The value is stored as a float, and the int cast drops the fraction so the count
            // shows as a whole number.
            mChart.setCenterText(mLabels.get((highestIndex)) +
                    getResources().getString(R.string.chart_tag_detects) +
                    (int)highestEntry.getVal());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // An activity that does not implement FilterManager fails here, and the exception is
            // rethrown with a message from resources.
            mFilterManager = (FilterManager) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + getResources().getString(R.string.error_cast_filtermanager));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so the chart only reacts to broadcasts while the
        // fragment is resumed.
        getActivity().registerReceiver(mFilterReceiver, AssessTagsFragment.makeFilterIntentFilter());
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mFilterReceiver);
    }

    private static IntentFilter makeFilterIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renvenia.zonesafele.ACTION_FILTER_CHANGED");
        return intentFilter;
    }

    private final BroadcastReceiver mFilterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the filter-changed action triggers a rebuild; the chart then replays its entry
            // animation.
            if (intent.getAction().equals("com.renvenia.zonesafele.ACTION_FILTER_CHANGED")) {
                populateChartData();
                mChart.animateXY(1000, 1000);
            }
        }
    };

    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        // getXIndex() can index both lists directly, because each entry was created with its list
        // position as its x-index.
        mChart.setCenterText(mLabels.get(e.getXIndex()) +
                getResources().getString(R.string.chart_tag_detects) +
                (int)mEntryList.get(e.getXIndex()).getVal());
        // Forces a redraw so that the new centre text appears.
        mChart.invalidate();
    }

    @Override
    public void onNothingSelected() {
        // Not applicable for this chart.
    }
}
