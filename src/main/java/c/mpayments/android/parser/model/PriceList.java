package c.mpayments.android.parser.model;

import java.util.List;

/**
 * The packages answer: its status and the packages of a service, first without VAT, second the
 * same packages with VAT, in the same order.
 */
public class PriceList {

	private final String status;
	private final String itemName;
	private final String currency;
	/**
	 * Lists of PriceEntry, kept as given and not copied. ResponseParser never passes null here.
	 */
	private final List firstEntries;
	private final List secondEntries;

	public PriceList(String status, String itemName, String currency, List firstEntries, List secondEntries) {
		this.status = status;
		this.itemName = itemName;
		this.currency = currency;
		this.firstEntries = firstEntries;
		this.secondEntries = secondEntries;
	}

	public String getStatus() {
		return status;
	}

	public String getItemName() {
		return itemName;
	}

	public String getCurrency() {
		return currency;
	}

	/**
	 * Returns the list itself, so a caller's change to it shows in this object.
	 */
	public List getFirstEntries() {
		return firstEntries;
	}

	public List getSecondEntries() {
		return secondEntries;
	}
}
