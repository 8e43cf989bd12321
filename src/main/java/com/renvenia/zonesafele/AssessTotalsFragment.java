/*
 * Shows one bar per enabled event type; each bar's height is that type's total event count and it
 * is labelled with the type's name. onAttach supplies the FilterManager and onCreate loads the
 * event names, and both must happen before onCreateView calls populateChartData. While the
 * fragment is resumed, a receiver rebuilds the bars on each filter-changed broadcast. All bars
 * form a single data set, and the legend is hidden.
 */
package com.renvenia.zonesafele;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvenia.zonesafele.util.ChartColors;
import com.renvenia.zonesafele.util.ChartValueFormatter;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * This UI fragment displays the event counts in a bar graph, one bar per
 * enabled event type. The filtering changes are broadcast and this class
 * listens and updates its bar graph.
 */
public class AssessTotalsFragment extends Fragment {

    final private static String TAG = AssessTotalsFragment.class.getSimpleName();

    private ZoneSafeApplication mZoneSafeApplication;
    private FilterManager mFilterManager;
    /**
     * Next free x position. It counts only enabled types, so bars sit side by side with no gaps
     * for disabled types. For example, if types 0 and 2 are enabled, they go to x 0 and 1.
     */
    private int mXIndex;
    private BarChart mChart;
    private BarData mBarData;
    private ArrayList<String> mLabels;
    private List<BarEntry> mBarEntryList;
    private String[] mEventIdNames;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_assess_counts, container, false);

        mChart = (BarChart) v.findViewById(R.id.chart);
        populateChartData();
        YAxis yAxisLeft = mChart.getAxisLeft();
        yAxisLeft.setValueFormatter(new ChartValueFormatter());
        YAxis yAxisRight = mChart.getAxisRight();
        yAxisRight.setValueFormatter(new ChartValueFormatter());
        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        Legend legend = mChart.getLegend();
        legend.setEnabled(false);
        mChart.animateXY(1000, 1000);
        mChart.setDescription(null);

        return v;
    }

    private void populateChartData() {

        // Recreated on every call, so a rebuild replaces the previous bars instead of appending to
        // them.
        mLabels = new ArrayList<>();
        mBarEntryList = new ArrayList<>();
        mXIndex = 0;
        for (int i = 0; i < mEventIdNames.length; i++) {
            if (mFilterManager.getFilterState(i)) {
                int eventCount = mFilterManager.getEventCount(i);
                BarEntry entry = new BarEntry(eventCount, mXIndex);
                mBarEntryList.add(entry);
                // The label is added together with its entry, so label k always names bar k.
                mLabels.add(mEventIdNames[i]);
                mXIndex++;
            }
        }

        BarDataSet dataSet = new BarDataSet(mBarEntryList, getResources().getString(R.string.chart_events_dataset));
        dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        // With a single data set, the colours from ALL_COLORS are applied to the bars in order.
        dataSet.setColors(ChartColors.ALL_COLORS);
        ArrayList<BarDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet);

        mBarData = new BarData(mLabels, dataSets);
        mBarData.setValueFormatter(new ChartValueFormatter());
        mChart.setData(mBarData);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Requires the application object to be a ZoneSafeApplication; otherwise the cast throws.
        mZoneSafeApplication = (ZoneSafeApplication)getActivity().getApplication();
        mEventIdNames = getResources().getStringArray(R.array.event_id_names);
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
        // Paired with the unregister in onPause, so the receiver listens only while the fragment
        // is resumed.
        getActivity().registerReceiver(mFilterReceiver, AssessTotalsFragment.makeFilterIntentFilter());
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
            // On a filter change, the bars are rebuilt from the current filter states and the
            // animation is replayed.
            if (intent.getAction().equals("com.renvenia.zonesafele.ACTION_FILTER_CHANGED")) {
                populateChartData();
                mChart.animateXY(1000, 1000);
            }
        }
    };
}
