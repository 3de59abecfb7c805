package com.zentarel.android.util;

/**
 * Status words of the payment server's answers.
 */
public final class Constants {

	/** A known service on a supported operator (packages) or a created transaction. */
	public static final String API_ACCEPTED = "ACCEPTED";
	/** A known subscription on a supported operator. */
	public static final String SERVICE_STATE_OK = "OK";
	/**
	 * Service states for a service that does not exist, is disabled, or is on an unsupported
	 * operator or country.
	 */
	public static final String SERVICE_STATE_UNEXISTING = "UNEXISTING";
	public static final String SERVICE_STATE_DISABLED = "DISABLED";
	public static final String SERVICE_STATE_UNSUPPORTED_MNO = "UNSUPPORTED_MNO";
	public static final String SERVICE_STATE_UNSUPPORTED_COUNTRY = "UNSUPPORTED_COUNTRY";

	/**
	 * Transaction states. These are compared with the server's words, so spelling and case must
	 * match exactly.
	 */
	public static final String TRANSACTION_PENDING = "PENDING";
	public static final String TRANSACTION_SUCCESS = "SUCCESS";
	public static final String TRANSACTION_FAILED = "FAILED";
}
