/*
 * Robolectric tests for AssessActivity, opened from a card on the connected screen after the
 * controller's events are downloaded into ZoneSafeApplication. They check the event list, the
 * totals bar chart, the time line chart and the tags pie chart. They also check how the filter
 * drawer narrows all of these together, the XML file the share intent carries, and where the
 * toolbar and tabs sit over the list. Two tests cover the period counting and wakeup selection
 * behind the charts. openAssess calls download first, so every test that opens the screen works on
 * the full downloaded event set. page and chart find the pager's fragments through the support
 * fragment manager.
 */
package com.renvenia.zonesafele;

import static com.renvenia.zonesafele.ControllerSession.layOut;
import static com.renvenia.zonesafele.ControllerSession.row;
import static com.renvenia.zonesafele.ControllerSession.rowText;
import static com.renvenia.zonesafele.ControllerSession.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;

import standin.ZoneSafeController.StoredEvent;

@RunWith(RobolectricTestRunner.class)
public class AssessActivityTest {

    private ControllerSession mSession;
    /**
     * Set by openAssess, and read by the page, chart, eventList and clickFilter helpers.
     */
    private AssessActivity mAssess;

    @After
    public void tearDown() {
        mSession.close();
    }

    @Test
    public void assessControllerShowsEventsAndCharts() throws Exception {
        mSession = ControllerSession.le();
        // a second person detect by tag 1203 makes it the most seen tag (3 detects)
        mSession.controller.addEvent(ZoneSafeEvent.PERSON_DETECT, 1203,
                new Date(System.currentTimeMillis() - 5 * 60 * 1000L), -33.9, 18.4);
        // The plots preference must be in place before the screen opens, because the time chart
        // reads it as 4 plots, which gives the 5 periods checked below.
        PreferenceManager.getDefaultSharedPreferences(mSession.application).edit()
                .putString("pref_key_zonesafe_chart_plots", "4").commit();
        openAssess(0);
        // Card 0 opens the controller as a whole, hence this title; card 2 below opens a wakeup.
        assertEquals("Assess controller", mAssess.getTitle().toString());

        List<StoredEvent> stored = mSession.controller.getEvents();
        // getEvents is treated as oldest first, so the last entry is the event added above, the
        // newest one.
        StoredEvent newest = stored.get(stored.size() - 1);
        RecyclerView list = eventList();
        // two blank rows head the list, then the events newest first
        assertEquals(stored.size() + 2, list.getAdapter().getItemCount());
        // Row 2 is the first real row and holds the newest event, the person detect just added.
        assertEquals("Person detected", rowText(list, 2, R.id.event_code_label));
        assertEquals("Tag Num: 1203", rowText(list, 2, R.id.event_data));
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(newest.getTime()),
                rowText(list, 2, R.id.event_datetime));
        // The position is printed as latitude,longitude with no space, unlike the map marker title
        // in the admin tests.
        assertEquals("-33.9,18.4", rowText(list, 2, R.id.event_position));
        assertEquals("Driver exit", rowText(list, 3, R.id.event_code_label));
        // The last row, at index stored.size() + 1, is the oldest event.
        assertEquals("Power on", rowText(list, stored.size() + 1, R.id.event_code_label));

        String[] names = mSession.application.getResources().getStringArray(R.array.event_id_names);
        // Indexed by event id, so every stored id must be below the number of names. Each count is
        // what both charts must show for that type.
        int[] counts = new int[names.length];
        for (StoredEvent event : stored) {
            counts[event.getId()]++;
        }
        BarChart totals = chart(AssessTotalsFragment.class);
        BarDataSet bars = totals.getData().getDataSetByIndex(0);
        LineData lines = this.<LineChart>chart(AssessTimeFragment.class).getData();
        // 4 plots: 5 periods, the last one starting at or after now
        assertEquals(5, lines.getXValCount());
        int enabled = 0;
        LineDataSet personLine = null;
        // Only types with events appear, in rising id order, so the n-th non-zero count must match
        // the n-th bar and the n-th line.
        for (int id = 0; id < names.length; id++) {
            if (counts[id] > 0) {
                assertEquals(names[id], totals.getData().getXVals().get(enabled));
                assertEquals(counts[id], (int) bars.getYVals().get(enabled).getVal());
                LineDataSet line = lines.getDataSetByIndex(enabled);
                assertEquals(names[id], line.getLabel());
                assertEquals(5, line.getEntryCount());
                // A line's five periods together hold every event of its type, so none falls
                // outside the plotted range.
                assertEquals(counts[id], sum(line.getYVals()));
                if (id == ZoneSafeEvent.PERSON_DETECT) {
                    personLine = line;
                }
                enabled++;
            }
        }
        // The controller's stored events, plus the added detect, cover 11 distinct types.
        assertEquals(11, enabled);
        assertEquals(enabled, bars.getEntryCount());
        assertEquals(enabled, lines.getDataSetCount());
        // person detects 252 and 5 minutes ago, periods of 90 minutes from 360 minutes ago
        assertEquals(Arrays.asList(0, 1, 0, 1, 0), values(personLine.getYVals()));

