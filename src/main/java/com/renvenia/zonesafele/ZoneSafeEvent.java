package com.renvenia.zonesafele;

import android.content.res.Resources;

import java.util.Date;

/**
 * One decoded event record. The description and data text come from Resources string arrays. The
 * data text is fixed at construction: setEventId and setEventData do not rebuild it.
 */
public class ZoneSafeEvent {

    /*
    ** Master Event Codes
    */

    /**
     * Event Code to indicate driver present
     */
    public static final int DRIVER_PRESENT = 0; // 0x00

    /**
     * Event Code to indicate driver has left
     */
    public static final int DRIVER_EXIT = 0|0x01; // 0x01

    /**
     * Event Code to indicate driver mismatch
     */
    public static final int INVALID_DRIVER = 0|0x02; // 0x02

    /**
     * Event Code to indicate power on event
     */
    public static final int POWER_ON = 0|0x03; // 0x03

    /**
     * Event Code to indicate a change/update to Relay 1
     */
    public static final int RELAY1 = 0|0x04; // 0x04

    /**
     * Event Code to indicate a change/update to Relay 2
     */
    public static final int RELAY2 = 0|0x05; // 0x05

    /**
     * Event Code to indicate a change/update to Input 1
     */
    public static final int INPUT1 = 0|0x06; // 0x06

    /**
     * Event Code to indicate a change/update to Input 2
     */
    public static final int INPUT2 = 0|0x07; // 0x07

    /**
     * Event Code to indicate a change/update to Input 3
     */
    public static final int INPUT3 = 0|0x08; // 0x08

    /**
     * Event Code to indicate a change/update to Input 4
     */
    public static final int INPUT4 = 0|0x09; // 0x09

    /**
     * Event Code to indicate alarm cancelled
     */
    public static final int ALARM_CANCEL = 0|0x0A; // 0x0A

    /**
     * Event Code to indicate a wakeup error
     */
    public static final int WAKEUP_ERROR = 0|0x0B; // 0x0B

    /**
     * Event Code to indicate pedestrian has been seen
     */
    public static final int PERSON_DETECT = 0|0x0C; // 0x0C

    /**
     * Event Code to indicate the tag is not being seen
     */
    public static final int NO_DRIVER = 0|0x0D; // 0x0D

    /**
     * Event Code to indicate the driver has a low battery
     */
    public static final int LOW_BATTERY = 0|0x0E; // 0x0E

    /**
     * Event Code to indicate there is a system fault
     */
    public static final int FAULT = 0|0x0F; // 0x0F

    /**
     * Event Code for amber
     */
    public static final int AMBER = 0|0x10; // 0x10

    /**
     * Event Code to indicate a change/update to Relay 3
     */
    public static final int RELAY3 = 0|0x11; // 0x11

    /**
     * Event Code to indicate a change/update to Relay 4
     */
    public static final int RELAY4 = 0|0x12; // 0x12

    /**
     * Event Code to indicate an alarm has been triggered on the tag
     */
    public static final int TAG_ALARM = 0|0x13; // 0x13

    /**
     * Event Code to indicate system start up
     */
    public static final int SYSTEM = 0|0x14; // 0x14

    /**
     * Event Code to indicate system power off
     */
    public static final int POWER_OFF = 0|0x15; // 0x15

    /**
     * Event Code to indicate an input on the tag
     */
    public static final int INPUT_EVENT = 0|0x16; // 0x16

    /**
     * Event Code to indicate an event from the long range
     */
    public static final int LR_EVENT = 0|0x17; // 0x17

    private int mEventId;
    private int mEventData;
    private Date mEventDateTime;
    private String[] mEventIdMessages;
    private String mEventDataMessage;
    private char mWakeup;
    private double mLatitude;
    private double mLongitude;
    private Resources mResources;

    /**
     * Constructor to integrate all the data into one data object.
     * This also creates Wakeup and Event Data messages to save processing when
     * they are sorted, etc.
     *
     * @param id        ID of the event
     * @param data      Data associated with the event
     * @param dateTime  Date and time the event occurred
     * @param latitude  Latitude in degrees of event
     * @param longitude Longitude in degrees of event
     * @param resources Resources holding the event message arrays
     */

    public ZoneSafeEvent(int id, int data, Date dateTime, double latitude, double longitude, Resources resources) {
        // Resources must be set first, because both the array lookup below and parseEventData read
        // mResources.
        mResources = resources;
        mEventIdMessages = mResources.getStringArray(R.array.event_id_names);
        // Order matters here. parseEventData switches on the mEventId field and its tag cases
        // print mEventData, so both must be assigned before that call at the end.
        mEventId = id;
        mEventData = data;
        mEventDateTime = dateTime;
        mLatitude = latitude;
        mLongitude = longitude;
        mWakeup = calculateWakeup(data);
        mEventDataMessage = parseEventData(id, data);
    }

    /**
     * Accessor for Event Data Message
     *
     * @return Pre-formatted String containing Event Data Message
     */

    public String getEventDataMessage() {
        return mEventDataMessage;
    }

    /**
     * Calculate Wakeup number
     *
     * @param data Event data payload
     *
     * @return     Character representing Wakeup number from 0-9
     */

    private char calculateWakeup(int data) {
        // Only the low byte is used, offset from '0'. For data 0x0103 the result is '3'. A low
        // byte above 9 gives a non-digit character, e.g. 10 gives ':'.
        int wakeupNumber = data & 0x000000FF;
        return (char)(wakeupNumber + '0');
    }

