/*
 * Holds one build-wide debug switch, fixed at false.
 */
package app.mpayments.android;

public final class Config {
	public static final boolean DEBUG = false;
}
