package com.milevia.gIab;

/**
 * An item the store reports as bought.
 */
public class Purchase {
    private final String mItemType;
    private final String mSku;
    private final String mOrderId;
    private final String mDeveloperPayload;

    public Purchase(String itemType, String sku, String orderId, String developerPayload) {
        mItemType = itemType;
        mSku = sku;
        mOrderId = orderId;
        mDeveloperPayload = developerPayload;
    }

    /** "inapp" or "subs". */
    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    /** May be null for test purchases. */
    public String getOrderId() {
        return mOrderId;
    }

    /** The extra data handed to launchPurchaseFlow. */
    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
