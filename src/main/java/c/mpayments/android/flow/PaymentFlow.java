package c.mpayments.android.flow;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.mpayments.android.PurchaseListener;
import app.mpayments.android.PurchaseManager;
import app.mpayments.android.PurchaseRequest;
import app.mpayments.android.PurchaseResponse;
import com.zentarel.android.util.Constants;
import com.zentarel.android.util.HttpRequest;
import com.zentarel.android.util.Logger;
import com.zentarel.android.util.MiscUtils;
import com.zentarel.android.util.Request;
import com.zentarel.android.util.ResourceLoader;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One payment flow shown in BillingActivity: the screens, built in code with texts and images
 * from ResourceLoader; the SMS that pays; the store of pending transactions and their polling.
 * The flow outlives a configuration change: attachActivity shows its current screen again.
 */
public abstract class PaymentFlow {

	/**
	 * Keyed by transaction id, holding JSON of the response fields and whether it is a
	 * subscription. Purchases and subscriptions share this store.
	 */
	public static final String PENDING_TRANSACTIONS_PREFS = "c.mpayments.android.pending_transactions";
	/**
	 * Keyed by subscription id, which is the api key, holding whether the subscription is active
	 * on this device.
	 */
	public static final String SUBSCRIPTIONS_PREFS = "c.mpayments.android.subscriptions";

	private static final String TRANSACTION_URL = "https://api.payments.example/api/payment/1_2/transaction/";

	/** The transaction status is asked this many times, POLL_INTERVAL_MS apart, before it counts as pending. */
	public static final int POLL_LIMIT = 10;
	/**
	 * The first poll is also delayed, so a transaction with no final status is reported pending
	 * after 10 × 3000 ms, about 30 s plus request time.
	 */
	public static final int POLL_INTERVAL_MS = 3000;

	/** Failure text of each status code of the availability checks, by code. */
	private static final String[] FAILURE_TEXTS = {"fetching_fail_generic", "fetching_fail_no_sim",
			"fetching_fail_airplane_mode_enabled", "fetching_fail_no_network", "fetching_fail_unknown_simop",
			"fetching_fail_generic", "fetching_fail_generic", "fetching_fail_no_data",
			"fetching_fail_unsupported_country", "fetching_fail_unsupported_network"};

	protected Activity activity;
	protected PurchaseRequest request;
	protected PurchaseListener purchaseListener;

	/**
	 * Uses the main looper, so posted steps run on the main thread whichever thread posts them.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The latest screen builder. Builders read the activity field when they run, so rerunning one
	 * draws into the current activity.
	 */
	private Runnable screen;
	/**
	 * Set only while a progress screen is current. newScreen clears it.
	 */
	private AnimationDrawable progress;
	/**
	 * Never reset, so a disposed flow drops all later results.
	 */
	private boolean disposed = false;

	protected PaymentFlow(Activity activity) {
		this.activity = activity;
	}

	public abstract void start(PurchaseRequest request);

	public void setPurchaseListener(PurchaseListener purchaseListener) {
		this.purchaseListener = purchaseListener;
	}

	/**
	 * Binds the flow to a new activity after a configuration change and shows its screen there.
	 */
	public void attachActivity(Activity activity) {
		this.activity = activity;
		if (screen != null) {
			screen.run();
		}
	}

	public void onActivityPause(Activity activity) {
		// Only the animation stops; polling goes on while paused.
		if (progress != null) {
			progress.stop();
		}
	}

	public void onActivityResume(Activity activity) {
		if (progress != null) {
			progress.start();
		}
	}

	/**
	 * A finishing activity ends the flow; one destroyed for a configuration change keeps it.
	 */
	public void onActivityDestroy(Activity activity) {
		// After attachActivity, the destroyed old activity is no longer this.activity, so it never
		// disposes the flow.
		if (activity == this.activity && activity.isFinishing()) {
			dispose();
		}
	}

