/*
 * Keeps one link to the controller for the whole app, either Bluetooth LE through GATT or a
 * classic RFCOMM socket, chosen by bind. Requests are built as ASCII "<to><command>" text. write
 * sends them as a queued GATT characteristic write on LE, or as a [channel][length][payload] frame
 * on the socket. Data that arrives on the GATT callback or the reader thread is posted by
 * postMessage to the main thread, where decodeResponse, decodeEvents and decodeTime parse it,
 * update the event list or the serial number, and broadcast. disconnect drops the callback or
 * thread reference before closing the link, and each callback and the reader thread check that
 * they are still current, so a link closed on purpose stays silent.
 */
package com.renvenia.zonesafele;

import android.app.Application;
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
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Holds the link to the ZoneSafe controller (Bluetooth LE through the GATT service, or classic
 * RFCOMM frames) and the store of downloaded events. Everything the controller sends is decoded
 * and broadcast on the main thread; every broadcast carries the message in EXTRA_BYTES.
 */
public class ZoneSafeApplication extends Application {
    private static final String TAG = ZoneSafeApplication.class.getSimpleName();

    /**
     * The LE link becomes ready only when this service and all four characteristics are found.
     */
    public static final UUID ZONESAFE_SERVICE_UUID = UUID.fromString("7a5e0001-4c7a-4e8b-9a61-3f2d5c0b9e10");
    public static final UUID ZONESAFE_COMMAND_CHARACTERISTIC_UUID = UUID.fromString("7a5e0002-4c7a-4e8b-9a61-3f2d5c0b9e10");
    public static final UUID ZONESAFE_RESPONSE_CHARACTERISTIC_UUID = UUID.fromString("7a5e0003-4c7a-4e8b-9a61-3f2d5c0b9e10");
    public static final UUID ZONESAFE_EVENT_CHARACTERISTIC_UUID = UUID.fromString("7a5e0004-4c7a-4e8b-9a61-3f2d5c0b9e10");
    public static final UUID ZONESAFE_TIME_CHARACTERISTIC_UUID = UUID.fromString("7a5e0005-4c7a-4e8b-9a61-3f2d5c0b9e10");
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it turns notifications on at the controller.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Serial Port Profile UUID, used to open the RFCOMM socket.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Channels: the LE characteristics, and the first byte of a classic frame
    private static final int CHANNEL_COMMAND = 0;
    private static final int CHANNEL_RESPONSE = 1;
    private static final int CHANNEL_EVENT = 2;
    /**
     * A channel is written as a single frame byte, so channel numbers must stay within 0..255.
     */
    private static final int CHANNEL_TIME = 3;

    private static final String ACTION_ZONESAFE_CONNECTED = "com.renvenia.zonesafele.ACTION_ZONESAFE_CONNECTED";
    private static final String ACTION_ZONESAFE_DISCONNECTED = "com.renvenia.zonesafele.ACTION_ZONESAFE_DISCONNECTED";
    private static final String ACTION_ZONESAFE_ERROR = "com.renvenia.zonesafele.ACTION_ZONESAFE_ERROR";
    private static final String ACTION_ZONESAFE_PARAMETER_RESPONSE = "com.renvenia.zonesafele.ACTION_ZONESAFE_PARAMETER_RESPONSE";
    private static final String ACTION_DEVICE_SERIAL_NUMBER = "com.renvenia.zonesafele.ACTION_DEVICE_SERIAL_NUMBER";
    private static final String ACTION_DEVICE_FIRMWARE_VERSION = "com.renvenia.zonesafele.ACTION_DEVICE_FIRMWARE_VERSION";
    private static final String ACTION_DEVICE_NAME = "com.renvenia.zonesafele.ACTION_DEVICE_NAME";
    private static final String ACTION_ZONESAFE_WAKEUP_VERSION = "com.renvenia.zonesafele.ACTION_ZONESAFE_WAKEUP_VERSION";
    private static final String ACTION_ZONESAFE_EVENT_COUNT_RESPONSE = "com.renvenia.zonesafele.ACTION_ZONESAFE_EVENT_COUNT_RESPONSE";
    private static final String ACTION_ZONESAFE_EVENT_DATA_RESPONSE = "com.renvenia.zonesafele.ACTION_ZONESAFE_EVENT_DATA_RESPONSE";
    private static final String ACTION_ZONESAFE_TIME_RESPONSE = "com.renvenia.zonesafele.ACTION_ZONESAFE_TIME_RESPONSE";
    private static final String ACTION_ZONESAFE_ERROR_RESPONSE = "com.renvenia.zonesafele.ACTION_ZONESAFE_ERROR_RESPONSE";
    private static final String ACTION_ZONESAFE_ADMIN_RESPONSE = "com.renvenia.zonesafele.ACTION_ZONESAFE_ADMIN_RESPONSE";
    private static final String ACTION_ZONESAFE_OTHER_RESPONSE = "com.renvenia.zonesafele.ACTION_ZONESAFE_OTHER_RESPONSE";
    private static final String ACTION_ZONESAFE_TAG_READ = "com.renvenia.zonesafele.ACTION_ZONESAFE_TAG_READ";
    private static final String ACTION_DEVICE_SPEED = "com.renvenia.zonesafele.ACTION_DEVICE_SPEED";

