/*
 * Reports whether airplane mode is off by reading the global system setting.
 */
package c.mpayments.android.check;

import android.content.Context;
import android.provider.Settings;

/**
 * Holds while airplane mode is off.
 */
public class AirplaneModeChecker implements Checker {

	private final Context context;

	public AirplaneModeChecker(Context context) {
		this.context = context;
	}

	@Override
	public boolean isAvailable() {
		// A missing setting defaults to 0, so it counts as off.
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 0;
	}
}
