/*
 * Exercises PurchaseManager against IabHelper in a Robolectric activity. Before each test a
 * session user is saved, and after each the ads product is consumed so an owned purchase does not
 * carry over. Listener calls are recorded as text in `heard`. With nothing owned, a featured
 * purchase reports an unsuccessful finish with no purchase and posts nothing to the backend. An
 * owned featured purchase is posted (featured count 1) and then consumed. An owned ads purchase
 * sets the `bAdsDisabled` preference.
 */
package com.taltato.likemeter;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.bravotra.sdk.Loopback;
import com.taltato.likemeter.utils.UserSession;
import com.taltato.likemeter.utils.billing.IabHelper;
import com.taltato.likemeter.utils.billing.IabResult;
import com.taltato.likemeter.utils.billing.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest extends AppTestBase {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Each entry is the listener call as text, e.g. "featured true" or "finished false null".
     */
    final List<String> heard = new ArrayList<>();
    final PurchaseManager.PurchaseListener listener = new PurchaseManager.PurchaseListener() {
        public void onPurchaseFinished(IabResult result, Purchase purchase) { heard.add("finished " + result.isSuccess() + " " + purchase); }
        public void onFeaturedPurchaseHandled(Boolean success) { heard.add("featured " + success); }
    };
    @Before
    public void saveSessionUser() {
        // Saves a user with id "1001" into UserSession before each test.
        User user = new User("sample");
        user.setId("1001");
        UserSession.saveUser(activity, user);
    }

    @After
    public void consumeAds() throws Exception {
        // The callback ignores the result. The call only needs the ads purchase gone before the
        // next test, because `ownedAdsPurchaseDisablesAds` adds it again.
        new IabHelper(activity, "").consumeAsync(new Purchase("com.taltato.likemeter.ads", "", "", ""), (purchase, result) -> { });
    }

    int featuredCount() throws Exception {
        // Counts the featured profiles the backend holds; each successful post of a featured
        // purchase adds one.
        return api().getFeaturedProfiles().execute().body().results.size();
    }

    @Test
    public void purchaseFlowAnswersUnpaidAndPostsNothing() throws Exception {
        PurchaseManager manager = new PurchaseManager(activity, listener);
        assertTrue(manager.getSetupDone());
        manager.purchaseFeatured();
        // `result.isSuccess()` was false and `purchase` null, and nothing reached the backend.
        assertEquals(List.of("finished false null"), heard);
        assertEquals(0, featuredCount());
        manager.dispose();
    }

    @Test
    public void ownedFeaturedPurchaseIsPostedThenConsumed() throws Exception {
        IabHelper.addOwnedPurchase(new Purchase("com.taltato.likemeter.featured", "", "{\"order\":1}", "sig"));
        PurchaseManager manager = new PurchaseManager(activity, listener);
        // The owned purchase is handled asynchronously after construction, so the test idles until
        // the listener reports.
        Loopback.idleUntil(() -> !heard.isEmpty());
        assertEquals(List.of("featured true"), heard);
        assertEquals(1, featuredCount());
        // After posting, the manager consumed the purchase, so inventory no longer has it.
        new IabHelper(activity, "").queryInventoryAsync((result, inventory) ->
                assertEquals(null, inventory.getPurchase("com.taltato.likemeter.featured")));
        manager.dispose();
    }

    @Test
    public void ownedAdsPurchaseDisablesAds() {
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("bAdsDisabled", false));
        IabHelper.addOwnedPurchase(new Purchase("com.taltato.likemeter.ads", "", "{}", "sig"));
        // Construction alone applies the owned ads purchase; the preference is already set once
        // `dispose` returns.
        new PurchaseManager(activity, listener).dispose();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("bAdsDisabled", false));
    }
}
