/*
 * Collects a name and password and signs in on a background SignInTask through the shared web API.
 * On success, finishSignIn stores the account, password, auth cookie and customer id in
 * AccountManager, then returns the same values to the caller. Extras from
 * Authenticator.loginIntent choose the account type, the token type and a pre-filled name; missing
 * type extras fall back to the AccountGeneral defaults. The Send button is disabled while a
 * sign-in runs and re-enabled only after a failure.
 */
package com.renvenia.zonesafele.accounts;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.renvenia.zonesafele.R;
import com.renvenia.zonesafele.util.ZoneSafeWebApi;

/**
 * The login screen: signs in to the sync server and adds the ZoneSafe account with its auth cookie.
 */

public class AuthenticatorActivity extends AccountAuthenticatorActivity {

    private static final String TAG = AuthenticatorActivity.class.getSimpleName();

    /**
     * These extra keys are shared with Authenticator.loginIntent, and both sides must use the same
     * strings.
     */
    public static final String ARG_ACCOUNT_TYPE = "com.renvenia.zonesafele.ARG_ACCOUNT_TYPE";
    public static final String ARG_AUTH_TYPE = "com.renvenia.zonesafele.ARG_AUTH_TYPE";
    public static final String ARG_ACCOUNT_NAME = "com.renvenia.zonesafele.ARG_ACCOUNT_NAME";

    private EditText mNameView;
    private EditText mPasswordView;
    private Button mSignInButton;
    private String mAccountType;
    private String mAuthTokenType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle(R.string.title_activity_login);

        mAccountType = getIntent().getStringExtra(ARG_ACCOUNT_TYPE);
        // Without the extra, the activity falls back to the app's account type, so it still works
        // when not started from Authenticator.
        if (mAccountType == null) {
            mAccountType = AccountGeneral.ACCOUNT_TYPE;
        }
        mAuthTokenType = getIntent().getStringExtra(ARG_AUTH_TYPE);
        if (mAuthTokenType == null) {
            mAuthTokenType = AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS;
        }

        mNameView = (EditText) findViewById(R.id.account_name);
        mPasswordView = (EditText) findViewById(R.id.account_password);
        mSignInButton = (Button) findViewById(R.id.sign_in_button);

        // Signing in again to an existing account
        String accountName = getIntent().getStringExtra(ARG_ACCOUNT_NAME);
        // Only the name is restored; the password field stays empty and must be typed again.
        if (accountName != null) {
            mNameView.setText(accountName);
        }

        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before the task starts so a second tap cannot start another sign-in;
                // onPostExecute enables it again only on failure.
                mSignInButton.setEnabled(false);
                // The name is trimmed, but the password is passed exactly as typed, spaces
                // included.
                new SignInTask(mNameView.getText().toString().trim(), mPasswordView.getText().toString()).execute();
            }
        });
    }

    private void finishSignIn(String name, String password, int customerId) {
        final AccountManager am = AccountManager.get(this);
        final Account account = new Account(name, mAccountType);
        final String authToken = ZoneSafeWebApi.sAspxAuthCookie;

        // addAccountExplicitly returns false when it adds nothing, as for an account that already
        // exists. In that case the new password is written onto the existing account instead.
        if (!am.addAccountExplicitly(account, password, null)) {
            am.setPassword(account, password);
        }
        // Caching the token under the requested type lets a later peekAuthToken in
        // Authenticator.getAuthToken return it without a new sign-in.
        am.setAuthToken(account, mAuthTokenType, authToken);
        // User data holds only strings, so the id is stored as its decimal text, for example 42
        // becomes "42".
        am.setUserData(account, AccountGeneral.KEY_CUSTOMER_ID, String.valueOf(customerId));

        final Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, mAccountType);
        result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        // setAccountAuthenticatorResult hands the bundle to the AccountAuthenticatorResponse when
        // the activity finishes; setResult carries the same values to a caller that started the
        // screen for a result.
        setAccountAuthenticatorResult(result);
        setResult(RESULT_OK, new Intent().putExtras(result));
        finish();
    }

    /**
     * Signs in off the main thread; the customer id is negative when the credentials are refused.
     */
    private class SignInTask extends AsyncTask<Void, Void, Integer> {
        private String mName;
        private String mPassword;
        /**
         * Both a refusal and an exception give id -1, so this flag alone decides which error toast
         * is shown.
         */
        private boolean mServerError = false;

        public SignInTask(String name, String password) {
            mName = name;
            mPassword = password;
        }

        @Override
        protected Integer doInBackground(Void... unused) {
            // Starts at -1 so that a thrown exception reads as a failed sign-in in onPostExecute.
            int id = -1;
            try {
                id = AccountGeneral.sZoneSafeWebApi.userSignIn(mName, mPassword, mAuthTokenType);
            } catch (Exception e) {
                Log.w(TAG, "Cannot reach the sync server", e);
                mServerError = true;
            }
            return id;
        }

        @Override
        protected void onPostExecute(Integer id) {
            // Runs on the main thread, so views can be touched here. For example, a refused login
            // gives -1 with the flag false and shows error_sign_in, while an unreachable server
            // gives -1 with the flag true and shows error_sign_in_server.
            if (id >= 0) {
                finishSignIn(mName, mPassword, id);
            } else {
                mSignInButton.setEnabled(true);
                Toast.makeText(AuthenticatorActivity.this,
                        mServerError ? R.string.error_sign_in_server : R.string.error_sign_in, Toast.LENGTH_LONG).show();
            }
        }
    }
}
