/*
 * Holds one tag read: the tag number, signal strength, battery character, time seen and family
 * code, each settable after construction. The list adapter reads these through the getters to fill
 * a row.
 */
package com.renvenia.zonesafele;

import java.util.Date;

public class ZoneSafeTagRead {

    private String mTagNumber;
    private int mRssi;
    /**
     * Single-character battery status; the adapter treats 'H' as high and any other character as
     * low.
     */
    private char mBattery;
    private Date mSeenDateTime;
    private int mFamilyCode;

    public ZoneSafeTagRead(String tagNumber, int rssi, char battery, Date seen, int familyCode) {
        mTagNumber = tagNumber;
        mRssi = rssi;
        mBattery = battery;
        mSeenDateTime = seen;
        mFamilyCode = familyCode;
    }

    public void setFamilyCode(int familyCode) {
        mFamilyCode = familyCode;
    }

    public int getFamilyCode() {
        return mFamilyCode;
    }

    public void setTagNumber(String tagNumber) {
        mTagNumber = tagNumber;
    }

    public String getTagNumber() {
        return mTagNumber;
    }

    public void setRssi(int rssi) {
        this.mRssi = rssi;
    }

    public int getRssi() {
        return mRssi;
    }

    public void setBattery(char battery) {
        mBattery = battery;
    }

    public char getBattery() {
        return mBattery;
    }

    public void setSeenDate(Date seenDate) {
        mSeenDateTime = seenDate;
    }

    public Date getSeenDate() { return mSeenDateTime; }
}
