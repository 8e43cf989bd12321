/*
 * Robolectric tests that open AdminActivity the way a user does, from the connected screen. They
 * drive its command, config, advanced, colour, sound and location tabs and check the effect on
 * mSession.controller, the controller the session talks to. Each test builds its own
 * ControllerSession, which tearDown closes. The helpers follow one pattern: act on a view, idle or
 * wait until the UI settles, then read state. send waits for the Send label to come back, pickFile
 * plays the file picker by hand and feeds its result back, and fragment and tapPreference find
 * tabs and preference rows by scanning.
 */
package com.renvenia.zonesafele;

import static com.renvenia.zonesafele.ControllerSession.layOut;
import static com.renvenia.zonesafele.ControllerSession.row;
import static com.renvenia.zonesafele.ControllerSession.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.ZoneSafeController;

@RunWith(RobolectricTestRunner.class)
public class AdminActivityTest {

    /**
     * Every test assigns this first, because tearDown closes it unconditionally.
     */
    private ControllerSession mSession;

    @After
    public void tearDown() {
        mSession.close();
    }

    @Test
    public void commandTabSendsThroughTheChosenCharacteristicOverLe() throws Exception {
        mSession = ControllerSession.le();
        AdminActivity admin = openAdmin();
        View tab = fragment(admin, AdminCommandFragment.class).getView();
        Spinner characteristics = (Spinner) tab.findViewById(R.id.spinnerCharacteristics);
        assertEquals(View.VISIBLE, characteristics.getVisibility());
        characteristics.setSelection(0);
        layOut(characteristics);
        mSession.idle();
        // The first spinner entry must be the command characteristic, so selection 0 routes the
        // sends below through it.
        assertEquals(admin.getString(R.string.char_command), characteristics.getSelectedItem());

        // "X3" asks for parameter 3. The reply must echo the id and the value the controller holds
        // for ALARM_VOLUME, which ties parameter 3 to that setting.
        assertEquals("Parameter: 3\nValue: " + mSession.controller.getParameter(ZoneSafeParameter.ALARM_VOLUME),
                send(tab, "X3"));
        // Only the reply's last line is checked, so any lines before the firmware version are
        // allowed.
        assertTrue(send(tab, "?").endsWith("\n" + mSession.controller.getFirmwareVersion()));
        // An unknown letter comes back as text in the reply rather than leaving the send
        // unfinished.
        assertTrue(send(tab, "Q").endsWith("\nUnknown command Q"));
    }

    @Test
    public void commandTabSendsOverClassicButNotAnEmptyCommand() throws Exception {
        mSession = ControllerSession.classic();
        AdminActivity admin = openAdmin();
        View tab = fragment(admin, AdminCommandFragment.class).getView();
        // With a classic session the characteristic picker is GONE, so it takes no space in the
        // tab.
        assertEquals(View.GONE, tab.findViewById(R.id.spinnerCharacteristics).getVisibility());

        assertEquals("Parameter: 3\nValue: " + mSession.controller.getParameter(ZoneSafeParameter.ALARM_VOLUME),
                send(tab, "X3"));
        // an empty command is not sent: had "M" gone out, the controller's "Empty command" error
        // would be the first reply shown after the next send
        ((TextView) tab.findViewById(R.id.editTextCmd)).setText("");
        tab.findViewById(R.id.buttonSend).performClick();
        // The label never switches to sending, which shows the click did not start a send.
        assertEquals("Send", ((TextView) tab.findViewById(R.id.buttonSend)).getText().toString());
        assertTrue(send(tab, "?").endsWith("\n" + mSession.controller.getFirmwareVersion()));
    }

