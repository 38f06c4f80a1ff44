/*
 * Posts a featured-profile request off the main thread, then reports the outcome together with the
 * purchase back on the main thread. The background step skips the account named likemeter and any
 * user without an ID. Otherwise it builds the request from the purchase receipt and signature and
 * runs the call synchronously. Every failure path ends in false.
 */
package com.taltato.likemeter.api;

import android.os.AsyncTask;
import android.util.Log;

import com.taltato.likemeter.User;
import com.taltato.likemeter.utils.AnalyticsHelper;
import com.taltato.likemeter.utils.billing.Purchase;

import java.io.IOException;

public class FeaturedProfilePostTask extends AsyncTask<Void, Void, Boolean> {
    private User user;
    private Purchase purchase;
    private OnFeaturedProfilePostTaskListener mListener;

    public FeaturedProfilePostTask(User user, Purchase purchase, OnFeaturedProfilePostTaskListener listener) {
        this.user = user;
        this.purchase = purchase;
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // Returning false here still reaches onPostExecute, so the listener is told of failure
            // for these users as well.
            if (user.getUsername().equals("likemeter") || user.getId() == null) {
                AnalyticsHelper.logWarning("Got Likemeter user or ID missing after profile loaded");
                return false;
            }

            String receipt = purchase.getReceipt();
            String signature = purchase.getSignature();
            FeaturedProfilePostRequest profile = new FeaturedProfilePostRequest(user, receipt, signature);

            // isSuccessful is true only for 2xx codes; any other status gives false without being
            // logged.
            return ApiFactory.getApiService().sendFeaturedProfile(profile.toRequestBody()).execute().isSuccessful();

        } catch (IOException e) {
            AnalyticsHelper.logWarning(String.format("Failed to POST featured profile info: %s", e.getMessage()));
            Log.e("IOException", "Failed to POST featured profile info: " + e.toString());
        }
        // Reached only after an IOException has been logged.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        // With no listener the result is dropped, but the network call has already been made.
        if (mListener != null) {
            mListener.onFeaturedPostTaskCompleted(success, purchase);
        }
    }

    public interface OnFeaturedProfilePostTaskListener {
        void onFeaturedPostTaskCompleted(Boolean success, Purchase purchase);
    }
}
