/*
 * Robolectric tests of the connected screen over both an LE and a classic session. They cover the
 * three cards built from the controller's replies, the change-time dialog shown when the
 * controller's clock is on another day, the refused-link error, event download with its progress
 * after each block, and clearing events. Each transport test creates its session and hands off to
 * a shared check, so both links run the same assertions. The download helper records the progress
 * bar each time an event-data broadcast arrives, then waits for the completion toast.
 */
package com.renvenia.zonesafele;

import static com.renvenia.zonesafele.ControllerSession.row;
import static com.renvenia.zonesafele.ControllerSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import standin.ZoneSafeController;

@RunWith(RobolectricTestRunner.class)
public class ConnectedActivityTest {

    /**
     * Used to set the controller's clock three days back.
     */
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;

    private ControllerSession mSession;

    @After
    public void tearDown() {
        mSession.close();
    }

    @Test
    public void connectLeShowsControllerAndWakeupCards() throws Exception {
        mSession = ControllerSession.le();
        connectAndCheckCards();
    }

    @Test
    public void connectClassicShowsControllerAndWakeupCards() throws Exception {
        mSession = ControllerSession.classic();
        connectAndCheckCards();
    }

    @Test
    public void refusedLeLinkShowsErrorAndGoesBack() throws Exception {
        mSession = ControllerSession.le();
        checkRefusedLink();
    }

    @Test
    public void refusedClassicLinkShowsErrorAndGoesBack() throws Exception {
        mSession = ControllerSession.classic();
        checkRefusedLink();
    }

    @Test
    public void downloadEventsLe() throws Exception {
        mSession = ControllerSession.le();
        downloadAndCheckEvents();
    }

    @Test
    public void downloadEventsClassic() throws Exception {
        mSession = ControllerSession.classic();
        downloadAndCheckEvents();
    }

