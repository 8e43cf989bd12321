package com.renvenia.zonesafele;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List of the ZoneSafe devices found by a scan, one row per device with its name, address and
 * RSSI. A row click is passed on as onItemClick with the row's position.
 */
public class BluetoothDeviceListAdapter extends RecyclerView.Adapter<BluetoothDeviceListAdapter.ViewHolder> {
    private OnDeviceActionListener mDeviceActionListener;
    private ArrayList<ZoneSafeBluetoothDevice> mDeviceList;
    private Context mContext;

    public BluetoothDeviceListAdapter(Context context) {
        mContext = context;
        mDeviceList = new ArrayList<>();
    }

    public void setOnDeviceActionListener(OnDeviceActionListener listener) {
        mDeviceActionListener = listener;
    }

    public boolean exists(String name) {
        for (ZoneSafeBluetoothDevice device : mDeviceList) {
            if (device.getDeviceName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A device whose address is already listed is not added again.
     * This does not notify the RecyclerView.
     * @return true when the list changed
     */
    public boolean addDevice(ZoneSafeBluetoothDevice device) {
        for (ZoneSafeBluetoothDevice listed : mDeviceList) {
            if (listed.getDeviceAddress().equals(device.getDeviceAddress())) {
                return false;
            }
        }
        mDeviceList.add(device);
        return true;
    }

    /**
     * This does not notify the RecyclerView.
     */
    public void clear() {
        mDeviceList.clear();
    }

    /**
     * @return the device at the position, or null when the position is out of range
     */
    public ZoneSafeBluetoothDevice getDevice(int position) {
        if (position < 0 || position >= mDeviceList.size()) {
            return null;
        }
        return mDeviceList.get(position);
    }

    @Override
    public int getItemCount() {
        return mDeviceList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.listitem_device, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(mDeviceList.get(position));
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView mTextViewName;
        public TextView mTextViewAddress;
        public TextView mTextViewRssi;

        public ViewHolder(View v) {
            super(v);
            mTextViewName = (TextView) v.findViewById(R.id.device_name);
            mTextViewAddress = (TextView) v.findViewById(R.id.device_address);
            mTextViewRssi = (TextView) v.findViewById(R.id.device_rssi);
            v.setOnClickListener(this);
        }

        public void bind(ZoneSafeBluetoothDevice device) {
            mTextViewName.setText(device.getDeviceName());
            mTextViewAddress.setText(device.getDeviceAddress());
            mTextViewRssi.setText(device.getRssi() + " dBm");
        }

        @Override
        public void onClick(View v) {
            if (mDeviceActionListener != null) {
                mDeviceActionListener.onItemClick(getAdapterPosition());
            }
        }
    }

    public interface OnDeviceActionListener {
        void onItemClick(int pos);
    }
}
