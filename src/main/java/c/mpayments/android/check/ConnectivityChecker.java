/*
 * Reports whether the device has an active data connection by asking ConnectivityManager for its
 * active network.
 */
package c.mpayments.android.check;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Holds while a data connection is up.
 */
public class ConnectivityChecker implements Checker {

	private final Context context;

	public ConnectivityChecker(Context context) {
		this.context = context;
	}

	public boolean isConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// With no active network the call gives null, and that counts as not connected, the same
		// as a network that is present but not yet connected.
		return networkInfo != null && networkInfo.isConnected();
	}

	@Override
	public boolean isAvailable() {
		return isConnected();
	}
}
