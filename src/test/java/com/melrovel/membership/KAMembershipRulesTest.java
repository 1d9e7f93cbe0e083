/*
 * Drives the refusals, branches and error paths of KAMembership.request through BridgeHarness.
 * Each test sets BillingClient's static switches (ready, setupCode, approves, catalogue,
 * purchases) or the stored preferences, sends requests, then checks the error code or field in the
 * answers read back from the receiver's log. BillingClient posts its answers to the main looper,
 * and they arrive only when answers() idles it. Several tests rely on that: they send requests,
 * change a switch, and only then read, so the order of those steps is the thing under test.
 */
package com.melrovel.membership;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.play.core.integrity.StandardIntegrityManager;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules, branches and error paths the jobs rest on, each through KAMembership.request. */
public class KAMembershipRulesTest extends BridgeHarness {
    private static final String SUBS = BillingClient.ProductType.SUBS;
    private static final int PURCHASED = Purchase.PurchaseState.PURCHASED;
    private static final int OK = BillingClient.BillingResponseCode.OK;
    /**
     * Buys the yearly plan for the lowercase TOKEN in Sandbox. Callers add their own requestId, or
     * ask() adds 'r'.
     */
    private static final String PURCHASE = "'operation': 'purchase', 'productId': 'kids_academy_plus:yearly',"
            + " 'appAccountToken': '" + TOKEN + "', 'environment': 'Sandbox'";

    @Test
    public void initializeRefusesEachBadConfiguration() throws Exception {
        // Clears the kept plans so the next initialize is judged as the first one. Swapping yearly
        // for monthly lists the monthly id twice.
        forgetConfiguration();
        assertEquals("wrong_membership_product", error(INITIALIZE.replace("yearly", "monthly")));
        // The unchanged configuration then succeeds, so the refusals below are judged against a
        // configured bridge.
        assertTrue(ask(INITIALIZE).getBoolean("ok"));
        assertEquals("invalid_native_request", error(INITIALIZE.replace("'receiver': 'KAMembershipNativeBridge'", "'receiver': 'Other'")));
        // A list with only one product counts as malformed. Two ids with an unknown plan, as in
        // the weekly case below, count as a wrong product instead.
        assertEquals("invalid_native_request", error(INITIALIZE.replace(", 'kids_academy_plus:yearly'", "")));
        assertEquals("wrong_membership_product", error(INITIALIZE.replace("yearly", "weekly")));
        // Sent raw, because ask() would add a requestId. The refusal still comes back, carrying an
        // empty requestId.
        KAMembership.request("{'operation': 'products'}");
        JSONObject answer = answers().get(0);
        assertEquals("", answer.getString("requestId"));
        assertEquals("invalid_native_request", answer.getString("error"));
    }

    @Test
    public void callersArrivingWhileAConnectionIsUnderWayAreAnsweredByIt() {
        BillingClient.ready = false;
        KAMembership.request("{'requestId': 'a', 'operation': 'existingMembership'}");
        KAMembership.request("{'requestId': 'b', 'operation': 'explicitPurchaseContext'}");
        // Runs one main-looper task, so the connection is under way before setupCode changes.
        // startConnection reads setupCode when it is called, so a second connection started for
        // 'b' would pick up ERROR.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // The first request has started a connection; a second attempt would fail.
        BillingClient.setupCode = BillingClient.BillingResponseCode.ERROR;
        // Idling delivers the rest. Two ok answers show that both callers rode the one connection
        // begun with OK.
        List<JSONObject> answers = answers();
        assertEquals(2, answers.size());
        for (JSONObject answer : answers) assertTrue(answer.optBoolean("ok"));
    }

