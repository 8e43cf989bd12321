/*
 * Shows the events stored in the ZoneSafeApplication, newest index first, keeping only those whose
 * event ID the FilterManager accepts. Unlike an adapter given a list, it holds no source list:
 * applyFilters copies the matching events out of the application by index, then refreshes the
 * view. The list therefore reflects the application's events as of the last applyFilters call. A
 * non-empty result starts with two null placeholders that bind leaves unwritten.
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

public class ZoneSafeEventListLiveAdapter extends RecyclerView.Adapter<ZoneSafeEventListLiveAdapter.ViewHolder> {

    private static final String TAG = ZoneSafeEventListLiveAdapter.class.getSimpleName();
    private FilterManager mFilterManager;
    private ArrayList<ZoneSafeEvent> mFilteredZoneSafeEvents;
    /**
     * The source of events. Each applyFilters call reads it anew instead of keeping its own copy.
     */
    private ZoneSafeApplication mZoneSafeApplication;
    private SimpleDateFormat mDateFormat;

    public ZoneSafeEventListLiveAdapter(Activity activity, FilterManager filterManager) {
        // The cast throws ClassCastException if the activity's application is not a
        // ZoneSafeApplication.
        mZoneSafeApplication = (ZoneSafeApplication)activity.getApplication();
        // The pattern comes from a string resource and is applied in the device's default locale.
        mDateFormat = new SimpleDateFormat(activity.getResources().getString(R.string.date_format_full), Locale.getDefault());

        mFilterManager = filterManager;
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

            // The count is read once, at loop start, and indices run from count - 1 down to 0, so
            // the highest-indexed event is listed first. For three stored events, it visits 2, 1,
            // then 0.
            for (int j = mZoneSafeApplication.getNumberOfZoneSafeEvents() - 1; j >= 0; j--) {
                evt = mZoneSafeApplication.getZoneSafeEvent(j);
                if (mFilterManager.getFilterState(evt.getEventId()))
                    mFilteredZoneSafeEvents.add(evt);
            }
            //Pad the list head with two empty entries
            if (mFilteredZoneSafeEvents.size() > 0) {
                // Skipped when nothing passes, so the adapter reports zero items rather than two
                // blank rows. Each insert at index 0 pushes the earlier entries down by one.
                mFilteredZoneSafeEvents.add(0, null);
                mFilteredZoneSafeEvents.add(0, null);
            }
            // A full refresh, because the whole list is rebuilt and no per-item changes are
            // tracked.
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

            // Warning: need API CODE 21 or greater
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                v.setOnTouchListener(new View.OnTouchListener() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Moves the background ripple's origin to the touch point. Returning false
                        // leaves the touch unconsumed, so normal click handling still runs.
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
