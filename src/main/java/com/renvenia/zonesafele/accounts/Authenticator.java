/*
 * Connects the ZoneSafe account type to Android's account framework. addAccount, and any token
 * request that cannot be met, answer with an intent for AuthenticatorActivity built by
 * loginIntent. getAuthToken first returns the cached token; failing that, it signs in again with
 * the stored password through the shared web API and takes the cookie that API holds afterwards.
 * Each answer goes back to AccountManager as a Bundle keyed by its KEY_* constants.
 */
package com.renvenia.zonesafele.accounts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.renvenia.zonesafele.util.ZoneSafeWebApi;

/**
 * Adds ZoneSafe accounts through the login screen and hands out their auth cookie.
 */

public class Authenticator extends AbstractAccountAuthenticator {

    private static final String TAG = Authenticator.class.getSimpleName();

    private final Context mContext;

    public Authenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        final Bundle bundle = new Bundle();
        // No account is created here. KEY_INTENT makes AccountManager launch the login screen,
        // which adds the account itself. The name is null because no account exists yet.
        bundle.putParcelable(AccountManager.KEY_INTENT, loginIntent(response, accountType, authTokenType, null));
        return bundle;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) throws NetworkErrorException {
        final AccountManager am = AccountManager.get(mContext);

        // peekAuthToken only reads the cache and does not call back into this authenticator, so
        // this lookup cannot recurse into getAuthToken.
        String authToken = am.peekAuthToken(account, authTokenType);

        // No token (or it was invalidated): sign in again with the stored password
        if (TextUtils.isEmpty(authToken)) {
            final String password = am.getPassword(account);
            // A null password means none was stored, so the only way forward is the login intent
            // below.
            if (password != null) {
                try {
                    // A non-negative id counts as success. The token is then read from the static
                    // ZoneSafeWebApi.sAspxAuthCookie, not from the return value, so it is whatever
                    // that field holds after this call.
                    int id = AccountGeneral.sZoneSafeWebApi.userSignIn(account.name, password, authTokenType);
                    if (id >= 0) {
                        authToken = ZoneSafeWebApi.sAspxAuthCookie;
                    }
                } catch (Exception e) {
                    // Any exception is only logged. authToken stays empty and the request falls
                    // through to the login intent instead of failing.
                    Log.w(TAG, "Sign in failed", e);
                }
            }
        }

        final Bundle result = new Bundle();
        // An empty token here means both the cache and the silent sign-in gave nothing. The else
        // branch passes the account name so the login screen opens with it filled in.
        if (!TextUtils.isEmpty(authToken)) {
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        } else {
            // The user has to enter the credentials again
            result.putParcelable(AccountManager.KEY_INTENT, loginIntent(response, account.type, authTokenType, account.name));
        }
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // Only the full-access type has a readable label; any other type string is returned
        // unchanged as its own label.
        if (AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS.equals(authTokenType)) {
            return AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS_LABEL;
        }
        return authTokenType;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
            throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
            throws NetworkErrorException {
        final Bundle result = new Bundle();
        // Every feature query is answered false, whatever features are asked for.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    /**
     * Packs every extra AuthenticatorActivity reads. The response under
     * KEY_ACCOUNT_AUTHENTICATOR_RESPONSE is what lets that AccountAuthenticatorActivity report its
     * result to the waiting AccountManager caller. A null accountName leaves the name field empty.
     */
    private Intent loginIntent(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                               String accountName) {
        final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra(AuthenticatorActivity.ARG_ACCOUNT_TYPE, accountType);
        intent.putExtra(AuthenticatorActivity.ARG_AUTH_TYPE, authTokenType);
        intent.putExtra(AuthenticatorActivity.ARG_ACCOUNT_NAME, accountName);
        return intent;
    }
}
