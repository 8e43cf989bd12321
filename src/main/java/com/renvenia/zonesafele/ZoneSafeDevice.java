/*
 * Holds the shared constants for talking to the device: single-character command codes, the
 * command strings built from them for the classic and low-energy links, and value codes for single
 * configuration parameters. Classic commands pair two characters, while the low-energy event
 * commands pair '#' with the hex form of a protected event-count code.
 */
package com.renvenia.zonesafele;

public class ZoneSafeDevice {
    // Common Constants for BLE Classic and LE
    public static final int EVENT_HEADER_LENGTH = 5;
    public static final int EVENT_LENGTH = 16;

    // Antenna Selector
    public static final int LR_TAG = 0;
    public static final int LR_ANCHOR = 1;

    // Constants for BLE Classic
    public static final char MASTER = 'M';
    public static final char FROM_IDENTIFIER = 'P';
    public static final char CHAR_COMMAND_VERSION = '?';
    public static final char CHAR_COMMAND_EVENT = '#';
    public static final char CHAR_COMMAND_TIME = 'T';
    public static final char CHAR_COMMAND_CLEAR = 'C';
    public static final char CHAR_COMMAND_PARAMETER = 'X';
    public static final char CHAR_COMMAND_ERROR = 'E';
    public static final char CHAR_COMMAND_ADMIN = 'Z';

    /**
     * Each command joins two command characters: "X?" here, then "#C" to clear events and "#?" to
     * count them.
     */
    public static final String COMMAND_GET_ALL_PARAMETERS_CLASSIC = String.valueOf(CHAR_COMMAND_PARAMETER) + String.valueOf(CHAR_COMMAND_VERSION);
    public static final String COMMAND_CLEAR_EVENTS_CLASSIC = String.valueOf(CHAR_COMMAND_EVENT) + String.valueOf(CHAR_COMMAND_CLEAR);
    public static final String COMMAND_COUNT_EVENTS_CLASSIC = String.valueOf(CHAR_COMMAND_EVENT) + String.valueOf(CHAR_COMMAND_VERSION);

    // Constants for BLE Low Energy
    public static final String COMMAND_CLEAR_EVENTS_LOW_ENERGY = String.valueOf(CHAR_COMMAND_EVENT) + Integer.toHexString(ZoneSafeDevice.EVENT_COUNT_PARAM_CLEAR);
    public static final String COMMAND_COUNT_EVENTS_LOW_ENERGY = String.valueOf(CHAR_COMMAND_EVENT) + Integer.toHexString(ZoneSafeDevice.EVENT_COUNT_PARAM_COUNT);

    // RntoMode configuration bits
    public static final int  V2V_DISABLED = 0x00; // No Vehicle to Vehicle
    public static final int  V2V_ENABLED = 0x01; // Vehicle to Vehicle
    public static final int  WAKEUP_MODE_WAKEUP = 0x00;
    public static final int  WAKEUP_MODE_GPS = 0x01;
    public static final int  WAKEUP_MODE_LONG_RANGE = 0x02;

    // Driver ID Mode Parameter
    public static final int DRIVER_ID_DISABLED = 0;
    public static final int DRIVER_ID_ENABLED = 1;

    // Relay Configuration Parameters
    public static final int RELAY1_DISABLED = 0x00;
    public static final int RELAY1_ENABLED = 0x01;

    public static final int PUSH_BUTTON_DISABLED = 0x00;
    public static final int PUSH_BUTTON_ENABLED = 0x11;

    // Alarm Volume Parameter
    public static final int ALARM_VOLUME_LOW = 0;
    public static final int ALARM_VOLUME_MEDIUM = 1;
    public static final int ALARM_VOLUME_HIGH = 2;

    // Gain Parameter
    public static final int GAIN_OFF = 0;
    /**
     * Integer divisions that evaluate to 4 and 6.
     */
    public static final int GAIN_MED = 40 / 10;
    public static final int GAIN_HIGH = 60 / 10;

    // Alarm Speed Parameter
    public static final int ALARM_SPEED_FAST = 0xAAAA;
    public static final int ALARM_SPEED_SLOW = 0xCCCC;

    // Channel Parameter
    public static final int CHANNEL_868 = 0;
    public static final int CHANNEL_902 = 256;
    public static final int CHANNEL_919 = 341;
    public static final int CHANNEL_9024 = 258;

    // Battery status parameter
    public static final char BATTERY_STATUS_LOW = 'L';
    public static final char BATTERY_STATUS_HIGH = 'H';

    // Event Count definition
    protected static final int EVENT_COUNT_PARAM_CLEAR= 0;
    protected static final int EVENT_COUNT_PARAM_COUNT= 1;
}
