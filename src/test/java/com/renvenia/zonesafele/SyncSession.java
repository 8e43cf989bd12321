package com.renvenia.zonesafele;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;

import com.renvenia.zonesafele.accounts.AccountGeneral;
import com.renvenia.zonesafele.accounts.Authenticator;
import com.renvenia.zonesafele.accounts.AuthenticatorActivity;
import com.renvenia.zonesafele.accounts.GenericAccountService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.concurrent.Callable;

import standin.SyncServer;

/**
 * Test helper: the sync server stand-in and the system's part of the account sign-in.
 * AccountGeneral reads the server address once, so one server serves the whole run and every
 * test that may reach AccountGeneral calls server() first.
 */
public class SyncSession {

    public static final String USER = "demo";
    public static final String PASSWORD = "demo";
    public static final int CUSTOMER_ID = 17;

    private static SyncServer sServer;

    /** Starts the server once and points pref_key_sync_server at it. */
    public static synchronized SyncServer server() throws Exception {
        if (sServer == null) {
            sServer = new SyncServer(0, null);
            sServer.addUser(USER, PASSWORD, CUSTOMER_ID, "Demo");
            sServer.start();
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_sync_server", sServer.getUrl()).commit();
        return sServer;
    }

    /** Types the credentials on the login screen, taps sign in and waits for the answer. */
    public static void signIn(ControllerSession session, final AuthenticatorActivity login, String name,
                              String password) throws Exception {
        ((EditText) login.findViewById(R.id.account_name)).setText(name);
        ((EditText) login.findViewById(R.id.account_password)).setText(password);
        final Button button = (Button) login.findViewById(R.id.sign_in_button);
        button.performClick();
        session.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return button.isEnabled() || login.isFinishing();
            }
        });
    }

    /** Adds the account as the system's "Add account" would: the login screen the authenticator names. */
    public static Account addAccount(ControllerSession session) throws Exception {
        Intent intent = new Authenticator(session.application).addAccount(null, AccountGeneral.ACCOUNT_TYPE,
                AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS, null, null).getParcelable(AccountManager.KEY_INTENT);
        signIn(session, Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get(), USER, PASSWORD);
        return GenericAccountService.GetAccount(session.application);
    }

    /**
     * The account manager service's part, which Robolectric leaves out: addAccount from an activity
     * starts the login screen that the authenticator names; a missing token is asked of the authenticator.
     */
    @Implements(AccountManager.class)
    public static class AccountSystem extends ShadowAccountManager {

        @Implementation
        @Override
        protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType,
                String[] requiredFeatures, Bundle addAccountOptions, Activity activity,
                AccountManagerCallback<Bundle> callback, Handler handler) {
            try {
                Bundle result = new Authenticator(activity).addAccount(null, accountType, authTokenType,
                        requiredFeatures, addAccountOptions);
                activity.startActivity((Intent) result.getParcelable(AccountManager.KEY_INTENT));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return super.addAccount(accountType, authTokenType, requiredFeatures, addAccountOptions, activity,
                    callback, handler);
        }

        @Implementation
        @Override
        protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
            String token = super.blockingGetAuthToken(account, authTokenType, notifyAuthFailure);
            if (token == null) {
                try {
                    token = new Authenticator(RuntimeEnvironment.getApplication())
                            .getAuthToken(null, account, authTokenType, null).getString(AccountManager.KEY_AUTHTOKEN);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                if (token != null) {
                    setAuthToken(account, authTokenType, token);
                }
            }
            return token;
        }
    }
}
