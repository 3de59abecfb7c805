/*
 * Carries what a purchase or subscription needs into BillingActivity as a Parcelable intent extra.
 * Only title, item name, API key, client id, price and package index are instance fields that
 * cross the parcel. Test mode, offline mode and info are static, so setting them on one request
 * changes them for every request in the process. The language code is not stored on the request at
 * all: it is written straight into ResourceLoader.cachedLocale, and every public constructor
 * clears it.
 */
package app.mpayments.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.zentarel.android.util.ClientIdValidator;
import com.zentarel.android.util.ResourceLoader;

public class PurchaseRequest implements Parcelable {

    private String titleString;
    private String clientId;
    private String itemName;
    private String apiKey;
    /**
     * The constructors use -1 for a price or package index that was not given. writeToParcel
     * unboxes both, so they must be non-null when the request is parcelled.
     */
    private Double price;
    private Integer packageIndex;
    /**
     * Static, shared by all requests and not written to the parcel.
     */
    private static boolean testModeEnabled = false;

    private static boolean offlineModeEnabled = true;

    private static String info = null;

    private static final int MAX_CLIENT_ID_LENGTH = 80;

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other shifts every later value.
     */
    private PurchaseRequest(Parcel in) {
        titleString = in.readString();
        itemName = in.readString();
        apiKey = in.readString();
        clientId = in.readString();
        price = in.readDouble();
        packageIndex = in.readInt();
    }

    public PurchaseRequest(String apiKey) {
        this.titleString = null;
        this.itemName = null;
        this.apiKey = apiKey;
        this.clientId = null;
        this.price = -1d;
        this.packageIndex = -1;
        // Clears any language code set earlier, so setLanguageCode must be called after the
        // request is constructed.
        this.setLanguageCode(null);
    }

    public PurchaseRequest(String apiKey, String titleString, String itemName) {
        this.titleString = titleString;
        this.itemName = itemName;
        this.apiKey = apiKey;
        this.clientId = null;
        this.price = -1d;
        this.packageIndex = -1;
        this.setLanguageCode(null);
    }

    public PurchaseRequest(String apiKey, Double price) {
        this.titleString = null;
        this.itemName = null;
        this.apiKey = apiKey;
        this.clientId = null;
        this.price = price;
        this.packageIndex = -1;
        this.setLanguageCode(null);
    }

    public PurchaseRequest(String apiKey, int packageIndex) {
        this.titleString = null;
        this.itemName = null;
        this.apiKey = apiKey;
        this.clientId = null;
        this.price = -1d;
        this.packageIndex = packageIndex;
        this.setLanguageCode(null);
    }

    public String getTitleString() {
        return this.titleString;
    }

    public void setTitleString(String title) {
        this.titleString = title;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        // Strips all whitespace, truncates to 80 characters, then validates; an invalid result
        // stores null rather than keeping the old value. Example: " ab 12 " becomes "ab12" before
        // validation. A null argument throws NullPointerException here.
        String cleanedClientId = clientId.replaceAll("\\s", "");

        //force max length
        if (cleanedClientId.length() > MAX_CLIENT_ID_LENGTH) {
            cleanedClientId = cleanedClientId.substring(0, MAX_CLIENT_ID_LENGTH);
        }

        if (ClientIdValidator.isValid(cleanedClientId)) {
            this.clientId = cleanedClientId;
        } else {
            this.clientId = null;
        }
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public Integer getPackageIndex() {
        return packageIndex;
    }

    public void setPackageIndex(Integer packageIndex) {
        this.packageIndex = packageIndex;
    }

    /**
     * Sets the language code used for localized resources.
     */
    public void setLanguageCode(String languageCode) {
        // Writes a global rather than a field, so the last call from any request wins, and the
        // value is not parcelled.
        ResourceLoader.cachedLocale = languageCode;
    }

    /**
     * Parcelable requires this field; the intent extra is rebuilt through createFromParcel.
     */
    public static final Parcelable.Creator CREATOR = new PurchaseRequestCreator();

    private static class PurchaseRequestCreator implements Parcelable.Creator {
        @Override
        public PurchaseRequest createFromParcel(Parcel in) {
            return new PurchaseRequest(in);
        }

        @Override
        public PurchaseRequest[] newArray(int size) {
            return new PurchaseRequest[size];
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the private Parcel constructor.
        dest.writeString(titleString);
        dest.writeString(itemName);
        dest.writeString(apiKey);
        dest.writeString(clientId);
        dest.writeDouble(price);
        dest.writeInt(packageIndex);
    }

    public void setTestModeEnabled(boolean enabled) {
        testModeEnabled = enabled;
    }

    /***
     * Returns the status of the test feature true/false
     */
    public boolean isTestModeEnabled(){
        return testModeEnabled;
    }

    public String getInfo(){
        return info;
    }

    /***
     * Sets the info string
     */
    public void setInfo(String infoString){
        info = infoString;
    }

    public Double getPrice() {
        return this.price;
    }

    /**
     * Sets the static flag that PurchaseManager.startPurchase reads when there is no connection.
     */
    public void setOfflineModeEnabled(boolean offlineModeEnabled) {
        PurchaseRequest.offlineModeEnabled = offlineModeEnabled;
    }

    public boolean isOfflineModeEnabled() {
        return PurchaseRequest.offlineModeEnabled;
    }
}
