/*
 * Holds the display data for one device card as plain mutable fields with no checks. An unset type
 * reads as 0, which equals DEVICE_TYPE_CONTROLLER, and an unset address is the zero char, which
 * matches no lookup for 'M'.
 */
package com.renvenia.zonesafele;

public class DeviceCardModel {
    /**
     * DeviceAdapter draws type 0 as a controller and any other value as a wakeup.
     */
    public static final int DEVICE_TYPE_CONTROLLER = 0;
    public static final int DEVICE_TYPE_WAKEUP = 1;

    private int mDeviceType;
    private String mDeviceName;
    private String mVersion;
    private String mStatus;
    private String mSerial;
    private char mWakeupAddress;
    private String mEvents;
    private String mMode;

    public void setDeviceType(int type) {
        mDeviceType = type;
    }

    public int getDeviceType() {
        return mDeviceType;
    }

    public void setDeviceName(String name) {
        mDeviceName = name;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setSerial(String serial) {
        mSerial = serial;
    }

    public String getSerial() {
        return mSerial;
    }

    public void setWakeupAddress(char address) {
        mWakeupAddress = address;
    }

    public char getWakeupAddress() {
        return mWakeupAddress;
    }

    public void setEvents(String events) {
        mEvents = events;
    }

    public String getEvents() {
        return mEvents;
    }

    public void setMode(String mode) {
        mMode = mode;
    }

    public String getMode() {
        return mMode;
    }
}
