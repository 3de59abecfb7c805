/*
 * Plain value object that a payment flow fills in and passes to PurchaseListener callbacks. It
 * holds the item, price, currency, identifiers, an error message and a billing interval, and no
 * setter validates its input.
 */
package app.mpayments.android;

public class PurchaseResponse {

    /**
     * The interval values equal the day count of each period: 1, 7, 30 and 365. INTERVAL_NONE, 0,
     * is the default when no interval is set.
     */
    public static final int INTERVAL_NONE = 0x00;
    public static final int INTERVAL_DAILY = 0x01;
    public static final int INTERVAL_WEEKLY = 0x07;
    public static final int INTERVAL_MONTHLY = 0x1e;
    public static final int INTERVAL_YEARLY = 0x16d;

    private int itemAmount;
    private String itemName;
    private String currency;
    private String clientId;
    private double price;
    private String apiKey;
    private String transactionId;
    private String errorMessage;
    private int interval = INTERVAL_NONE;

    public int getItemAmount() {
        return itemAmount;
    }

    public void setItemAmount(int itemAmount) {
        this.itemAmount = itemAmount;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

}
