/*
 * Checks how the app decodes and reports controller replies over a connected link: event records,
 * the serial and error replies, and a write that the Bluetooth stack refuses. setUp registers a
 * receiver for every app intent filter before connecting and then clears the list, so mBroadcasts
 * holds only what each test's requests cause. Each test sets values on the controller, calls a
 * request method on the app and runs the main looper before checking the decoded values or the
 * newest broadcast of an action.
 */
package com.renvenia.zonesafele;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothStatusCodes;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/**
 * The link protocol rules, through the app's link to the controller stand-in (LE).
 */
@RunWith(RobolectricTestRunner.class)
public class ZoneSafeApplicationTest {

    private ControllerSession mSession;
    private ZoneSafeApplication mApp;
    /**
     * Broadcasts in arrival order; last() searches it from the end.
     */
    private final List<Intent> mBroadcasts = new ArrayList<>();
    private final BroadcastReceiver mRecorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mBroadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        mSession = ControllerSession.le();
        mApp = (ZoneSafeApplication) mSession.application;
        mApp.registerReceiver(mRecorder, ZoneSafeApplication.getAllIntentFilters());
        mSession.connect();
        mBroadcasts.clear();
    }

    @After
    public void tearDown() {
        mApp.unregisterReceiver(mRecorder);
        mSession.close();
    }

    @Test
    public void eventRecordsDecodeSignedPositionsAndUnsignedTimes() throws Exception {
        // after 2038 the seconds since 1970 no longer fit a signed 32-bit number
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() also zeroes the milliseconds, so the expected Date is whole seconds and can be
        // compared exactly.
        calendar.clear();
        calendar.set(2040, Calendar.MARCH, 1, 12, 30, 15);
        Date late = calendar.getTime();
        // One day after the epoch: 86400 seconds times 1000 milliseconds.
        Date early = new Date(86400 * 1000L);
        // The added events follow those the controller already holds, so this is the index of the
        // first added one.
        int index = mSession.controller.getEvents().size();
        // Positions just inside -90 and -180 check that the sign survives, and 0xFEDCBA checks
        // data wider than 16 bits.
        mSession.controller.addEvent(ZoneSafeEvent.LR_EVENT, 0xFEDCBA, late, -89.99999, -179.99999);
        // Positions one step from zero on each side check that the smallest magnitudes keep their
        // sign.
        mSession.controller.addEvent(ZoneSafeEvent.PERSON_DETECT, 1202, early, -0.00001, 0.00001);

        mApp.requestEvent(index);
        mSession.idle();

        // Reading from index leaves exactly the two added records in the app's list, the LR_EVENT
        // first.
        assertEquals(2, mApp.getNumberOfZoneSafeEvents());
        ZoneSafeEvent event = mApp.getZoneSafeEvent(0);
        assertEquals(ZoneSafeEvent.LR_EVENT, event.getEventId());
        assertEquals(0xFEDCBA, event.getEventData());
        assertEquals(late, event.getEventDateTime());
        // A tolerance of 1e-9 is far below the five-decimal positions, so any rounding in decoding
        // fails the test.
        assertEquals(-89.99999, event.getLatitude(), 1e-9);
        assertEquals(-179.99999, event.getLongitude(), 1e-9);
        event = mApp.getZoneSafeEvent(1);
        assertEquals(ZoneSafeEvent.PERSON_DETECT, event.getEventId());
        assertEquals(1202, event.getEventData());
        assertEquals(early, event.getEventDateTime());
        assertEquals(-0.00001, event.getLatitude(), 1e-9);
        assertEquals(0.00001, event.getLongitude(), 1e-9);
    }

    @Test
    public void serialAndErrorRepliesHaveTheirOwnBroadcasts() throws Exception {
        // parameter 8 is the serial: kept and broadcast as the serial number, not as a parameter
        mSession.controller.setParameter(ZoneSafeParameter.SERIAL_LO, 20468);
        mApp.requestReadParameter(8);
        mSession.idle();
        assertEquals(20468, mApp.getControllerSerialNumber());
        // The serial arrives as a decimal string extra.
        Intent serial = last("com.renvenia.zonesafele.ACTION_DEVICE_SERIAL_NUMBER");
        assertEquals("20468", serial.getStringExtra("com.renvenia.zonesafele.EXTRA_STRING"));
        assertNull(last("com.renvenia.zonesafele.ACTION_ZONESAFE_PARAMETER_RESPONSE"));

        mApp.requestReadParameter(99);
        mSession.idle();
        Intent error = last("com.renvenia.zonesafele.ACTION_ZONESAFE_ERROR_RESPONSE");
        assertEquals("Unknown parameter 99", error.getStringExtra("com.renvenia.zonesafele.EXTRA_STRING"));
        // The raw reply keeps its two-character prefix "ME"; its first character is reported as
        // the source and the text extra leaves both out.
        assertEquals('M', error.getCharExtra("com.renvenia.zonesafele.EXTRA_SOURCE", '?'));
        assertArrayEquals("MEUnknown parameter 99".getBytes(StandardCharsets.US_ASCII),
                error.getByteArrayExtra("com.renvenia.zonesafele.EXTRA_BYTES"));
    }

    @Test
    public void refusedWriteIsReportedAndTheLinkGoesOn() throws Exception {
        // The newest GATT connection in the list is the link the app is using now.
        List<BluetoothGatt> gatts = shadowOf(mSession.controller.attach()).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // Each write on this GATT now fails as not allowed, so the command never reaches the
        // controller.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_NOT_ALLOWED);
        mApp.requestSetParameter(ZoneSafeParameter.NUM_POLL, 7);
        mSession.idle();

        Intent error = last("com.renvenia.zonesafele.ACTION_ZONESAFE_ERROR");
        assertEquals(mApp.getString(R.string.failed_to_send_command),
                error.getStringExtra("com.renvenia.zonesafele.EXTRA_MESSAGE"));
        // The default of true would show if the extra were missing, so false proves it is present
        // and the link is kept.
        assertFalse(error.getBooleanExtra("com.renvenia.zonesafele.EXTRA_DISCONNECT", true));
        // Still 3, since the refused write changed nothing on the controller.
        assertEquals(3, mSession.controller.getParameter(ZoneSafeParameter.NUM_POLL));
        assertEquals(mApp.getString(R.string.failed_to_send_command), ShadowToast.getTextOfLatestToast());
        // The connected screen stays open after the refused write.
        assertFalse(mSession.connectedActivity.isFinishing());

        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        mApp.requestSetParameter(ZoneSafeParameter.NUM_POLL, 7);
        // Waits for the parameter reply instead of a single idle; the same request now reaches the
        // controller.
        mSession.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return last("com.renvenia.zonesafele.ACTION_ZONESAFE_PARAMETER_RESPONSE") != null;
            }
        });
        assertEquals(7, mSession.controller.getParameter(ZoneSafeParameter.NUM_POLL));
    }

    private Intent last(String action) {
        // Searches newest first, so the latest broadcast of the action is returned; null when none
        // came.
        for (int i = mBroadcasts.size() - 1; i >= 0; i--) {
            if (mBroadcasts.get(i).getAction().equals(action)) {
                return mBroadcasts.get(i);
            }
        }
        return null;
    }
}
