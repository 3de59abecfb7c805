/*
 * Runs PurchaseManager.checkServiceAvailability for one key on whatever thread executes this task,
 * then passes the resulting status code to the listener on that same thread.
 */
package app.mpayments.android;

import android.content.Context;

final class ServiceStatusTask implements Runnable {
	final String serviceKey;
	final Context context;
	final ServiceAvailabilityListener listener;
	
	ServiceStatusTask(String serviceKey, Context context, ServiceAvailabilityListener listener) {
		this.serviceKey = serviceKey;
		this.context = context;
		this.listener = listener;
	}

	@Override
	public void run() {
		int statusCode = PurchaseManager.checkServiceAvailability(serviceKey, context);
		listener.onServiceStatusObtained(statusCode);
	}	
}
