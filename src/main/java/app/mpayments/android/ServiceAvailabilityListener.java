/*
 * Receives the status code from an asynchronous availability check.
 */
package app.mpayments.android;

public interface ServiceAvailabilityListener {
    void onServiceStatusObtained(int status);
}
