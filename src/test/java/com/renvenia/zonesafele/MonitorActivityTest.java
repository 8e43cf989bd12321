package com.renvenia.zonesafele;

import static com.renvenia.zonesafele.ControllerSession.row;
import static com.renvenia.zonesafele.ControllerSession.rowText;
import static com.renvenia.zonesafele.ControllerSession.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSystemClock;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import standin.ZoneSafeController;

/**
 * Monitor keeps its four tabs alive; the events tab asks again and again (a second after a clear),
 * answered at once over LE, so the looper is stepped one task at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorActivityTest {

    private ControllerSession mSession;
    private ActivityController<MonitorActivity> mMonitor;

    @After
    public void tearDown() {
        mSession.close();
    }

    @Test
    public void eventsTabDownloadsLiveClearsAndStartsAgain() throws Exception {
        mSession = ControllerSession.le();
        ZoneSafeController controller = mSession.controller;
        int stored = controller.getEvents().size();
        // the tab shows the types already downloaded on the connected screen
        MonitorActivity monitor = openMonitor(true);
        RecyclerView list = (RecyclerView) fragmentView(monitor, MonitorEventsFragment.class)
                .findViewById(R.id.events_recycler_view);

        // the live download is added to the store and ends with a clear; two empty head rows,
        // then the events newest first
        stepUntil(cleared(controller));
        assertEquals(2 * stored + 2, list.getAdapter().getItemCount());
        assertEquals("Driver exit", eventLabel(list, 2));
        assertEquals(ZoneSafeEvent.POWER_ON,
                ((ZoneSafeEventListLiveAdapter) list.getAdapter()).getItem(2 * stored + 1).getEventId());
        // the toolbar and the tabs lie over the list's two blank head rows
        assertEquals(0, top(list));

        // the second between asks does not hold up the main thread
        long start = System.currentTimeMillis();
        controller.addEvent(ZoneSafeEvent.PERSON_DETECT, 1202, new Date(), -33.9152, 18.4311);
        stepUntil(cleared(controller));
        assertTrue(System.currentTimeMillis() - start < 1000);
        assertEquals(2 * stored + 3, list.getAdapter().getItemCount());
        assertEquals("Person detected", eventLabel(list, 2));
        assertEquals("Driver exit", eventLabel(list, 3));
    }

    @Test
    public void tagsSpeedAndTimeTabsShowTheReports() throws Exception {
        mSession = ControllerSession.le();
        final ZoneSafeController controller = mSession.controller;
        controller.setParameter(ZoneSafeParameter.IN_CONFIG, 0x8523 | 0x4000);
        controller.setClock(new Date(System.currentTimeMillis() - 200 * 60 * 1000L));
        MonitorActivity monitor = openMonitor(false);
        // the speed switch waits for the controller's parameter 26, whose other bits it keeps
        assertFalse(fragmentView(monitor, MonitorSpeedFragment.class).findViewById(R.id.switch1).isEnabled());

        // Tags: newest read first
        showTab(monitor, 1);
        RecyclerView tags = (RecyclerView) fragmentView(monitor, MonitorTagsFragment.class)
                .findViewById(R.id.tags_recycler_view);
        stepUntil(rows(tags, 1));
        ShadowSystemClock.advanceBy(Duration.ofMillis(ZoneSafeController.REPORT_PERIOD_MS));
        stepUntil(rows(tags, 2));
        assertEquals("1202", rowText(tags, 0, R.id.tag_number));
        assertEquals("RFID: 1201", rowText(tags, 1, R.id.tag_number));

        // Speed: the needle follows the reported speed; the switch flips bit 0x4000 of 26 only
        showTab(monitor, 2);
        View speedTab = fragmentView(monitor, MonitorSpeedFragment.class);
        final Speedometer speedometer = (Speedometer) speedTab.findViewById(R.id.Speedometer);
        final Switch toggle = (Switch) speedTab.findViewById(R.id.switch1);
        controller.setSpeed(456);
        ShadowSystemClock.advanceBy(Duration.ofMillis(ZoneSafeController.REPORT_PERIOD_MS));
        stepUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return drawnText(speedometer).contains("45.6") && toggle.isChecked();
            }
        });
        toggle.performClick();
        stepUntil(parameter(controller, 0x8523));
        toggle.performClick();
        stepUntil(parameter(controller, 0x8523 | 0x4000));

        // Time: the controller's clock as text and on the clock face
        showTab(monitor, 3);
        View timeTab = fragmentView(monitor, MonitorTimeFragment.class);
        final TextView timeText = (TextView) timeTab.findViewById(R.id.textViewTimeValue);
        CustomAnalogClock clock = (CustomAnalogClock) timeTab.findViewById(R.id.analogClock);
        final String waiting = monitor.getString(R.string.waiting_for_time);
        stepUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !waiting.contentEquals(timeText.getText());
            }
        });
        Date shown = new SimpleDateFormat(monitor.getString(R.string.date_format_full), Locale.getDefault())
                .parse(timeText.getText().toString());
        // 200 minutes behind the phone; a report may be a few seconds old
        assertTrue(Math.abs(shown.getTime() - controller.getClock().getTime()) < 60000);
        assertEquals(View.VISIBLE, clock.getVisibility());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(shown);
        CustomAnalogClock expected = new CustomAnalogClock(monitor);
        expected.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
        assertEquals(drawnLines(expected), drawnLines(clock));

        // leaving the screen stops the reports
        mMonitor.pause();
        stepUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !controller.isTagReportOn() && !controller.isSpeedReportOn() && !controller.isTimeReportOn();
            }
        });
    }

    /** Connects (and downloads), taps Monitor on the controller card and opens the screen it starts. */
    private MonitorActivity openMonitor(boolean downloadFirst) throws Exception {
        final ConnectedActivity connected = mSession.connect();
        if (downloadFirst) {
            shadowOf(connected).clickMenuItem(R.id.menu_download_events);
            mSession.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ((ZoneSafeApplication) mSession.application).getNumberOfZoneSafeEvents()
                            == mSession.controller.getEvents().size();
                }
            });
        }
        row((RecyclerView) connected.findViewById(R.id.device_recycler_view), 0).findViewById(R.id.deviceButtonMonitor).performClick();
        Intent intent = shadowOf(connected).getNextStartedActivity();
        assertEquals(MonitorActivity.class.getName(), intent.getComponent().getClassName());
        // visible() would idle the main looper, which never empties once the events tab runs:
        // the window is added as it does, and the looper stepped until the tabs are in place
        mMonitor = Robolectric.buildActivity(MonitorActivity.class, intent).create().start().postCreate(null).resume();
        final MonitorActivity monitor = mMonitor.get();
        monitor.getWindowManager().addView(monitor.getWindow().getDecorView(), monitor.getWindow().getAttributes());
        stepUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<Fragment> tabs = monitor.getSupportFragmentManager().getFragments();
                return tabs != null && tabs.size() == 4;
            }
        });
        return monitor;
    }

    /** Runs main looper tasks one at a time until the condition holds (never an unbounded idle). */
    private void stepUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue("condition not reached", condition.call());
    }

    private static Callable<Boolean> cleared(final ZoneSafeController controller) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return controller.getEvents().isEmpty();
            }
        };
    }

    private static Callable<Boolean> rows(final RecyclerView list, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == count;
            }
        };
    }

    private static Callable<Boolean> parameter(final ZoneSafeController controller, final int speedConfig) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return controller.getParameter(ZoneSafeParameter.IN_CONFIG) == speedConfig;
            }
        };
    }

    private static void showTab(MonitorActivity monitor, int position) {
        ViewGroup strip = (ViewGroup) ((ViewGroup) monitor.findViewById(R.id.tabs)).getChildAt(0);
        strip.getChildAt(position).performClick();
    }

    private static View fragmentView(MonitorActivity monitor, Class<? extends Fragment> type) {
        for (Fragment fragment : monitor.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private static String eventLabel(RecyclerView list, int position) {
        return rowText(list, position, R.id.event_code_label);
    }

    private static String drawnText(View view) {
        ShadowCanvas shadow = shadowOf(draw(view));
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            text.append(shadow.getDrawnTextEvent(i).text).append('\n');
        }
        return text.toString();
    }

    private static String drawnLines(View view) {
        ShadowCanvas shadow = shadowOf(draw(view));
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < shadow.getLinePaintHistoryCount(); i++) {
            ShadowCanvas.LinePaintHistoryEvent line = shadow.getDrawnLine(i);
            lines.append(String.format(Locale.ROOT, "%.1f,%.1f-%.1f,%.1f%n", line.startX, line.startY, line.stopX, line.stopY));
        }
        return lines.toString();
    }

    /** Draws the view at 400 x 400 px; the legacy canvas keeps what was drawn. */
    private static Canvas draw(View view) {
        view.layout(0, 0, 400, 400);
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return canvas;
    }
}