        // Periods start 360, 270, 180, 90 and 0 minutes ago. A detect 252 minutes ago lands in
        // index 1 and one 5 minutes ago in index 3, which gives 0, 1, 0, 1, 0.
        PieChart tags = chart(AssessTagsFragment.class);
        PieData pie = tags.getData();
        assertEquals(Arrays.asList("Tag 1201", "Tag 1202", "Tag 1203"), pie.getXVals());
        // Slices come in tag order 1201, 1202, 1203 with 2, 1 and 3 detects. The centre text names
        // the tag with the most, 1203.
        assertEquals(Arrays.asList(2, 1, 3), values(pie.getDataSet().getYVals()));
        assertEquals("Tag 1203\ndetects: 3", tags.getCenterText());
    }

    @Test
    public void filterDrawerChangesEveryTab() throws Exception {
        mSession = ControllerSession.le();
        openAssess(0);
        shadowOf(mAssess).clickMenuItem(R.id.menu_filter_events);
        RecyclerView drawer = layOut((RecyclerView) mAssess.findViewById(R.id.RightDrawerRecyclerView));
        List<Integer> ticked = new ArrayList<>();
        // Row 0 of the drawer is skipped, because event type n sits at row n + 1.
        for (int row = 1; row < drawer.getAdapter().getItemCount(); row++) {
            if (checkbox(drawer, row).isChecked()) {
                ticked.add(row);
            }
        }
        assertEquals(11, ticked.size());
        // Unticking all 11 types that started ticked leaves nothing selected, which every tab must
        // show as empty.
        for (int row : ticked) {
            clickFilter(row);
        }
        BarChart totals = chart(AssessTotalsFragment.class);
        LineChart time = chart(AssessTimeFragment.class);
        PieChart tags = chart(AssessTagsFragment.class);
        assertEquals(View.GONE, eventList().getVisibility());
        // The empty-list placeholder replaces the hidden list.
        assertEquals(View.VISIBLE, page(AssessEventListFragment.class).findViewById(R.id.empty_list_item).getVisibility());
        assertEquals(0, totals.getData().getYValCount());
        assertEquals(0, time.getData().getDataSetCount());
        assertEquals(0, tags.getData().getYValCount());

        clickFilter(ZoneSafeEvent.PERSON_DETECT + 1);
        // Ticking Person detected does not bring back other types, such as Driver present.
        assertFalse(checkbox(layOut(drawer), ZoneSafeEvent.DRIVER_PRESENT + 1).isChecked());
        RecyclerView list = eventList();
        assertEquals(View.VISIBLE, list.getVisibility());
        // That is two blank head rows plus the one person detect, made by tag 1202.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Tag Num: 1202", rowText(list, 2, R.id.event_data));
        assertEquals(Arrays.asList("Person detected"), totals.getData().getXVals());
        assertEquals(Arrays.asList(1), values(totals.getData().getDataSetByIndex(0).getYVals()));
        assertEquals(1, time.getData().getDataSetCount());
        assertEquals("Person detected", time.getData().getDataSetByIndex(0).getLabel());
        assertEquals(Arrays.asList("Tag 1202"), tags.getData().getXVals());
        assertEquals("Tag 1202\ndetects: 1", tags.getCenterText());
    }

    @Test
    public void assessWakeupShowsOnlyItsWakeupErrors() throws Exception {
        mSession = ControllerSession.le();
        openAssess(2);
        assertEquals("Assess wakeup 2", mAssess.getTitle().toString());
        // The pager for a wakeup holds 3 pages.
        assertEquals(3, ((ViewPager) mAssess.findViewById(R.id.pager)).getAdapter().getCount());
        RecyclerView list = eventList();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Wakeup error", rowText(list, 2, R.id.event_code_label));
        assertEquals("2 No response", rowText(list, 2, R.id.event_data));

        // the drawer counts only wakeup 2's events (error, tag alarm, fault), and ticks type 11 only
        RecyclerView drawer = layOut((RecyclerView) mAssess.findViewById(R.id.RightDrawerRecyclerView));
        for (int row = 1; row < drawer.getAdapter().getItemCount(); row++) {
            assertEquals(row == ZoneSafeEvent.WAKEUP_ERROR + 1, checkbox(drawer, row).isChecked());
        }
        assertEquals("Wakeup error (1)", drawerLabel(drawer, ZoneSafeEvent.WAKEUP_ERROR));
        assertEquals("Tag alarm (1)", drawerLabel(drawer, ZoneSafeEvent.TAG_ALARM));
        assertEquals("Fault (1)", drawerLabel(drawer, ZoneSafeEvent.FAULT));
        // Types with no events for this wakeup show their bare name, without a count in brackets.
        assertEquals("Power on", drawerLabel(drawer, ZoneSafeEvent.POWER_ON));
        assertEquals("Driver present", drawerLabel(drawer, ZoneSafeEvent.DRIVER_PRESENT));
        BarChart totals = chart(AssessTotalsFragment.class);
        assertEquals(Arrays.asList("Wakeup error"), totals.getData().getXVals());
    }

    @Test
    public void shareEventsSendsTheEventsFile() throws Exception {
        mSession = ControllerSession.le();
        openAssess(0);
        shadowOf(mAssess).clickMenuItem(R.id.menu_share_events);
        // The share menu must start an ACTION_SEND intent. Its EXTRA_STREAM Uri path is opened as
        // a local file.
        Intent send = shadowOf(mAssess).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/xml", send.getType());
        File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The name must be the serial and an underscore, then anything, then _Events.xml; the
        // middle part is not checked.
        assertTrue(file.getName(), file.getName().startsWith(ControllerSession.SERIAL + "_")
                && file.getName().endsWith("_Events.xml"));
        NodeList events = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                .getElementsByTagName("Event");
        List<StoredEvent> stored = mSession.controller.getEvents();
        // There is one Event element per stored event, in the same order, so the last element is
        // the newest stored event: a driver exit by tag 1201.
        assertEquals(stored.size(), events.getLength());
        Element last = (Element) events.item(stored.size() - 1);
        assertEquals(String.valueOf(ZoneSafeEvent.DRIVER_EXIT), last.getAttribute("Id"));
        assertEquals("1201", last.getAttribute("Data"));
        assertEquals("-33.92487", last.getAttribute("Latitude"));
    }

    /**
     * Native graphics and a fixed 480x800 dp mdpi screen, where 1 dp is 1 px, give real measured
     * sizes for the pixel positions below.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w480dp-h800dp-mdpi")
    public void toolbarAndTabsLieOverTheListAndSlideUpAsItScrolls() throws Exception {
        mSession = ControllerSession.le();
        // enough events to scroll
        for (int i = 0; i < 10; i++) {
            mSession.controller.addEvent(ZoneSafeEvent.PERSON_DETECT, 1300 + i, new Date(), -33.9, 18.4);
        }
        openAssess(0);
        View toolbar = mAssess.findViewById(R.id.assess_tool_bar);
        View tabs = mAssess.findViewById(R.id.tabs);
        RecyclerView list = eventList();
        int tabsBottom = top(tabs) + tabs.getHeight();
        // the two blank head rows lie under the bars: the first event starts right below the tabs
        assertEquals(0, top(list));
        // Up to 24 pixels may separate the first event row from the bottom edge of the tabs.
        assertEquals(tabsBottom, top(list.findViewHolderForAdapterPosition(2).itemView), 24);
        // Charts on the other pages must start below the tabs, not under them.
        assertTrue(top(chart(AssessTotalsFragment.class)) >= tabsBottom);

        // After a 300 px scroll the toolbar has moved fully above the top edge, and the tabs now
        // sit at the top.
        list.scrollBy(0, 300);
        assertEquals(-toolbar.getHeight(), top(toolbar));
        assertEquals(0, top(tabs));
    }

    @Test
    public void periodCountIncludesStartAndExcludesEnd() throws Exception {
        mSession = ControllerSession.le();
        // t0 is a whole second one day in the past.
        long t0 = (System.currentTimeMillis() / 1000 - 24 * 3600) * 1000;
        // alarm cancels at t0, t0 + 1 min and t0 + 2 min
        for (int i = 0; i < 3; i++) {
            mSession.controller.addEvent(ZoneSafeEvent.ALARM_CANCEL, 1, new Date(t0 + i * 60000L), 0.0, 0.0);
        }
        // another type inside the period is not counted
        mSession.controller.addEvent(ZoneSafeEvent.AMBER, 0, new Date(t0 + 60000L), 0.0, 0.0);
        openAssess(0);
        int id = ZoneSafeEvent.ALARM_CANCEL;
        // The range [t0, t0 + 2 min) holds the cancels at t0 and t0 + 1 min but not the one at t0
        // + 2 min, which gives 2.
        assertEquals(2, mAssess.getEventCount(id, new Date(t0), new Date(t0 + 120000L)));
        // Shifted by 1 ms, [t0 + 1 ms, t0 + 2 min + 1 ms) loses t0 but gains t0 + 2 min, which
        // still gives 2.
        assertEquals(2, mAssess.getEventCount(id, new Date(t0 + 1), new Date(t0 + 120001L)));
        assertEquals(1, mAssess.getEventCount(id, new Date(t0), new Date(t0 + 60000L)));
        // An empty range counts 0, even with an event exactly at t0.
        assertEquals(0, mAssess.getEventCount(id, new Date(t0), new Date(t0)));
    }

    @Test
    public void wakeupSelectionKeepsItsOwnEventsOnlyWithWakeups() throws Exception {
        mSession = ControllerSession.le();
        ZoneSafeApplication app = download();
        int all = mSession.controller.getEvents().size();
        // The selector 'M' with the flag set keeps every event.
        assertEquals(all, app.getZoneSafeEvents('M', true).size());
        // wakeup 2: the low byte of the data is 2 (wakeup error 0x0102, tag alarm 2, fault 2)
        List<Integer> ids = new ArrayList<>();
        for (ZoneSafeEvent event : app.getZoneSafeEvents('2', true)) {
            ids.add(event.getEventId());
        }
        assertEquals(Arrays.asList(ZoneSafeEvent.WAKEUP_ERROR, ZoneSafeEvent.TAG_ALARM, ZoneSafeEvent.FAULT), ids);
        // With the flag false the wakeup selector has no effect and all events come back.
        assertEquals(all, app.getZoneSafeEvents('2', false).size());
    }

    /** Connects, downloads the controller's events and waits until the store holds them. */
    private ZoneSafeApplication download() throws Exception {
        final ConnectedActivity connected = mSession.connect();
        // The download starts from the connected screen's menu. The wait below ends only when the
        // store holds every event and the progress bar is no longer visible.
        shadowOf(connected).clickMenuItem(R.id.menu_download_events);
        final ZoneSafeApplication app = (ZoneSafeApplication) mSession.application;
        final int expected = mSession.controller.getEvents().size();
        mSession.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getNumberOfZoneSafeEvents() == expected
                        && connected.findViewById(R.id.progressBar1).getVisibility() != View.VISIBLE;
            }
        });
        return app;
    }

    /** Downloads, then taps Assess on the card at that position. */
    private void openAssess(int card) throws Exception {
        download();
        ConnectedActivity connected = mSession.connectedActivity;
        // Each card has its own Assess button. In the tests above, card 0 gives "Assess
        // controller" and card 2 gives "Assess wakeup 2".
        row((RecyclerView) connected.findViewById(R.id.device_recycler_view), card).findViewById(R.id.deviceButtonAssess).performClick();
        mAssess = mSession.start(AssessActivity.class, connected);
    }

    private void clickFilter(int row) {
        RecyclerView drawer = layOut((RecyclerView) mAssess.findViewById(R.id.RightDrawerRecyclerView));
        checkbox(drawer, row).performClick();
        // Idles so every tab has applied the changed filter before the caller asserts.
        mSession.idle();
    }

    private static CheckBox checkbox(RecyclerView drawer, int row) {
        return (CheckBox) row(drawer, row).findViewById(R.id.checkbox);
    }

    private static String drawerLabel(RecyclerView drawer, int eventId) {
        // Drawer rows are offset by one: event id n is row n + 1.
        return rowText(drawer, eventId + 1, R.id.rowText);
    }

    private View page(Class<? extends Fragment> type) {
        for (Fragment fragment : mAssess.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " page");
    }

    private RecyclerView eventList() {
        return (RecyclerView) page(AssessEventListFragment.class).findViewById(R.id.events_recycler_view);
    }

    /**
     * The caller picks the chart type, so a wrong type fails with ClassCastException at the
     * assignment.
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T chart(Class<? extends Fragment> type) {
        return (T) page(type).findViewById(R.id.chart);
    }

    private static int sum(List<? extends Entry> entries) {
        int sum = 0;
        for (Entry entry : entries) {
            // Entry values are floats, and each is truncated to int before it is added.
            sum += (int) entry.getVal();
        }
        return sum;
    }

    private static List<Integer> values(List<? extends Entry> entries) {
        List<Integer> values = new ArrayList<>();
        for (Entry entry : entries) {
            values.add((int) entry.getVal());
        }
        return values;
    }
}