    @Test
    public void clearEventsEmptiesControllerAndStore() throws Exception {
        mSession = ControllerSession.le();
        final ConnectedActivity activity = mSession.connect();
        // The application keeps the downloaded events that the assertions count.
        final ZoneSafeApplication app = (ZoneSafeApplication) mSession.application;
        download(activity);
        // Events must be present first, or the clear would prove nothing.
        assertTrue(app.getNumberOfZoneSafeEvents() > 0);

        shadowOf(activity).clickMenuItem(R.id.menu_clear_events);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // Confirms the clear; the toast waited on below marks the end of the exchange.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        mSession.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast(activity.getString(R.string.msg_events_cleared));
            }
        });

        assertTrue(mSession.controller.getEvents().isEmpty());
        // The controller card's event count drops to 0.
        assertEquals("0", text(card(activity, 0), R.id.Text4));
        assertEquals(0, app.getNumberOfZoneSafeEvents());
    }

    /**
     * Taps the listed controller; its clock is on another day, so the change-time dialog follows.
     */
    private void connectAndCheckCards() throws Exception {
        ZoneSafeController controller = mSession.controller;
        // Three days back puts the clock on another day whatever the current time of day.
        controller.setClock(new Date(new Date().getTime() - 3 * DAY_MS));
        // returns once the progress bar has ended
        final ConnectedActivity activity = mSession.connect();

        assertEquals("ZoneSafe " + ControllerSession.SERIAL, activity.getTitle().toString());
        RecyclerView cards = (RecyclerView) activity.findViewById(R.id.device_recycler_view);
        // One card for the controller and one for each wakeup.
        assertEquals(3, cards.getAdapter().getItemCount());
        View card = card(activity, 0);
        assertEquals("Controller", text(card, R.id.Text1));
        assertEquals(controller.getFirmwareVersion(), text(card, R.id.Text2));
        assertEquals(String.valueOf(ControllerSession.SERIAL), text(card, R.id.Text3));
        card = card(activity, 1);
        assertEquals("Wakeup 1", text(card, R.id.Text1));
        assertEquals(controller.getWakeupVersion(1), text(card, R.id.Text2));
        assertEquals("Wakeup", text(card, R.id.Text3));
        card = card(activity, 2);
        assertEquals("Wakeup 2", text(card, R.id.Text1));
        assertEquals(controller.getWakeupVersion(2), text(card, R.id.Text2));
        // This matches the Long Range mode that the wakeup configuration screen shows for wakeup
        // 2.
        assertEquals("Long Range", text(card, R.id.Text3));

        // Waits for any alert dialog; the title check below shows it is the change-time one.
        mSession.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.title_change_time), shadowOf(dialog).getTitle().toString());
        // Time reports are off while the dialog is showing.
        assertFalse(controller.isTimeReportOn());
        // Accepting the dialog opens ConfigureActivity, whose General tab sets the controller's
        // date and time.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        mSession.idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfigureActivity.class.getName(), started.getComponent().getClassName());
    }

    private void checkRefusedLink() throws Exception {
        // The controller turns the link down, so the screen shows the failure toast and finishes
        // instead of showing cards.
        mSession.controller.setRefuseLink(true);
        ConnectedActivity activity = mSession.connect();
        assertEquals(activity.getString(R.string.bt_connection_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    private void downloadAndCheckEvents() throws Exception {
        ConnectedActivity activity = mSession.connect();
        List<ZoneSafeController.StoredEvent> stored = mSession.controller.getEvents();
        List<Integer> progress = download(activity);

        // The count toast appears at some point, and the completion toast is the last one.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.msg_events_available) + stored.size()));
        assertEquals(activity.getString(R.string.event_download_completed), ShadowToast.getTextOfLatestToast());
        int block = ZoneSafeController.EVENT_BLOCK_SIZE;
        List<Integer> expected = new ArrayList<>();
        // Expected progress is each multiple of the block size, capped at the event count. For
        // example, 25 events in blocks of 10 give 10, 20, 25, and no events gives an empty list.
        for (int n = block; n < stored.size() + block; n += block) {
            expected.add(Math.min(n, stored.size()));
        }
        assertEquals(expected, progress);
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar1).getVisibility());
        View card = card(activity, 0);
        assertEquals(activity.getString(R.string.label_serial), text(card, R.id.Text3Label));
        assertEquals(View.VISIBLE, card.findViewById(R.id.line4).getVisibility());
        assertEquals(String.valueOf(stored.size()), text(card, R.id.Text4));

        ZoneSafeApplication app = (ZoneSafeApplication) mSession.application;
        assertEquals(stored.size(), app.getNumberOfZoneSafeEvents());
        for (int i = 0; i < stored.size(); i++) {
            ZoneSafeController.StoredEvent expectedEvent = stored.get(i);
            ZoneSafeEvent event = app.getZoneSafeEvent(i);
            assertEquals(expectedEvent.getId(), event.getEventId());
            assertEquals(expectedEvent.getData(), event.getEventData());
            // Times are compared in whole seconds, so milliseconds are dropped.
            assertEquals(expectedEvent.getTime().getTime() / 1000, event.getEventDateTime().getTime() / 1000);
            assertEquals(expectedEvent.getLatitude(), event.getLatitude(), 1e-6);
            assertEquals(expectedEvent.getLongitude(), event.getLongitude(), 1e-6);
        }
    }

    /**
     * Downloads through the menu until the progress bar ends.
     *
     * @return the progress shown after each block
     */
    private List<Integer> download(final ConnectedActivity activity) throws Exception {
        final ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.progressBar1);
        final List<Integer> progress = new ArrayList<>();
        // The test expects this broadcast once per block and records the bar's progress each time
        // one arrives.
        BroadcastReceiver blocks = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(progressBar.getProgress());
            }
        };
        mSession.application.registerReceiver(blocks,
                new IntentFilter("com.renvenia.zonesafele.ACTION_ZONESAFE_EVENT_DATA_RESPONSE"));
        shadowOf(activity).clickMenuItem(R.id.menu_download_events);
        mSession.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast(activity.getString(R.string.event_download_completed));
            }
        });
        // Removed before returning so the receiver does not outlive the download.
        mSession.application.unregisterReceiver(blocks);
        return progress;
    }

    private static View card(ConnectedActivity activity, int position) {
        // row is the session's helper for a list row's view at a position.
        return row((RecyclerView) activity.findViewById(R.id.device_recycler_view), position);
    }
}
