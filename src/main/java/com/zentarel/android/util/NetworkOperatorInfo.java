package com.zentarel.android.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * MCC and MNC of the network operator, read by init(Context). With no operator known the MCC is
 * "0", which belongs to no country, and the MNC is empty.
 */
public class NetworkOperatorInfo {

	/**
	 * Static and shared. Before init the values are the same as for an unknown operator.
	 */
	private static String mcc = "0";
	private static String mnc = "";

	public static void init(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = telephonyManager.getNetworkOperator();
		// A length over 3 is needed: "26201" gives MCC "262" and MNC "01", while "" or "262" alone
		// gives "0" and "".
		boolean known = operator != null && operator.length() > 3;
		mcc = known ? operator.substring(0, 3) : "0";
		mnc = known ? operator.substring(3) : "";
	}

	public static String getMcc() {
		return mcc;
	}

	public static String getMnc() {
		return mnc;
	}

	/**
	 * The same as getMcc().
	 */
	public static String getMobileCountryCode() {
		return mcc;
	}
}