    @Test
    public void configTabUploadsAPickedFileAndRejectsOneThatDoesNotParse() throws Exception {
        mSession = ControllerSession.le();
        // laid out as ConfigureActivity writes it; parameter 8 (the serial) answers as the serial
        String name = ControllerSession.SERIAL + "_20250102_030405_Config.xml";
        // Both files go in the external storage root, the folder the file dialog is expected to
        // list. mkdirs makes sure it exists in the test environment.
        File folder = Environment.getExternalStorageDirectory();
        folder.mkdirs();
        // The file holds four parameters with ids 3, 8, 27 and 28. The asserts below expect
        // parameter 3 to become ALARM_VOLUME 2, 27 to become PB_CONFIG 0 and 28 to become
        // ALARM_TIME 75.
        write(new File(folder, name), "<?xml version='1.0' encoding='UTF-8' ?>\n<Zonesafe>\n"
                + "  <Config>\n    <Id ID='10234' />\n    <Name Name='10234' />\n  </Config>\n  <Parameters>\n"
                + "    <Parameter Id='3' Data='2' Info='' />\n    <Parameter Id='8' Data='10234' Info='' />\n"
                + "    <Parameter Id='27' Data='0' Info='' />\n    <Parameter Id='28' Data='75' Info='' />\n"
                + "  </Parameters>\n</Zonesafe>\n");
        // Data='x' is not a number, so this file must fail to parse.
        write(new File(folder, "broken.xml"), "<Zonesafe><Parameters><Parameter Id='3' Data='x' /></Parameters></Zonesafe>");
        AdminActivity admin = openAdmin();
        View tab = fragment(admin, AdminConfigFragment.class).getView();

        pickFile(admin, tab, name);
        assertEquals(admin.getString(R.string.file_loaded), ShadowToast.getTextOfLatestToast());
        RecyclerView parameters = (RecyclerView) tab.findViewById(R.id.config_recycler_view);
        // Rows keep file order, so index 3 is parameter 28 with data 75.
        assertEquals(4, parameters.getAdapter().getItemCount());
        assertEquals("28", rowText(parameters, 3, R.id.textViewParameterId));
        assertEquals("75", rowText(parameters, 3, R.id.textViewParameterData));

        tab.findViewById(R.id.buttonUpload).performClick();
        mSession.idle();
        assertEquals(admin.getString(R.string.config_load_complete), ShadowToast.getTextOfLatestToast());
        assertEquals(2, mSession.controller.getParameter(ZoneSafeParameter.ALARM_VOLUME));
        assertEquals(0, mSession.controller.getParameter(ZoneSafeParameter.PB_CONFIG));
        assertEquals(75, mSession.controller.getParameter(ZoneSafeParameter.ALARM_TIME));
        // The progress bar must be hidden again once the upload reports completion.
        assertEquals(View.GONE, admin.findViewById(R.id.progressBar1).getVisibility());

        pickFile(admin, tab, "broken.xml");
        assertEquals(admin.getString(R.string.failed_to_parse_file), ShadowToast.getTextOfLatestToast());
        // After a failed parse Upload stays disabled, even though a good file was loaded earlier.
        assertFalse(tab.findViewById(R.id.buttonUpload).isEnabled());
    }

