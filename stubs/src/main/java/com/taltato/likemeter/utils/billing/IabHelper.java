// Stand-in for the store's in-app billing service (the app's billing helper talks to it): setup succeeds,
// the inventory holds only purchases that a test adds with addOwnedPurchase, and every purchase flow
// answers unpaid. Listeners are called on the calling thread.
package com.taltato.likemeter.utils.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private boolean debug;

    /**
     * The context and key are ignored here, whereas the helper this imitates keeps the key to
     * verify purchase signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: the store reports this purchase as owned until it is consumed. */
    public static synchronized void addOwnedPurchase(Purchase purchase) {
        owned.put(purchase.getSku(), purchase);
    }

    public void enableDebugLogging(boolean enable) {
        debug = enable;
    }

    public void startSetup(SetupFinishedListener listener) {
        listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful (stand-in)"));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabException {
        Inventory inventory;
        synchronized (IabHelper.class) {
            inventory = new Inventory(owned);
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful"), inventory);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener, String payload) throws IabException {
        if (debug) Log.d("IabHelper", "purchase flow for " + sku + ": unpaid");
        listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable (stand-in)"), null);
    }

    /**
     * This always returns false, whereas the imitated helper returns true for its own purchase
     * request code and handles that result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(Purchase purchase, ConsumeFinishedListener listener) throws IabException {
        boolean consumed;
        synchronized (IabHelper.class) {
            consumed = owned.remove(purchase.getSku()) != null;
        }
        listener.onConsumeFinished(purchase, consumed
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Not owned: " + purchase.getSku()));
    }

    public void dispose() {
    }

    public static class IabException extends Exception {
        public IabException(String message) {
            super(message);
        }
    }

    public interface SetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
