/*
 * Shows tag reads in a RecyclerView with the newest at the top, using one layout for the top row
 * and a second layout for every row below it. addTagRead inserts at index 0, and getItemViewType
 * maps position 0 to the first-row type. onCreateViewHolder and onBindViewHolder both branch on
 * that type, so each holder is inflated and bound with the matching layout. The resources and date
 * formatter are read once in the constructor and shared by all holders of both kinds.
 */
package com.renvenia.zonesafele;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ZoneSafeTagListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType; only position 0 gets VIEW_TYPE_FIRST.
     */
    private static int VIEW_TYPE_FIRST = 0;
    private static int VIEW_TYPE_SUBSEQUENT = 1;

    private Resources mResources;
    private SimpleDateFormat mDateFormat;

    /**
     * Newest read first; index 0 is the row drawn with the first-row layout.
     */
    private ArrayList<ZoneSafeTagRead> mZoneSafeTagReads;

    public ZoneSafeTagListAdapter(Activity activity) {
        mResources = activity.getResources();
        // One formatter, built from the app's full date pattern in the device locale, formats the
        // seen time for every row.
        mDateFormat = new SimpleDateFormat(mResources.getString(R.string.date_format_full), Locale.getDefault());

        mZoneSafeTagReads = new ArrayList<>();
    }

    public void addTagRead(ZoneSafeTagRead tagRead) {
        // Inserting at index 0 moves every earlier read down one position, so the previous top
        // read becomes position 1 and takes the main layout once rebound. No change notification
        // is sent here, so the list shows the new read only after the caller notifies the adapter.
        mZoneSafeTagReads.add(0, tagRead);
    }

    @Override
    public int getItemCount() {
        return mZoneSafeTagReads.size();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;

        if (viewType == VIEW_TYPE_FIRST) {
            // Passing false for attachToRoot lets the RecyclerView attach the row itself while the
            // parent still supplies the layout params.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_first_tagread, parent, false);
            holder = new ViewHolderFirst(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_tagread, parent, false);
            holder = new ViewHolderMain(v);
        }

        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? VIEW_TYPE_FIRST : VIEW_TYPE_SUBSEQUENT;
    }

    public ZoneSafeTagRead getItem(int position) {
        return mZoneSafeTagReads.get(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Uses the same type rule as onCreateViewHolder, so the cast below matches the holder
        // created for this position.
        int viewType = getItemViewType(position);

        ZoneSafeTagRead model = getItem(position);

        if (viewType == VIEW_TYPE_FIRST) {
            ((ViewHolderFirst) holder).bind(model);
        } else {
            ((ViewHolderMain) holder).bind(model);
        }
    }

    /**
     * Holder for every row after the first; it looks up its child views once so that bind only
     * sets values.
     */
    public class ViewHolderMain extends RecyclerView.ViewHolder {

        public TextView mTextViewTagNumber;
        public ImageView mImageViewBattery;
        public TextView mTextViewRssi;
        public TextView mTextViewTagDateTime;
        public TextView mTextViewFamilyCode;

        public ViewHolderMain(View v) {
            super(v);

            mTextViewTagNumber = (TextView) v.findViewById(R.id.tag_number);
            mImageViewBattery = (ImageView) v.findViewById(R.id.image_tag_battery);
            mTextViewRssi = (TextView) v.findViewById(R.id.tag_rssi);
            mTextViewTagDateTime = (TextView) v.findViewById(R.id.tag_datetime);
            mTextViewFamilyCode = (TextView) v.findViewById(R.id.tag_familycode);

            // Drawable.setHotspot exists only from Lollipop, so older versions get no touch
            // listener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                v.setOnTouchListener(new View.OnTouchListener() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Moves the ripple origin of the row background to the touch point;
                        // returning false leaves the event to normal press and click handling.
                        v.findViewById(R.id.tagread_relative_layout).getBackground()
                                .setHotspot(event.getX(), event.getY());
                        return false;
                    }
                });
            }
        }

        public void bind(ZoneSafeTagRead tagRead) {
            // Unlike the first row, the tag number here follows the rfid string resource.
            mTextViewTagNumber.setText(mResources.getString(R.string.rfid) + tagRead.getTagNumber());
            // An RSSI of -67 shows as "-67 dBm".
            mTextViewRssi.setText(tagRead.getRssi() + " dBm");
            mTextViewTagDateTime.setText(mDateFormat.format(tagRead.getSeenDate()));
            mTextViewFamilyCode.setText(String.valueOf(tagRead.getFamilyCode()));

            // Only the character 'H' shows the high battery icon; any other value, including 'h',
            // shows the low one.
            if (tagRead.getBattery() == 'H') {
                mImageViewBattery.setImageResource(R.drawable.ic_action_device_battery_90);
            } else {
                mImageViewBattery.setImageResource(R.drawable.ic_action_device_battery_20);
            }
        }
    }

    /**
     * Holder for position 0, with the same fields as ViewHolderMain but bound to the first-row
     * layout and its own background id.
     */
    public class ViewHolderFirst extends RecyclerView.ViewHolder {

        public TextView mTextViewTagNumber;
        public ImageView mImageViewBattery;
        public TextView mTextViewRssi;
        public TextView mTextViewTagDateTime;
        public TextView mTextViewFamilyCode;

        public ViewHolderFirst(View v) {
            super(v);

            mTextViewTagNumber = (TextView) v.findViewById(R.id.tag_number);
            mImageViewBattery = (ImageView) v.findViewById(R.id.image_tag_battery);
            mTextViewRssi = (TextView) v.findViewById(R.id.tag_rssi);
            mTextViewTagDateTime = (TextView) v.findViewById(R.id.tag_datetime);
            mTextViewFamilyCode = (TextView) v.findViewById(R.id.tag_familycode);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                v.setOnTouchListener(new View.OnTouchListener() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        v.findViewById(R.id.first_tag_relative_layout).getBackground()
                                .setHotspot(event.getX(), event.getY());
                        return false;
                    }
                });
            }
        }

        public void bind(ZoneSafeTagRead tagRead) {
            // The first row shows the bare tag number with no prefix.
            mTextViewTagNumber.setText(tagRead.getTagNumber());
            mTextViewRssi.setText(tagRead.getRssi() + " dBm");
            mTextViewTagDateTime.setText(mDateFormat.format(tagRead.getSeenDate()));
            mTextViewFamilyCode.setText(String.valueOf(tagRead.getFamilyCode()));

            if (tagRead.getBattery() == 'H') {
                mImageViewBattery.setImageResource(R.drawable.ic_action_device_battery_90);
            } else {
                mImageViewBattery.setImageResource(R.drawable.ic_action_device_battery_20);
            }
        }
    }

    /**
     * Empties the list without notifying; as with addTagRead, the caller must refresh the view.
     */
    public void clear() {
        this.mZoneSafeTagReads.clear();
    }
}