	/**
	 * Stops polling and drops the results of requests still under way.
	 */
	public void dispose() {
		disposed = true;
		// Removes waiting polls and posted steps. Threads already running go on, but the disposed
		// flag drops what they post.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Whether this device stores transactions that are still pending, of purchases or subscriptions.
	 */
	public static boolean hasPendingTransactions(Context context) {
		return !context.getSharedPreferences(PENDING_TRANSACTIONS_PREFS, Context.MODE_PRIVATE).getAll().isEmpty();
	}

	/**
	 * Polls the first stored pending transaction of this flow's kind and reports its outcome; with
	 * none stored the activity closes.
	 */
	public void checkPendingTransaction() {
		PurchaseResponse response = findPendingTransaction();
		if (response == null) {
			// With nothing stored, the activity closes without calling the listener.
			activity.finish();
			return;
		}
		showProgress("processing3", "purchase_wait");
		poll(response, 0);
	}

	protected boolean isSubscription() {
		return false;
	}

	/**
	 * Whether automatic handling is on and a pending transaction of this flow's kind is stored; if
	 * so, the pending check runs in place of the flow.
	 */
	protected boolean handlePendingTransaction(boolean handlingEnabled) {
		// The store is read only when handling is enabled.
		if (handlingEnabled && findPendingTransaction() != null) {
			checkPendingTransaction();
			return true;
		}
		return false;
	}

	protected static boolean isSubscriptionActive(Context context, String subscriptionId) {
		// An unknown id reads as inactive.
		return context.getSharedPreferences(SUBSCRIPTIONS_PREFS, Context.MODE_PRIVATE).getBoolean(subscriptionId, false);
	}

	protected static void setSubscriptionActive(Context context, String subscriptionId, boolean active) {
		context.getSharedPreferences(SUBSCRIPTIONS_PREFS, Context.MODE_PRIVATE).edit().putBoolean(subscriptionId, active).commit();
	}

	protected String text(String name) {
		return ResourceLoader.getString2(activity, name);
	}

	protected PurchaseResponse newResponse() {
		PurchaseResponse response = new PurchaseResponse();
		response.setApiKey(request.getApiKey());
		response.setClientId(request.getClientId());
		return response;
	}

	/**
	 * Runs work off the main thread; what it hands to post() runs on the main thread.
	 */
	protected void background(Runnable work) {
		// A new thread for each call. Nothing stops it; only the disposed check in post drops its
		// result.
		new Thread(work).start();
	}

	protected void post(final Runnable step) {
		handler.post(() -> {
			// The flag is checked when the step runs, so steps posted by threads that finish after
			// dispose are dropped too.
			if (!disposed) {
				step.run();
			}
		});
	}

	/**
	 * Sends a request and returns its JSON answer, or null when it fails.
	 */
	protected JSONObject send(Request request) {
		try {
			// Always GET, whatever method the request had.
			request.setMethod(Request.METHOD_GET);
			String response = request.execute();
			Logger.logVerbose(response);
			return new JSONObject(response);
		} catch (Exception e) {
			Logger.logException(e);
			return null;
		}
	}

	/**
	 * Sends the SMS; false without the SEND_SMS permission or when sending throws.
	 */
	protected boolean sendSms(String shortcode, String message) {
		if (!MiscUtils.hasPermission(Manifest.permission.SEND_SMS, activity)) {
			return false;
		}
		try {
			// No sent or delivery intents are passed, so true means only that SmsManager took the
			// message.
			SmsManager.getDefault().sendTextMessage(shortcode, null, message, null, null);
			return true;
		} catch (Exception e) {
			Logger.logException(e);
			return false;
		}
	}

	/**
	 * Goes on from the server's answer to a purchase or subscribe request: sends its message to its
	 * shortcode, stores the transaction as pending and polls it.
	 */
	protected void pay(JSONObject answer, PurchaseResponse response) {
		// Only the API_ACCEPTED status goes on. Any other status, or a null answer, fails without
		// sending an SMS.
		if (answer == null || !Constants.API_ACCEPTED.equals(answer.optString("status"))) {
			showOutcome(response, Constants.TRANSACTION_FAILED);
			return;
		}
		// Set before the SMS, so a failure response carries the transaction id too.
		response.setTransactionId(answer.optString("transactionId"));
		if (!sendSms(answer.optString("shortcode"), answer.optString("message"))) {
			showOutcome(response, Constants.TRANSACTION_FAILED);
			return;
		}
		// Stored only after the SMS was handed off, so a failed send leaves nothing pending.
		storePendingTransaction(response);
		showProgress("processing2", "purchase_wait");
		poll(response, 0);
	}

	private void poll(final PurchaseResponse response, final int attempt) {
		// Each attempt, the first included, waits POLL_INTERVAL_MS. The request then runs off the
		// main thread.
		handler.postDelayed(() -> background(() -> {
			JSONObject answer = send(new HttpRequest(activity, TRANSACTION_URL + response.getTransactionId()));
			// A failed request gives a null status. That is neither success nor failure, so the
			// transaction is polled again.
			final String status = answer == null ? null : answer.optString("status");
			post(() -> {
				if (Constants.TRANSACTION_SUCCESS.equals(status) || Constants.TRANSACTION_FAILED.equals(status)) {
					// A final status removes the stored entry. A transaction still pending after
					// the last attempt stays stored for checkPendingTransaction.
					activity.getSharedPreferences(PENDING_TRANSACTIONS_PREFS, Context.MODE_PRIVATE).edit()
							.remove(response.getTransactionId()).commit();
					if (isSubscription() && Constants.TRANSACTION_SUCCESS.equals(status)) {
						setSubscriptionActive(activity, response.getApiKey(), true);
					}
					showOutcome(response, status);
				} else if (attempt + 1 < POLL_LIMIT) {
					poll(response, attempt + 1);
				} else {
					showOutcome(response, Constants.TRANSACTION_PENDING);
				}
			});
		}), POLL_INTERVAL_MS);
	}

	private void storePendingTransaction(PurchaseResponse response) {
		try {
			JSONObject json = new JSONObject();
			json.put("subscription", isSubscription());
			json.put("apiKey", response.getApiKey());
			json.put("clientId", response.getClientId());
			json.put("itemName", response.getItemName());
			json.put("itemAmount", response.getItemAmount());
			json.put("currency", response.getCurrency());
			json.put("price", response.getPrice());
			json.put("interval", response.getInterval());
			activity.getSharedPreferences(PENDING_TRANSACTIONS_PREFS, Context.MODE_PRIVATE).edit()
					.putString(response.getTransactionId(), json.toString()).commit();
		} catch (JSONException e) {
			Logger.logException(e);
		}
	}

	private PurchaseResponse findPendingTransaction() {
		SharedPreferences prefs = activity.getSharedPreferences(PENDING_TRANSACTIONS_PREFS, Context.MODE_PRIVATE);
		// The map has no order, so which of several stored transactions is found is not fixed.
		for (Iterator iter = prefs.getAll().keySet().iterator(); iter.hasNext();) {
			String transactionId = (String) iter.next();
			try {
				// An entry that is not JSON, or has no "subscription" flag, is logged and skipped.
				JSONObject json = new JSONObject(prefs.getString(transactionId, null));
				if (json.getBoolean("subscription") == isSubscription()) {
					PurchaseResponse response = new PurchaseResponse();
					response.setTransactionId(transactionId);
					response.setApiKey(json.optString("apiKey", null));
					response.setClientId(json.optString("clientId", null));
					response.setItemName(json.optString("itemName", null));
					// A missing itemAmount or interval reads as 0, and a missing price as NaN.
					response.setItemAmount(json.optInt("itemAmount"));
					response.setCurrency(json.optString("currency", null));
					response.setPrice(json.optDouble("price"));
					response.setInterval(json.optInt("interval"));
					return response;
				}
			} catch (JSONException e) {
				Logger.logException(e);
			}
		}
		return null;
	}

	/**
	 * Shows a screen and keeps it as the flow's current one.
	 */
	protected void show(Runnable screen) {
		// Kept before running, so attachActivity repeats the latest screen.
		this.screen = screen;
		screen.run();
	}

	protected LinearLayout newScreen() {
		// Cleared so that pause and resume never touch the animation of an earlier screen.
		progress = null;
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		int padding = MiscUtils.dpToPx(activity, 16);
		layout.setPadding(padding, padding, padding, padding);
		layout.setBackgroundDrawable(ResourceLoader.getDrawable(activity, "dialog_bg"));
		// Each screen replaces the whole content view.
		activity.setContentView(layout);
		return layout;
	}

	protected void addText(LinearLayout layout, String text) {
		TextView view = new TextView(activity);
		view.setText(text);
		view.setTextColor(Color.BLACK);
		layout.addView(view);
	}

	protected LinearLayout addRow(LinearLayout layout) {
		LinearLayout row = new LinearLayout(activity);
		layout.addView(row);
		return row;
	}

	/**
	 * A button with the text of textName on the image, which has a "_pressed" twin.
	 */
	protected void addButton(LinearLayout layout, String textName, String image, View.OnClickListener listener) {
		Button button = new Button(activity);
		button.setText(text(textName));
		button.setTextColor(Color.WHITE);
		button.setBackgroundDrawable(states(image));
		button.setOnClickListener(listener);
		// Width 0 with weight 1 splits a row evenly, so two buttons take half each.
		layout.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
	}

	protected Drawable states(String image) {
		StateListDrawable states = new StateListDrawable();
		// The pressed state goes first because the first matching state wins. The empty state set
		// matches every state.
		states.addState(new int[] {android.R.attr.state_pressed}, ResourceLoader.getDrawable(activity, image + "_pressed", false));
		states.addState(new int[0], ResourceLoader.getDrawable(activity, image, false));
		return states;
	}

	protected void showProgress(final String title, final String description) {
		show(() -> {
			LinearLayout layout = newScreen();
			ImageView image = new ImageView(activity);
			AnimationDrawable animation = new AnimationDrawable();
			for (int i = 1; i <= 4; i++) {
				// Four frames of 150 ms each give one 600 ms loop, repeated.
				animation.addFrame(ResourceLoader.getDrawable(activity, "progress_anim" + i), 150);
			}
			animation.setOneShot(false);
			image.setImageDrawable(animation);
			layout.addView(image);
			addText(layout, text(title));
			addText(layout, text(description));
			// Kept so that onActivityPause and onActivityResume can stop and restart it.
			progress = animation;
			progress.start();
		});
	}

	/**
	 * The failure of an availability check: its title and description, a button to the settings
	 * that fix it where a "_fix_button" text exists, and ok, which reports the purchase failed.
	 */
	protected void showCheckFailure(final int code) {
		// With 10 entries, code 10 or -1 gives "fetching_fail_generic".
		final String name = code > 0 && code < FAILURE_TEXTS.length ? FAILURE_TEXTS[code] : FAILURE_TEXTS[0];
		show(() -> {
			LinearLayout layout = newScreen();
			final String title = text(name);
			addText(layout, title);
			String description = text(name + "_description");
			// A null description is left out.
			if (description != null) {
				addText(layout, description);
			}
			if (text(name + "_fix_button") != null) {
				// Airplane mode opens its own settings; every other code opens the wireless
				// settings.
				final String settings = code == PurchaseManager.IS_IN_AIRPLANE_MODE ? Settings.ACTION_AIRPLANE_MODE_SETTINGS : Settings.ACTION_WIRELESS_SETTINGS;
				addButton(addRow(layout), name + "_fix_button", "full_btn", v -> activity.startActivity(new Intent(settings)));
			}
			addButton(addRow(layout), "ok", "full_btn", v -> {
				PurchaseResponse response = newResponse();
				response.setErrorMessage(title);
				purchaseListener.onPurchaseFailed(response);
			});
		});
	}

	/**
	 * The outcome of a payment. Pending is told at once and ok closes the activity; success and
	 * failure are told on ok.
	 */
	protected void showOutcome(final PurchaseResponse response, final String status) {
		final boolean success = Constants.TRANSACTION_SUCCESS.equals(status);
		final boolean pending = Constants.TRANSACTION_PENDING.equals(status);
		if (pending) {
			// The pending callback comes before the screen shows. Its ok then closes the activity
			// without any further callback.
			purchaseListener.onPurchasePending(response);
		}
		show(() -> {
			LinearLayout layout = newScreen();
			if (success) {
				// A response with an interval gets the plain success text. A one-time purchase
				// names its amount and item.
				addText(layout, response.getInterval() != PurchaseResponse.INTERVAL_NONE ? text("payment_success")
						: text("payment_success_product") + " " + response.getItemAmount() + " " + response.getItemName());
			} else {
				addText(layout, text(pending ? "payment_pending" : "payment_failed"));
			}
			addButton(addRow(layout), "ok", "full_btn", v -> {
				if (success) {
					purchaseListener.onPurchaseSuccess(response);
				} else if (pending) {
					activity.finish();
				} else {
					// The error message is set only when ok is clicked.
					response.setErrorMessage(text("payment_failed"));
					purchaseListener.onPurchaseFailed(response);
				}
			});
		});
	}
}
