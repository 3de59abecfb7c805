package c.mpayments.android.check;

/**
 * One local condition that a payment needs.
 */
public interface Checker {

	/**
	 * Whether the condition holds.
	 */
	boolean isAvailable();
}
