package com.renvenia.zonesafele;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import standin.ZoneSafeController;

/**
 * Test helper: the way a user reaches a controller. Bluetooth on, location granted, the scan
 * screen lists the announced controller stand-in and a tap on its row opens ConnectedActivity.
 */
public class ControllerSession {

    public static final String ADDRESS = "00:11:22:AA:BB:01";
    public static final int SERIAL = 10234;

    public final ZoneSafeController controller;
    public final Application application;
    public ScanActivity scanActivity;
    public ConnectedActivity connectedActivity;

    public ControllerSession(int deviceType) {
        application = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = new ZoneSafeController(ADDRESS, SERIAL, deviceType);
    }

    public static ControllerSession le() {
        return new ControllerSession(BluetoothDevice.DEVICE_TYPE_LE);
    }

    public static ControllerSession classic() {
        return new ControllerSession(BluetoothDevice.DEVICE_TYPE_CLASSIC);
    }

    /** Opens the scan screen and lets the controller announce itself. */
    public ScanActivity scan() {
        scanActivity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        controller.announce();
        idle();
        return scanActivity;
    }

    /** Scans, taps the listed controller and waits until the connected screen has its cards. */
    public ConnectedActivity connect() throws Exception {
        scan();
        row((RecyclerView) scanActivity.findViewById(R.id.le_devices_recycler_view), 0).performClick();
        connectedActivity = start(ConnectedActivity.class, scanActivity);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return connectedActivity.findViewById(R.id.progressBar1).getVisibility() != View.VISIBLE;
            }
        });
        return connectedActivity;
    }

    /** Builds the activity that the given one started last, as the system would. */
    public <T extends Activity> T start(Class<T> type, Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + intent);
        }
        ActivityController<T> activityController = Robolectric.buildActivity(type, intent).setup();
        idle();
        return activityController.get();
    }

    /** Runs what is due on the main looper (LE answers are posted there). */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; classic answers come from a thread. */
    public void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the controller");
            }
            Thread.sleep(10);
        }
    }

    /** Lays the view out on a tall screen, so a list binds its rows. */
    public static <T extends View> T layOut(T view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 5000);
        return view;
    }

    /** The view's top in its window, in px. */
    public static int top(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location[1];
    }

    public static View row(RecyclerView list, int position) {
        return layOut(list).findViewHolderForAdapterPosition(position).itemView;
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static String rowText(RecyclerView list, int position, int id) {
        return text(row(list, position), id);
    }

    public void close() {
        controller.close();
        ZoneSafeApplication app = (ZoneSafeApplication) application;
        app.disconnect();
        idle();
    }
}