    @Test
    public void failedOrSilentSetupFailsEveryWaitingCallerAndTheNextRequestConnectsAgain() throws Exception {
        // ERROR makes the connection answer with a failure. Null makes startConnection post
        // nothing, so only the bridge's own wait can end it.
        for (Integer setup : new Integer[]{BillingClient.BillingResponseCode.ERROR, null}) {
            BillingClient.ready = false;
            BillingClient.setupCode = setup;
            KAMembership.request("{'requestId': 'a', 'operation': 'existingMembership'}");
            KAMembership.request("{'requestId': 'b', 'operation': 'products'}");
            if (setup == null) {
                assertEquals(0, answers().size());
                // Nothing arrived on a plain idle. Advancing the looper clock 15 seconds must let
                // the bridge give up on the silent setup.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            }
            List<JSONObject> answers = answers();
            assertEquals(2, answers.size());
            for (JSONObject answer : answers) assertEquals("store_unavailable", answer.getString("error"));
            // With OK restored, the next request has to start a new connection and succeed, so a
            // failed setup is not kept.
            BillingClient.setupCode = OK;
            assertTrue(ask("'operation': 'existingMembership'").getBoolean("ok"));
        }
    }

    @Test
    public void purchaseIsRefusedWhileOneWaitsOrAMembershipExistsOrNoOfferFits() throws Exception {
        // With approves null the flow stays open, so the first purchase gets no answer until a
        // report.
        BillingClient.approves = null;
        KAMembership.request("{'requestId': 'first', " + PURCHASE + "}");
        assertEquals(0, answers().size());
        assertEquals("purchase_in_progress", error(PURCHASE));
        // A user cancel reported by hand closes the open flow and answers the first request.
        BillingClient.report(BillingClient.BillingResponseCode.USER_CANCELED, null);
        assertEquals("cancelled", answers().get(0).getJSONObject("order").getString("status"));
        // Renaming the yearly base plan leaves no offer for the yearly product.
        BillingClient.catalogue = BillingClient.catalogue.replace("'yearly'", "'weekly'");
        assertEquals("store_product_unavailable", error(PURCHASE));
        purchase(SUBS, "kids_academy_plus", PURCHASED, "t1", true);
        // The catalogue is still altered here, so the existing acknowledged membership is reported
        // ahead of the missing offer.
        assertEquals("purchase_recovery_required", error(PURCHASE));
    }

    @Test
    public void purchaseFlowAnswersPendingOtherAccountsAndOwnedItems() throws Exception {
        BillingClient.approves = null;
        Purchase pending = new Purchase(SUBS, "kids_academy_plus", Purchase.PurchaseState.PENDING, "t1", TOKEN, false);
        // A purchase whose account token differs from TOKEN.
        Purchase otherAccount = new Purchase(SUBS, "kids_academy_plus", PURCHASED, "t2", TOKEN.replace('1', '9'), false);
        // The request carries TOKEN in uppercase. A pending answer below shows that it still
        // matches the lowercase token on the purchase.
        KAMembership.request("{'requestId': 'p', " + PURCHASE.replace(TOKEN, TOKEN.toUpperCase()) + "}");
        // Idling lets the bridge launch the flow before the update is reported. With approves
        // null, the flow posts nothing itself.
        answers();
        BillingClient.report(OK, List.of(pending));
        assertEquals("pending", answers().get(0).getJSONObject("order").getString("status"));
        KAMembership.request("{'requestId': 'p', " + PURCHASE + "}");
        answers();
        // A purchase for another account does not complete this order, so the request fails.
        BillingClient.report(OK, List.of(otherAccount));
        assertEquals("store_unavailable", answers().get(0).getString("error"));
        KAMembership.request("{'requestId': 'p', " + PURCHASE + "}");
        answers();
        // Play's already-owned code is turned into a request to recover.
        BillingClient.report(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, null);
        assertEquals("purchase_recovery_required", answers().get(0).getString("error"));
    }

    @Test
    public void purchasedPlanIsRememberedForRestoreAndUpdates() throws Exception {
        BillingClient.approves = true;
        // The approved flow stores a Purchase naming only the subscription "kids_academy_plus".
        // The yearly plan in the answer therefore comes from the request.
        assertEquals("kids_academy_plus:yearly", ask(PURCHASE).getJSONObject("order").getString("productId"));
        // A purchase the bridge did not start reads as the monthly plan (see the restore test in
        // KAMembershipTest), so yearly here shows the plan was remembered.
        JSONObject order = ask("'operation': 'restore'").getJSONArray("orders").getJSONObject(0);
        assertEquals("kids_academy_plus:yearly", order.getString("productId"));
        // The same purchase, reported as an unrequested update, still names the yearly plan.
        BillingClient.report(OK, BillingClient.purchases);
        assertEquals("kids_academy_plus:yearly", answers().get(0).getJSONObject("order").getString("productId"));
    }

    @Test
    public void productsLeaveOutAPlanWithoutBaseOfferAndReadTheTrialPeriod() throws Exception {
        String catalogue = BillingClient.catalogue;
        // Giving the monthly base offer an offerId leaves monthly with no base offer, so only
        // yearly is listed.
        BillingClient.catalogue = catalogue.replace("{'basePlanId': 'monthly', 'phases'", "{'basePlanId': 'monthly', 'offerId': 'x', 'phases'");
        JSONArray products = ask("'operation': 'products'").getJSONArray("products");
        assertEquals(1, products.length());
        assertEquals("kids_academy_plus:yearly", products.getJSONObject(0).getString("productId"));
        // With a trial period mixing months and days, the monthly plan is expected to read as
        // ineligible.
        BillingClient.catalogue = catalogue.replace("'P7D'", "'P1M2D'");
        assertEquals("ineligible", monthly().getString("introEligibility"));
        // P2W reads as value 2 and unit week. Cycles of 0 still gives introPeriodCount 1.
        BillingClient.catalogue = catalogue.replace("'P7D'", "'P2W'").replace("'cycles': 1", "'cycles': 0");
        JSONObject monthly = monthly();
        assertEquals(2, monthly.getInt("introPeriodValue"));
        assertEquals("week", monthly.getString("introPeriodUnit"));
        assertEquals(1, monthly.getInt("introPeriodCount"));
    }

    /**
     * Asks for products and returns the first entry whose productId ends in ":monthly". If there
     * is none, the test fails and the message shows the list.
     */
    private JSONObject monthly() throws Exception {
        JSONArray products = ask("'operation': 'products'").getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("productId").endsWith(":monthly")) return products.getJSONObject(i);
        }
        throw new AssertionError("no monthly plan in " + products);
    }

    @Test
    public void sessionIsCheckedBeforeItIsKept() throws Exception {
        // Four bad sessions: an account id differing from ACCOUNT in case, one without its
        // "playfab:" prefix, an empty ticket, and a ticket of 8193 characters.
        for (String session : new String[]{"'accountId': 'playfab:a1:B2', 'ticket': 'T'",
                "'accountId': 'A1:B2', 'ticket': 'T'", "'accountId': '" + ACCOUNT + "', 'ticket': ''",
                "'accountId': '" + ACCOUNT + "', 'ticket': '" + "T".repeat(8193) + "'"}) {
            assertEquals("invalid_native_request", error("'operation': 'saveSession', " + session));
        }
        // None of the refused saves left a session behind.
        assertEquals("absent", ask("'operation': 'loadSession'").getString("sessionState"));
    }

    @Test
    public void journalIsCheckedAndKeptPerEnvironmentAndAccount() throws Exception {
        String slot = "'accountId': '" + ACCOUNT + "', 'environment': 'Sandbox'";
        // An uppercase token and the state "done" are refused, while "invoked" and "prepared" are
        // accepted elsewhere.
        for (String value : new String[]{TOKEN.toUpperCase() + "|invoked", TOKEN + "|done"}) {
            assertEquals("invalid_native_request",
                    error("'operation': 'savePurchaseJournal', 'journalValue': '" + value + "', " + slot));
        }
        // A journal slot for an environment other than the configured one is a malformed request
        // here. Checkout answers a mismatch instead.
        assertEquals("invalid_native_request", error("'operation': 'loadPurchaseJournal', " + slot.replace("Sandbox", "Production")));
        ask("'operation': 'savePurchaseJournal', 'journalValue': '" + TOKEN + "|prepared', " + slot);
        // The journal is kept per account, so another account finds nothing.
        assertFalse(ask("'operation': 'loadPurchaseJournal', " + slot.replace("B2C3", "B2C4")).has("journalValue"));
        ask(INITIALIZE.replace("Sandbox", "Production"));
        // After reconfiguring to Production, the Sandbox entry is not visible under Production.
        assertFalse(ask("'operation': 'loadPurchaseJournal', " + slot.replace("Sandbox", "Production")).has("journalValue"));
    }

    @Test
    public void checkoutIsRefusedForAnotherEnvironmentAndKeptPerEnvironment() throws Exception {
        ask("'operation': 'saveCheckout', 'environment': 'Sandbox', 'checkoutJson': '{}'");
        // Checkout, unlike the journal, answers store_environment_mismatch for the unconfigured
        // environment.
        assertEquals("store_environment_mismatch", error("'operation': 'loadCheckout', 'environment': 'Production'"));
        ask(INITIALIZE.replace("Sandbox", "Production"));
        assertEquals("absent", ask("'operation': 'loadCheckout', 'environment': 'Production'").getString("checkoutState"));
    }

    @Test
    public void aValueThatCannotBeDecryptedReadsAsAbsentAndIsGone() throws Exception {
        // The preferences file and key the bridge stores offline access under, as the test expects
        // them.
        SharedPreferences prefs = activity.getSharedPreferences("kids_academy_membership_v1", Context.MODE_PRIVATE);
        ask("'operation': 'saveOfflineAccess', 'offlineJson': '{}'");
        String stored = prefs.getString("offline", null);
        // Overwrites the stored value's last four characters so it no longer decrypts.
        prefs.edit().putString("offline", stored.substring(0, stored.length() - 4) + "AAAA").commit();
        assertEquals("absent", ask("'operation': 'loadOfflineAccess'").getString("offlineState"));
        // The unreadable value is removed, not just hidden.
        assertFalse(prefs.contains("offline"));
    }

    @Test
    public void integrityTokenChecksTheHashAndRetriesOnceThroughAFreshProvider() throws Exception {
        String request = "'operation': 'integrityToken', 'requestHash': '" + "ab".repeat(32) + "'";
        // The hash must be 64 lowercase characters, so the uppercase form is refused.
        assertEquals("invalid_native_request", error(request.replace("ab", "AB")));
        assertTrue(ask(request).has("integrityToken"));
        // One failing token request is absorbed by a single retry through a new provider.
        StandardIntegrityManager.failingRequests = 1;
        assertTrue(ask(request).has("integrityToken"));
        // Two failures exceed that one retry.
        StandardIntegrityManager.failingRequests = 2;
        assertEquals("app_proof_unavailable", error(request));
        // Without an activity no token can be had, so the same error is expected.
        UnityPlayer.currentActivity = null;
        assertEquals("app_proof_unavailable", error(request));
    }

    @Test
    public void legacyCountsOnlyPurchasedItemsOfEitherKind() throws Exception {
        // Reinitializes with a legacy id, which the legacy operation then searches for.
        ask(INITIALIZE + ", 'legacyProductIds': ['old_unlock']");
        // A pending purchase does not count.
        purchase(BillingClient.ProductType.INAPP, "old_unlock", Purchase.PurchaseState.PENDING, "t1", false);
        assertEquals("notOwned", ask("'operation': 'legacy'").getString("status"));
        // A purchased item of the subscription type counts too, so both product types are
        // searched.
        purchase(SUBS, "old_unlock", PURCHASED, "t2", true);
        assertEquals("owned", ask("'operation': 'legacy'").getString("status"));
    }
}
