package com.renvenia.zonesafele.accounts;

import com.renvenia.zonesafele.util.ZoneSafeWebApi;

/**
 * Utility class to hold all account related configuration constants.
 */

public class AccountGeneral {
	public final static ZoneSafeWebApi sZoneSafeWebApi = new ZoneSafeWebApi();
	/**
	 * Account type id
	 */
	public static final String ACCOUNT_TYPE = "com.renvenia.zonesafe";

	/**
	 * Auth token types
	 */
	public static final String AUTHTOKEN_TYPE_FULL_ACCESS = "Full access";
	public static final String AUTHTOKEN_TYPE_FULL_ACCESS_LABEL = "Full access to a ZoneSafe account";

    /**
	 * Customer ID
	 */
	public static final String KEY_CUSTOMER_ID = "ID";

	/**
	 * Customer Name
	 */
	public static final String KEY_CUSTOMER_NAME = "Name";
}
