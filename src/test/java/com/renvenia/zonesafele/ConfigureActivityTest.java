/*
 * Robolectric tests that drive the controller's configuration screen through ControllerSession.
 * They check what each tab shows from the controller's replies and what each edit writes back to
 * the controller's parameters. Every test reaches the screen the same way: connect, lay out the
 * card list, tap Configure on the first card, pause the connected screen, start ConfigureActivity
 * and wait until its progress bar stops showing. Edits call a preference's change listener
 * directly and then wait for the replies, so the assertions read the controller's stored values
 * and the summaries set after the reply. The last test also checks the configuration file that the
 * share menu writes.
 */
package com.renvenia.zonesafele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.Callable;

import standin.ZoneSafeController;

@RunWith(RobolectricTestRunner.class)
public class ConfigureActivityTest {

    /**
     * Created in openConfigure, unless a test made it first so it could set parameters before
     * connecting. It is closed after each test.
     */
    private ControllerSession mSession;
    /**
     * Set by openConfigure; waitForReplies, tab and the share test read from it.
     */
    private ConfigureActivity mActivity;

    @After
    public void tearDown() {
        mSession.close();
    }

    /** Connects and taps Configure on the controller card; waits for every tab's reads. */
    private void openConfigure() throws Exception {
        // bitFieldEditsKeepTheOtherFields creates the session itself so its preset parameters are
        // the ones read on opening; the other tests get a new LE session here.
        if (mSession == null) {
            mSession = ControllerSession.le();
        }
        ConnectedActivity connected = mSession.connect();
        RecyclerView cards = (RecyclerView) connected.findViewById(R.id.device_recycler_view);
        // The list creates its rows only when it is measured and laid out, so without these two
        // calls position 0 would have no view holder to click.
        cards.measure(0, 0);
        cards.layout(0, 0, 480, 800);
        // Position 0 is the controller card, so this opens the controller's configuration rather
        // than a wakeup's.
        cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.deviceButtonConfig).performClick();
        // the system pauses the connected screen (its receiver turns the time reports off)
        new Instrumentation().callActivityOnPause(connected);
        mActivity = mSession.start(ConfigureActivity.class, connected);
        // Returns once every tab has its values, so the assertions never see what the tabs show
        // before the replies arrive.
        waitForReplies();
    }

    private void waitForReplies() throws Exception {
        mSession.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The bar stays visible while requests are outstanding; waitFor takes this check
                // as the condition it waits on.
                return mActivity.findViewById(R.id.progressBar1).getVisibility() != View.VISIBLE;
            }
        });
    }

    private <T extends PreferenceFragment> T tab(Class<T> type) {
        // Returns the first fragment of the wanted class; a missing tab fails the test at once
        // rather than returning null.
        for (Fragment fragment : mActivity.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    @SuppressWarnings("unchecked")
    private <T extends Preference> T pref(Class<? extends PreferenceFragment> type, String key) {
        // The cast is unchecked: the caller's declared type decides it, and a wrong type fails
        // with ClassCastException where the result is assigned.
        return (T) tab(type).findPreference(key);
    }

    /** What the preference's dialog or switch does with a user's entry, then the reply. */
    private void edit(Preference preference, Object newValue) throws Exception {
        // Returning false tells the framework not to store the entry itself, so any summary or
        // value seen afterwards was set by the code handling the controller's reply.
        assertFalse(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, newValue));
        waitForReplies();
    }

    /** Lets the controller's time reports (every second) reach the General tab. */
    private void nextTimeReport() {
        // 1100 ms is just over the one-second report period, so at least one report is handled per
        // call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void configureEveryTab() throws Exception {
        openConfigure();
        // One fragment per tab: General, Alarm, Speed, Driver ID, Relay, Long range and V2V.
        assertEquals(7, mActivity.getFragmentManager().getFragments().size());

        // General: unit address, wakeups, the controller's date and time
        EditTextPreference unitAddress = pref(ConfigureGeneralFragment.class, ConfigureGeneralFragment.KEY_PREF_UNIT_ADDRESS);
        assertEquals("1", unitAddress.getSummary());
        assertEquals("2", pref(ConfigureGeneralFragment.class, ConfigureGeneralFragment.KEY_PREF_WAKEUPS).getSummary());
        edit(unitAddress, "2");
        // The entry reaches the controller as a number; the summary and text checked next follow
        // from the reply.
        assertEquals(2, mSession.controller.getParameter(ZoneSafeParameter.WAKEUP_ADDR));
        assertEquals("2", unitAddress.getSummary());
        assertEquals("2", unitAddress.getText());

        // A time report must arrive before the date summary has a value.
        nextTimeReport();
        Preference date = pref(ConfigureGeneralFragment.class, ConfigureGeneralFragment.KEY_PREF_DATE);
        Preference time = pref(ConfigureGeneralFragment.class, ConfigureGeneralFragment.KEY_PREF_TIME);
        assertNotNull(date.getSummary());
        ConfigureGeneralFragment general = tab(ConfigureGeneralFragment.class);
        // Months are zero-based Calendar constants, so Calendar.MAY appears as 05 in the
        // dd/MM/yyyy summary checked later.
        general.onDateSet(null, 2031, Calendar.MAY, 17);
        // Runs the queued write so the controller's clock holds the new date before it is read
        // back.
        mSession.idle();
        Calendar clock = Calendar.getInstance();
        clock.setTime(mSession.controller.getClock());
        assertEquals(2031, clock.get(Calendar.YEAR));
        assertEquals(Calendar.MAY, clock.get(Calendar.MONTH));
        assertEquals(17, clock.get(Calendar.DAY_OF_MONTH));
        nextTimeReport();
        // The summary changes only after the next time report carries the new date.
        assertEquals("17/05/2031", date.getSummary());
        general.onTimeSet(null, 13, 45);
        mSession.idle();
        clock.setTime(mSession.controller.getClock());
        assertEquals(13, clock.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, clock.get(Calendar.MINUTE));
        // Setting the time keeps the day set above.
        assertEquals(17, clock.get(Calendar.DAY_OF_MONTH));
        nextTimeReport();
        // Seconds keep running between the write and the report, so only the hours and minutes are
        // compared.
        assertTrue(time.getSummary().toString(), time.getSummary().toString().startsWith("13:45:"));
        assertEquals("17/05/2031", date.getSummary());

        // Alarm: volume medium, cancellation on, 5 s; 12 s is written as 120 tenths
        assertEquals("Medium", pref(ConfigureAlarmFragment.class, ConfigureAlarmFragment.KEY_PREF_ALARM_VOLUME).getSummary());
        assertTrue(this.<SwitchPreference>pref(ConfigureAlarmFragment.class,
                ConfigureAlarmFragment.KEY_PREF_ALARM_CANCELLATION).isChecked());
        EditTextPreference alarmTime = pref(ConfigureAlarmFragment.class, ConfigureAlarmFragment.KEY_PREF_ALARM_TIME);
        assertEquals("5s", alarmTime.getSummary());
        edit(alarmTime, "12");
        // The alarm time is stored in tenths of a second: 12 s times 10 is 120.
        assertEquals(120, mSession.controller.getParameter(ZoneSafeParameter.ALARM_TIME));
        assertEquals("12s", alarmTime.getSummary());

        // Speed: 0x8523 is speed mode on, sample rate 5, trip speed 35
        assertTrue(this.<SwitchPreference>pref(ConfigureSpeedFragment.class,
                ConfigureSpeedFragment.KEY_PREF_SPEEDMODE_ENABLE).isChecked());
        assertEquals("5", pref(ConfigureSpeedFragment.class, ConfigureSpeedFragment.KEY_PREF_SPEED_FILTER).getSummary());
        EditTextPreference tripPoint = pref(ConfigureSpeedFragment.class, ConfigureSpeedFragment.KEY_PREF_TRIP_POINT);
        assertEquals("35", tripPoint.getSummary());
        edit(tripPoint, "40");
        // Trip speed is the low byte of 0x8523 (0x23 is 35); 40 is 0x28, so the word becomes
        // 0x8528 with speed mode and sample rate kept.
        assertEquals(0x8528, mSession.controller.getParameter(ZoneSafeParameter.IN_CONFIG));
        assertEquals("40", tripPoint.getSummary());

        // Driver ID: enabled, 30 s
        SwitchPreference driverId = pref(ConfigureDriverIDFragment.class, ConfigureDriverIDFragment.KEY_PREF_DRIVERID_ENABLE);
        assertTrue(driverId.isChecked());
        assertEquals("30s", pref(ConfigureDriverIDFragment.class, ConfigureDriverIDFragment.KEY_PREF_DRIVERID_TIME).getSummary());
        edit(driverId, false);
        // Turning the switch off writes 0 to the driver ID mode.
        assertEquals(0, mSession.controller.getParameter(ZoneSafeParameter.DRIVER_ID_MODE));
        assertFalse(driverId.isChecked());

        // Relay: enabled, 2 s
        assertTrue(this.<SwitchPreference>pref(ConfigureRelayFragment.class,
                ConfigureRelayFragment.KEY_PREF_RELAY1_ENABLE).isChecked());
        EditTextPreference relayTime = pref(ConfigureRelayFragment.class, ConfigureRelayFragment.KEY_PREF_RELAY1_TIME);
        assertEquals("2s", relayTime.getSummary());
        edit(relayTime, "7");
        // Relay time also uses tenths: 7 s is 70.
        assertEquals(70, mSession.controller.getParameter(ZoneSafeParameter.RL1_TIME));
        assertEquals("7s", relayTime.getSummary());

        // Long range: off, 5 s, threshold 30
        SwitchPreference lrMode = pref(ConfigureLongRangeFragment.class, ConfigureLongRangeFragment.KEY_PREF_LR_MODE);
        assertFalse(lrMode.isChecked());
        assertEquals("5s", pref(ConfigureLongRangeFragment.class, ConfigureLongRangeFragment.KEY_PREF_LR_RNTO_TIME).getSummary());
        assertEquals("30", pref(ConfigureLongRangeFragment.class, ConfigureLongRangeFragment.KEY_PREF_LR_ALARM_THRESHOLD).getSummary());
        edit(lrMode, true);
        // Turning long range on writes 1.
        assertEquals(1, mSession.controller.getParameter(ZoneSafeParameter.LR_MODE));
        assertTrue(lrMode.isChecked());

        // V2V: parameter 11 is 2, so off; gain reduction medium (bits 4-6 of 21)
        assertFalse(this.<SwitchPreference>pref(ConfigureV2VFragment.class,
                ConfigureV2VFragment.KEY_PREF_V2V_ENABLE).isChecked());
        ListPreference gain = pref(ConfigureV2VFragment.class, ConfigureV2VFragment.KEY_PREF_GAIN_REDUCTION);
        assertEquals("Medium", gain.getSummary());
        edit(gain, "High");
        // Gain reduction takes bits 4-6, and High is 6, or 0x60. Bit 1 (0x02) was already set and
        // is kept, which gives 0x62.
        assertEquals(0x62, mSession.controller.getParameter(ZoneSafeParameter.RF_CONFIG));
        assertEquals("High", gain.getSummary());
        assertEquals("High", gain.getValue());

        // a number field left empty writes nothing and keeps its value
        for (Preference field : new Preference[] {unitAddress, pref(ConfigureGeneralFragment.class,
                ConfigureGeneralFragment.KEY_PREF_WAKEUPS), alarmTime, pref(ConfigureSpeedFragment.class,
                ConfigureSpeedFragment.KEY_PREF_SPEED_FILTER), tripPoint, pref(ConfigureDriverIDFragment.class,
                ConfigureDriverIDFragment.KEY_PREF_DRIVERID_TIME), relayTime, pref(ConfigureLongRangeFragment.class,
                ConfigureLongRangeFragment.KEY_PREF_LR_RNTO_TIME), pref(ConfigureLongRangeFragment.class,
                ConfigureLongRangeFragment.KEY_PREF_LR_ALARM_THRESHOLD)}) {
            // The summary before the empty entry is what must still show afterwards; the key in
            // the message names the field that failed.
            CharSequence shown = field.getSummary();
            edit(field, "");
            assertEquals(field.getKey(), shown, field.getSummary());
        }
    }

    @Test
    public void bitFieldEditsKeepTheOtherFields() throws Exception {
        // bit 12 of 26 and bits 7-8 of 21 belong to no field on these tabs: they stay as they are
        mSession = ControllerSession.le();
        // 0x9523 is speed mode on (bit 15), bit 12 set, sample rate 5 in bits 8-11 and trip speed
        // 0x23 = 35.
        mSession.controller.setParameter(ZoneSafeParameter.IN_CONFIG, 0x9523);
        // 0x1C2 is bits 7-8 set (0x180), gain reduction 4 in bits 4-6 (0x40), which shows as
        // Medium, and bit 1 set (0x02).
        mSession.controller.setParameter(ZoneSafeParameter.RF_CONFIG, 0x1C2);
        openConfigure();
        // parameter 26: bit 15 speed mode, 14 speed output, 13 chirp, 8-11 sample rate, 0-7 trip speed
        edit(pref(ConfigureSpeedFragment.class, ConfigureSpeedFragment.KEY_PREF_CHIRP_ENABLE), true);
        // Chirp sets bit 13: 0x9523 | 0x2000 = 0xB523, with bit 12 kept.
        assertEquals(0xB523, mSession.controller.getParameter(ZoneSafeParameter.IN_CONFIG));
        edit(pref(ConfigureSpeedFragment.class, ConfigureSpeedFragment.KEY_PREF_SPEED_FILTER), "3");
        // Bits 8-11 go from 5 to 3: 0xB523 becomes 0xB323.
        assertEquals(0xB323, mSession.controller.getParameter(ZoneSafeParameter.IN_CONFIG));
        edit(pref(ConfigureSpeedFragment.class, ConfigureSpeedFragment.KEY_PREF_SPEEDMODE_ENABLE), false);
        // Clearing bit 15 (0x8000) gives 0x3323.
        assertEquals(0x3323, mSession.controller.getParameter(ZoneSafeParameter.IN_CONFIG));
        edit(pref(ConfigureSpeedFragment.class, ConfigureSpeedFragment.KEY_PREF_SPEEDOUTPUT_ENABLE), true);
        // Setting bit 14 (0x4000) gives 0x7323.
        assertEquals(0x7323, mSession.controller.getParameter(ZoneSafeParameter.IN_CONFIG));
        // a sample rate past bits 8-11 or a trip speed past bits 0-7 writes nothing
        edit(pref(ConfigureSpeedFragment.class, ConfigureSpeedFragment.KEY_PREF_SPEED_FILTER), "16");
        // 256 needs nine bits, past the 0 to 255 that bits 0-7 hold.
        edit(pref(ConfigureSpeedFragment.class, ConfigureSpeedFragment.KEY_PREF_TRIP_POINT), "256");
        assertEquals(0x7323, mSession.controller.getParameter(ZoneSafeParameter.IN_CONFIG));
        assertTrue(this.<SwitchPreference>pref(ConfigureSpeedFragment.class,
                ConfigureSpeedFragment.KEY_PREF_CHIRP_ENABLE).isChecked());
        assertEquals("3", pref(ConfigureSpeedFragment.class, ConfigureSpeedFragment.KEY_PREF_SPEED_FILTER).getSummary());
        // Both summaries keep their values from before the refused entries.
        assertEquals("35", pref(ConfigureSpeedFragment.class, ConfigureSpeedFragment.KEY_PREF_TRIP_POINT).getSummary());

        // parameter 21: gain reduction in bits 4-6; self test (bit 1) and the other bits stay
        ListPreference gain = pref(ConfigureV2VFragment.class, ConfigureV2VFragment.KEY_PREF_GAIN_REDUCTION);
        assertEquals("Medium", gain.getSummary());
        edit(gain, "Off");
        // Off clears bits 4-6: 0x1C2 without 0x40 is 0x182, and bits 7-8 and bit 1 stay.
        assertEquals(0x182, mSession.controller.getParameter(ZoneSafeParameter.RF_CONFIG));
        assertEquals("Off", gain.getSummary());
        edit(gain, "High");
        // High sets bits 4-6 to 6 (0x60): 0x182 | 0x60 = 0x1E2.
        assertEquals(0x1E2, mSession.controller.getParameter(ZoneSafeParameter.RF_CONFIG));
        assertEquals("High", gain.getSummary());
    }

    @Test
    public void shareConfigurationSendsTheControllersParameters() throws Exception {
        openConfigure();
        // Set after the first reads, so the file can only show 7 if sharing reads the controller
        // again.
        mSession.controller.setParameter(ZoneSafeParameter.NUM_TX, 7);
        shadowOf(mActivity).clickMenuItem(R.id.menu_share_config);
        // the screen paused mid-read misses the replies; back in front it reads again
        new Instrumentation().callActivityOnPause(mActivity);
        // Runs the replies that are already queued while the screen is paused, so the screen
        // misses them.
        mSession.idle();
        new Instrumentation().callActivityOnResume(mActivity);
        // Waits until the screen has started another activity, which the next lines check is the
        // send intent.
        mSession.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(mActivity).peekNextStartedActivity() != null;
            }
        });
        Intent send = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        File file = new File(stream.getPath());
        // The file goes in a ZoneSafe folder at the top of external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "ZoneSafe"), file.getParentFile());
        // The name is the serial, an eight-digit number and a six-digit number, then _Config.xml.
        assertTrue(file.getName(), file.getName().matches(ControllerSession.SERIAL + "_\\d{8}_\\d{6}_Config\\.xml"));

        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("<Id ID=\"" + ControllerSession.SERIAL + "\""));
        assertTrue(xml.contains("<Parameter Id=\"0\" Data=\"0\""));
        assertTrue(xml.contains("<Parameter Id=\"8\" Data=\"" + ControllerSession.SERIAL + "\""));
        // Data 7 for parameter 25 matches the NUM_TX value set after the first reads.
        assertTrue(xml.contains("<Parameter Id=\"25\" Data=\"7\""));
        // The int is concatenated, so 0x8523 is matched in its decimal form, 34083; it is the
        // speed word read on opening.
        assertTrue(xml.contains("<Parameter Id=\"26\" Data=\"" + 0x8523 + "\""));
        assertTrue(xml.contains("<Parameter Id=\"43\" Data=\"" + 0x30 + "\""));
        assertFalse(xml.contains("<Parameter Id=\"44\""));
        // Splitting on the element's opening text gives one piece before the first parameter plus
        // one per parameter, hence the minus one.
        assertEquals(ZoneSafeController.NUMBER_OF_PARAMETERS, xml.split("<Parameter ").length - 1);
    }
}
