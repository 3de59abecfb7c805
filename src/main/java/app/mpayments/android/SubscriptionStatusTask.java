/*
 * Runs SubscriptionManager.checkServiceAvailability for one key on whatever thread executes this
 * task, then passes the status code to the listener on that same thread.
 */
package app.mpayments.android;

import android.content.Context;

final class SubscriptionStatusTask implements Runnable {
	final String serviceKey;
	final Context context;
	final ServiceAvailabilityListener listener;
	
	SubscriptionStatusTask(String serviceKey, Context context, ServiceAvailabilityListener listener) {
		this.serviceKey = serviceKey;
		this.context = context;
		this.listener = listener;
	}

	@Override
	public void run() {
		int statusCode = SubscriptionManager.checkServiceAvailability(serviceKey, context);
		listener.onServiceStatusObtained(statusCode);
	}	
}