    /**
     * Every broadcast carries this extra; it holds an empty array when there is no message.
     */
    private static final String EXTRA_BYTES = "com.renvenia.zonesafele.EXTRA_BYTES";
    private static final String EXTRA_STRING = "com.renvenia.zonesafele.EXTRA_STRING";
    private static final String EXTRA_LONG = "com.renvenia.zonesafele.EXTRA_LONG";
    private static final String EXTRA_MESSAGE = "com.renvenia.zonesafele.EXTRA_MESSAGE";
    private static final String EXTRA_DISCONNECT = "com.renvenia.zonesafele.EXTRA_DISCONNECT";
    private static final String EXTRA_SOURCE = "com.renvenia.zonesafele.EXTRA_SOURCE";
    private static final String EXTRA_PARAMETER_NUMBER = "com.renvenia.zonesafele.EXTRA_PARAMETER_NUMBER";
    private static final String EXTRA_PARAMETER_VALUE = "com.renvenia.zonesafele.EXTRA_PARAMETER_VALUE";
    private static final String EXTRA_EVENT_COUNT = "com.renvenia.zonesafele.EXTRA_EVENT_COUNT";
    private static final String EXTRA_BATTERY = "com.renvenia.zonesafele.EXTRA_BATTERY";
    private static final String EXTRA_RSSI = "com.renvenia.zonesafele.EXTRA_RSSI";
    private static final String EXTRA_FAMILY_CODE = "com.renvenia.zonesafele.EXTRA_FAMILY_CODE";
    private static final String EXTRA_RFID = "com.renvenia.zonesafele.EXTRA_RFID";

    /**
     * The serial number is read as an ordinary parameter; decodeResponse recognises this number
     * and stores the value.
     */
    private static final int SERIAL_NUMBER_PARAMETER = ZoneSafeParameter.SERIAL_LO;

    /**
     * Set in onCreate, so getAppContext returns null before the application has been created.
     */
    private static Context sAppContext;

    /**
     * All decoding and broadcasting goes through this main-looper handler, whatever thread the
     * data arrived on.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private BluetoothDevice mBluetoothDevice;
    private boolean mIsLowEnergy;

    // Low Energy link
    private BluetoothGatt mBluetoothGatt;
    private GattCallback mGattCallback;
    private BluetoothGattCharacteristic mCommandCharacteristic;
    private BluetoothGattCharacteristic mResponseCharacteristic;
    private BluetoothGattCharacteristic mEventCharacteristic;
    private BluetoothGattCharacteristic mTimeCharacteristic;
    /**
     * The pending LE writes. Both this list and mGattBusy are guarded by synchronizing on this
     * list.
     */
    private final LinkedList<GattOperation> mGattQueue = new LinkedList<>();
    /**
     * True from the moment a GATT write is issued until its callback, or its refusal, releases it.
     */
    private boolean mGattBusy = false;

    // Classic link
    private BluetoothSocket mSocket;
    /**
     * volatile because the reader thread compares itself with this field to find out whether it is
     * still the current link.
     */
    private volatile ConnectThread mConnectThread;
    private OutputStream mOutputStream;
    /**
     * Guards mOutputStream between writers, the reader thread that publishes it and disconnect,
     * which closes it.
     */
    private final Object mOutputLock = new Object();

