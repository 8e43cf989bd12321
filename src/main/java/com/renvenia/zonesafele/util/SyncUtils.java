/*
 * Makes sure the device has an account of the app's account type and records that first-run setup
 * is done. CreateSyncAccount checks for an account through GenericAccountService. When none is
 * found, it asks AccountManager to add one, which runs the sign-in screen from the given activity,
 * and the result arrives later in a callback. The setup flag in default shared preferences is set
 * by that callback on success and also directly at the end of the method.
 */
package com.renvenia.zonesafele.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.renvenia.zonesafele.R;
import com.renvenia.zonesafele.accounts.AccountGeneral;
import com.renvenia.zonesafele.accounts.GenericAccountService;

public class SyncUtils {

	public static final String ACTION_ACCOUNT_CREATED 							= "com.renvenia.zonesafele.ACTION_ACCOUNT_CREATED";

	private static final String PREF_SETUP_COMPLETE = "setup_complete";

	public static void CreateSyncAccount(final Activity activity) {
        // Read before anything else, so it holds the flag as it was when the call began.
        boolean isSetupFinished = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(PREF_SETUP_COMPLETE, false);

        final Account account = GenericAccountService.GetAccount(activity);
        if(null == account) {

            AccountManager accountManager = (AccountManager) activity.getSystemService(Context.ACCOUNT_SERVICE);
            // Returns at once. The callback runs later on the main thread, because the handler
            // argument is null, so the code after this block runs before the account exists.
            accountManager.addAccount(AccountGeneral.ACCOUNT_TYPE, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS, null, null, activity, new AccountManagerCallback<Bundle>() {
                @Override
                public void run(AccountManagerFuture<Bundle> future) {

                    Bundle result;
                    try {
                        result = future.getResult();

                        String name = result.getString(AccountManager.KEY_ACCOUNT_NAME);
                        String type = result.getString(AccountManager.KEY_ACCOUNT_TYPE);
                        Account newAccount = new Account(name, type);

                        // Announces the new account to any receiver registered for
                        // ACTION_ACCOUNT_CREATED.
                        Intent intent = new Intent(ACTION_ACCOUNT_CREATED);
                        activity.sendBroadcast(intent);
                        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(PREF_SETUP_COMPLETE, true).commit();

                    } catch(OperationCanceledException ex) {
                        // future.getResult throws this when the user backs out of sign-in.
                        Toast.makeText(activity, activity.getResources().getString(R.string.login_cancelled), Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(activity, activity.getResources().getString(R.string.failed_to_upload_file), Toast.LENGTH_LONG).show();
                    }
                }
            }, null);
        }

        // Set even when the account already existed or sign-in is still pending; commit writes
        // synchronously.
        if(!isSetupFinished) {
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(PREF_SETUP_COMPLETE, true).commit();
        }
	}
}
