package c.mpayments.android.parser.model;

/**
 * One package of a price list: its price, how many items it buys, and the SMS that pays it.
 */
public class PriceEntry {

	private final Double amount;
	private final int itemAmount;
	private final String shortcode;
	private final String keyword;

	/**
	 * Values are kept as given. From ResponseParser the amount is never null, since it is boxed
	 * from a parsed double.
	 */
	public PriceEntry(Double amount, int itemAmount, String shortcode, String keyword) {
		this.amount = amount;
		this.itemAmount = itemAmount;
		this.shortcode = shortcode;
		this.keyword = keyword;
	}

	public Double getAmount() {
		return amount;
	}

	public int getItemAmount() {
		return itemAmount;
	}

	public String getShortcode() {
		return shortcode;
	}

	public String getKeyword() {
		return keyword;
	}
}
