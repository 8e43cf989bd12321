/*
 * Drives the upload flows end to end: sign-in from the scan screen, picking an event file in the
 * file dialog, uploading events downloaded from the controller, and reusing or renewing the stored
 * cookie. Every test shares the one sync server kept by SyncSession, and that server keeps its
 * upload list across the whole run, so each check counts uploads relative to mUploads taken in
 * setUp. The helpers openFileDialog and returnResult share mRequest, so a dialog must be opened
 * before its result is returned. Each failure case shows a toast and leaves the upload count
 * unchanged.
 */
package com.renvenia.zonesafele;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.ListView;

import com.renvenia.zonesafele.accounts.AccountGeneral;
import com.renvenia.zonesafele.accounts.AuthenticatorActivity;
import com.renvenia.zonesafele.accounts.GenericAccountService;
import com.renvenia.zonesafele.util.UploadHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import standin.SyncServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncSession.AccountSystem.class)
public class UploadTest {

    /**
     * The name starts with the controller serial, which the upload reports as unitSerial; a name
     * starting with "abc" instead gives error_getting_serial.
     */
    private static final String EVENT_FILE = ControllerSession.SERIAL + "_20240102_Events.xml";

    private ControllerSession mSession;
    private SyncServer mServer;
    /**
     * Uploads the server already held when this test started; the server is static in SyncSession,
     * so earlier tests' uploads are still there.
     */
    private int mUploads;
    /**
     * Intent that started the file dialog, kept by openFileDialog so that returnResult can hand
     * the result back against the same request.
     */
    private Intent mRequest;

    @Before
    public void setUp() throws Exception {
        // Must run before anything reaches AccountGeneral, which reads the server address only
        // once; server() also writes pref_key_sync_server again for this test's preferences.
        mServer = SyncSession.server();
        mUploads = mServer.getUploads().size();
        mSession = ControllerSession.le();
    }

    @After
    public void tearDown() {
        mSession.close();
    }

