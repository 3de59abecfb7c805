package com.zentarel.android.util;

/**
 * A client id is not empty and holds only letters, digits and the characters . _ - @ + :
 */
public final class ClientIdValidator {

	/**
	 * matches() needs the whole string to fit, so one other character, such as a space, makes it
	 * invalid. The "+" rejects "", and the escaped "-" is no range.
	 */
	public static boolean isValid(String clientId) {
		return clientId != null && clientId.matches("[A-Za-z0-9._@+:\\-]+");
	}
}
