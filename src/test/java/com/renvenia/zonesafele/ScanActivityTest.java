/*
 * Tests the scan screen under Robolectric in two ways. The first test uses a ready
 * ControllerSession (Bluetooth on, location granted), so discovery starts at once; it then checks
 * that only the ZoneSafe controller is listed, that discovery stops after the search time, and
 * that a rescan empties and refills the list. The second test starts with Bluetooth off and no
 * permission. It checks that the screen asks for each one in turn and starts discovering only when
 * both are given. Each test sets just one of the two fields, and tearDown closes whichever one was
 * set.
 */
package com.renvenia.zonesafele;

import static com.renvenia.zonesafele.ControllerSession.row;
import static com.renvenia.zonesafele.ControllerSession.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import standin.ZoneSafeController;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    /**
     * Set only by the first test and still null in the second, so tearDown checks it before
     * closing.
     */
    private ControllerSession mSession;
    /**
     * Set only by the second test, which builds its activity without a session and so creates and
     * closes its own controller.
     */
    private ZoneSafeController mController;

    @After
    public void tearDown() {
        if (mSession != null) {
            mSession.close();
        }
        if (mController != null) {
            mController.close();
        }
    }

    @Test
    public void scanListsZoneSafeDevicesAndScansAgain() {
        mSession = ControllerSession.le();
        ScanActivity activity = mSession.scan();
        BluetoothAdapter adapter = adapter(mSession.application);
        // The session enabled the adapter and granted location before setup, so creating the
        // screen has already started discovery.
        assertTrue(adapter.isDiscovering());

        // a device without the ZoneSafe name is not listed
        Intent other = new Intent(BluetoothDevice.ACTION_FOUND);
        // A found broadcast built by hand, shaped like one the platform sends; its name lacks the
        // ZoneSafe form, so it must not add a row.
        other.putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:55"));
        other.putExtra(BluetoothDevice.EXTRA_NAME, "Headset 55");
        other.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -40);
        mSession.application.sendBroadcast(other);
        mSession.idle();

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.le_devices_recycler_view);
        assertEquals(View.VISIBLE, list.getVisibility());
        // A count of one means the announced controller was kept and the headset broadcast was
        // dropped.
        assertEquals(1, list.getAdapter().getItemCount());
        View row = row(list, 0);
        assertEquals("ZoneSafe " + ControllerSession.SERIAL, text(row, R.id.device_name));
        assertEquals(ControllerSession.ADDRESS, text(row, R.id.device_address));
        assertEquals("-62 dBm", text(row, R.id.device_rssi));

        // discovery ends after the search time from the settings (default 5000 ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        // idleFor moves the looper clock forward 5000 ms and runs every task due by then,
        // including the stop that the scan posted when it began.
        assertFalse(adapter.isDiscovering());

        // A rescan first clears the list, which hides it and shows the empty placeholder until a
        // device is found again.
        shadowOf(activity).clickMenuItem(R.id.menu_scan_devices);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_list_item).getVisibility());
        assertTrue(adapter.isDiscovering());

        // Announcing during the new discovery fills the list again, which shows the rescan really
        // listens.
        mSession.controller.announce();
        mSession.idle();
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void scanAsksForBluetoothAndLocation() {
        // No ControllerSession here, so the adapter stays disabled and no permission has been
        // granted when the screen is created.
        Application application = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = adapter(application);

        // Bluetooth off: the scan screen asks to enable it
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(request);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

        // no location permission: it is asked for once Bluetooth is on, and the scan waits for it
        shadowOf(adapter).setEnabled(true);
        // The screen learns that Bluetooth is on from this state broadcast; idle delivers it, and
        // the permission request follows.
        Intent stateOn = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        stateOn.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
        application.sendBroadcast(stateOn);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest permissions = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(permissions);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, permissions.requestedPermissions);
        // Discovery must wait while the permission request is still open.
        assertFalse(adapter.isDiscovering());

        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Robolectric does not answer the request itself, so the test grants the permission and
        // calls the callback with the screen's own request code.
        activity.onRequestPermissionsResult(permissions.requestCode, permissions.requestedPermissions,
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        assertTrue(adapter.isDiscovering());

        // the controller found by that scan is listed
        mController = new ZoneSafeController(ControllerSession.ADDRESS, ControllerSession.SERIAL,
                BluetoothDevice.DEVICE_TYPE_LE);
        mController.announce();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.le_devices_recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    private static BluetoothAdapter adapter(Context context) {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }
}