    @Test
    public void advancedTabShowsAndWritesFrequencyAndRfBits() throws Exception {
        mSession = ControllerSession.le();
        ZoneSafeController controller = mSession.controller;
        int rfConfig = controller.getParameter(ZoneSafeParameter.RF_CONFIG);   // gain bits and self test
        AdminActivity admin = openAdmin();
        PreferenceFragment advanced = (PreferenceFragment) fragment(admin, AdminAdvancedFragment.class);
        Preference frequency = advanced.findPreference(AdminAdvancedFragment.KEY_PREF_FREQUENCY);
        SwitchPreference selfTest = (SwitchPreference) advanced.findPreference(AdminAdvancedFragment.KEY_PREF_SELF_TEST);
        SwitchPreference antenna = (SwitchPreference) advanced.findPreference(AdminAdvancedFragment.KEY_PREF_ANTENNA);
        SwitchPreference masking = (SwitchPreference) advanced.findPreference(AdminAdvancedFragment.KEY_PREF_ANTENNA_MASKING);
        // Starting state read from the controller: the channel shows as 902 MHz, self test is on,
        // and antenna and masking are off.
        assertEquals("902 MHz", frequency.getSummary().toString());
        assertTrue(selfTest.isChecked());
        assertFalse(antenna.isChecked());
        assertFalse(masking.isChecked());

        tapPreference(advanced, frequency);
        // Item 3 of the frequency list must be the 919 MHz channel.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        // ListPreference closes its dialog through a runnable posted on the dialog's decor view,
        // which Robolectric never runs: close it as that runnable does
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        mSession.idle();
        assertEquals(ZoneSafeDevice.CHANNEL_919, controller.getParameter(ZoneSafeParameter.CHANNEL));
        assertEquals("919 MHz", frequency.getSummary().toString());

        View progress = admin.findViewById(R.id.progressBar1);
        tapPreference(advanced, antenna);
        mSession.idle();
        // The antenna switch is bit 2 (value 4), so turning it on ORs 4 into the saved value and
        // leaves other bits alone. For example, if rfConfig were 0b0010 the result would be
        // 0b0110.
        assertEquals(rfConfig | 4, controller.getParameter(ZoneSafeParameter.RF_CONFIG));
        assertTrue(antenna.isChecked());
        tapPreference(advanced, selfTest);
        mSession.idle();
        // Self test is bit 1 (value 2), so turning it off clears only that bit and keeps the
        // antenna bit just set. From 0b0110 that gives 0b0100.
        assertEquals((rfConfig | 4) & ~2, controller.getParameter(ZoneSafeParameter.RF_CONFIG));
        assertFalse(selfTest.isChecked());
        // The progress bar must be hidden after each write finishes.
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void colourAndSoundTabsChangeTheController() throws Exception {
        mSession = ControllerSession.le();
        AdminActivity admin = openAdmin();
        View colour = fragment(admin, AdminColorFragment.class).getView();
        tap(colour, R.id.buttonRed);
        // Each colour button sets a numbered colour on the controller: red is 1 and cyan is 6.
        assertEquals(1, mSession.controller.getColour());
        tap(colour, R.id.buttonCyan);
        assertEquals(6, mSession.controller.getColour());
        View sound = fragment(admin, AdminSoundFragment.class).getView();
        tap(sound, R.id.ButtonUp);
        // Up must leave the sound setting at 2, and the Song2 button sets 6.
        assertEquals(2, mSession.controller.getSound());
        tap(sound, R.id.ButtonSong2);
        assertEquals(6, mSession.controller.getSound());
    }

    @Test
    public void locationTabMarksTheControllerPositionOnTheMap() throws Exception {
        mSession = ControllerSession.le();
        // both negative; the bytes FF CC 3C 19 and FF 94 25 D2 need the sign handled per byte
        mSession.controller.setPosition(-33.92487, -70.66926);
        AdminActivity admin = openAdmin();
        Fragment location = fragment(admin, AdminLocationFragment.class);
        // The map lives in a child fragment of the location tab, so it is found through
        // getChildFragmentManager rather than the activity's manager.
        MapFragment map = (MapFragment) location.getChildFragmentManager().findFragmentById(R.id.map_container);
        final List<GoogleMap> maps = new ArrayList<>();
        // getMapAsync hands the map over in a callback, so it is captured into a list and read
        // only after idle.
        map.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                maps.add(googleMap);
            }
        });
        mSession.idle();
        List<Marker> markers = maps.get(0).getMarkers();
        assertEquals(1, markers.size());
        // With a 1e-9 tolerance, both coordinates must come back with all five decimals exactly.
        assertEquals(-33.92487, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(-70.66926, markers.get(0).getPosition().longitude, 1e-9);
        // The marker title is latitude, comma and space, then longitude.
        assertEquals("-33.92487, -70.66926", markers.get(0).getTitle());
    }

    /** Connects and long-presses the controller card, as a user opens the admin screen. */
    private AdminActivity openAdmin() throws Exception {
        ConnectedActivity connected = mSession.connect();
        // Row 0 is the controller card. performLongClick returns true only when a listener
        // consumed the press, so this also checks that the card reacts.
        assertTrue(row((RecyclerView) connected.findViewById(R.id.device_recycler_view), 0).performLongClick());
        return mSession.start(AdminActivity.class, connected);
    }

    /** Types the command, taps Send and returns the reply shown once it arrives. */
    private String send(View tab, String command) throws Exception {
        final TextView reply = (TextView) tab.findViewById(R.id.textReply);
        final TextView button = (TextView) tab.findViewById(R.id.buttonSend);
        final String sendLabel = tab.getResources().getString(R.string.prompt_send);
        ((TextView) tab.findViewById(R.id.editTextCmd)).setText(command);
        button.performClick();
        // Right after the click the button must read the sending label, which shows the command is
        // in flight before any reply.
        assertEquals(tab.getResources().getString(R.string.sending), button.getText().toString());
        // Waits until the label is Send again, which marks the reply as shown. Reading textReply
        // before that could return the previous reply.
        mSession.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sendLabel.contentEquals(button.getText());
            }
        });
        return reply.getText().toString();
    }

    /** Taps "select", picks the file's row in FileDialogActivity and hands its result back. */
    private void pickFile(AdminActivity admin, View tab, String name) {
        tab.findViewById(R.id.buttonSelectConfig).performClick();
        // Robolectric records the for-result start instead of launching it, so the test builds
        // FileDialogActivity itself from the same intent.
        ShadowActivity.IntentForResult request = shadowOf(admin).getNextStartedActivityForResult();
        assertEquals(FileDialogActivity.class.getName(), request.intent.getComponent().getClassName());
        FileDialogActivity dialog = Robolectric.buildActivity(FileDialogActivity.class, request.intent).setup().get();
        ListView files = (ListView) dialog.findViewById(R.id.file_dialog_list);
        // Stays -1 when no row matches. If names repeat, the last match wins.
        int row = -1;
        for (int i = 0; i < files.getCount(); i++) {
            if (name.equals(files.getItemAtPosition(i))) {
                row = i;
            }
        }
        // performItemClick needs the row view, so getView builds one for that position.
        files.performItemClick(files.getAdapter().getView(row, null, files), row, row);
        // Picking a file must finish the dialog, so its result code and result intent are set by
        // now.
        assertTrue(dialog.isFinishing());
        // Delivers the dialog's result to the admin activity as onActivityResult would receive it,
        // then idles so the tab loads the file.
        shadowOf(admin).receiveResult(request.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        mSession.idle();
    }

    /**
     * Preferences show as rows of the fragment's android.R.id.list. The row whose item is this
     * very Preference object (an identity check) is clicked as a tap would be, and the test fails
     * if the preference is not listed.
     */
    private static void tapPreference(PreferenceFragment fragment, Preference preference) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == preference) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError(preference.getKey() + " not listed");
    }

    /**
     * Returns the first fragment of the given type in the activity's fragment manager, and fails
     * the test if the tab was never added.
     */
    private static Fragment fragment(AdminActivity admin, Class<? extends Fragment> type) {
        for (Fragment fragment : admin.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /**
     * Idles after the click so the controller change has happened before the caller asserts.
     */
    private void tap(View tab, int id) {
        tab.findViewById(id).performClick();
        mSession.idle();
    }

    private static void write(File file, String text) throws Exception {
        // Written as UTF-8 to match the encoding the XML header declares.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