    /**
     * Accessor for Wakeup
     *
     * @return  Character representing Wakeup number from 0-9
     */

    public char getEventWakeup() {
        return mWakeup;
    }

    /**
     * Setter for latitude
     *
     * @param latitude Latitude in degrees
     */

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    /**
     * Accessor for latitude
     *
     * @return  Latitude in degrees
     */

    public double getLatitude() {
        return mLatitude;
    }

    /**
     * Setter for longitude
     *
     * @param longitude Longitude in degrees
     */

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    /**
     * Accessor for longitude
     *
     * @return  Longitude in degrees
     */

    public double getLongitude() {
        return mLongitude;
    }

    /**
     * Accessor for Event ID
     * NOTE: The only Event IDs that are valid are those referenced in the mEventIdMessages array
     * @return  Event ID
     */

    public int getEventId() {
        return mEventId;
    }

    /**
     * Setter for Event ID
     *
     * @param id Event ID
     */

    public void setEventId(int id) {
        mEventId = id;
    }

    /**
     * Accessor for Event Data
     *
     * @return Event Data
     */
    public int getEventData() {
        return mEventData;
    }

    /**
     * Setter for Event Data
     *
     * @param data Event Data
     */

    public void setEventData(int data) {
        mEventData = data;
    }

    /**
     * Accessor for Event Date Time
     *
     * @return Event Date Time
     */
    public Date getEventDateTime() {
        return mEventDateTime;
    }

    /**
     * Setter for Event Date Time
     *
     * @param dateTime Event Date Time
     */

    public void setEventDateTime(Date dateTime) {
        mEventDateTime = dateTime;
    }

    /**
     * Accessor for Event description
     *
     * @return Pre-formatted Event Description
     */

    public String getDescription() {
        // mEventId indexes the event_id_names array directly. A negative id, or one at or beyond
        // the array length, throws ArrayIndexOutOfBoundsException.
        return mEventIdMessages[mEventId];
    }

    /**
     * Builds a human-readable message describing the event based on the Event ID and Data
     *
     * @param event_id      ID of Event supplied in the Event Record Header
     * @param event_data    Event Data from the Event Record Header
     * @return              Human readable description
     */

    public String parseEventData(int event_id, int event_data) {
        String data_msg = "";
        String[] msg_ptr = null;
        int evdata = event_data;

        switch (mEventId) {
            // These cases print the raw data as a tag number and append no bit messages. They must
            // list the same ids as isTagDataEvent.
            case DRIVER_PRESENT:
            case DRIVER_EXIT:
            case INVALID_DRIVER:
            case PERSON_DETECT:
            case LOW_BATTERY:
                data_msg = "Tag Num: " + mEventData;
                break;
            case POWER_ON:
                msg_ptr = mResources.getStringArray(R.array.power_up_messages);
                break;
            case RELAY1:
            case RELAY2:
            case RELAY3:
            case RELAY4:
            case SYSTEM:
                msg_ptr = mResources.getStringArray(R.array.relay_messages);
                break;
            case INPUT1:
            case INPUT2:
            case INPUT3:
            case INPUT4:
                msg_ptr = mResources.getStringArray(R.array.relay_messages);
                break;
            case ALARM_CANCEL:
                msg_ptr = mResources.getStringArray(R.array.alarm_cancel_messages);
                break;
            case WAKEUP_ERROR:
                msg_ptr = mResources.getStringArray(R.array.wakeup_messages);
                // The low byte is shown in hex and only the bits above it select messages. For
                // 0x0305 the text starts "5" and evdata is 3, so messages 0 and 1 are appended.
                data_msg = Integer.toString(event_data & 0xFF, 16);
                evdata = event_data / 256;
                break;
            case FAULT:
                msg_ptr = mResources.getStringArray(R.array.fault_messages);
                break;
            case TAG_ALARM:
                msg_ptr = mResources.getStringArray(R.array.tag_sense_messages);
                break;
            case LR_EVENT:
                // The low byte is the distance and the remaining upper bits are the serial. 0x1234
                // gives "18 52".
                final int distance = (event_data & 0x000000FF);
                final int serial = (event_data >> 8);
                data_msg = serial + " " + distance;
                break;

            // Other ids leave both data_msg and msg_ptr unset, so the result is an empty string.
            default:
                break;
        }

        String event_message = data_msg;

        // Append the message for every bit set in the data
        if (msg_ptr != null) {
            int mask = 0x0001;

            // Bit x of evdata selects msg_ptr[x], and each selected entry is appended after a
            // space. For example, evdata 5 appends entries 0 and 2. Bits beyond the array length
            // are ignored.
            for (int x = 0; x < msg_ptr.length; x++) {
                if ((evdata & mask) == mask)
                    event_message += " " + msg_ptr[x];

                mask *= 2;
            }
        }
        return event_message;
    }

    /**
     * Document the events that contain driver tag IDs and can therefore be filtered by ID
     *
     * @param eventId  Event ID to evaluate
     *
     * @return         True if this event contains a driver tag ID
     */

    public static boolean isTagDataEvent(int eventId) {
        return (eventId == DRIVER_PRESENT )
                || (eventId == DRIVER_EXIT )
                || (eventId == INVALID_DRIVER) || (eventId == PERSON_DETECT ) || (eventId == LOW_BATTERY);
    }
}
