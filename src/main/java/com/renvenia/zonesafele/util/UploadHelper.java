/*
 * Uploads a file for an account after making sure a usable auth token is in hand. doUpload reuses
 * the cached token only if it carries an "expires=" value still in the future; otherwise it
 * invalidates it and blocks to fetch a new one. It then reads the customer ID stored on the
 * account and passes file, ID, serial and token to the shared ZoneSafeWebApi. Since
 * blockingGetAuthToken blocks, this must not run on the main thread.
 */
package com.renvenia.zonesafele.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.util.Log;

import com.renvenia.zonesafele.R;
import com.renvenia.zonesafele.accounts.AccountGeneral;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class UploadHelper {

    private static final String TAG = UploadHelper.class.getSimpleName();

    public static String doUpload(Activity activity, Account account, File file, int unitSerial) {

        AccountManager am = AccountManager.get(activity);
        String response;
        try {
            String authToken = "";
            boolean getNewToken = true;

            // See if we have an outstanding token for this account
            if(account!=null) {

                // Returns the cached token without contacting the authenticator, or null when none
                // is cached.
                authToken = am.peekAuthToken(account, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS);

                if(authToken!=null) {
                    // Check token expiration
                    int expiresIndex = authToken.indexOf("expires=");
                    // A token without an expires field is never reused and always leads to a new
                    // fetch.
                    if(expiresIndex>=0) {
                        int endIndex = authToken.indexOf(';', expiresIndex);
                        // Skips the 8 characters of "expires=" and reads up to the next ';'. In
                        // "a=b; expires=X; path=/" the key starts at 5, so this is substring(13,
                        // 14), giving "X". With no ';' after it, endIndex is -1, substring throws,
                        // and the catch returns null.
                        String expires = authToken.substring(expiresIndex+8, endIndex);
                        // Locale.US keeps English month and day names parseable whatever the
                        // device locale.
                        SimpleDateFormat df = new SimpleDateFormat(activity.getResources().getString(R.string.date_format_cookie_aspnet_core), Locale.US);
                        Date expiration = df.parse(expires);
                        Date now = Calendar.getInstance().getTime();

                        if(expiration.after(now)) {
                            getNewToken = false;
                        }
                    }
                }
            }

            if(getNewToken) {
                // Drops the cached token so blockingGetAuthToken asks the authenticator for a
                // fresh one instead of returning the same value.
                am.invalidateAuthToken(AccountGeneral.ACCOUNT_TYPE, authToken);
                authToken = am.blockingGetAuthToken(account, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS, false);
            }

            // Upload to ZoneSafe
            Log.d(TAG, "Auth token ready");

            String customerId = am.getUserData(account, AccountGeneral.KEY_CUSTOMER_ID);

            // A missing or non-numeric ID throws here and is caught, giving null.
            int id = Integer.parseInt(customerId);

            response = AccountGeneral.sZoneSafeWebApi.fileUpload(file, id, unitSerial, authToken);

        } catch (Exception e) {
            e.printStackTrace();
            response = null;
        }

        // The server's reply, or null when the upload failed
        return response;
    }
}
