package com.renvenia.zonesafele;

/**
 * One device parameter with its display strings precomputed. There are no setters, so the strings
 * always match the id and value given at construction.
 */
public class ZoneSafeParameter {
    private int mParamId;
    private int mParamData;
    private String mParamNumber;
    private String mParamTitle;
    private String mParamValue;

    // Specify the Specific Parameter Numbers as Constants
    public static final int RNTO_MODE = 0;
    public static final int DECAY_TIME = 1;
    public static final int WAKEUP_ADDR = 2;
    public static final int ALARM_VOLUME = 3;
    public static final int BOOT_MODE = 4;
    public static final int CUSTOMER_CODE = 5;
    public static final int EUREKA_MODE = 6;
    public static final int SERIAL_HI = 7;
    public static final int SERIAL_LO = 8;
    public static final int DRIVER_ID_MODE = 9;
    public static final int NUM_POLL = 10;
    public static final int NO_OF_WAKEUPS = 11;
    public static final int OFF_TIMER = 12;
    public static final int NO_DRIVERS = 13;
    public static final int SEARCH_TIME = 14;
    public static final int IN1_CONFIG = 15;
    public static final int DB_TIME = 16;
    public static final int TAG_CONFIG = 17;
    public static final int LR_MODE = 18;
    public static final int LRNT_TIME = 19;
    public static final int ALARM_SPEED = 20;
    public static final int RF_CONFIG = 21;
    public static final int SHUTDOWN_TIME = 22;
    public static final int RL1_CONFIG = 23;
    public static final int RL1_TIME = 24;
    public static final int NUM_TX = 25;
    public static final int IN_CONFIG = 26;
    public static final int PB_CONFIG = 27;
    public static final int ALARM_TIME = 28;
    public static final int ACTIVES = 29;
    public static final int TIME_SLOT = 30;
    public static final int CHANNEL = 31;
    public static final int RF_POWER = 32;
    public static final int WAKEUP_TIME = 33;
    public static final int FILTER = 34;
    public static final int LR_THRESH = 35;
    public static final int WUP_CONFIG_START = 36;
    /**
     * These are derived from WUP_CONFIG_START, so WUP_CONFIG_8 is 43. Changing the start shifts
     * all eight.
     */
    public static final int WUP_CONFIG_1 = WUP_CONFIG_START;
    public static final int WUP_CONFIG_2 = WUP_CONFIG_START + 1;
    public static final int WUP_CONFIG_3 = WUP_CONFIG_START + 2;
    public static final int WUP_CONFIG_4 = WUP_CONFIG_START + 3;
    public static final int WUP_CONFIG_5 = WUP_CONFIG_START + 4;
    public static final int WUP_CONFIG_6 = WUP_CONFIG_START + 5;
    public static final int WUP_CONFIG_7 = WUP_CONFIG_START + 6;
    public static final int WUP_CONFIG_8 = WUP_CONFIG_START + 7;


    /**
     * Constructor for ZoneSafeParameter object to consolidate parameter data into one object
     * This also creates Parameter Number and Parameter Value strings
     *
     * @param paramNum      Parameter number (ID)
     * @param paramTitle    Title or label of the parameter
     * @param paramData      Parameter value
     */

    public ZoneSafeParameter(int paramNum, String paramTitle, int paramData) {
        mParamId = paramNum;
        mParamData = paramData;
        // ZoneSafeDevice.CHAR_COMMAND_PARAMETER is 'X'. Parameter 5 gives "X5" and 36 gives
        // "X36".
        mParamNumber = String.valueOf(ZoneSafeDevice.CHAR_COMMAND_PARAMETER) + paramNum;
        mParamTitle = paramTitle;
        // The value is shown in decimal, not hex: ALARM_SPEED_FAST (0xAAAA) shows as "43690".
        mParamValue = String.valueOf(paramData);
    }

    /**
     * Accessor for Parameter ID
     *
     * @return Parameter ID
     */

    public int getParamId() {
        return mParamId;
    }

    /**
     * Accessor for Parameter Data
     *
     * @return Parameter Data
     */

    public int getParamData() {
        return mParamData;
    }

    /**
     * Accessor for formatted Parameter Number string
     *
     * @return Parameter Number string
     */

    public String getParamNumber() {
        return mParamNumber;
    }

    /**
     * Accessor for Parameter Title string
     *
     * @return Parameter Title string
     */

    public String getParamTitle() {
        return mParamTitle;
    }

    /**
     * Accessor for formatted Parameter Value string
     *
     * @return Parameter Value string
     */

    public String getParamValue() {
        return mParamValue;
    }
}
