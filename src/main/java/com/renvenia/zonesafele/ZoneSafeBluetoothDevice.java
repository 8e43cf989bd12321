/*
 * Mutable holder for one scan result: name, address, signal strength, a low-energy flag and the
 * platform BluetoothDevice it came from. ScanActivity fills it from ACTION_FOUND extras and reads
 * it back when a row is tapped, to pass to ConnectedActivity.
 */
package com.renvenia.zonesafele;

import android.bluetooth.BluetoothDevice;

public class ZoneSafeBluetoothDevice
{
    private BluetoothDevice mBluetoothDevice;
    private String mDeviceName;
    private String mDeviceAddress;
    /**
     * Stored as int; ScanActivity passes in the broadcast's short RSSI, or 0 when the broadcast
     * has none.
     */
    private int mRssi;
    private boolean mIsLowEnergy;

    public ZoneSafeBluetoothDevice(String deviceName, String deviceAddress, int rssi, boolean le, BluetoothDevice device) {
        mDeviceName = deviceName;
        mDeviceAddress = deviceAddress;
        mRssi = rssi;
        mIsLowEnergy = le;
        mBluetoothDevice = device;
    }

    public void setBluetoothDevice(BluetoothDevice device) { mBluetoothDevice = device; }

    public BluetoothDevice getBluetoothDevice() { return mBluetoothDevice; }

    public void setDeviceName(String deviceName) { mDeviceName = deviceName; }

    public String getDeviceName() { return mDeviceName; }

    public void setDeviceAddress(String deviceAddress) { mDeviceAddress = deviceAddress; }

    public String getDeviceAddress() { return mDeviceAddress; }

    public void setRssi(int rssi) { mRssi = rssi; }

    public int getRssi() { return mRssi; }

    public void setIsLowEnergy(boolean le) { mIsLowEnergy = le; }

    public boolean getIsLowEnergy() { return mIsLowEnergy; }
}
