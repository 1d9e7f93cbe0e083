/*
 * Checks each operation of KAMembership.request once, sending it as Unity would through
 * BridgeHarness.ask and reading the fields of the single answer. Before a request, a test sets
 * BillingClient's static purchases, approves or ready to choose what the store reports. startUnity
 * initializes the bridge for Sandbox with both plans before each test. resetStore clears purchases
 * and restores approves, catalogue and setupCode afterwards. Some tests reinitialize, for
 * Production or with legacy ids, to reach a branch.
 */
package com.melrovel.membership;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** One test a job, each through KAMembership.request as Unity calls it. */
public class KAMembershipTest extends BridgeHarness {
    private static final String SUBS = BillingClient.ProductType.SUBS;
    private static final int PURCHASED = Purchase.PurchaseState.PURCHASED;
    /**
     * Unlike the rules tests, this purchase sends TOKEN in uppercase. Order answers are checked
     * against the lowercase TOKEN.
     */
    private static final String PURCHASE = "'operation': 'purchase', 'productId': 'kids_academy_plus:yearly',"
            + " 'appAccountToken': '" + TOKEN.toUpperCase() + "', 'environment': 'Sandbox'";

    @Test
    public void isSupportedOnceUnityHasAnActivity() {
        // Support depends only on UnityPlayer.currentActivity here. startUnity sets it again
        // before the next test.
        assertTrue(KAMembership.isSupported());
        UnityPlayer.currentActivity = null;
        assertFalse(KAMembership.isSupported());
    }

    @Test
    public void badRequestsAndRequestsBeforeInitializeAreRefused() throws Exception {
        // Five malformed requests: null, a 65536-character transactionId, text that is not JSON,
        // no requestId, and an unknown operation. Each must still get exactly one refusal.
        KAMembership.request(null);
        KAMembership.request("{'requestId': 'r', 'operation': 'finish', 'transactionId': '" + "x".repeat(65536) + "'}");
        KAMembership.request("not json");
        KAMembership.request("{'operation': 'products'}");
        KAMembership.request("{'requestId': 'r', 'operation': 'fly'}");
        List<JSONObject> answers = answers();
        assertEquals(5, answers.size());
        for (JSONObject answer : answers) assertEquals("invalid_native_request", answer.getString("error"));
        forgetConfiguration();
        // A well-formed request before any initialize gets a different code from a malformed one.
        assertEquals("native_store_not_configured", error("'operation': 'products'"));
    }

    @Test
    public void initializeConnectsToTheStore() throws Exception {
        // Dropping the connection makes initialize connect. BillingClient sets ready from the OK
        // setup answer.
        BillingClient.ready = false;
        assertTrue(ask(INITIALIZE).getBoolean("ok"));
        assertTrue(BillingClient.ready);
        // Only the environments the bridge knows are accepted.
        assertEquals("invalid_native_request", error(INITIALIZE.replace("'Sandbox'", "'Staging'")));
        // A plan under another product id is a wrong product, not a malformed request.
        assertEquals("wrong_membership_product", error(INITIALIZE.replace("kids_academy_plus:yearly", "other:yearly")));
    }

    @Test
    public void environmentIsTheConfiguredOneWithOrWithoutTheStore() throws Exception {
        ask(INITIALIZE.replace("Sandbox", "Production"));
        // routingEnvironment answers from the configuration alone.
        assertEquals("Production", ask("'operation': 'routingEnvironment'").getString("environment"));
        purchase(SUBS, "kids_academy_plus", PURCHASED, "t1", false);
        JSONObject answer = ask("'operation': 'environment'");
        assertEquals("Production", answer.getString("environment"));
        // environment also asks the store. A purchased but unacknowledged membership counts.
        assertTrue(answer.getBoolean("hasMembership"));
    }

    @Test
    public void existingMembershipIsAPurchasedOne() throws Exception {
        purchase(SUBS, "kids_academy_plus", Purchase.PurchaseState.PENDING, "t1", false);
        // Pending purchases do not count as a membership.
        assertFalse(ask("'operation': 'existingMembership'").getBoolean("hasMembership"));
        purchase(SUBS, "kids_academy_plus", PURCHASED, "t2", true);
        assertTrue(ask("'operation': 'existingMembership'").getBoolean("hasMembership"));
    }

    @Test
    public void productsListBothPlansWithPriceAndTrial() throws Exception {
        // The catalogue offers one subscription with two base plans. Each plan is listed as
        // "product:plan" under the subscription's name.
        JSONArray products = ask("'operation': 'products'").getJSONArray("products");
        assertEquals(2, products.length());
        for (int i = 0; i < 2; i++) {
            JSONObject product = products.getJSONObject(i);
            assertEquals("Membership", product.getString("displayName"));
            if (product.getString("productId").equals("kids_academy_plus:monthly")) {
                // The monthly price comes from the base offer's phase. The free first phase of the
                // trial offer gives 7, day and a count of 1.
                assertEquals("$4.99", product.getString("displayPrice"));
                assertEquals("eligible", product.getString("introEligibility"));
                assertEquals("free_trial", product.getString("introPaymentMode"));
                assertEquals(7, product.getInt("introPeriodValue"));
                assertEquals("day", product.getString("introPeriodUnit"));
                assertEquals(1, product.getInt("introPeriodCount"));
            } else {
                assertEquals("kids_academy_plus:yearly", product.getString("productId"));
                assertEquals("$39.99", product.getString("displayPrice"));
                // The yearly plan has no trial offer, so it is ineligible.
                assertEquals("ineligible", product.getString("introEligibility"));
            }
        }
    }

