package com.milevia.gIab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * What IabHelper needs from the platform's billing service (in-app items only). Calls other than
 * buy and readPurchase may block and are made off the main thread. Answers are IabHelper's
 * BILLING_RESPONSE_RESULT_* codes.
 */
public interface BillingService {
    /** Connects for this app; the public key checks the store's signed answers. */
    int setup(Context context, String base64PublicKey);

    /** The in-app items the account owns. */
    List<Purchase> getPurchases();

    /** The store's listings of the given SKUs (unknown ones are left out). */
    List<SkuDetails> getSkuDetails(List<String> skus);

    int consume(Purchase purchase);

    /** Opens the store's purchase screen with startActivityForResult(requestCode), or answers why not. */
    int buy(Activity activity, String sku, int requestCode, String developerPayload);

    /** The purchase the store's screen handed back in its result, or null. */
    Purchase readPurchase(Intent data);
}
