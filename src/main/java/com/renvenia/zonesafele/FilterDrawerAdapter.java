/*
 * Shows a filter drawer with one header row followed by one checkbox row per event name, so
 * adapter position p maps to filter id p - 1. Labels, counts and checked states are read from the
 * FilterManager on each bind. A checkbox click writes its new state straight back to the
 * FilterManager, and the row is not rebound afterwards.
 */
package com.renvenia.zonesafele;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

public class FilterDrawerAdapter extends RecyclerView.Adapter<FilterDrawerAdapter.ViewHolder> {
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;

    private FilterManager mFilterManager;
    private String[] mEventNames;

    public FilterDrawerAdapter(FilterManager filterManager, String[] eventNames) {
        mFilterManager = filterManager;
        mEventNames = eventNames;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType returns only the two constants, so one of the branches always runs.
        ViewHolder viewHolder = null;
        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_drawer_list_item, parent, false);
            viewHolder = new ViewHolder(v, viewType);
        } else if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_drawer_list_header, parent, false);
            viewHolder = new ViewHolder(v, viewType);
        }
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        // The extra row is the header at position 0; an empty names array still yields that one
        // header.
        return mEventNames.length + 1;
    }

    @Override
    public void onBindViewHolder(ViewHolder vh, int position) {
        if (vh.mHolderType == TYPE_ITEM) {
            // Position 3 reads filter 2 and mEventNames[2]; a count of zero shows the bare name,
            // with no "(0)".
            int eventCount = mFilterManager.getEventCount(position - 1);
            if (eventCount > 0) {
                vh.mLabelTextView.setText(mEventNames[position - 1] + " (" + eventCount + ")");
            } else {
                vh.mLabelTextView.setText(mEventNames[position - 1]);
            }
            vh.mCheckbox.setChecked(mFilterManager.getFilterState(position - 1));
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private int mHolderType;

        public TextView mLabelTextView;
        public CheckBox mCheckbox;

        public ViewHolder (View view, int viewType) {
            super(view);
            if (viewType == TYPE_ITEM) {
                mLabelTextView = (TextView)view.findViewById(R.id.rowText);
                mCheckbox = (CheckBox) view.findViewById(R.id.checkbox);
                // Only item holders set this field; a header keeps the default 0, which equals
                // TYPE_HEADER, so bind skips it.
                mHolderType = viewType;
                mCheckbox.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            // Subtracts one for the header, so the first checkbox, at layout position 1, updates
            // filter 0.
            mFilterManager.updateFilterState(getLayoutPosition() - 1, ((CheckBox) v).isChecked());
        }
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? TYPE_HEADER : TYPE_ITEM;
    }
}
