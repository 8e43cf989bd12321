package com.renvenia.zonesafele;

/**
 * Listener that tracks the number of outstanding requests.
 */
public interface OnProgressChangedListener {
	int getOutstandingRequests();

	void incrementOutstandingRequests();

	/**
	 * Overload that also passes the number of the parameter being requested.
	 */
	void incrementOutstandingRequests(int parameterNumber);

	void decrementOutstandingRequests();
}
