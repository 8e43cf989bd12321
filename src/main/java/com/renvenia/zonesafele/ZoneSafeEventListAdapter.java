/*
 * Shows the events of a caller-supplied list in reverse order, keeping only those whose event ID
 * the FilterManager accepts. applyFilters rebuilds the visible list; the constructor runs it once,
 * and it must run again after the source list or the filters change. Each row shows an event's
 * description, data message, formatted date and position. A non-empty visible list starts with two
 * null placeholders, which bind leaves unwritten.
 */
package com.renvenia.zonesafele;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ZoneSafeEventListAdapter extends RecyclerView.Adapter<ZoneSafeEventListAdapter.ViewHolder> {

    private static final String TAG = ZoneSafeEventListAdapter.class.getSimpleName();
    private FilterManager mFilterManager;
    /**
     * Holds the caller's list itself, not a copy, so later changes to it show only after
     * applyFilters runs.
     */
    private ArrayList<ZoneSafeEvent> mAllZoneSafeEvents;
    private ArrayList<ZoneSafeEvent> mFilteredZoneSafeEvents;
    private SimpleDateFormat mDateFormat;

    public ZoneSafeEventListAdapter(Activity activity, FilterManager filterManager, ArrayList<ZoneSafeEvent> events) {
        // The pattern comes from a string resource and is applied in the device's default locale.
        this.mDateFormat = new SimpleDateFormat(activity.getResources().getString(R.string.date_format_full), Locale.getDefault());

        mFilterManager = filterManager;
        mAllZoneSafeEvents = events;
        mFilteredZoneSafeEvents = new ArrayList<>();
        applyFilters();
    }

    /**
     * Positions include the two leading placeholders, so positions 0 and 1 return null whenever
     * the list is non-empty.
     */
    public ZoneSafeEvent getItem(int position) {
        return mFilteredZoneSafeEvents.get(position);
    }

    @Override
    public int getItemCount() {
        return mFilteredZoneSafeEvents.size();
    }

    @Override

    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_event, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ZoneSafeEvent model = getItem(position);

        holder.bind(model);
    }

    public void applyFilters() {
        mFilteredZoneSafeEvents.clear();
        ZoneSafeEvent evt;

        // Walks from the last element down, so a source list of A, B, C is shown as C, B, A.
        for (int j = mAllZoneSafeEvents.size() - 1; j >= 0; j--) {
            evt = mAllZoneSafeEvents.get(j);
            if (mFilterManager.getFilterState(evt.getEventId()))
                mFilteredZoneSafeEvents.add(evt);
        }
        //Pad the list head with two empty entries
        if (mFilteredZoneSafeEvents.size() > 0) {
            // Skipped when nothing passes, so the adapter reports zero items rather than two blank
            // rows. Two inserts at index 0 turn C, B, A into null, null, C, B, A.
            mFilteredZoneSafeEvents.add(0, null);
            mFilteredZoneSafeEvents.add(0, null);
        }
        // A full refresh, because the whole list is rebuilt and no per-item changes are tracked.
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextViewEventCodeLabel;
        public TextView mTextViewEventData;
        public TextView mTextViewEventDateTime;
        public TextView mTextViewEventPosition;

        public ViewHolder(View v) {
            super(v);

            mTextViewEventCodeLabel = v.findViewById(R.id.event_code_label);
            mTextViewEventData = v.findViewById(R.id.event_data);
            mTextViewEventDateTime = v.findViewById(R.id.event_datetime);
            mTextViewEventPosition = v.findViewById(R.id.event_position);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                v.setOnTouchListener(new View.OnTouchListener() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Moves the background ripple's origin to the touch point. setHotspot
                        // needs API 21, hence the version check. Returning false leaves the touch
                        // unconsumed, so normal click handling still runs.
                        v.findViewById(R.id.event_layout).getBackground().setHotspot(event.getX(), event.getY());
                        return false;
                    }
                });
        }

        public void bind(ZoneSafeEvent event) {
            // Placeholder rows are not written, so their views keep whatever text they already
            // hold.
            if (event != null) {
                mTextViewEventCodeLabel.setText(event.getDescription());
                mTextViewEventData.setText(String.valueOf(event.getEventDataMessage()));
                mTextViewEventDateTime.setText(mDateFormat.format(event.getEventDateTime()));
                mTextViewEventPosition.setText(event.getLatitude() + "," + event.getLongitude());
            }
        }
    }
}
