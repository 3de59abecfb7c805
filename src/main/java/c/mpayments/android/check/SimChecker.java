/*
 * Reports whether the SIM card is usable by reading its state from TelephonyManager.
 */
package c.mpayments.android.check;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Holds while a SIM card is present and ready.
 */
public class SimChecker implements Checker {

	private final Context context;

	public SimChecker(Context context) {
		this.context = context;
	}

	@Override
	public boolean isAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Any state other than ready fails, for example absent, locked or unknown.
		return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
	}
}