    @Test
    public void explicitPurchaseContextIsVerified() throws Exception {
        assertEquals("verified", ask("'operation': 'explicitPurchaseContext'").getString("storeContext"));
    }

    @Test
    public void purchaseIsCancelledUnlessTheUserApproves() throws Exception {
        // approves defaults to false, so the flow ends cancelled.
        JSONObject answer = ask(PURCHASE.replace("yearly", "monthly"));
        assertEquals("cancelled", answer.getJSONObject("order").getString("status"));
        // The bridge launched the flow with the monthly trial offer, not the bare base plan.
        assertEquals("kids_academy_plus/monthly/trial", BillingClient.shownOffer);
        BillingClient.approves = true;
        JSONObject order = ask(PURCHASE).getJSONObject("order");
        assertEquals("purchased", order.getString("status"));
        assertEquals("kids_academy_plus:yearly", order.getString("productId"));
        // The order carries the account token lowercased, though the request sent it uppercase.
        assertEquals(TOKEN, order.getString("appAccountToken"));
        // The transactionId is the store's purchase token, from the purchase the approved flow
        // added.
        assertEquals(BillingClient.purchases.get(0).getPurchaseToken(), order.getString("transactionId"));
        // A purchase for an environment other than the configured Sandbox is refused.
        assertEquals("store_environment_mismatch", error(PURCHASE.replace("Sandbox", "Production")));
    }

    @Test
    public void purchaseUpdatesWithNoRequestAreSentWithoutRequestId() throws Exception {
        Purchase bought = purchase(SUBS, "kids_academy_plus", PURCHASED, "t1", false);
        Purchase other = purchase(SUBS, "other", PURCHASED, "t2", false);
        Purchase pending = purchase(SUBS, "kids_academy_plus", Purchase.PurchaseState.PENDING, "t3", false);
        // An unrequested update holding a purchased membership, a purchased other product and a
        // pending membership.
        BillingClient.report(BillingClient.BillingResponseCode.OK, List.of(bought, other, pending));
        List<JSONObject> events = answers();
        // Only the purchased membership yields an event, and it has no requestId because no
        // request asked for it.
        assertEquals(1, events.size());
        assertFalse(events.get(0).has("requestId"));
        assertEquals("t1", events.get(0).getJSONObject("order").getString("transactionId"));
    }

    @Test
    public void restoreRecoverableAndHistoryListPurchasedMemberships() throws Exception {
        purchase(SUBS, "kids_academy_plus", PURCHASED, "t1", true);
        purchase(SUBS, "kids_academy_plus", Purchase.PurchaseState.PENDING, "t2", false);
        // The three operations are expected to answer alike: a verified context and only the
        // purchased membership.
        for (String operation : new String[]{"restore", "recoverable", "purchaseHistory"}) {
            JSONObject answer = ask("'operation': '" + operation + "'");
            assertEquals("verified", answer.getString("storeContext"));
            assertEquals(1, answer.getJSONArray("orders").length());
            JSONObject order = answer.getJSONArray("orders").getJSONObject(0);
            assertEquals("t1", order.getString("transactionId"));
            // The purchase was added directly, not through a flow, and its plan reads as monthly.
            assertEquals("kids_academy_plus:monthly", order.getString("productId"));
            assertEquals("Sandbox", order.getString("environment"));
        }
    }

    @Test
    public void unfinishedListsPurchasesNotYetAcknowledged() throws Exception {
        purchase(SUBS, "kids_academy_plus", PURCHASED, "t1", true);
        purchase(SUBS, "kids_academy_plus", PURCHASED, "t2", false);
        // Only purchases not yet acknowledged are unfinished. The acknowledged t1 is left out.
        JSONArray orders = ask("'operation': 'unfinished'").getJSONArray("orders");
        assertEquals(1, orders.length());
        assertEquals("t2", orders.getJSONObject(0).getString("transactionId"));
    }

    @Test
    public void finishAnswersTheTransaction() throws Exception {
        // The answer echoes the transaction although no purchase t1 exists in the store.
        JSONObject answer = ask("'operation': 'finish', 'transactionId': 't1'");
        assertTrue(answer.getBoolean("finished"));
        assertEquals("t1", answer.getString("transactionId"));
        // A finish without a transactionId is refused with its own code.
        assertEquals("native_transaction_unavailable", error("'operation': 'finish'"));
    }

