/*
 * Stand-in for the ZoneSafe controller device (the vehicle unit and its wakeups), for runs under
 * Robolectric. It plugs into Robolectric's Bluetooth shadows: over LE it serves the ZoneSafe GATT
 * service through ShadowBluetoothDevice's connection interceptor, over classic it speaks frames
 * [channel][length][payload] on the shadow RFCOMM socket. It keeps its own state (parameters,
 * versions, clock, stored events, position, LED colour, sound) and answers the app's link
 * protocol from it: commands "<to><command>" on COMMAND, replies on RESPONSE, event blocks on
 * EVENT, its clock on TIME.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvenia.zonesafele.ZoneSafeApplication;
import com.renvenia.zonesafele.ZoneSafeDevice;
import com.renvenia.zonesafele.ZoneSafeEvent;
import com.renvenia.zonesafele.ZoneSafeParameter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ZoneSafeController {
    private static final String TAG = ZoneSafeController.class.getSimpleName();

    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Channels: the four characteristics over LE, the first byte of a frame over classic
    public static final int CHANNEL_COMMAND = 0;
    public static final int CHANNEL_RESPONSE = 1;
    public static final int CHANNEL_EVENT = 2;
    public static final int CHANNEL_TIME = 3;

    public static final int NUMBER_OF_PARAMETERS = 44;
    public static final int MAX_WAKEUPS = 8;
    public static final int EVENT_BLOCK_SIZE = 4;
    public static final long REPORT_PERIOD_MS = 1000;
    private static final short ANNOUNCED_RSSI = -62;

    private final String mAddress;
    private final int mDeviceType;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothDevice mDevice;
    private Link mLink;
    private boolean mRefuseLink = false;

    private final int[] mParameters = new int[NUMBER_OF_PARAMETERS];
    private final String mFirmwareVersion = "2.14";
    private final String[] mWakeupVersions = {"1.07", "1.06", "1.07", "1.07", "1.07", "1.07", "1.07", "1.07"};
    private long mClockOffsetMs = 0;
    private final List<StoredEvent> mEvents = new ArrayList<>();
    private double mLatitude = -33.92487;
    private double mLongitude = 18.42406;
    private int mColour = 0;
    private int mSound = 0;
    private int mSpeedTenths = 123;
    private final List<TagInRange> mTags = new ArrayList<>();
    private int mNextTag = 0;
    private boolean mTimeReportOn = false;
    private boolean mTagReportOn = false;
    private boolean mSpeedReportOn = false;

    /**
     * @param address    Bluetooth address it is found under, e.g. "00:11:22:AA:BB:01"
     * @param serial     serial number (parameter 8), announced as "ZoneSafe <serial>"
     * @param deviceType BluetoothDevice.DEVICE_TYPE_LE for the GATT link, any other type for classic
     */
    public ZoneSafeController(String address, int serial, int deviceType) {
        mAddress = address;
        mDeviceType = deviceType;

        mParameters[ZoneSafeParameter.RNTO_MODE] = ZoneSafeDevice.V2V_DISABLED;
        mParameters[ZoneSafeParameter.DECAY_TIME] = 30;
        mParameters[ZoneSafeParameter.WAKEUP_ADDR] = 1;
        mParameters[ZoneSafeParameter.ALARM_VOLUME] = ZoneSafeDevice.ALARM_VOLUME_MEDIUM;
        mParameters[ZoneSafeParameter.BOOT_MODE] = 0;
        mParameters[ZoneSafeParameter.CUSTOMER_CODE] = 42;
        mParameters[ZoneSafeParameter.EUREKA_MODE] = 0;
        mParameters[ZoneSafeParameter.SERIAL_HI] = serial >>> 16;
        mParameters[ZoneSafeParameter.SERIAL_LO] = serial;
        mParameters[ZoneSafeParameter.DRIVER_ID_MODE] = ZoneSafeDevice.DRIVER_ID_ENABLED;
        mParameters[ZoneSafeParameter.NUM_POLL] = 3;
        mParameters[ZoneSafeParameter.NO_OF_WAKEUPS] = 2;
        mParameters[ZoneSafeParameter.OFF_TIMER] = 300;
        mParameters[ZoneSafeParameter.NO_DRIVERS] = 3;
        mParameters[ZoneSafeParameter.SEARCH_TIME] = 300;            // tenths of a second
        mParameters[ZoneSafeParameter.IN1_CONFIG] = 0;
        mParameters[ZoneSafeParameter.DB_TIME] = 5;
        mParameters[ZoneSafeParameter.TAG_CONFIG] = 0;
        mParameters[ZoneSafeParameter.LR_MODE] = 0;
        mParameters[ZoneSafeParameter.LRNT_TIME] = 50;               // tenths of a second
        mParameters[ZoneSafeParameter.ALARM_SPEED] = ZoneSafeDevice.ALARM_SPEED_FAST;
        mParameters[ZoneSafeParameter.RF_CONFIG] = (ZoneSafeDevice.GAIN_MED << 4) | 0x02;  // gain medium, self test
        mParameters[ZoneSafeParameter.SHUTDOWN_TIME] = 1200;
        mParameters[ZoneSafeParameter.RL1_CONFIG] = ZoneSafeDevice.RELAY1_ENABLED;
        mParameters[ZoneSafeParameter.RL1_TIME] = 20;                // tenths of a second
        mParameters[ZoneSafeParameter.NUM_TX] = 3;
        mParameters[ZoneSafeParameter.IN_CONFIG] = 0x8523;           // speed mode, sample rate 5, trip speed 35
        mParameters[ZoneSafeParameter.PB_CONFIG] = ZoneSafeDevice.PUSH_BUTTON_ENABLED;
        mParameters[ZoneSafeParameter.ALARM_TIME] = 50;              // tenths of a second
        mParameters[ZoneSafeParameter.ACTIVES] = 0;
        mParameters[ZoneSafeParameter.TIME_SLOT] = 4;
        mParameters[ZoneSafeParameter.CHANNEL] = ZoneSafeDevice.CHANNEL_902;
        mParameters[ZoneSafeParameter.RF_POWER] = 10;
        mParameters[ZoneSafeParameter.WAKEUP_TIME] = 20;
        mParameters[ZoneSafeParameter.FILTER] = 2;
        mParameters[ZoneSafeParameter.LR_THRESH] = 30;
        // wakeup config: power level in bits 4-7, mode in bits 0-3
        for (int i = 0; i < MAX_WAKEUPS; i++) {
            mParameters[ZoneSafeParameter.WUP_CONFIG_START + i] = (3 << 4) | ZoneSafeDevice.WAKEUP_MODE_WAKEUP;
        }
        mParameters[ZoneSafeParameter.WUP_CONFIG_2] = (5 << 4) | ZoneSafeDevice.WAKEUP_MODE_LONG_RANGE;

        mTags.add(new TagInRange("1201", 1, ZoneSafeDevice.BATTERY_STATUS_HIGH, -58));
        mTags.add(new TagInRange("1202", 2, ZoneSafeDevice.BATTERY_STATUS_HIGH, -71));
        mTags.add(new TagInRange("1203", 1, ZoneSafeDevice.BATTERY_STATUS_LOW, -83));

        // a shift's worth of events, oldest first; tag events carry the tag number, wakeup
        // errors the wakeup number in the low byte, long range events serial and distance
        long now = getClock().getTime();
        long minute = 60 * 1000L;
        addEvent(ZoneSafeEvent.POWER_ON, 0x000001, new Date(now - 360 * minute), 0.0, 0.0);
        addEvent(ZoneSafeEvent.DRIVER_PRESENT, 1201, new Date(now - 350 * minute), -33.92487, 18.42406);
        addEvent(ZoneSafeEvent.RELAY1, 0x000001, new Date(now - 349 * minute), -33.92487, 18.42406);
        addEvent(ZoneSafeEvent.PERSON_DETECT, 1202, new Date(now - 252 * minute), -33.91520, 18.43110);
        addEvent(ZoneSafeEvent.WAKEUP_ERROR, 0x000102, new Date(now - 210 * minute), -33.90871, 18.40902);
        addEvent(ZoneSafeEvent.LR_EVENT, (4711 << 8) | 25, new Date(now - 125 * minute), -33.93405, 18.44850);
        addEvent(ZoneSafeEvent.INVALID_DRIVER, 1203, new Date(now - 100 * minute), -33.92487, 18.42406);
        addEvent(ZoneSafeEvent.LOW_BATTERY, 1203, new Date(now - 99 * minute), -33.92487, 18.42406);
        addEvent(ZoneSafeEvent.TAG_ALARM, 0x000002, new Date(now - 55 * minute), -33.91944, 18.42171);
        addEvent(ZoneSafeEvent.FAULT, 0x000002, new Date(now - 30 * minute), 0.0, 0.0);
        addEvent(ZoneSafeEvent.DRIVER_EXIT, 1201, new Date(now - 10 * minute), -33.92487, 18.42406);
    }

    /**
     * Makes the controller reachable: the adapter's device for its address gets its name and type,
     * and the link for that type is put in place (GATT interceptor, or the shadow socket's pipes
     * and the link thread). Call setRefuseLink before this for a classic refusal.
     */
    public synchronized BluetoothDevice attach() {
        if (mDevice == null) {
            Context context = RuntimeEnvironment.getApplication();
            BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            mDevice = adapter.getRemoteDevice(mAddress);
            ShadowBluetoothDevice shadowDevice = shadowOf(mDevice);
            shadowDevice.setName(getName());
            shadowDevice.setType(mDeviceType);
            if (mDeviceType == BluetoothDevice.DEVICE_TYPE_LE) {
                GattLink link = new GattLink();
                shadowDevice.setGattConnectionInterceptor(link);
                mLink = link;
            } else {
                mLink = new SppLink(mDevice);
            }
        }
        return mDevice;
    }

    /**
     * What the Bluetooth stack broadcasts when discovery finds the controller.
     */
    public void announce() {
        BluetoothDevice device = attach();
        Intent intent = new Intent(BluetoothDevice.ACTION_FOUND);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra(BluetoothDevice.EXTRA_NAME, getName());
        intent.putExtra(BluetoothDevice.EXTRA_RSSI, ANNOUNCED_RSSI);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /**
     * Switches the controller off: reports stop and the link drops (the app sees a disconnect).
     */
    public synchronized void close() {
        stopReports();
        if (mLink != null) {
            mLink.close();
        }
    }

    /**
     * true: the controller refuses the link (LE: the connection fails; classic: connect throws).
     */
    public synchronized void setRefuseLink(boolean refuse) {
        mRefuseLink = refuse;
    }

    public String getName() {
        return "ZoneSafe " + getParameter(ZoneSafeParameter.SERIAL_LO);
    }

    public synchronized int getParameter(int number) {
        return mParameters[number];
    }

    public synchronized void setParameter(int number, int value) {
        mParameters[number] = value;
    }

    private int getNumberOfWakeups() {
        return Math.max(0, Math.min(MAX_WAKEUPS, mParameters[ZoneSafeParameter.NO_OF_WAKEUPS]));
    }

    public synchronized String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    /**
     * @param wakeup 1..8
     */
    public synchronized String getWakeupVersion(int wakeup) {
        return mWakeupVersions[wakeup - 1];
    }

    /**
     * The controller's clock: the phone's time plus the offset it was set with.
     */
    public synchronized Date getClock() {
        return new Date(new Date().getTime() + mClockOffsetMs);
    }

    /**
     * Sets the controller's clock, e.g. to another day, so the app offers to correct it.
     */
    public synchronized void setClock(Date time) {
        mClockOffsetMs = time.getTime() - new Date().getTime();
    }

    public synchronized List<StoredEvent> getEvents() {
        return new ArrayList<>(mEvents);
    }

    public synchronized void addEvent(int id, int data, Date time, double latitude, double longitude) {
        mEvents.add(new StoredEvent(id, data, time, latitude, longitude));
    }

    public synchronized double getLatitude() {
        return mLatitude;
    }

    public synchronized double getLongitude() {
        return mLongitude;
    }

    public synchronized void setPosition(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    /**
     * @return the LED colour 0..6 (white, red, green, blue, yellow, pink, cyan)
     */
    public synchronized int getColour() {
        return mColour;
    }

    /**
     * @return the last sound played, 0..6
     */
    public synchronized int getSound() {
        return mSound;
    }

    public synchronized void setSpeed(int tenths) {
        mSpeedTenths = tenths;
    }

    public synchronized boolean isTimeReportOn() {
        return mTimeReportOn;
    }

    public synchronized boolean isTagReportOn() {
        return mTagReportOn;
    }

    public synchronized boolean isSpeedReportOn() {
        return mSpeedReportOn;
    }

    /**
     * One message from the app on one channel.
     */
    private synchronized void receive(int channel, byte[] payload) {
        switch (channel) {
            case CHANNEL_COMMAND:
                handleCommand(new String(payload, StandardCharsets.US_ASCII));
                break;
            case CHANNEL_EVENT:
                handleEventRequest(new String(payload, StandardCharsets.US_ASCII));
                break;
            case CHANNEL_TIME:
                handleTimeWrite(payload);
                break;
            default:
                Log.w(TAG, "Nothing to do with a message on channel " + channel);
                break;
        }
    }

    private void handleCommand(String message) {
        if (message.length() < 2) {
            sendError("Empty command");
            return;
        }
        char to = message.charAt(0);
        if (to != ZoneSafeDevice.MASTER && (to < '1' || to > '0' + getNumberOfWakeups())) {
            sendError("No unit " + to);
            return;
        }
        char code = message.charAt(1);
        String argument = message.substring(2);
        switch (code) {
            case '?':
                if (to == ZoneSafeDevice.MASTER) {
                    sendText(to + "?" + mFirmwareVersion);
                } else {
                    sendText(to + "?" + mWakeupVersions[to - '1']);
                }
                break;
            case 'X':
                handleParameter(to, argument);
                break;
            case '#':
                if (argument.equals("1") || argument.equals("?")) {
                    sendText(to + "#1=" + mEvents.size());
                } else if (argument.equals("0") || argument.equals("C")) {
                    mEvents.clear();
                    sendText(to + "#0=0");
                } else {
                    sendError("Unknown command " + message.substring(1));
                }
                break;
            case 'T':
            case 'R':
            case 'S':
                if (argument.equals("1") || argument.equals("0")) {
                    setReport(code, argument.equals("1"));
                } else {
                    sendError("Unknown command " + message.substring(1));
                }
                break;
            case 'L':
            case 'P': {
                int value = parseDigit(argument);
                if (value < 0 || value > 6) {
                    sendError("Unknown command " + message.substring(1));
                } else {
                    if (code == 'L') {
                        mColour = value;
                    } else {
                        mSound = value;
                    }
                    sendText("M" + code + value);
                }
                break;
            }
            case 'Z':
                if (argument.equals("6")) {
                    ByteBuffer buffer = ByteBuffer.allocate(11);
                    buffer.put((byte) 'M');
                    buffer.put((byte) 'Z');
                    buffer.put((byte) 6);
                    buffer.putInt(toFixed(mLatitude));
                    buffer.putInt(toFixed(mLongitude));
                    send(CHANNEL_RESPONSE, buffer.array());
                } else {
                    sendError("Unknown command " + message.substring(1));
                }
                break;
            default:
                sendError("Unknown command " + message.substring(1));
                break;
        }
    }

    /**
     * "<n>" reads parameter n, "<n>=<v>" sets it; both answer "<to>X<n>=<v>".
     */
    private void handleParameter(char to, String argument) {
        int equals = argument.indexOf('=');
        String numberText = (equals < 0) ? argument : argument.substring(0, equals);
        int number;
        int value = 0;
        try {
            number = Integer.parseInt(numberText);
            if (equals >= 0) {
                value = Integer.parseInt(argument.substring(equals + 1));
            }
        } catch (NumberFormatException e) {
            sendError("Bad parameter " + argument);
            return;
        }
        if (number < 0 || number >= NUMBER_OF_PARAMETERS) {
            sendError("Unknown parameter " + number);
            return;
        }
        if (equals >= 0) {
            mParameters[number] = value;
        }
        sendText(to + "X" + number + "=" + mParameters[number]);
    }

    /**
     * "<to>#<index>" asks for the block of events starting at index (decimal).
     */
    private void handleEventRequest(String request) {
        int index;
        try {
            if (request.length() < 3 || request.charAt(1) != '#') {
                throw new NumberFormatException(request);
            }
            index = Integer.parseInt(request.substring(2));
        } catch (NumberFormatException e) {
            sendError("Bad event request " + request);
            return;
        }
        int count = Math.max(0, Math.min(EVENT_BLOCK_SIZE, mEvents.size() - index));
        ByteBuffer buffer = ByteBuffer.allocate(ZoneSafeDevice.EVENT_HEADER_LENGTH + count * ZoneSafeDevice.EVENT_LENGTH);
        buffer.put((byte) request.charAt(0));
        buffer.put((byte) '#');
        buffer.put((byte) (index >> 8));  // index high, then low
        buffer.put((byte) index);
        buffer.put((byte) count);
        for (int i = index; i < index + count; i++) {
            StoredEvent event = mEvents.get(i);
            buffer.put((byte) event.getId());
            buffer.put((byte) (event.getData() >> 16));
            buffer.put((byte) (event.getData() >> 8));
            buffer.put((byte) event.getData());
            buffer.putInt((int) (event.getTime().getTime() / 1000));
            buffer.putInt(toFixed(event.getLatitude()));
            buffer.putInt(toFixed(event.getLongitude()));
        }
        send(CHANNEL_EVENT, buffer.array());
    }

    /**
     * [year-2000, month 1-12, day, hour, minute, second] in the phone's time zone.
     */
    private void handleTimeWrite(byte[] time) {
        if (time.length != 6) {
            sendError("Bad time");
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2000 + (time[0] & 0xff), (time[1] & 0xff) - 1, time[2] & 0xff,
                time[3] & 0xff, time[4] & 0xff, time[5] & 0xff);
        mClockOffsetMs = calendar.getTimeInMillis() - new Date().getTime();
    }

    private byte[] clockBytes() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getClock());
        return new byte[] {
                (byte) (calendar.get(Calendar.YEAR) - 2000),
                (byte) (calendar.get(Calendar.MONTH) + 1),
                (byte) calendar.get(Calendar.DAY_OF_MONTH),
                (byte) calendar.get(Calendar.HOUR_OF_DAY),
                (byte) calendar.get(Calendar.MINUTE),
                (byte) calendar.get(Calendar.SECOND)};
    }

    private void setReport(char kind, boolean on) {
        Runnable report;
        if (kind == 'T') {
            mTimeReportOn = on;
            report = mTimeReport;
        } else if (kind == 'R') {
            mTagReportOn = on;
            report = mTagReport;
        } else {
            mSpeedReportOn = on;
            report = mSpeedReport;
        }
        mHandler.removeCallbacks(report);
        if (on) {
            mHandler.post(report);
        }
    }

    private void stopReports() {
        setReport('T', false);
        setReport('R', false);
        setReport('S', false);
    }

    // The reports run on the main looper: the first at once, then every REPORT_PERIOD_MS.
    private final Runnable mTimeReport = new Runnable() {
        @Override
        public void run() {
            synchronized (ZoneSafeController.this) {
                send(CHANNEL_TIME, clockBytes());
            }
            mHandler.postDelayed(this, REPORT_PERIOD_MS);
        }
    };

    private final Runnable mTagReport = new Runnable() {
        @Override
        public void run() {
            synchronized (ZoneSafeController.this) {
                if (!mTags.isEmpty()) {
                    TagInRange tag = mTags.get(mNextTag % mTags.size());
                    mNextTag++;
                    sendText("MR" + tag.mBattery + tag.mRssi + "," + tag.mFamily + "," + tag.mRfid);
                }
            }
            mHandler.postDelayed(this, REPORT_PERIOD_MS);
        }
    };

    private final Runnable mSpeedReport = new Runnable() {
        @Override
        public void run() {
            synchronized (ZoneSafeController.this) {
                sendText("MS" + mSpeedTenths);
            }
            mHandler.postDelayed(this, REPORT_PERIOD_MS);
        }
    };

    private void sendText(String text) {
        send(CHANNEL_RESPONSE, text.getBytes(StandardCharsets.US_ASCII));
    }

    private void sendError(String text) {
        sendText("ME" + text);
    }

    private void send(int channel, byte[] bytes) {
        if (mLink != null) {
            mLink.send(channel, bytes);
        }
    }

    private static int parseDigit(String text) {
        if (text.length() != 1 || !Character.isDigit(text.charAt(0))) {
            return -1;
        }
        return text.charAt(0) - '0';
    }

    /**
     * Degrees to the link's signed 1e-5 degree units.
     */
    private static int toFixed(double degrees) {
        return (int) Math.round(degrees * 100000.0);
    }

    /**
     * One stored event record.
     */
    public static class StoredEvent {
        private final int mId;
        private final int mData;
        private final Date mTime;
        private final double mLatitude;
        private final double mLongitude;

        public StoredEvent(int id, int data, Date time, double latitude, double longitude) {
            mId = id;
            mData = data;
            mTime = time;
            mLatitude = latitude;
            mLongitude = longitude;
        }

        public int getId() { return mId; }

        public int getData() { return mData; }

        public Date getTime() { return mTime; }

        public double getLatitude() { return mLatitude; }

        public double getLongitude() { return mLongitude; }
    }

    private static class TagInRange {
        private final String mRfid;
        private final int mFamily;
        private final char mBattery;
        private final int mRssi;

        TagInRange(String rfid, int family, char battery, int rssi) {
            mRfid = rfid;
            mFamily = family;
            mBattery = battery;
            mRssi = rssi;
        }
    }

    private interface Link {
        void send(int channel, byte[] bytes);

        void close();
    }

    /**
     * The LE link: the ZoneSafe service on every GATT connection the app opens to the device.
     * Everything towards the app is posted to the main looper, as a real stack calls back later.
     */
    private final class GattLink extends BluetoothGattCallback
            implements Link, ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
        private BluetoothGatt mGatt;
        private BluetoothGattCallback mAppCallback;
        private final BluetoothGattCharacteristic[] mCharacteristics = new BluetoothGattCharacteristic[4];

        @Override
        public void onNewGattConnection(final BluetoothGatt gatt) {
            final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
            mGatt = gatt;
            mAppCallback = shadowGatt.getGattCallback();
            final BluetoothGattCallback appCallback = mAppCallback;
            boolean refuse;
            synchronized (ZoneSafeController.this) {
                refuse = mRefuseLink;
            }
            if (refuse) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        appCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
                    }
                });
                return;
            }

            BluetoothGattService service = new BluetoothGattService(ZoneSafeApplication.ZONESAFE_SERVICE_UUID,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            mCharacteristics[CHANNEL_COMMAND] = new BluetoothGattCharacteristic(
                    ZoneSafeApplication.ZONESAFE_COMMAND_CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            mCharacteristics[CHANNEL_RESPONSE] = new BluetoothGattCharacteristic(
                    ZoneSafeApplication.ZONESAFE_RESPONSE_CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            mCharacteristics[CHANNEL_EVENT] = new BluetoothGattCharacteristic(
                    ZoneSafeApplication.ZONESAFE_EVENT_CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            mCharacteristics[CHANNEL_TIME] = new BluetoothGattCharacteristic(
                    ZoneSafeApplication.ZONESAFE_TIME_CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            mCharacteristics[CHANNEL_COMMAND].setValue(new byte[0]);
            mCharacteristics[CHANNEL_RESPONSE].setValue(new byte[0]);
            mCharacteristics[CHANNEL_EVENT].setValue(new byte[0]);
            synchronized (ZoneSafeController.this) {
                mCharacteristics[CHANNEL_TIME].setValue(clockBytes());
            }
            for (int channel = CHANNEL_RESPONSE; channel <= CHANNEL_TIME; channel++) {
                BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                mCharacteristics[channel].addDescriptor(descriptor);
            }
            // addCharacteristic sets the characteristic's service, which the shadow needs for writes
            for (BluetoothGattCharacteristic characteristic : mCharacteristics) {
                service.addCharacteristic(characteristic);
            }
            shadowGatt.addDiscoverableService(service);
            for (int channel = CHANNEL_RESPONSE; channel <= CHANNEL_TIME; channel++) {
                shadowGatt.allowCharacteristicNotification(mCharacteristics[channel]);
            }
            shadowGatt.setGattCallback(this);
            // connectGatt reports nothing by itself, and this runs inside it
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    shadowGatt.notifyConnection(mAddress);
                }
            });
        }

        @Override
        public void send(final int channel, final byte[] bytes) {
            final BluetoothGatt gatt = mGatt;
            final BluetoothGattCallback appCallback = mAppCallback;
            if (gatt == null) {
                return;
            }
            final BluetoothGattCharacteristic characteristic = mCharacteristics[channel];
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
                    if (!shadowGatt.isConnected() || shadowGatt.isClosed() || !notifying(characteristic)) {
                        Log.d(TAG, "Not notified on channel " + channel);
                        return;
                    }
                    // the stack sets the value before calling back; the older callback form reads it
                    characteristic.setValue(bytes);
                    appCallback.onCharacteristicChanged(gatt, characteristic, bytes);
                }
            });
        }

        private boolean notifying(BluetoothGattCharacteristic characteristic) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            byte[] value = (descriptor == null) ? null : descriptor.getValue();
            return value != null && value.length > 0 && (value[0] & 0x03) != 0;
        }

        @Override
        public void close() {
            final BluetoothGatt gatt = mGatt;
            if (gatt != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
                        if (shadowGatt.isConnected()) {
                            shadowGatt.notifyDisconnection(mAddress);
                        }
                    }
                });
            }
        }

        // The shadow calls these (inside the app's GATT calls); each goes on to the app, posted.

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (ZoneSafeController.this) {
                    stopReports();
                }
            }
            final BluetoothGattCallback appCallback = mAppCallback;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    appCallback.onConnectionStateChange(gatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            final BluetoothGattCallback appCallback = mAppCallback;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    appCallback.onServicesDiscovered(gatt, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            final BluetoothGattCallback appCallback = mAppCallback;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    appCallback.onDescriptorWrite(gatt, descriptor, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                          final int status) {
            // the shadow put the written bytes into the characteristic: copy them now
            byte[] bytes = characteristic.getValue().clone();
            final BluetoothGattCallback appCallback = mAppCallback;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    appCallback.onCharacteristicWrite(gatt, characteristic, status);
                }
            });
            for (int channel = 0; channel < mCharacteristics.length; channel++) {
                if (mCharacteristics[channel] == characteristic) {
                    receive(channel, bytes);
                }
            }
        }
    }

    /**
     * The classic link: frames [channel][length][payload] both ways on the shadow RFCOMM socket.
     * One long-lived thread reads the app's frames and writes the frames queued for the app, since
     * a piped stream breaks once a thread that used it has ended. The pipe holds 1024 bytes.
     */
    private final class SppLink extends Thread implements Link {
        private final PipedInputStream mFromApp;
        private final PipedOutputStream mToApp;
        private final LinkedBlockingQueue<byte[]> mOutgoing = new LinkedBlockingQueue<>();
        private volatile boolean mStopped = false;

        SppLink(BluetoothDevice device) {
            super("zonesafe-controller-spp");
            // the shadow hands out one socket for every RFCOMM request of the run, so this is the
            // very socket the app will connect
            BluetoothSocket socket;
            try {
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            ShadowBluetoothSocket shadowSocket = shadowOf(socket);
            mFromApp = shadowSocket.getOutputStreamSink();
            mToApp = shadowSocket.getInputStreamFeeder();
            if (mRefuseLink) {
                shadowSocket.setConnectException(new IOException("Connection refused"));
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.w(TAG, "Closing the refused socket: " + e.getMessage());
                }
                mStopped = true;
                return;
            }
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            // bytes read so far; only whole frames are taken from it, so a read never blocks
            byte[] pending = new byte[0];
            while (!mStopped) {
                try {
                    int available = mFromApp.available();
                    if (available > 0) {
                        byte[] bytes = new byte[available];
                        int read = mFromApp.read(bytes, 0, available);
                        byte[] joined = Arrays.copyOf(pending, pending.length + read);
                        System.arraycopy(bytes, 0, joined, pending.length, read);
                        pending = joined;
                        while (pending.length >= 2 && pending.length >= 2 + (pending[1] & 0xff)) {
                            int length = pending[1] & 0xff;
                            receive(pending[0] & 0xff, Arrays.copyOfRange(pending, 2, 2 + length));
                            pending = Arrays.copyOfRange(pending, 2 + length, pending.length);
                        }
                    } else {
                        byte[] frame = mOutgoing.poll(20, TimeUnit.MILLISECONDS);
                        if (frame != null) {
                            writeToApp(frame);
                        }
                    }
                } catch (InterruptedException e) {
                    break;
                } catch (IOException e) {
                    Log.d(TAG, "Link read: " + e.getMessage());
                }
            }
            try {
                // the app reads the end of the stream
                mToApp.close();
            } catch (IOException e) {
                Log.d(TAG, "Link close: " + e.getMessage());
            }
        }

        private void writeToApp(byte[] frame) {
            try {
                mToApp.write(frame);
                mToApp.flush();
            } catch (IOException e) {
                // the app closed its end or its reading thread ended: the link is down
                Log.d(TAG, "Link down: " + e.getMessage());
                synchronized (ZoneSafeController.this) {
                    stopReports();
                }
            }
        }

        @Override
        public void send(int channel, byte[] bytes) {
            byte[] frame = new byte[bytes.length + 2];
            frame[0] = (byte) channel;
            frame[1] = (byte) bytes.length;
            System.arraycopy(bytes, 0, frame, 2, bytes.length);
            mOutgoing.add(frame);
        }

        @Override
        public void close() {
            mStopped = true;
        }
    }
}
