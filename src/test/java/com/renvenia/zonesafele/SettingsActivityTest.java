/*
 * Changes three settings through the settings screen's edit dialogs and checks that each is stored
 * in the default shared preferences and then used. The new search time sets how long the next scan
 * runs, and an emptied value falls back to 5 s. The plot count sets the number of x labels in the
 * assess time chart, and the sync address is the one a newly created web API signs in to. An extra
 * SyncServer that holds one user stands behind the new address.
 */
package com.renvenia.zonesafele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.os.Looper;
import android.widget.ListView;

import com.github.mikephil.charting.charts.LineChart;
import com.renvenia.zonesafele.accounts.AccountGeneral;
import com.renvenia.zonesafele.util.ZoneSafeWebApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private ControllerSession mSession;
    private SyncServer mOtherServer;

    /**
     * The only test sets both fields, so neither is checked for null.
     */
    @After
    public void tearDown() {
        mSession.close();
        mOtherServer.stop();
    }

    @Test
    public void changedSettingsAreStoredAndUsed() throws Exception {
        // The user "other" signs in with id 29, which the final assertion expects.
        mOtherServer = new SyncServer(0, null);
        mOtherServer.addUser("other", "secret", 29, "Other");
        mOtherServer.start();
        mSession = ControllerSession.le();
        ScanActivity scan = mSession.scan();
        shadowOf(scan).clickMenuItem(R.id.menu_settings);
        SettingsActivity settings = mSession.start(SettingsActivity.class, scan);

        // change returns the text the dialog showed before typing, so these calls also check the
        // three defaults.
        assertEquals("https://sync.example", change(settings, 0, mOtherServer.getUrl()));
        assertEquals("5000", change(settings, 1, "2000"));
        assertEquals("6", change(settings, 2, "3"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        assertEquals(mOtherServer.getUrl(), prefs.getString("pref_key_sync_server", null));
        assertEquals("2000", prefs.getString("pref_key_zonesafe_bluetooth_search_time", null));
        assertEquals("3", prefs.getString("pref_key_zonesafe_chart_plots", null));

        // Scanning again lasts the new search time
        shadowOf(scan).clickMenuItem(R.id.menu_scan_devices);
        BluetoothAdapter adapter = ((BluetoothManager) scan.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // With 2000 stored, discovery is still on at 1999 ms and off at 2000 ms, which ties the
        // timeout to the stored value exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertTrue(adapter.isDiscovering());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(adapter.isDiscovering());

        // An emptied search time reads as the default 5 s
        change(settings, 1, "");
        // The empty string is stored as is; the scan reads it as 5000 ms, checked at the same
        // one-millisecond edge.
        shadowOf(scan).clickMenuItem(R.id.menu_scan_devices);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertTrue(adapter.isDiscovering());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(adapter.isDiscovering());

        // The time chart of the downloaded events has 3 plots (4 period labels)
        final ConnectedActivity connected = mSession.connect();
        // waitFor keeps idling the looper until the download hides the progress bar, so the events
        // exist before the assess screen opens.
        shadowOf(connected).clickMenuItem(R.id.menu_download_events);
        mSession.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return connected.findViewById(R.id.progressBar1).getVisibility() != android.view.View.VISIBLE;
            }
        });
        RecyclerView cards = (RecyclerView) connected.findViewById(R.id.device_recycler_view);
        cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.deviceButtonAssess).performClick();
        AssessActivity assess = mSession.start(AssessActivity.class, connected);
        // Stays null if no AssessTimeFragment is attached, and then the chart call below fails
        // with a NullPointerException rather than an assertion.
        LineChart chart = null;
        for (Fragment fragment : assess.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AssessTimeFragment) {
                chart = (LineChart) fragment.getView().findViewById(R.id.chart);
            }
        }
        // n plots give n + 1 period labels, so the 3 stored plots give 4.
        assertEquals(4, chart.getData().getXValCount());

        // The next start's web API signs in at the new server address
        assertEquals(29, new ZoneSafeWebApi().userSignIn("other", "secret", AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS));
    }

    /** Taps the setting's row, returns what its dialog shows, types the new value and taps OK. */
    private String change(SettingsActivity settings, int row, String value) {
        // The settings screen is a framework PreferenceFragment placed in the content view, so it
        // is found through getFragmentManager and not the support manager.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        // Clicking an EditTextPreference row opens its dialog, which becomes Robolectric's latest
        // alert dialog.
        list.performItemClick(null, row, list.getItemIdAtPosition(row));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The preference's EditText holds the stored value when the dialog opens, which is what
        // the caller gets back.
        EditText edit = ((EditTextPreference) list.getItemAtPosition(row)).getEditText();
        String shown = edit.getText().toString();
        edit.setText(value);
        // OK makes the preference persist the typed text; idle then runs any work that the change
        // posted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mSession.idle();
        return shown;
    }
}
