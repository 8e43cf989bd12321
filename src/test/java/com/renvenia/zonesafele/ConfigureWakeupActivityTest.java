/*
 * Robolectric test for the wakeup configuration screen. It connects through ControllerSession and
 * opens the third card, Wakeup 2. It then checks that the mode and power preferences, which share
 * one controller parameter, read that parameter and write it back without changing the other field
 * or wakeup 1's parameter. Edits go through each preference's change listener and then wait for
 * the screen's progress bar to hide.
 */
package com.renvenia.zonesafele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Instrumentation;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ConfigureWakeupActivityTest {

    private ControllerSession mSession;
    private ConfigureWakeupActivity mActivity;

    @After
    public void tearDown() {
        mSession.close();
    }

    private void waitForReplies() throws Exception {
        mSession.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wakeup screen has its own progress bar id; the check passes once the bar is
                // no longer visible.
                return mActivity.findViewById(R.id.wakeupprogressBar1).getVisibility() != View.VISIBLE;
            }
        });
    }

    /** What the preference's dialog does with a user's entry, then the reply. */
    private void edit(Preference preference, Object newValue) throws Exception {
        // Returning false leaves the stored value to the code handling the reply, so what the test
        // sees afterwards comes from the controller.
        assertFalse(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, newValue));
        waitForReplies();
    }

    @Test
    public void configureWakeupTwoModeAndPower() throws Exception {
        mSession = ControllerSession.le();
        ConnectedActivity connected = mSession.connect();
        RecyclerView cards = (RecyclerView) connected.findViewById(R.id.device_recycler_view);
        cards.measure(0, 0);
        cards.layout(0, 0, 480, 800);
        // Position 2 is the Wakeup 2 card, as the title check below confirms.
        cards.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.deviceButtonConfig).performClick();
        // Pauses the connected screen as the system would when the new screen opens.
        new Instrumentation().callActivityOnPause(connected);
        mActivity = mSession.start(ConfigureWakeupActivity.class, connected);
        waitForReplies();
        assertEquals("Configure wakeup 2", mActivity.getTitle().toString());

        // parameter 37 = 0x52: power level 5 in bits 4-7, mode long range (2) in bits 0-3
        PreferenceFragment tab = (PreferenceFragment) mActivity.getFragmentManager().getFragments().get(0);
        ListPreference mode = (ListPreference) tab.findPreference(ConfigureWakeupGeneralFragment.KEY_PREF_WAKEUP_MODE);
        EditTextPreference power = (EditTextPreference) tab.findPreference(ConfigureWakeupGeneralFragment.KEY_PREF_WAKEUP_POWER);
        assertEquals("Long Range", mode.getSummary());
        assertEquals("5", power.getText());
        assertEquals("Level 5", power.getSummary());

        // each edit writes parameter 37 with the other field kept; wakeup 1's parameter 36 stays
        edit(mode, "GPS");
        // GPS is mode 1 in bits 0-3, so 0x52 becomes 0x51 with power 5 kept.
        assertEquals(0x51, mSession.controller.getParameter(ZoneSafeParameter.WUP_CONFIG_2));
        assertEquals("GPS", mode.getSummary());
        assertEquals("GPS", mode.getValue());
        edit(power, "7");
        // Power 7 goes in bits 4-7: 0x51 becomes 0x71, keeping mode 1.
        assertEquals(0x71, mSession.controller.getParameter(ZoneSafeParameter.WUP_CONFIG_2));
        assertEquals("Level 7", power.getSummary());
        assertEquals("GPS", mode.getSummary());
        // Wakeup 1's parameter is still 0x30 after both edits.
        assertEquals(0x30, mSession.controller.getParameter(ZoneSafeParameter.WUP_CONFIG_1));

        // an emptied field or a level past the four bits writes nothing
        edit(power, "");
        // 16 does not fit in four bits, whose largest value is 15.
        edit(power, "16");
        assertEquals(0x71, mSession.controller.getParameter(ZoneSafeParameter.WUP_CONFIG_2));
        assertEquals("Level 7", power.getSummary());
    }
}
