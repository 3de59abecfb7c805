/*
 * Immutable holder of the subscription answer: ResponseParser fills every field through the
 * constructor, and the getters only read them back.
 */
package c.mpayments.android.parser.model;

/**
 * The subscription answer: its status and the subscription's details.
 */
public class SubscriptionResponse {

	private final String status;
	private final String name;
	/**
	 * 0 when the answer carries no price, as is interval below; the string fields are then null
	 * instead.
	 */
	private final double price;
	private final String currency;
	private final int interval;
	private final String shortcode;
	private final String stopKeyword;

	/**
	 * Stores each argument as given, with no checks.
	 */
	public SubscriptionResponse(String status, String name, double price, String currency, int interval,
			String shortcode, String stopKeyword) {
		this.status = status;
		this.name = name;
		this.price = price;
		this.currency = currency;
		this.interval = interval;
		this.shortcode = shortcode;
		this.stopKeyword = stopKeyword;
	}

	public String getStatus() {
		return status;
	}

	public String getName() {
		return name;
	}

	public double getPrice() {
		return price;
	}

	public String getCurrency() {
		return currency;
	}

	/**
	 * Days between charges, as the PurchaseResponse.INTERVAL_ values.
	 */
	public int getInterval() {
		return interval;
	}

	public String getShortcode() {
		return shortcode;
	}

	public String getStopKeyword() {
		return stopKeyword;
	}
}
