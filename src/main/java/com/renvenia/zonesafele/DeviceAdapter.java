/*
 * Backs a RecyclerView of device cards, one per DeviceCardModel added in order, each inflated from
 * card_device and filled from its model in bind. The update methods find a card by wakeup address,
 * with 'M' marking the controller, and change only that model. They do not notify the
 * RecyclerView, so callers must refresh it before the change shows. Clicks on a card and its three
 * buttons are sorted by view id and passed with the holder's position to an
 * OnDeviceActionListener. A flag that is set once an event count arrives makes the events line
 * visible on controller cards.
 */
package com.renvenia.zonesafele;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> {
    private OnDeviceActionListener mDeviceActionListener;
    private Resources mResources;
    /**
     * Insertion order is display order; every position handed to the listener indexes this list.
     */
    private ArrayList<DeviceCardModel> mDeviceList;
    private boolean mGotEvents = false;
    /**
     * Chooses between the low-energy and classic image sets for both device types.
     */
    private boolean mIsLowEnergy;

    /**
     * The activity is used only for its resources; until setOnDeviceActionListener is called,
     * clicks are ignored.
     */
    public DeviceAdapter(Activity activity, boolean isLowEnergy) {
        this.mResources = activity.getResources();
        this.mDeviceList = new ArrayList<>();
        mIsLowEnergy = isLowEnergy;
    }

    public void setOnDeviceActionListener(OnDeviceActionListener listener) {
        this.mDeviceActionListener = listener;
    }

    /**
     * Appends without notifying the RecyclerView, so the caller must signal the insert.
     */
    public void add(DeviceCardModel model) {
        this.mDeviceList.add(model);
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to size - 1, as ArrayList.get
     * does.
     */
    public DeviceCardModel getItem(int position) {
        return mDeviceList.get(position);
    }

    @Override
    public int getItemCount() {
        return mDeviceList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_device, parent, false);

        // viewType is ignored because both device types share one layout and differ only in what
        // bind sets.
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DeviceCardModel model = getItem(position);
        holder.bind(model);
    }

    /**
     * Non-static so it can read the adapter's resources, flags and listener; the holder keeps its
     * bound model in mDeviceCardModel.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        public TextView mTextViewLabel3;
        public TextView mTextView1;
        public TextView mTextView2;
        public TextView mTextView3;
        public TextView mTextView4;
        public LinearLayout mButtonsLayout;
        public LinearLayout mLayoutLine3;
        public LinearLayout mLayoutLine4;
        public ImageView mImageView;
        public Button mButtonAssess;
        public Button mButtonConfigure;
        public Button mButtonMonitor;
        public DeviceCardModel mDeviceCardModel;

        public ViewHolder(View v) {
            super(v);
            mTextView1 = (TextView) v.findViewById(R.id.Text1);
            mTextView2 = (TextView) v.findViewById(R.id.Text2);
            mTextView3 = (TextView) v.findViewById(R.id.Text3);
            mTextViewLabel3 = (TextView) v.findViewById(R.id.Text3Label);
            mTextView4 = (TextView) v.findViewById(R.id.Text4);
            mImageView = (ImageView) v.findViewById(R.id.deviceImage);
            mButtonAssess = (Button) v.findViewById(R.id.deviceButtonAssess);
            mButtonConfigure = (Button) v.findViewById(R.id.deviceButtonConfig);
            mButtonMonitor = (Button) v.findViewById(R.id.deviceButtonMonitor);
            mButtonsLayout = (LinearLayout) v.findViewById(R.id.deviceButtonsLayout);
            mLayoutLine3 = (LinearLayout) v.findViewById(R.id.line3);
            mLayoutLine4 = (LinearLayout) v.findViewById(R.id.line4);
            // The card root takes both click and long click, while the buttons take only clicks;
            // unmatched ids fall through to onItemClick.
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
            mButtonAssess.setOnClickListener(this);
            mButtonConfigure.setOnClickListener(this);
            mButtonMonitor.setOnClickListener(this);
        }

        public void bind(DeviceCardModel device) {
            mDeviceCardModel = device;
            if (device.getDeviceType() == DeviceCardModel.DEVICE_TYPE_CONTROLLER) {
                if (mIsLowEnergy)
                    mImageView.setImageResource(R.drawable.control100_100);
                else
                    mImageView.setImageResource(R.drawable.controller_classic);
                mTextView1.setText(mResources.getString(R.string.controller));
                mTextView2.setText(device.getVersion());
                // the holder may have shown a wakeup, whose line 3 is the mode
                mTextViewLabel3.setText(mResources.getString(R.string.label_serial));
                mTextView3.setText(device.getSerial());
                mTextView4.setText(device.getEvents());

                if (mGotEvents)
                    mLayoutLine4.setVisibility(View.VISIBLE);
                else
                    mLayoutLine4.setVisibility(View.GONE);

                mButtonMonitor.setVisibility(View.VISIBLE);

                mButtonAssess.setEnabled(true);
                mButtonConfigure.setEnabled(true);
                mButtonMonitor.setEnabled(true);
             } else {
                if (mIsLowEnergy)
                    mImageView.setImageResource(R.drawable.wakeup100_100);
                else
                    mImageView.setImageResource(R.drawable.wakeup_classic);
                // The name is the wakeup_space string followed by the address char, so address '3'
                // ends in 3.
                mTextView1.setText(mResources.getString(R.string.wakeup_space) + device.getWakeupAddress());
                mTextView2.setText(device.getVersion());
                mTextViewLabel3.setText(mResources.getString(R.string.wakeup_mode));
                mTextView3.setText(device.getMode());

                mLayoutLine4.setVisibility(View.GONE);
                mButtonMonitor.setVisibility(View.GONE);
             }
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, so it follows any moves made since bind.
            if (mDeviceActionListener != null) {
                if (v.getId() == R.id.deviceButtonAssess)
                    mDeviceActionListener.onAssessButtonClick(getPosition());
                else if (v.getId() == R.id.deviceButtonConfig)
                    mDeviceActionListener.onConfigureButtonClick(getPosition());
                else if (v.getId() == R.id.deviceButtonMonitor)
                    mDeviceActionListener.onMonitorButtonClick(getPosition());
                else
                    mDeviceActionListener.onItemClick(getPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returns true only when the long click is consumed, which needs a listener and the
            // deviceCard id; otherwise the system continues its default handling.
            boolean status = false;
            if (mDeviceActionListener != null) {
                if (v.getId() == R.id.deviceCard) {
                    mDeviceActionListener.onItemLongClick(getPosition());
                    status = true;
                }
            }
            return status;
        }
    }
    /**
     * All callbacks receive the holder's position, which getItem turns back into the model.
     */
    public interface OnDeviceActionListener {
        void onItemClick(int position);
        void onItemLongClick(int position);
        void onAssessButtonClick(int position);
        void onConfigureButtonClick(int position);
        void onMonitorButtonClick(int position);
    }

    /**
     * Only the first device with address 'M' is updated; if none exists, the version is dropped.
     */
    public void setControllerSoftwareVersion(String version) {
        for (DeviceCardModel device : mDeviceList) {
            if (device.getWakeupAddress() == 'M') {
                device.setVersion(version);
                break;
            }
        }
    }

    public void setControllerSerialNumber(String serial) {
        for (DeviceCardModel device : mDeviceList) {
            if (device.getWakeupAddress() == 'M') {
                device.setSerial(serial);
                break;
            }
        }
    }

    /**
     * Matches on the address char and stops at the first match; an unknown address changes
     * nothing.
     */
    public void updateWakeupMode(char wuAddress, String mode) {
        for (DeviceCardModel device : mDeviceList) {
            if (device.getWakeupAddress() == wuAddress) {
                device.setMode(mode);
                break;
            }
        }
    }
    public void updateWakeupVersion(char wuAddress, String version) {
        for (DeviceCardModel device : mDeviceList) {
            if (device.getWakeupAddress() == wuAddress) {
                device.setVersion(version);
                break;
            }
        }
    }

    /**
     * The count is stored as text, so 0 shows "0". mGotEvents is set only when the controller
     * entry exists.
     */
    public void setControllerNumberOfEvents(int events) {
        for (DeviceCardModel device : mDeviceList) {
            if (device.getWakeupAddress() == 'M') {
                device.setEvents(String.valueOf(events));
                mGotEvents = true;
                break;
            }
        }
    }
}
