/*
 * Downloads the localized text bundle for one locale and caches it in SharedPreferences together
 * with the time it was stored. run() blocks: it makes up to five GET attempts and sleeps two
 * seconds after each failed one, including the last. A 204 answer ends the task without touching
 * the cache. A nonempty answer that parses as a JSON object is saved as its raw text. An interrupt
 * during a pause stops the task.
 */
package app.mpayments.android;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zentarel.android.util.HttpRequest;
import com.zentarel.android.util.Logger;
import com.zentarel.android.util.Request;

import java.net.HttpURLConnection;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

class ResourceUpdateTask implements Runnable{
	
	final BillingActivity activity;
	final String locale;
	final SharedPreferences preferences;
	final String resourcesKey, timestampKey;
	
	ResourceUpdateTask(BillingActivity activity, String locale, SharedPreferences preferences, String resourcesKey, String timestampKey){
		this.activity = activity;
		this.locale = locale;
		this.preferences = preferences;
		this.resourcesKey = resourcesKey;
		this.timestampKey = timestampKey;
	}
	
	@Override
	public void run() {
		// For a locale of de, the URL ends in getall/de/ANDROID, after the activity's
		// localizationPath.
		Request request = new HttpRequest(activity, "https://api.payments.example" + activity.localizationPath + "getall" + "/" + locale + "/" + "ANDROID");
		
		final int MAX_RETRY_COUNT = 5;
		final int WAIT_BETWEEN_RETRIES_IN_MILLIS = 2000; // 2 seconds
		
		Logger.logDebugWithTag("Updating resources for locale: " + locale, "BillingActivity");
		for(int retryCount=0; retryCount<MAX_RETRY_COUNT; retryCount++) {
			try {
				request.setMethod(Request.METHOD_GET);
				String response = request.execute();
				
				// Checked before the body, so an empty 204 answer is neither treated as a failure
				// nor retried.
				if(request.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
					Logger.logDebugWithTag("No resources for locale: " + locale, "BillingActivity");
					return;
				}
				
				if(!TextUtils.isEmpty(response)) {
					Logger.logVerbose(response);
					
					// we just construct JSONObject for the testing of valid response, but we will store it as String in shared preferences
					JSONObject resources = new JSONObject(response);
					
					// update resources in shared preferences
					SharedPreferences.Editor editor = preferences.edit();
					// Both keys come from the caller; commit() writes synchronously, so the text
					// and the timestamp are saved before run() returns.
					editor.putString(resourcesKey, response);
					editor.putLong(timestampKey, System.currentTimeMillis());
					editor.commit();
					
					Logger.logDebugWithTag("Finished updating resources.", "BillingActivity");
					// we successfully updated resources so we return in method
					return;
				}
			}
			catch(SSLException e) {
				Logger.logDebugWithTag("Error during executing SSL request.", "GetPurchaseInstructionOperation");
				e.printStackTrace();
			}
			catch (JSONException e) {
				Logger.logDebugWithTag("Error during response parsing.", "BillingActivity");
				e.printStackTrace();
			}
			// all exceptions mean errors occurred during executing, and they should be logged but also retried
			catch(Exception e) {
				Logger.logDebugWithTag("Unexpected exception.", "BillingActivity");
				e.printStackTrace();
			}
			
			
			// An empty answer with a code other than 204 also reaches this point, so it is retried
			// like an exception.
			Logger.logDebugWithTag("Try #" + (retryCount + 1) + " failed. Retrying after " + WAIT_BETWEEN_RETRIES_IN_MILLIS + "ms...", "BillingActivity");
			try {
				Thread.sleep(WAIT_BETWEEN_RETRIES_IN_MILLIS);
			} catch (InterruptedException e) {
				Logger.logDebugWithTag("Wait interrupted.", "BillingActivity");
				// An interrupt ends the task at once instead of starting another attempt.
				return;
			}
		}
		Logger.logDebugWithTag("Reached MAX_RETRY_COUNT (" + MAX_RETRY_COUNT + ")", "BillingActivity");
	}
}
