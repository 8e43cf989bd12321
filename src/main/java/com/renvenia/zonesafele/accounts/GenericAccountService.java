package com.renvenia.zonesafele.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * The bound service through which the system reaches the ZoneSafe account authenticator.
 */

public class GenericAccountService extends Service {

    private Authenticator mAuthenticator;

    /**
     * The ZoneSafe account on this device, or null when nobody has signed in yet.
     */
    public static Account GetAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(AccountGeneral.ACCOUNT_TYPE);
        if (accounts.length > 0) {
            return accounts[0];
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
