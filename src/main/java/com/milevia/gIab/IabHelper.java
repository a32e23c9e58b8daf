/*
 * Drives billing through a BillingService taken from the static field when the helper is built.
 * startSetup connects on a worker thread and sets mSetupDone. Inventory queries, consumes and
 * purchases then each claim the single mAsyncOperation slot through flagStartAsync and release it
 * through flagEndAsync. Blocking calls run on their own threads and post results to mHandler, so
 * state changes and listener calls happen on the main thread. A purchase instead ends in
 * handleActivityResult. A requested dispose takes effect when the slot is released.
 */
package com.milevia.gIab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing helper: sets up the billing service, queries the inventory, consumes items and runs
 * the purchase flow. One asynchronous operation runs at a time; its listener is called on the main
 * thread. Only in-app (consumable) items are sold.
 */
public class IabHelper {
    /**
     * Compared with BillingService answers and used as the codes in the IabResult values built
     * below.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    /**
     * consumeAsync sends only purchases of this item type to the service.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    private static final String TAG = "IabHelper";

    /** The platform's billing service every new helper talks to; package-private, so only tests put another in its place. */
    static BillingService billingService = new InAppBillingService();

    /**
     * The application context, so the helper never keeps an activity alive.
     */
    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Read once at construction; replacing the static field later does not affect existing
     * helpers.
     */
    private final BillingService mService = billingService;
    /**
     * Worker threads post here so that listeners and flag changes run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * True only after setup answered OK; dispose clears it.
     */
    private boolean mSetupDone = false;
    /**
     * Once set, every posted callback skips its listener.
     */
    private boolean mDisposed = false;
    /**
     * Set when disposal is requested during an operation; flagEndAsync then disposes.
     */
    private boolean mDisposeAfterAsync = false;
    /**
     * Name of the running operation, or null when idle. Read and written only inside synchronized
     * methods.
     */
    private String mAsyncOperation;
    /**
     * The request code of the running purchase; handleActivityResult matches results against it.
     */
    private int mRequestCode;
    /**
     * Non-null only while a purchase screen is open.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /** Thrown when an asynchronous operation is started while another one is still running. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // A failed setup leaves mSetupDone false, so startSetup may be called again unless the
        // helper was disposed.
        if (mSetupDone || mDisposed) throw new IllegalStateException("IAB helper is already set up or disposed.");
        // Setup may block, so it runs on its own thread. It does not claim the async slot, so
        // disposeWhenFinished during setup disposes at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int response = mService.setup(mContext, mSignatureBase64);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the helper was disposed meanwhile, mSetupDone stays unchanged and the
                        // listener is not called.
                        if (mDisposed) return;
                        // Only OK counts. For example, answer 3 leaves mSetupDone false and
                        // reports "Billing unavailable."
                        mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                        logDebug("Setup finished: " + response);
                        if (listener != null)
                            listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Billing unavailable."));
                    }
                });
            }
        }, TAG).start();
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(false, null, null, listener);
    }

    /** moreSubsSkus is accepted for the caller's sake; subscriptions are not sold. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // Checked before claiming the slot, so an IllegalStateException here leaves the slot free.
        checkSetupDone("queryInventory");
        // Throws if another operation is running; no thread is started in that case.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = new Inventory();
                try {
                    // Starts with the owned SKUs, so details cover owned items plus moreItemSkus.
                    // An extra SKU that is already owned appears twice.
                    List<String> skus = new ArrayList<>();
                    for (Purchase p : mService.getPurchases()) {
                        inv.addPurchase(p);
                        skus.add(p.getSku());
                    }
                    if (querySkuDetails) {
                        if (moreItemSkus != null) skus.addAll(moreItemSkus);
                        for (SkuDetails d : mService.getSkuDetails(skus)) inv.addSkuDetails(d);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "queryInventory", e);
                    result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error refreshing inventory.");
                    inv = null;
                }
                finishAsync(result, inv, listener);
            }
        }, TAG).start();
    }

    private void finishAsync(final IabResult result, final Inventory inv, final QueryInventoryFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The slot is freed before the listener runs, so the listener can start the next
                // operation. If a dispose was pending, it happens here and the check below then
                // skips the listener.
                flagEndAsync();
                if (!mDisposed && listener != null) listener.onQueryInventoryFinished(result, inv);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A purchase of another item type never reaches the service and is reported as
                // ERROR.
                int response = ITEM_TYPE_INAPP.equals(purchase.getItemType()) ? mService.consume(purchase) : BILLING_RESPONSE_RESULT_ERROR;
                // The message is the same whatever the outcome; callers read the response code.
                final IabResult result = new IabResult(response, "Consume " + purchase.getSku());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        flagEndAsync();
                        if (!mDisposed && listener != null) listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }, TAG).start();
    }

    /**
     * Opens the store's purchase screen for an in-app item. The result comes back through the
     * activity's onActivityResult, which must hand it to handleActivityResult. When the store cannot
     * open it, the listener is told at once and gets no Purchase.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        // Stored before buy because the store's result arrives later, in handleActivityResult.
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        // Runs on the calling thread, since it starts the store's activity.
        int response = mService.buy(act, sku, requestCode, extraData);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            logDebug("Unable to buy " + sku + ": " + response);
            // Cleared so that a late activity result with this code is ignored by
            // handleActivityResult.
            mPurchaseListener = null;
            // The slot is freed before the listener, as in the other operations.
            flagEndAsync();
            if (listener != null) listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
        }
    }

    /** Returns true when the result belonged to the running purchase flow, and then calls its listener. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // False for another request code or when no purchase is open, so the caller can pass every
        // activity result here.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // This may complete a pending dispose; the listener is then skipped below, but the result
        // is still claimed.
        flagEndAsync();
        // Read only on RESULT_OK. RESULT_OK with no readable purchase becomes ERROR "Problem
        // purchasing item."; RESULT_CANCELED becomes USER_CANCELED.
        Purchase purchase = resultCode == Activity.RESULT_OK ? mService.readPurchase(data) : null;
        IabResult result;
        if (purchase != null) {
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
        } else {
            result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Problem purchasing item.");
        }
        if (!mDisposed) listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Disposes now, or as soon as the running operation ends (its listener is then not called). */
    public synchronized void disposeWhenFinished() {
        if (mAsyncOperation != null) {
            mDisposeAfterAsync = true;
        } else {
            dispose();
        }
    }

    /**
     * Only sets flags; callbacks already posted see mDisposed and skip their listeners.
     */
    private synchronized void dispose() {
        mSetupDone = false;
        mDisposed = true;
        mPurchaseListener = null;
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    /**
     * Synchronized with flagEndAsync and disposeWhenFinished so that checking and claiming the
     * slot cannot interleave.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null)
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        mAsyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    private synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = null;
        // Completes a dispose that was deferred by disposeWhenFinished.
        if (mDisposeAfterAsync) dispose();
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