    @Test
    public void legacyIsOwnedThroughAConfiguredId() throws Exception {
        purchase(BillingClient.ProductType.INAPP, "old_unlock", PURCHASED, "t1", true);
        // A purchase under an id the configuration does not name is not legacy.
        assertEquals("notOwned", ask("'operation': 'legacy'").getString("status"));
        ask(INITIALIZE + ", 'legacyProductIds': ['old_unlock']");
        assertEquals("owned", ask("'operation': 'legacy'").getString("status"));
        // The catalogue holds no legacy product, so none are listed. purchaseLegacy is refused as
        // malformed.
        assertEquals(0, ask("'operation': 'legacyProducts'").getJSONArray("products").length());
        assertEquals("invalid_native_request", error("'operation': 'purchaseLegacy'"));
    }

    @Test
    public void manageSubscriptionsOpensPlay() throws Exception {
        assertTrue(ask("'operation': 'manageSubscriptions'").getBoolean("ok"));
        // The view intent opens the store's subscription page for the membership product and this
        // app's package.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions?sku=kids_academy_plus"
                + "&package=com.IxviRel.ClockCity", started.getDataString());
    }

    @Test
    public void offlineAccessSessionAndUnlockMemoryAreKept() throws Exception {
        // Offline access and unlock memory share the offlineState and offlineJson fields. Each
        // starts absent and reads back what was saved.
        for (String slot : new String[]{"OfflineAccess", "UnlockMemory"}) {
            assertEquals("absent", ask("'operation': 'load" + slot + "'").getString("offlineState"));
            ask("'operation': 'save" + slot + "', 'offlineJson': '{}'");
            assertEquals("{}", ask("'operation': 'load" + slot + "'").getString("offlineJson"));
        }
        ask("'operation': 'clearUnlockMemory'");
        assertEquals("absent", ask("'operation': 'loadUnlockMemory'").getString("offlineState"));
        ask("'operation': 'saveSession', 'accountId': '" + ACCOUNT + "', 'ticket': 'T'");
        JSONObject session = ask("'operation': 'loadSession'").getJSONObject("session");
        assertEquals(ACCOUNT, session.getString("accountId"));
        assertEquals("T", session.getString("ticket"));
        ask("'operation': 'clearSession'");
        assertEquals("absent", ask("'operation': 'loadSession'").getString("sessionState"));
        // The offline access saved in the loop is gone by here, after the unlock-memory and
        // session clears above.
        assertEquals("absent", ask("'operation': 'loadOfflineAccess'").getString("offlineState"));
        ask("'operation': 'saveOfflineAccess', 'offlineJson': '{}'");
        ask("'operation': 'clearOfflineAccess'");
        assertEquals("absent", ask("'operation': 'loadOfflineAccess'").getString("offlineState"));
    }

    @Test
    public void purchaseJournalIsKeptAndAnEmptyValueDeletesIt() throws Exception {
        String slot = "'accountId': '" + ACCOUNT + "', 'environment': 'Sandbox'";
        String value = TOKEN + "|invoked";
        ask("'operation': 'savePurchaseJournal', 'journalValue': '" + value + "', " + slot);
        assertEquals(value, ask("'operation': 'loadPurchaseJournal', " + slot).getString("journalValue"));
        // Saving an empty value deletes the journal entry rather than storing an empty one.
        ask("'operation': 'savePurchaseJournal', 'journalValue': '', " + slot);
        assertFalse(ask("'operation': 'loadPurchaseJournal', " + slot).has("journalValue"));
    }

    @Test
    public void checkoutIsKeptForTheConfiguredEnvironment() throws Exception {
        ask("'operation': 'saveCheckout', 'environment': 'Sandbox', 'checkoutJson': '{}'");
        JSONObject answer = ask("'operation': 'loadCheckout', 'environment': 'Sandbox'");
        assertEquals("present", answer.getString("checkoutState"));
        assertEquals("{}", answer.getString("checkoutJson"));
        ask("'operation': 'clearCheckout', 'environment': 'Sandbox'");
        assertEquals("absent", ask("'operation': 'loadCheckout', 'environment': 'Sandbox'").getString("checkoutState"));
    }

    @Test
    public void discoveryOperationsAreAnswered() throws Exception {
        for (String operation : new String[]{"loadDiscovery", "saveDiscovery", "retireDiscovery", "clearDiscovery"}) {
            // Each discovery operation only has to answer ok.
            assertTrue(ask("'operation': '" + operation + "'").getBoolean("ok"));
        }
    }

    @Test
    public void integrityTokenCarriesTheRequestHash() throws Exception {
        String hash = "ab".repeat(32);
        // The token text is parsed as JSON here. It must echo the request's hash and the app's
        // package name.
        JSONObject token = new JSONObject(
                ask("'operation': 'integrityToken', 'requestHash': '" + hash + "'").getString("integrityToken"));
        assertEquals(hash, token.getString("requestHash"));
        assertEquals("com.IxviRel.ClockCity", token.getString("packageName"));
    }
}
