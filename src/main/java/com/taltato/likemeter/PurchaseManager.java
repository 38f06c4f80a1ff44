package com.taltato.likemeter;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.taltato.likemeter.api.FeaturedProfilePostTask;
import com.taltato.likemeter.utils.AnalyticsHelper;
import com.taltato.likemeter.utils.UserSession;
import com.taltato.likemeter.utils.billing.IabBroadcastReceiver;
import com.taltato.likemeter.utils.billing.IabHelper;
import com.taltato.likemeter.utils.billing.IabResult;
import com.taltato.likemeter.utils.billing.Inventory;
import com.taltato.likemeter.utils.billing.Purchase;

public class PurchaseManager implements FeaturedProfilePostTask.OnFeaturedProfilePostTaskListener,
		                                IabBroadcastReceiver.BroadcastListener {
	IabHelper helper;
	private Boolean setupDone = false;
	private final PurchaseListener listener;
	private Activity activity;


	public PurchaseManager(Activity activity, PurchaseListener listener) {
		this.activity = activity;
		this.listener = listener;

		// Base64-encoded public key used to verify purchases
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		boolean D = true;
		helper = new IabHelper(activity, base64EncodedPublicKey);

		// enable debug logging
		helper.enableDebugLogging(D);

		// Setup finishes asynchronously; setupDone stays false until this callback succeeds.
		helper.startSetup(new IabHelper.SetupFinishedListener() {
			@Override
			public void onSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					setupDone = false;
					reportError("Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (helper == null) return;

				// Register for broadcast messages about updated purchases.
				setupDone = true;
				// Registered only after successful setup; each purchases-updated broadcast
				// triggers a new inventory query.
				receiver = new IabBroadcastReceiver(PurchaseManager.this);
				IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
				PurchaseManager.this.activity.registerReceiver(receiver, broadcastFilter);

				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				Log.d("Purchase Manager", "Setup successful. Querying inventory.");
				try {
					// If the helper throws here, the failure is reported and the query is not
					// retried.
					helper.queryInventoryAsync(queryListener);
				} catch (IabHelper.IabException e) {
					reportError("Error querying inventory. Another async operation in progress.");
				}
			}
		});
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener queryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d("Purchase Manager", "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (helper == null) return;

			// Is it a failure?
			if (result.isFailure()) {
				reportError("Failed to query inventory: " + result);
				return;
			}

			Log.d("Purchase Manager", "Query inventory was successful.");

            // Process the adsPurchase and check if needed to disable the ads.
			Purchase adsPurchase = inventory.getPurchase("com.taltato.likemeter.ads");
			// The ads item is never consumed, so every inventory query that returns it disables
			// ads again.
			boolean adsPurchased = (adsPurchase != null && verifyPurchase(adsPurchase));
			if (adsPurchased) {
				ULMApplication.getAppState().disableAds();
			}

			// Process the featuredPurchase and check if needed to post Featured Profile purchase.
			Purchase featuredPurchase = inventory.getPurchase("com.taltato.likemeter.featured");
			boolean isFeaturedPurchased = (featuredPurchase != null && verifyPurchase(featuredPurchase));
			if (isFeaturedPurchased) {
                // Post the featured profile; the purchase is consumed once the post succeeds.
                postFeaturedProfile(featuredPurchase);
            }

			Log.d("Purchase Manager", "Initial inventory query finished");
		}
	};

	IabHelper.PurchaseFinishedListener purchaseListener =
			new IabHelper.PurchaseFinishedListener() {
				@Override
				public void onPurchaseFinished(IabResult result, Purchase purchase)
				{
					Log.d("Purchase Manager", "Purchase finished: " + result + ", purchase: " + purchase);

					// if we were disposed of in the meantime, quit.
					if (helper == null) return;

					Log.d("Purchase Manager", "Purchase successful.");

					// Items are granted only on a successful, verified result; SKUs other than the
					// two known ones are ignored.
					if (result.isSuccess()) {
						if (verifyPurchase(purchase)) {
							if (purchase.getSku().equals("com.taltato.likemeter.featured")) {
								Log.d("Purchase Manager", "Purchase is Featured Profile");
                                postFeaturedProfile(purchase);
							} else if (purchase.getSku().equals("com.taltato.likemeter.ads")) {
								Log.d("Purchase Manager", "Purchase is Disable Ads.");
								ULMApplication.getAppState().disableAds();
							}
						}
					}

            // Notify the listener in the Activity that the purchase flow has finished.
            if (listener != null) {
                listener.onPurchaseFinished(result, purchase);
            }
        }
    };

	public Boolean getSetupDone() {
		return setupDone;
	}

	public Boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		Log.d("Purchase Manager", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// After dispose this returns false, so the caller handles the result itself.
		if (helper == null) return false;
		return helper.handleActivityResult(requestCode, resultCode, data);
	}

	// It's important to dispose of the helper here!
	public void dispose() {
		// The receiver is assigned only after successful setup, so it is null if setup failed or
		// has not yet finished.
		if (receiver != null) {
			activity.unregisterReceiver(receiver);
		}
		if (helper != null) {
			helper.dispose();
			// Callbacks that arrive after disposal test for this null and return without acting.
			helper = null;
		}
		activity = null;
	}

	void reportError(String message) {
		Log.e("Purchase Manager", "**** PurchaseManager Error: " + message);
		AnalyticsHelper.logWarning("PurchaseManager Error: " + message);
	}

	boolean verifyPurchase(Purchase purchase) {
		// The payload is read but not verified; every purchase is accepted.
		purchase.getDeveloperPayload();

		return true;
	}

	/**
	 * onPurchaseFinished fires after each purchase flow, and onFeaturedPurchaseHandled after each
	 * featured-profile post attempt.
	 */
	public static interface PurchaseListener {
		public void onPurchaseFinished(IabResult result, Purchase purchase);
        public void onFeaturedPurchaseHandled(Boolean success);
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	// Actual Purchase Flow

	public void purchaseFeatured() {
		launchPurchaseFlow("com.taltato.likemeter.featured");
	}

	private void launchPurchaseFlow(String productId) {
		String payload = getPayload();
		// This default covers IllegalStateException; only IabException replaces it.
		String errorMessage = "Error launching purchase flow. Billing not available";

		try {
			// The result arrives through the activity's onActivityResult, which has to forward it
			// to handleActivityResult for purchaseListener to run.
			helper.launchPurchaseFlow(activity, productId, 10001,
					purchaseListener, payload);
			return;
		} catch (IabHelper.IabException e) {
			errorMessage = "Error launching purchase flow. Another async operation in progress.";
		} catch (IllegalStateException e) {
			// Billing not available; the default message is reported.
		}

		// Can't start flow, then its an error.
		reportError(errorMessage);
	}

	private String getPayload() {
		// No developer payload is used.
		return "";
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	// Featured Profile handling

	void postFeaturedProfile(Purchase purchase) {
		// The featured purchase is consumed only after this task reports success, so a failed post
		// leaves it owned; the next inventory query, at setup or on a broadcast, finds it again
		// and retries the post.
		new FeaturedProfilePostTask(UserSession.getClient(), purchase, this).execute();
	}

	// Called when posting the featured profile is completed.
	@Override
	public void onFeaturedPostTaskCompleted(Boolean success, Purchase purchase) {
		// Consuming only on success keeps the item in inventory so the post can be retried later.
		if (success) {
            consumePurchase(purchase);
		}
        // The listener hears about the post outcome either way; the consume result is not passed
        // on.
        if (listener != null) {
            listener.onFeaturedPurchaseHandled(success);
        }
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	// Consume purchase functionality

    IabBroadcastReceiver receiver;
	@Override
	public void onBroadcastReceived() {
		// Received a broadcast notification that the inventory of items has changed
		Log.d("Purchase Manager", "Received broadcast notification. Querying inventory.");
		try {
			helper.queryInventoryAsync(queryListener);
		} catch (IabHelper.IabException e) {
			reportError("Error querying inventory. Another async operation in progress.");
		}
	}

	private void consumePurchase(Purchase purchase) {
		try {
			helper.consumeAsync(purchase, consumeListener);
		} catch (IabHelper.IabException e) {
			reportError("Error consuming Featured purchase. Another async operation in progress.");
		}
	}

	private IabHelper.ConsumeFinishedListener consumeListener =
			new IabHelper.ConsumeFinishedListener() {
				@Override
				public void onConsumeFinished(Purchase purchase, IabResult result) {
					Log.d("Purchase Manager", "Consumption finished. Purchase: " + purchase + ", result: " + result);

					// if we were disposed of in the meantime, quit.
					if (helper == null) return;

					// A failed consume is only reported; the purchase stays owned and a later
					// inventory query will post it again.
					if (result.isSuccess()) {
						Log.d("Purchase Manager", "Consumption successful");
					}
					else {
						reportError("Error while consuming: " + result);
					}
				}
			};
}
