/*
 * Plots, for each enabled event type, how many events fall in each of mPlots + 1 consecutive time
 * windows, as one line per type. The windows start at the earliest event across all enabled types.
 * onCreate reads the plot count, event names and date format, and onAttach supplies the
 * FilterManager; populateChartData needs all of these when onCreateView calls it. While the
 * fragment is resumed, a receiver rebuilds the data on each filter-changed broadcast. When no type
 * is enabled, or no bounds are found, the chart gets a single label with today's date and no
 * lines.
 */
package com.renvenia.zonesafele;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvenia.zonesafele.util.ChartColors;
import com.renvenia.zonesafele.util.ChartValueFormatter;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * This UI fragment displays the event frequency over time in a line graph,
 * one line per enabled event type. Filtering changes are broadcast and this
 * class listens and updates its line graph.
 */
public class AssessTimeFragment extends Fragment {

    final private static String TAG = AssessTimeFragment.class.getSimpleName();

    private FilterManager mFilterManager;
    private LineChart mChart;
    private LineData mLineData;
    private ArrayList<String> mLabels;
    /**
     * Number of time windows. It is read once in onCreate and not reread when the data is rebuilt.
     */
    private int mPlots;
    private String[] mEventIdNames;
    private SimpleDateFormat mDateFormat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The plot count is stored as a string preference and defaults to 6, which an emptied
        // setting also gives.
        try {
            mPlots = Integer.parseInt(sharedPref.getString("pref_key_zonesafe_chart_plots", String.valueOf(6)));
        } catch (NumberFormatException e) {
            // Any non-numeric value also falls back to 6.
            mPlots = 6;
        }
        mEventIdNames = getResources().getStringArray(R.array.event_id_names);
        mDateFormat = new SimpleDateFormat(getResources().getString(R.string.date_format_short_date), Locale.getDefault());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_assess_time, container, false);

        mChart = (LineChart) v.findViewById(R.id.chart);

        populateChartData();
        YAxis yAxisLeft = mChart.getAxisLeft();
        yAxisLeft.setValueFormatter(new ChartValueFormatter());
        YAxis yAxisRight = mChart.getAxisRight();
        yAxisRight.setValueFormatter(new ChartValueFormatter());
        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        Legend legend = mChart.getLegend();
        legend.setPosition(Legend.LegendPosition.BELOW_CHART_CENTER);
        mChart.animateXY(1000, 1000);
        mChart.setDescription(null);

        return v;
    }

    private void populateChartData() {

        // These become the widest span across all enabled types. The first enabled type seeds both
        // bounds, and later types only widen them.
        Date earliestEvent = null;
        Date latestEvent = null;
        int numberFilters = 0;
        for (int i = 0; i < mEventIdNames.length; i++) {
            if (mFilterManager.getFilterState(i)) {
                numberFilters++;
                Date tempEarliest = mFilterManager.getEarliestEvent(i);
                Date tempLatest = mFilterManager.getLatestEvent(i);

                if (earliestEvent == null) {
                    earliestEvent = tempEarliest;
                } else if (tempEarliest.before(earliestEvent)) {
                    earliestEvent = tempEarliest;
                }

                if (latestEvent == null) {
                    latestEvent = tempLatest;
                } else if (tempLatest.after(latestEvent)) {
                    latestEvent = tempLatest;
                }
            }
        }

        // Builds lines only when at least one enabled type produced both bounds.
        if (numberFilters > 0 && latestEvent != null && earliestEvent != null) {

            long difference = latestEvent.getTime() - earliestEvent.getTime();
            // Rounds up so that mPlots windows cover the whole span. For example, a span of 1000
            // ms with 6 plots gives 166.67, rounded to 167, and 6 × 167 = 1002 reaches past the
            // latest event.
            long periodPerPlot = (long) Math.ceil((double) difference / mPlots);

            mLabels = new ArrayList<>(mPlots);
            // Runs mPlots + 1 times, producing one label per window start, from the earliest event
            // up to earliest + mPlots × periodPerPlot. With 6 plots that is 7 labels.
            for (int i = 0; i <= mPlots; i++) {
                // Since periodPerPlot is long, the product is computed in long arithmetic.
                Date xTickLabel = new Date(earliestEvent.getTime() + i * periodPerPlot);
                mLabels.add(mDateFormat.format(xTickLabel));
            }

            int colorIndex = 0;
            ArrayList<LineDataSet> dataSets = new ArrayList<>(numberFilters);
            for (int i = 0; i < mEventIdNames.length; i++) {
                if (mFilterManager.getFilterState(i)) {

                    ArrayList<Entry> entryList = new ArrayList<>(mPlots);
                    Date rangeStart = earliestEvent;
                    // Produces mPlots + 1 entries, which matches the label count, so entry j lines
                    // up with label j.
                    for (int j = 0; j <= mPlots; j++) {

                        Date rangeEnd = new Date(rangeStart.getTime() + periodPerPlot);
                        int eventCount = mFilterManager.getEventCount(i, rangeStart, rangeEnd);
                        Entry e = new Entry(eventCount, j);
                        entryList.add(e);
                        // Each window's end becomes the next window's start, so the windows sit
                        // back to back with no gaps.
                        rangeStart = rangeEnd;
                    }

                    LineDataSet dataSet = new LineDataSet(entryList, mEventIdNames[i]);
                    // Every line is plotted against the left axis.
                    dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
                    // colorIndex counts enabled types only, so ALL_COLORS needs at least one colour per
                    // enabled event type.
                    dataSet.setColor(ChartColors.ALL_COLORS[colorIndex++]);
                    dataSet.setLineWidth(2f);
                    dataSets.add(dataSet);
                }
            }

            // One label list is shared by all data sets, so x-index j means the same time window
            // on every line.
            mLineData = new LineData(mLabels, dataSets);
            mLineData.setValueFormatter(new ChartValueFormatter());
            mChart.setData(mLineData);
        } else {
            mLabels = new ArrayList<>();
            // Gives the empty chart a single x label for the current date.
            mLabels.add(mDateFormat.format(Calendar.getInstance().getTime()));
            mLineData = new LineData(mLabels, new ArrayList<LineDataSet>());
            mLineData.setValueFormatter(new ChartValueFormatter());
            mChart.setData(mLineData);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mFilterManager = (FilterManager) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + getResources().getString(R.string.error_cast_filtermanager));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so broadcasts are handled only while resumed.
        getActivity().registerReceiver(mFilterReceiver, AssessTimeFragment.makeFilterIntentFilter());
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
            if (intent.getAction().equals("com.renvenia.zonesafele.ACTION_FILTER_CHANGED")) {
                // Rebuilds with the mPlots value read in onCreate, so a changed plot-count
                // preference is not picked up here.
                populateChartData();
                mChart.animateXY(1000, 1000);
            }
        }
    };
}