    @Test
    public void choosingAFileWithoutAccountSignsIn() throws Exception {
        ScanActivity scan = mSession.scan();
        pickFile(scan, writeFile(EVENT_FILE));
        AuthenticatorActivity login = mSession.start(AuthenticatorActivity.class, scan);

        // A wrong password keeps the login screen open and adds no account; the same screen is
        // then reused for the right password.
        SyncSession.signIn(mSession, login, SyncSession.USER, "wrong");
        assertEquals(login.getString(R.string.error_sign_in), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNull(GenericAccountService.GetAccount(scan));

        SyncSession.signIn(mSession, login, SyncSession.USER, SyncSession.PASSWORD);
        assertTrue(login.isFinishing());
        Account account = GenericAccountService.GetAccount(scan);
        AccountManager am = AccountManager.get(scan);
        assertEquals(SyncSession.USER, account.name);
        // The customer id is kept as account user data in string form, so CUSTOMER_ID 17 reads
        // back as "17".
        assertEquals(String.valueOf(SyncSession.CUSTOMER_ID), am.getUserData(account, AccountGeneral.KEY_CUSTOMER_ID));
        String cookie = am.peekAuthToken(account, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS);
        // The auth token is the whole cookie, name=value plus its expires attribute, which the
        // expiry test below rewrites.
        assertTrue(cookie, cookie.startsWith(SyncServer.COOKIE_NAME + "=") && cookie.contains("; expires="));
        // Signing in uploads nothing by itself
        assertEquals(mUploads, mServer.getUploads().size());
    }

    @Test
    public void pickedEventFileIsUploadedUnderItsSerial() throws Exception {
        Account account = SyncSession.addAccount(mSession);
        ScanActivity scan = mSession.scan();
        writeFile(EVENT_FILE);
        writeFile("notes.txt");

        FileDialogActivity dialog = openFileDialog(scan);
        List<String> rows = rows(dialog);
        // Only event files are offered: notes.txt sits in the same folder but is not listed.
        assertTrue(rows.toString(), rows.contains(EVENT_FILE) && !rows.contains("notes.txt"));
        tapRow(dialog, EVENT_FILE);
        returnResult(scan, dialog);

        waitForToast(R.string.events_uploaded);
        assertEquals(mUploads + 1, mServer.getUploads().size());
        SyncServer.Upload upload = mServer.getUploads().get(mUploads);
        assertEquals(String.valueOf(ControllerSession.SERIAL), upload.unitSerial);
        assertEquals(String.valueOf(SyncSession.CUSTOMER_ID), upload.customerId);
        assertEquals(EVENT_FILE, upload.fileName);
        // writeFile stores each file's own name as its contents, so the uploaded bytes must equal
        // the name's bytes.
        assertArrayEquals(EVENT_FILE.getBytes(StandardCharsets.UTF_8), upload.bytes);

        // With the stored password now wrong and no cached cookie, the next upload cannot sign in
        // and fails, so the count stays at one more.
        passwordChanged(scan, account);
        // The file written above is still there, so it is picked again by name rather than written
        // anew.
        pickFile(scan, new File(Environment.getExternalStorageDirectory(), EVENT_FILE));
        waitForToast(R.string.failed_to_upload_file);
        assertEquals(mUploads + 1, mServer.getUploads().size());
    }

    @Test
    public void eventFileWithoutSerialOrNetworkOrPickIsNotUploaded() throws Exception {
        ScanActivity scan = mSession.scan();
        // This name does not start with a serial, so the upload stops there, before any account or
        // network step.
        pickFile(scan, writeFile("abc_Events.xml"));
        assertEquals(scan.getString(R.string.error_getting_serial), ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) scan.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app report no_network instead of uploading.
        shadowOf(cm).setActiveNetworkInfo(null);
        pickFile(scan, writeFile(EVENT_FILE));
        assertEquals(scan.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());

        FileDialogActivity dialog = openFileDialog(scan);
        // Leaving the dialog with back returns no chosen file, which the scan screen reports as
        // no_file_selcted.
        dialog.onBackPressed();
        returnResult(scan, dialog);
        assertEquals(scan.getString(R.string.no_file_selcted), ShadowToast.getTextOfLatestToast());

        // No account creation was started and nothing reached the server
        assertNull(shadowOf(scan).getNextStartedActivity());
        assertEquals(mUploads, mServer.getUploads().size());
    }

    @Test
    public void downloadedEventsAreUploadedUnderTheControllerSerial() throws Exception {
        Account account = SyncSession.addAccount(mSession);
        ConnectedActivity connected = mSession.connect();
        shadowOf(connected).clickMenuItem(R.id.menu_upload_events);
        // Uploading before any download is refused with events_not_downloaded.
        assertEquals(connected.getString(R.string.events_not_downloaded), ShadowToast.getTextOfLatestToast());

        shadowOf(connected).clickMenuItem(R.id.menu_download_events);
        final ZoneSafeApplication app = (ZoneSafeApplication) mSession.application;
        mSession.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The download counts as done once the app holds as many events as the controller
                // has.
                return app.getNumberOfZoneSafeEvents() == mSession.controller.getEvents().size();
            }
        });
        shadowOf(connected).clickMenuItem(R.id.menu_upload_events);

        waitForToast(R.string.events_uploaded);
        assertEquals(mUploads + 1, mServer.getUploads().size());
        SyncServer.Upload upload = mServer.getUploads().get(mUploads);
        assertEquals(String.valueOf(ControllerSession.SERIAL), upload.unitSerial);
        assertEquals(String.valueOf(SyncSession.CUSTOMER_ID), upload.customerId);
        // Downloaded events have no file of their own, so the name is built from SERIAL and ends
        // with _Events.xml.
        assertTrue(upload.fileName, upload.fileName.startsWith(ControllerSession.SERIAL + "_")
                && upload.fileName.endsWith("_Events.xml"));
        String xml = new String(upload.bytes, StandardCharsets.UTF_8);
        // Splitting with limit -1 keeps trailing empty parts, so the piece count minus one is the
        // number of "<Event " occurrences: a text with two records splits into three pieces.
        assertEquals(xml, mSession.controller.getEvents().size(), xml.split("<Event ", -1).length - 1);

        passwordChanged(connected, account);
        shadowOf(connected).clickMenuItem(R.id.menu_upload_events);
        waitForToast(R.string.failed_to_upload_file);
        assertEquals(mUploads + 1, mServer.getUploads().size());
    }

    @Test
    public void uploadKeepsAFreshCookieAndSignsInAgainForAnExpiredOne() throws Exception {
        Account account = SyncSession.addAccount(mSession);
        Activity activity = mSession.scan();
        File file = writeFile(EVENT_FILE);
        AccountManager am = AccountManager.get(activity);
        String fresh = am.peekAuthToken(account, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS);

        // the cookie's English date reads the same with the phone in another language
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            UploadHelper.doUpload(activity, account, file, ControllerSession.SERIAL);
        } finally {
            // Restored in finally so the changed default cannot leak into later tests.
            Locale.setDefault(locale);
        }
        // An unexpired cookie is used as stored, so the token is unchanged and no new sign-in
        // happened.
        assertEquals(fresh, am.peekAuthToken(account, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS));
        assertEquals(mUploads + 1, mServer.getUploads().size());

        // The same cookie with an expiry in the past: the stored password signs in again
        String expired = fresh.replaceFirst("expires=[^;]*", "expires=Thu, 01 Jan 2015 00:00:00 GMT");
        // Only the expires value was replaced (the pattern stops at the next ';'), so the cookie
        // value still matches and only its age should cause a new sign-in.
        am.setAuthToken(account, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS, expired);
        UploadHelper.doUpload(activity, account, file, ControllerSession.SERIAL);
        String renewed = am.peekAuthToken(account, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS);
        assertTrue(String.valueOf(renewed), renewed.startsWith(SyncServer.COOKIE_NAME + "="));
        // Comparing only the name=value part before the first ';' shows the server issued a new
        // cookie, not just a new expiry.
        assertNotEquals(fresh.substring(0, fresh.indexOf(';')), renewed.substring(0, renewed.indexOf(';')));
        // Two uploads in this test: one with the fresh cookie and one after signing in again.
        assertEquals(mUploads + 2, mServer.getUploads().size());
    }

    /** The server no longer takes the account's stored password, and its cookie is gone. */
    private static void passwordChanged(Activity activity, Account account) {
        AccountManager am = AccountManager.get(activity);
        // The server's user was added with PASSWORD, so any other stored password makes sign-in
        // fail.
        am.setPassword(account, "old");
        // Drops the cached cookie so the next upload has to sign in with the stored password
        // instead of reusing it.
        am.invalidateAuthToken(AccountGeneral.ACCOUNT_TYPE, am.peekAuthToken(account, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS));
    }

    /** A file in the folder the file dialog opens at, holding its own name. */
    private File writeFile(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(name.getBytes(StandardCharsets.UTF_8));
        out.close();
        return file;
    }

    private FileDialogActivity openFileDialog(ScanActivity scan) {
        shadowOf(scan).clickMenuItem(R.id.menu_upload);
        // Robolectric only records the started intent; the dialog is built here from that intent
        // and taken through setup.
        mRequest = shadowOf(scan).getNextStartedActivity();
        return Robolectric.buildActivity(FileDialogActivity.class, mRequest).setup().get();
    }

    /** The file dialog's result goes back to the scan screen, as the system would deliver it. */
    private void returnResult(ScanActivity scan, FileDialogActivity dialog) {
        // receiveResult matches mRequest to the request the scan screen made; idle then runs the
        // queued main-thread work, such as the upload start and its toast.
        shadowOf(scan).receiveResult(mRequest, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        mSession.idle();
    }

    private void pickFile(ScanActivity scan, File file) {
        FileDialogActivity dialog = openFileDialog(scan);
        // tapRow fails the test, with the file name as message, when the dialog does not list the
        // file.
        tapRow(dialog, file.getName());
        returnResult(scan, dialog);
    }

    private static List<String> rows(FileDialogActivity dialog) {
        ListView list = (ListView) dialog.findViewById(R.id.file_dialog_list);
        List<String> rows = new ArrayList<>();
        // Rows are the adapter items' string forms, which tapRow then looks up by exact name.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return rows;
    }

    private static void tapRow(FileDialogActivity dialog, String row) {
        ListView list = (ListView) dialog.findViewById(R.id.file_dialog_list);
        int position = rows(dialog).indexOf(row);
        assertTrue(row, position >= 0);
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    private void waitForToast(final int message) throws Exception {
        mSession.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getTextOfLatestToast gives null before any toast and equals(null) is false, so
                // the wait goes on until the expected message is the newest toast.
                return mSession.application.getString(message).equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
