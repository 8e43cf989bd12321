/*
 * Shows ZoneSafeParameter rows in a RecyclerView, each inflated from listitem_config_parameter
 * with title, id and data text. addParameter and clear change only the backing list and send no
 * change notice, so callers must notify the adapter afterwards for the view to update.
 */
package com.renvenia.zonesafele;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class ZoneSafeConfigParameterAdapter extends RecyclerView.Adapter<ZoneSafeConfigParameterAdapter.ViewHolder>
{
    private ArrayList<ZoneSafeParameter> mZoneSafeParameters;

    public ZoneSafeConfigParameterAdapter(Activity activity) {
        mZoneSafeParameters = new ArrayList<>();
    }

    /**
     * Appends in call order and keeps duplicates.
     */
    public void addParameter(ZoneSafeParameter param) {
        mZoneSafeParameters.add(param);
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list.
     */
    public ZoneSafeParameter getItem(int position) {
        return mZoneSafeParameters.get(position);
    }

    @Override
    public int getItemCount() {
        return mZoneSafeParameters.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_config_parameter, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final ZoneSafeParameter model = getItem(position);
        holder.bind(model);
    }

    public void clear()
    {
        mZoneSafeParameters.clear();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Looked up once per holder and reused each time the holder is bound again.
         */
        public TextView mTextViewParamInfo;
        public TextView mTextViewParamId;
        public TextView mTextViewParamData;

        public ViewHolder(View v) {
            super(v);

            mTextViewParamInfo = (TextView) v.findViewById(R.id.textViewParameterInfo);
            mTextViewParamId = (TextView) v.findViewById(R.id.textViewParameterId);
            mTextViewParamData = (TextView) v.findViewById(R.id.textViewParameterData);
        }

        public void bind(final ZoneSafeParameter param) {
            mTextViewParamInfo.setText(param.getParamTitle());
            // Id and data are ints, so they go through String.valueOf; setText(int) would treat
            // them as resource ids.
            mTextViewParamId.setText(String.valueOf(param.getParamId()));
            mTextViewParamData.setText(String.valueOf(param.getParamData()));
        }
    }
}