    private final ArrayList<ZoneSafeEvent> mZoneSafeEvents = new ArrayList<>();
    /**
     * 0 until a serial-number reply is decoded; bind resets it for each new controller.
     */
    private int mControllerSerialNumber = 0;
    private File mCurrentXMLFile;

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    /**
     * Every action this application broadcasts.
     */
    public static IntentFilter getAllIntentFilters() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_ZONESAFE_CONNECTED);
        intentFilter.addAction(ACTION_ZONESAFE_DISCONNECTED);
        intentFilter.addAction(ACTION_ZONESAFE_ERROR);
        intentFilter.addAction(ACTION_ZONESAFE_PARAMETER_RESPONSE);
        intentFilter.addAction(ACTION_DEVICE_SERIAL_NUMBER);
        intentFilter.addAction(ACTION_DEVICE_FIRMWARE_VERSION);
        intentFilter.addAction(ACTION_DEVICE_NAME);
        intentFilter.addAction(ACTION_ZONESAFE_WAKEUP_VERSION);
        intentFilter.addAction(ACTION_ZONESAFE_EVENT_COUNT_RESPONSE);
        intentFilter.addAction(ACTION_ZONESAFE_EVENT_DATA_RESPONSE);
        intentFilter.addAction(ACTION_ZONESAFE_TIME_RESPONSE);
        intentFilter.addAction(ACTION_ZONESAFE_ERROR_RESPONSE);
        intentFilter.addAction(ACTION_ZONESAFE_ADMIN_RESPONSE);
        intentFilter.addAction(ACTION_ZONESAFE_OTHER_RESPONSE);
        intentFilter.addAction(ACTION_ZONESAFE_TAG_READ);
        intentFilter.addAction(ACTION_DEVICE_SPEED);
        return intentFilter;
    }

    /* ---------------------------------------------------------
     * Link
     * --------------------------------------------------------- */

    /**
     * Starts the link to the controller. ACTION_ZONESAFE_CONNECTED follows when it is ready.
     *
     * @return false when the link cannot be started
     */
    public boolean bind(String address, boolean isLowEnergy, BluetoothDevice device) {
        // Any earlier link is closed first, and the events and serial number of the previous
        // controller are dropped even if this bind then fails.
        disconnect();
        mZoneSafeEvents.clear();
        mControllerSerialNumber = 0;

        BluetoothAdapter adapter = null;
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            adapter = bluetoothManager.getAdapter();
        }
        // Fails when there is no device or Bluetooth is unavailable or off; nothing has been
        // opened at that point.
        if (device == null || adapter == null || !adapter.isEnabled()) {
            Log.w(TAG, "Cannot connect to " + address);
            return false;
        }
        mBluetoothDevice = device;
        mIsLowEnergy = isLowEnergy;
        Log.d(TAG, "Connecting to " + address + (isLowEnergy ? " (LE)" : " (classic)"));

        if (isLowEnergy) {
            mGattCallback = new GattCallback();
            // autoConnect false makes a direct connection attempt. GATT callbacks arrive off the
            // main thread, which is why the callback posts what it receives.
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
            if (mBluetoothGatt == null) {
                mGattCallback = null;
                return false;
            }
        } else {
            try {
                mSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
                Log.e(TAG, "Cannot create the socket", e);
                return false;
            }
            // connect() blocks, so the socket is connected on its own thread, which then keeps
            // reading frames until the link closes.
            mConnectThread = new ConnectThread(mSocket);
            mConnectThread.start();
        }
        return true;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // The callback is dropped first, so nothing is broadcast for a link closed on purpose
            BluetoothGatt gatt = mBluetoothGatt;
            mGattCallback = null;
            mBluetoothGatt = null;
            // This also empties the write queue, so writes queued for this link are never issued
            // on a later one.
            clearCharacteristics();
            gatt.disconnect();
            gatt.close();
        }
        if (mConnectThread != null) {
            ConnectThread thread = mConnectThread;
            // The field is cleared before closing, so the thread sees it is no longer current and
            // does not broadcast a disconnect for the IOException the close causes.
            mConnectThread = null;
            synchronized (mOutputLock) {
                closeQuietly(mOutputStream);
                mOutputStream = null;
            }
            try {
                // Closing the input stream ends the thread's blocking read.
                mSocket.getInputStream().close();
            } catch (IOException e) {
                Log.d(TAG, "Input already closed");
            }
            closeQuietly(mSocket);
            mSocket = null;
            // Interrupting a thread does not wake a blocked stream read; the closes above are what
            // end it.
            thread.interrupt();
        }
    }

    public boolean getIsLowEnergy() {
        return mIsLowEnergy;
    }

    public BluetoothGattCharacteristic getCharacteristicByUUID(UUID uuid) {
        // Only an LE link with its services discovered returns a characteristic; otherwise the
        // result is null.
        if (mBluetoothGatt == null) {
            return null;
        }
        BluetoothGattService service = mBluetoothGatt.getService(ZONESAFE_SERVICE_UUID);
        return (service != null) ? service.getCharacteristic(uuid) : null;
    }

    /* ---------------------------------------------------------
     * Requests
     * --------------------------------------------------------- */

    public boolean requestReadParameter(int parameter) {
        // The text is the address, the parameter command character and the number; for example,
        // parameter 12 gives MASTER, CHAR_COMMAND_PARAMETER, "12".
        return writeCommand(ZoneSafeDevice.MASTER, String.valueOf(ZoneSafeDevice.CHAR_COMMAND_PARAMETER) + parameter);
    }

    public boolean requestSetParameter(int parameter, int value) {
        // The set form adds "=value", so parameter 12 set to 5 ends in "12=5".
        return writeCommand(ZoneSafeDevice.MASTER, String.valueOf(ZoneSafeDevice.CHAR_COMMAND_PARAMETER) + parameter + "=" + value);
    }

    /**
     * Answered locally from the Bluetooth device name, with no message to the controller; the name
     * is null when no device is bound, and EXTRA_BYTES is empty.
     */
    public void requestReadDeviceName() {
        Intent intent = new Intent(ACTION_DEVICE_NAME);
        intent.putExtra(EXTRA_STRING, mBluetoothDevice != null ? mBluetoothDevice.getName() : null);
        broadcast(intent, null);
    }

    public boolean requestReadDeviceSerialNumber() {
        return requestReadParameter(SERIAL_NUMBER_PARAMETER);
    }

    public boolean requestReadDeviceFirmwareVersion() {
        return writeCommand(ZoneSafeDevice.MASTER, String.valueOf(ZoneSafeDevice.CHAR_COMMAND_VERSION));
    }

    /**
     * @param wakeup wakeup number 1..8
     */
    public boolean requestWakeupVersion(int wakeup) {
        // A wakeup is addressed by a single digit character, so 3 becomes '3'.
        return writeCommand((char) ('0' + wakeup), String.valueOf(ZoneSafeDevice.CHAR_COMMAND_VERSION));
    }

    public boolean requestNumberOfEvents() {
        // LE and classic controllers use different command texts, picked by the link type from the
        // last bind.
        return writeCommand(ZoneSafeDevice.MASTER, mIsLowEnergy
                ? ZoneSafeDevice.COMMAND_COUNT_EVENTS_LOW_ENERGY : ZoneSafeDevice.COMMAND_COUNT_EVENTS_CLASSIC);
    }

    public boolean requestClearEvents() {
        return writeCommand(ZoneSafeDevice.MASTER, mIsLowEnergy
                ? ZoneSafeDevice.COMMAND_CLEAR_EVENTS_LOW_ENERGY : ZoneSafeDevice.COMMAND_CLEAR_EVENTS_CLASSIC);
    }

    /**
     * Asks for the block of events starting at index; the block arrives on the event channel.
     */
    public boolean requestEvent(int index) {
        // This goes out on the event channel, not the command channel; index 40 gives MASTER,
        // CHAR_COMMAND_EVENT, "40".
        String request = String.valueOf(ZoneSafeDevice.MASTER) + ZoneSafeDevice.CHAR_COMMAND_EVENT + index;
        return write(CHANNEL_EVENT, request.getBytes(StandardCharsets.US_ASCII));
    }

    public boolean setTimeNotification(boolean enable) {
        return writeCommand(ZoneSafeDevice.MASTER, String.valueOf(ZoneSafeDevice.CHAR_COMMAND_TIME) + (enable ? "1" : "0"));
    }

    public boolean setTagReadNotification(boolean enable) {
        return writeCommand(ZoneSafeDevice.MASTER, "R" + (enable ? "1" : "0"));
    }

    public boolean setSpeedNotification(boolean enable) {
        return writeCommand(ZoneSafeDevice.MASTER, "S" + (enable ? "1" : "0"));
    }

    /**
     * Sets the controller's clock: [year-2000, month 1-12, day, hour, minute, second].
     */
    public boolean writeToTimeCharacteristic(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar months are 0-based, hence the + 1. The fields are read in the phone's default
        // time zone.
        byte[] bytes = new byte[] {
                (byte) (c.get(Calendar.YEAR) - 2000),
                (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH),
                (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE),
                (byte) c.get(Calendar.SECOND)};
        return write(CHANNEL_TIME, bytes);
    }

    public boolean writeToCommandCharacteristic(char to, String command) {
        return writeCommand(to, command);
    }

    /**
     * Writes "<to><command>" to the given characteristic of the LE link.
     */
    public boolean writeToCharacteristic(char to, String command, BluetoothGattCharacteristic characteristic) {
        // LE only: with no GATT link or no characteristic, nothing is queued.
        if (characteristic == null || mBluetoothGatt == null) {
            return false;
        }
        // True means the write was queued; a refusal or a failed write is reported later as
        // ACTION_ZONESAFE_ERROR.
        enqueueGattOperation(new GattOperation(characteristic, null, (to + command).getBytes(StandardCharsets.US_ASCII)));
        return true;
    }

    /**
     * Sends "<to><command>" on the command channel of the classic link.
     */
    public boolean sendCommand(String command, char to) {
        // This takes the same path as writeToCommandCharacteristic, so on an LE link it becomes a
        // queued GATT write.
        return writeCommand(to, command);
    }

    private boolean writeCommand(char to, String command) {
        return write(CHANNEL_COMMAND, (to + command).getBytes(StandardCharsets.US_ASCII));
    }

    private boolean write(int channel, byte[] bytes) {
        // The link type is the one chosen by the last bind.
        if (mIsLowEnergy) {
            BluetoothGattCharacteristic characteristic = getLinkCharacteristic(channel);
            if (characteristic == null) {
                // Characteristics are null until services are discovered and again after a
                // disconnect, so writes made then fail here.
                return false;
            }
            enqueueGattOperation(new GattOperation(characteristic, null, bytes));
            return true;
        }
        // Holding the lock keeps frames from two threads from interleaving and keeps disconnect
        // from closing the stream in the middle of a write.
        synchronized (mOutputLock) {
            if (mOutputStream == null) {
                return false;
            }
            // A 3-byte command becomes [0, 3, b0, b1, b2]. The length takes a single byte, so the
            // payload must be at most 255 bytes.
            byte[] frame = new byte[bytes.length + 2];
            frame[0] = (byte) channel;
            frame[1] = (byte) bytes.length;
            System.arraycopy(bytes, 0, frame, 2, bytes.length);
            try {
                mOutputStream.write(frame);
                mOutputStream.flush();
            } catch (IOException e) {
                Log.e(TAG, "Write failed", e);
                // A failed write is also broadcast as ACTION_ZONESAFE_ERROR with EXTRA_DISCONNECT
                // false, carrying the unframed payload.
                postWriteRefused(bytes);
                return false;
            }
        }
        return true;
    }

    /* ---------------------------------------------------------
     * Event store
     * --------------------------------------------------------- */

    /**
     * All events for the controller ('M') or when there are no wakeups, otherwise the events of
     * that wakeup.
     */
    public List<ZoneSafeEvent> getZoneSafeEvents(char address, boolean hasWakeups) {
        ArrayList<ZoneSafeEvent> events = new ArrayList<>();
        for (ZoneSafeEvent event : mZoneSafeEvents) {
            // For a wakeup address with wakeups present, only events whose wakeup equals that
            // address are kept. The result is a new list, so callers may change it freely.
            if (address == ZoneSafeDevice.MASTER || !hasWakeups || event.getEventWakeup() == address) {
                events.add(event);
            }
        }
        return events;
    }

    public ZoneSafeEvent getZoneSafeEvent(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0..size-1.
        return mZoneSafeEvents.get(index);
    }

    public int getNumberOfZoneSafeEvents() {
        return mZoneSafeEvents.size();
    }

    public int getNumberOfZoneSafeEvents(int eventId) {
        int count = 0;
        for (ZoneSafeEvent event : mZoneSafeEvents) {
            if (event.getEventId() == eventId) {
                count++;
            }
        }
        return count;
    }

    public void clearZoneSafeEventList() {
        mZoneSafeEvents.clear();
    }

    public int getControllerSerialNumber() {
        return mControllerSerialNumber;
    }

    public File getCurrentXMLFile() {
        return mCurrentXMLFile;
    }

    /**
     * Writes the downloaded events to "<serial>_<date>_Events.xml" in the ZoneSafe folder of
     * external storage, laid out like the configuration file.
     */
    public boolean createEventsXMLFile() {
        SimpleDateFormat fileDateFormat = new SimpleDateFormat(getString(R.string.date_format_config_file), Locale.getDefault());
        // The serial number is 0 in the name if it was never read. The date part follows the
        // date_format_config_file pattern.
        String fileName = mControllerSerialNumber + "_" + fileDateFormat.format(new Date()) + "_" + "Events.xml";
        File folder = new File(Environment.getExternalStorageDirectory(), getString(R.string.zonesafe));
        // The result of mkdirs is not checked; if the folder cannot be made, opening the file
        // fails and is caught below.
        folder.mkdirs();
        File xmlFile = new File(folder, fileName);
        SimpleDateFormat eventDateFormat = new SimpleDateFormat(getString(R.string.date_format_full), Locale.getDefault());

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(xmlFile);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(fileOutputStream, "UTF-8");
            // This feature URI asks the XmlPull serializer to indent its output.
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startTag(null, "Zonesafe");
            serializer.startTag(null, "Config");
            serializer.startTag(null, "Id");
            // The serial number fills both the Id and the Name.
            serializer.attribute(null, "ID", String.valueOf(mControllerSerialNumber));
            serializer.endTag(null, "Id");
            serializer.startTag(null, "Name");
            serializer.attribute(null, "Name", String.valueOf(mControllerSerialNumber));
            serializer.endTag(null, "Name");
            serializer.endTag(null, "Config");
            serializer.startTag(null, "Events");
            for (ZoneSafeEvent event : mZoneSafeEvents) {
                serializer.startTag(null, "Event");
                serializer.attribute(null, "Id", String.valueOf(event.getEventId()));
                serializer.attribute(null, "Data", String.valueOf(event.getEventData()));
                // Event times are formatted with date_format_full in the default locale and time
                // zone.
                serializer.attribute(null, "DateTime", eventDateFormat.format(event.getEventDateTime()));
                serializer.attribute(null, "Latitude", String.valueOf(event.getLatitude()));
                serializer.attribute(null, "Longitude", String.valueOf(event.getLongitude()));
                serializer.endTag(null, "Event");
            }
            serializer.endTag(null, "Events");
            serializer.endTag(null, "Zonesafe");
            serializer.endDocument();
            serializer.flush();
        } catch (Exception e) {
            Log.e(TAG, "Cannot write " + xmlFile, e);
            return false;
        } finally {
            // The stream is closed on both success and failure; on failure mCurrentXMLFile keeps
            // its previous value.
            closeQuietly(fileOutputStream);
        }
        mCurrentXMLFile = xmlFile;
        return true;
    }

    /* ---------------------------------------------------------
     * Decoding, always on the main thread
     * --------------------------------------------------------- */

    private void postMessage(final int channel, final byte[] bytes) {
        // Running on the main looper keeps decoding, changes to the event list and broadcasts on
        // one thread, apart from the link threads.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (channel) {
                    case CHANNEL_RESPONSE:
                        decodeResponse(bytes);
                        break;
                    case CHANNEL_EVENT:
                        decodeEvents(bytes);
                        break;
                    case CHANNEL_TIME:
                        decodeTime(bytes);
                        break;
                    default:
                        // Command-channel data and unknown channels are only logged; LE
                        // notifications from an unexpected characteristic also end up here.
                        Log.d(TAG, "Ignored message on channel " + channel);
                        break;
                }
            }
        });
    }

    /**
     * "<from><command><payload>"
     */
    private void decodeResponse(byte[] bytes) {
        // ISO-8859-1 maps each byte to exactly one char, so string positions match byte offsets.
        String message = new String(bytes, StandardCharsets.ISO_8859_1);
        // Anything shorter than a sender and a command is passed on as an other response.
        if (message.length() < 2) {
            broadcastOther(message, bytes);
            return;
        }
        char from = message.charAt(0);
        char command = message.charAt(1);
        String payload = message.substring(2);
        Intent intent;
        try {
            switch (command) {
                case ZoneSafeDevice.CHAR_COMMAND_PARAMETER: {
                    int separator = payload.indexOf('=');
                    // For example, the payload "12=5" gives number 12 and value 5. Without '=',
                    // indexOf returns -1 and substring throws, which the catch below handles.
                    int number = Integer.parseInt(payload.substring(0, separator).trim());
                    int value = Integer.parseInt(payload.substring(separator + 1).trim());
                    if (number == SERIAL_NUMBER_PARAMETER) {
                        // The value is kept for the events file name and reported as text instead
                        // of as a parameter response.
                        mControllerSerialNumber = value;
                        intent = new Intent(ACTION_DEVICE_SERIAL_NUMBER);
                        intent.putExtra(EXTRA_STRING, String.valueOf(value));
                    } else {
                        intent = new Intent(ACTION_ZONESAFE_PARAMETER_RESPONSE);
                        intent.putExtra(EXTRA_PARAMETER_NUMBER, number);
                        intent.putExtra(EXTRA_PARAMETER_VALUE, value);
                    }
                    break;
                }
                case ZoneSafeDevice.CHAR_COMMAND_VERSION:
                    // A version reply from MASTER is the controller's firmware; one from any other
                    // sender is a wakeup's.
                    intent = new Intent(from == ZoneSafeDevice.MASTER
                            ? ACTION_DEVICE_FIRMWARE_VERSION : ACTION_ZONESAFE_WAKEUP_VERSION);
                    intent.putExtra(EXTRA_STRING, payload);
                    break;
                case ZoneSafeDevice.CHAR_COMMAND_EVENT: {
                    int separator = payload.indexOf('=');
                    // The count reply reuses the parameter extras: the number before '=' and the
                    // value after it.
                    intent = new Intent(ACTION_ZONESAFE_EVENT_COUNT_RESPONSE);
                    intent.putExtra(EXTRA_PARAMETER_NUMBER, Integer.parseInt(payload.substring(0, separator).trim()));
                    intent.putExtra(EXTRA_PARAMETER_VALUE, Integer.parseInt(payload.substring(separator + 1).trim()));
                    break;
                }
                case ZoneSafeDevice.CHAR_COMMAND_ERROR:
                    intent = new Intent(ACTION_ZONESAFE_ERROR_RESPONSE);
                    intent.putExtra(EXTRA_STRING, payload);
                    break;
                case ZoneSafeDevice.CHAR_COMMAND_ADMIN:
                    intent = new Intent(ACTION_ZONESAFE_ADMIN_RESPONSE);
                    intent.putExtra(EXTRA_MESSAGE, payload);
                    break;
                case 'R': {
                    // "<H|L><rssi>,<family>,<rfid>"
                    String[] fields = payload.substring(1).split(",");
                    intent = new Intent(ACTION_ZONESAFE_TAG_READ);
                    // For example, "H-60,1,ABC" gives battery 'H', RSSI -60, family code 1 and
                    // RFID "ABC".
                    intent.putExtra(EXTRA_BATTERY, payload.charAt(0));
                    intent.putExtra(EXTRA_RSSI, Integer.parseInt(fields[0].trim()));
                    intent.putExtra(EXTRA_FAMILY_CODE, Integer.parseInt(fields[1].trim()));
                    intent.putExtra(EXTRA_RFID, fields[2].trim());
                    break;
                }
                case 'S':
                    intent = new Intent(ACTION_DEVICE_SPEED);
                    intent.putExtra(EXTRA_STRING, payload.trim());
                    break;
                default:
                    broadcastOther(message, bytes);
                    return;
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot decode " + message, e);
            broadcastOther(message, bytes);
            return;
        }
        // EXTRA_SOURCE, the sender character, is added only to messages that were decoded.
        intent.putExtra(EXTRA_SOURCE, from);
        broadcast(intent, bytes);
    }

    private void broadcastOther(String message, byte[] bytes) {
        Intent intent = new Intent(ACTION_ZONESAFE_OTHER_RESPONSE);
        intent.putExtra(EXTRA_STRING, message);
        broadcast(intent, bytes);
    }

    /**
     * Header [from, '#', index high, index low, n], then n records
     * [id][data 3][time 4, s since 1970 UTC][latitude 4][longitude 4], big-endian, positions in
     * 1e-5 degrees.
     */
    private void decodeEvents(byte[] bytes) {
        // The sender at [0] and the index at [2..3] are not checked or used.
        if (bytes.length < ZoneSafeDevice.EVENT_HEADER_LENGTH || bytes[1] != ZoneSafeDevice.CHAR_COMMAND_EVENT) {
            broadcastOther(new String(bytes, StandardCharsets.ISO_8859_1), bytes);
            return;
        }
        // The count is limited by what actually arrived: if the header says 5 but only 3 whole
        // records follow, 3 are decoded, and trailing bytes of a partial record are ignored.
        int count = Math.min(bytes[4] & 0xFF,
                (bytes.length - ZoneSafeDevice.EVENT_HEADER_LENGTH) / ZoneSafeDevice.EVENT_LENGTH);
        for (int i = 0; i < count; i++) {
            int offset = ZoneSafeDevice.EVENT_HEADER_LENGTH + i * ZoneSafeDevice.EVENT_LENGTH;
            int id = bytes[offset] & 0xFF;
            // A 24-bit unsigned big-endian value.
            int data = ((bytes[offset + 1] & 0xFF) << 16) | ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
            // Masking to unsigned keeps a time with its top bit set positive.
            long seconds = readInt(bytes, offset + 4) & 0xFFFFFFFFL;
            // readInt is signed, so southern latitudes and western longitudes come out negative;
            // 4885000 gives 48.85.
            double latitude = readInt(bytes, offset + 8) / 100000.0;
            double longitude = readInt(bytes, offset + 12) / 100000.0;
            // Events are appended. Asking for the same block twice adds its events twice, and only
            // bind or clearZoneSafeEventList empties the list.
            mZoneSafeEvents.add(new ZoneSafeEvent(id, data, new Date(seconds * 1000L), latitude, longitude, getResources()));
        }
        Intent intent = new Intent(ACTION_ZONESAFE_EVENT_DATA_RESPONSE);
        // The number of events decoded from this block, not the running total.
        intent.putExtra(EXTRA_EVENT_COUNT, count);
        broadcast(intent, bytes);
    }

    private static int readInt(byte[] bytes, int offset) {
        // A signed 32-bit big-endian value.
        return ((bytes[offset] & 0xFF) << 24) | ((bytes[offset + 1] & 0xFF) << 16)
                | ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
    }

    /**
     * [year-2000, month 1-12, day, hour, minute, second], the controller's local time.
     */
    private void decodeTime(byte[] bytes) {
        // Fewer than 6 bytes cannot hold a time and are passed on as an other response.
        if (bytes.length < 6) {
            broadcastOther(new String(bytes, StandardCharsets.ISO_8859_1), bytes);
            return;
        }
        Calendar c = Calendar.getInstance();
        // clear() also zeroes the milliseconds, so the time is exact to the second.
        c.clear();
        // The fields are read as local time in the phone's default time zone.
        c.set(2000 + (bytes[0] & 0xFF), (bytes[1] & 0xFF) - 1, bytes[2] & 0xFF,
                bytes[3] & 0xFF, bytes[4] & 0xFF, bytes[5] & 0xFF);
        Date date = c.getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.date_format_full), Locale.getDefault());
        Intent intent = new Intent(ACTION_ZONESAFE_TIME_RESPONSE);
        intent.putExtra(EXTRA_LONG, date.getTime());
        intent.putExtra(EXTRA_STRING, dateFormat.format(date));
        broadcast(intent, bytes);
    }

    /* ---------------------------------------------------------
     * Broadcasts
     * --------------------------------------------------------- */

    private void broadcast(Intent intent, byte[] bytes) {
        // Receivers can always read EXTRA_BYTES as non-null.
        intent.putExtra(EXTRA_BYTES, bytes != null ? bytes : new byte[0]);
        sendBroadcast(intent);
    }

    /**
     * Used from the link threads so their broadcasts go out on the main thread, in order with the
     * decoded messages.
     */
    private void postBroadcast(final Intent intent, final byte[] bytes) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                broadcast(intent, bytes);
            }
        });
    }

    private void postConnected() {
        postBroadcast(new Intent(ACTION_ZONESAFE_CONNECTED), null);
    }

    private void postDisconnected() {
        postBroadcast(new Intent(ACTION_ZONESAFE_DISCONNECTED), null);
    }

    private void postConnectionFailed() {
        Intent intent = new Intent(ACTION_ZONESAFE_ERROR);
        intent.putExtra(EXTRA_MESSAGE, getString(R.string.bt_connection_failed));
        // EXTRA_DISCONNECT true means the link is unusable; write refusals send false.
        intent.putExtra(EXTRA_DISCONNECT, true);
        postBroadcast(intent, null);
    }

    private void postWriteRefused(byte[] bytes) {
        Intent intent = new Intent(ACTION_ZONESAFE_ERROR);
        intent.putExtra(EXTRA_MESSAGE, getString(R.string.failed_to_send_command));
        intent.putExtra(EXTRA_DISCONNECT, false);
        postBroadcast(intent, bytes);
    }

    /* ---------------------------------------------------------
     * Low Energy link: one GATT operation at a time
     * --------------------------------------------------------- */

    private static class GattOperation {
        /**
         * When mDescriptor is set the operation is a descriptor write and mCharacteristic is not
         * used.
         */
        final BluetoothGattCharacteristic mCharacteristic;
        final BluetoothGattDescriptor mDescriptor;
        final byte[] mValue;

        GattOperation(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, byte[] value) {
            mCharacteristic = characteristic;
            mDescriptor = descriptor;
            mValue = value;
        }
    }

    private BluetoothGattCharacteristic getLinkCharacteristic(int channel) {
        switch (channel) {
            case CHANNEL_COMMAND:
                return mCommandCharacteristic;
            case CHANNEL_RESPONSE:
                return mResponseCharacteristic;
            case CHANNEL_EVENT:
                return mEventCharacteristic;
            default:
                // CHANNEL_TIME and any unknown channel both map to the time characteristic.
                return mTimeCharacteristic;
        }
    }

    private void clearCharacteristics() {
        synchronized (mGattQueue) {
            // The queue is cleared under the lock, so processGattQueue on another thread cannot
            // take an operation from the old link.
            mGattQueue.clear();
            mGattBusy = false;
        }
        mCommandCharacteristic = null;
        mResponseCharacteristic = null;
        mEventCharacteristic = null;
        mTimeCharacteristic = null;
    }

    private void enqueueGattOperation(GattOperation operation) {
        synchronized (mGattQueue) {
            mGattQueue.add(operation);
        }
        // Starts at once if the link is idle; otherwise the operation waits until
        // gattOperationDone starts it.
        processGattQueue();
    }

    private void gattOperationDone() {
        synchronized (mGattQueue) {
            mGattBusy = false;
        }
        processGattQueue();
    }

    /**
     * Starts the next operation unless one is in progress. The stack may call back from inside
     * the write, which then already starts the one after.
     */
    private void processGattQueue() {
        GattOperation operation;
        BluetoothGatt gatt;
        synchronized (mGattQueue) {
            // A null mBluetoothGatt means there is no link; queued operations then wait until they
            // run or clearCharacteristics removes them.
            if (mGattBusy || mGattQueue.isEmpty() || mBluetoothGatt == null) {
                return;
            }
            operation = mGattQueue.poll();
            gatt = mBluetoothGatt;
            // The flag is set before the write call, which happens outside the lock. A callback
            // arriving during that call sees the flag and releases it.
            mGattBusy = true;
        }
        boolean started;
        if (operation.mDescriptor != null) {
            operation.mDescriptor.setValue(operation.mValue);
            started = gatt.writeDescriptor(operation.mDescriptor);
        } else {
            operation.mCharacteristic.setValue(operation.mValue);
            started = gatt.writeCharacteristic(operation.mCharacteristic);
        }
        if (!started) {
            Log.w(TAG, "GATT write refused");
            if (operation.mDescriptor != null) {
                // A descriptor that cannot be written means notifications stay off, so this is
                // reported as a connection failure rather than a refused command.
                postConnectionFailed();
            } else {
                postWriteRefused(operation.mValue);
            }
            // Releases the busy flag and moves on, so one refused write does not stall the queue.
            gattOperationDone();
        }
    }

    private class GattCallback extends BluetoothGattCallback {
        /**
         * Set once all three descriptors are written; a later disconnection then counts as a
         * disconnect rather than a failed connection.
         */
        private boolean mReady = false;
        private int mDescriptorsPending;

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Callbacks from a link that disconnect() has dropped are ignored.
            if (this != mGattCallback) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG, "GATT connected, discovering services");
                // The result arrives in onServicesDiscovered; only a refused start is reported
                // here.
                if (!gatt.discoverServices()) {
                    postConnectionFailed();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(TAG, "GATT disconnected, status " + status);
                clearCharacteristics();
                // A link that was ready reports a disconnect; one that drops before it is ready
                // reports a connection failure.
                if (mReady) {
                    postDisconnected();
                } else {
                    postConnectionFailed();
                }
                mReady = false;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (this != mGattCallback) {
                return;
            }
            BluetoothGattService service = (status == BluetoothGatt.GATT_SUCCESS)
                    ? gatt.getService(ZONESAFE_SERVICE_UUID) : null;
            if (service != null) {
                mCommandCharacteristic = service.getCharacteristic(ZONESAFE_COMMAND_CHARACTERISTIC_UUID);
                mResponseCharacteristic = service.getCharacteristic(ZONESAFE_RESPONSE_CHARACTERISTIC_UUID);
                mEventCharacteristic = service.getCharacteristic(ZONESAFE_EVENT_CHARACTERISTIC_UUID);
                mTimeCharacteristic = service.getCharacteristic(ZONESAFE_TIME_CHARACTERISTIC_UUID);
            }
            if (service == null || mCommandCharacteristic == null || mResponseCharacteristic == null
                    || mEventCharacteristic == null || mTimeCharacteristic == null) {
                Log.w(TAG, "ZoneSafe service not found");
                postConnectionFailed();
                return;
            }
            // These three characteristics send notifications; the command characteristic is only
            // written.
            BluetoothGattCharacteristic[] notifying = {mResponseCharacteristic, mEventCharacteristic, mTimeCharacteristic};
            // Counted down in onDescriptorWrite; ACTION_ZONESAFE_CONNECTED is broadcast when the
            // count reaches 0.
            mDescriptorsPending = notifying.length;
            for (BluetoothGattCharacteristic characteristic : notifying) {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
                if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, true)) {
                    Log.w(TAG, "Cannot enable notifications on " + characteristic.getUuid());
                    postConnectionFailed();
                    return;
                }
                // The descriptor writes are queued because GATT takes one write at a time; the
                // three go out one after another.
                enqueueGattOperation(new GattOperation(null, descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (this != mGattCallback) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // A failed descriptor write leaves mReady false, so a later drop of the link is
                // also reported as a connection failure.
                postConnectionFailed();
            } else if (--mDescriptorsPending == 0) {
                mReady = true;
                postConnected();
            }
            gattOperationDone();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (this != mGattCallback) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // The value is read back from the characteristic when the callback runs, and sent
                // with the error broadcast.
                postWriteRefused(characteristic.getValue());
            }
            gattOperationDone();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (this != mGattCallback) {
                return;
            }
            byte[] value = characteristic.getValue();
            if (value == null) {
                return;
            }
            UUID uuid = characteristic.getUuid();
            int channel;
            if (uuid.equals(ZONESAFE_RESPONSE_CHARACTERISTIC_UUID)) {
                channel = CHANNEL_RESPONSE;
            } else if (uuid.equals(ZONESAFE_EVENT_CHARACTERISTIC_UUID)) {
                channel = CHANNEL_EVENT;
            } else if (uuid.equals(ZONESAFE_TIME_CHARACTERISTIC_UUID)) {
                channel = CHANNEL_TIME;
            } else {
                channel = CHANNEL_COMMAND;
            }
            // The value is copied before posting, because the characteristic may hold a new value
            // before the main thread runs.
            postMessage(channel, value.clone());
        }
    }

    /* ---------------------------------------------------------
     * Classic link: frames [channel][length][payload] on the RFCOMM socket
     * --------------------------------------------------------- */

    private class ConnectThread extends Thread {
        private final BluetoothSocket mThreadSocket;

        ConnectThread(BluetoothSocket socket) {
            super("ZoneSafeLink");
            mThreadSocket = socket;
        }

        @Override
        public void run() {
            DataInputStream input;
            try {
                // Blocks until the socket connects or fails.
                mThreadSocket.connect();
                input = new DataInputStream(mThreadSocket.getInputStream());
                OutputStream output = mThreadSocket.getOutputStream();
                synchronized (mOutputLock) {
                    // If disconnect ran while this thread was connecting, the thread is stale and
                    // leaves without publishing its stream.
                    if (mConnectThread != this) {
                        return;
                    }
                    mOutputStream = output;
                }
            } catch (IOException e) {
                Log.e(TAG, "Connection failed", e);
                if (mConnectThread == this) {
                    postConnectionFailed();
                }
                return;
            }
            // Sent only after the stream is published, so writes made in response to
            // ACTION_ZONESAFE_CONNECTED find it.
            postConnected();
            try {
                while (true) {
                    // For example, the frame [1, 4, a, b, c, d] gives channel 1 (response) with a
                    // 4-byte payload; a length of 0 gives an empty payload.
                    int channel = input.readUnsignedByte();
                    int length = input.readUnsignedByte();
                    byte[] payload = new byte[length];
                    // readFully waits for the whole payload; end of stream throws and ends the
                    // loop.
                    input.readFully(payload);
                    postMessage(channel, payload);
                }
            } catch (IOException e) {
                Log.d(TAG, "Link closed: " + e);
                // Only the current link reports a disconnect; a link closed by disconnect() stays
                // silent.
                if (mConnectThread == this) {
                    postDisconnected();
                }
            }
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        // Null is accepted, so callers can pass fields that were never opened.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            Log.d(TAG, "Close failed: " + e);
        }
    }
}
