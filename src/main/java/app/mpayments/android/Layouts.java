package app.mpayments.android;

/**
 * This class represents reference to the static resources.
 */
public final class Layouts {
	/**
	 * Id of the main layout; it must match the generated resource id for that layout.
	 */
	public static final int main=0x7f030000;
}
