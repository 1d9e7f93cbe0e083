/*
 * Connects a Unity game to Google Play Billing, Play Integrity and encrypted local storage through
 * JSON messages. request() takes a JSON string and posts work to the main looper. handle() then
 * dispatches on the "operation" field. Each reply goes back through UnitySendMessage, carrying the
 * request's requestId and an ok flag. An "initialize" call must succeed first; until it sets two
 * plans and an environment, every other operation fails with native_store_not_configured. Shared
 * static state covers the billing client, the configured plans, the environment, the queued
 * connection waiters and the single pending purchase, and persisted values are AES-GCM encrypted
 * in SharedPreferences.
 */
package com.melrovel.membership;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;
import com.unity3d.player.UnityPlayer;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A holder of static members only; the private constructor keeps it from being instantiated.
 */
public final class KAMembership {
    private static final String TAG = "KAMembership";
    /**
     * An initialize request must name this exact receiver. It is also the Unity object that send()
     * targets, together with CALLBACK as the method name.
     */
    private static final String RECEIVER = "KAMembershipNativeBridge";
    private static final String CALLBACK = "OnNativeMembershipMessage";
    /**
     * The single Play subscription product. Unity-side ids take the form PRODUCT + ":" + basePlan,
     * so "kids_academy_plus:monthly" selects the base plan "monthly".
     */
    private static final String PRODUCT = "kids_academy_plus";
    /**
     * The SharedPreferences file that holds every encrypted slot: session, offline, unlock,
     * checkout, journal and remembered plans.
     */
    private static final String PREFS = "kids_academy_membership_v1";
    /**
     * The Android Keystore alias of the AES key that key() creates on first use and reuses after
     * that.
     */
    private static final String KEY_ALIAS = "kids_academy_membership_v1";
    // Google Cloud project number used for Play Integrity.
    private static final long CLOUD_PROJECT_NUMBER = 0L;
    /**
     * A billing connection attempt that has not finished within 15 seconds fails all its waiters
     * with store_unavailable.
     */
    private static final long CONNECT_TIMEOUT_MS = 15000;
    /**
     * Account ids need the literal prefix followed by two colon-separated groups of uppercase hex,
     * of 1–16 and 1–64 characters; lowercase hex is rejected.
     */
    private static final Pattern ACCOUNT = Pattern.compile("^playfab:[A-F0-9]{1,16}:[A-F0-9]{1,64}$");
    /**
     * Accepts exactly 36 characters drawn from hex digits and hyphens, which the text form of a
     * UUID fits.
     */
    private static final Pattern ACCOUNT_TOKEN = Pattern.compile("^[0-9a-fA-F-]{36}$");
    /**
     * A journal value is a 36-character lowercase id, a pipe, and one of three states, such as
     * "<id>|invoked".
     */
    private static final Pattern JOURNAL = Pattern.compile("^[0-9a-f-]{36}[|](prepared|invoked|cancelled)$");
    /**
     * Exactly 64 lowercase hex characters, the length of a hex SHA-256 digest.
     */
    private static final Pattern REQUEST_HASH = Pattern.compile("^[0-9a-f]{64}$");
    /**
     * All request handling and all Billing and Integrity callbacks are re-posted here, so most
     * shared state changes on the main looper.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Waiters for the current connection attempt. finishConnect drains this list and
     * whenConnectFails together, and runs only one of the two.
     */
    private static final List<Done> whenConnected = new ArrayList<>();
    private static final List<Failed> whenConnectFails = new ArrayList<>();
    /**
     * Base-plan ids from initialize. The initialize check requires exactly two, and once set they
     * can only be replaced by the same pair.
     */
    private static final Set<String> plans = new HashSet<>();
    /**
     * Product ids whose ownership the "legacy" operation looks for; each initialize call replaces
     * them.
     */
    private static final Set<String> legacyProducts = new HashSet<>();

    /**
     * Built lazily by the first connect() that has an activity, then reused for every later query
     * and purchase.
     */
    private static BillingClient billing;
    /**
     * Cached after preparation and cleared whenever a token request fails, so the next request
     * prepares a new one.
     */
    private static StandardIntegrityManager.StandardIntegrityTokenProvider integrityProvider;
    /**
     * Either "Sandbox" or "Production" once initialized; while it is null, handle() refuses every
     * operation except initialize.
     */
    private static String environment;
    /**
     * Set while a connection attempt is in flight, so only the first caller starts a connection
     * and later callers just queue.
     */
    private static boolean connecting;
    /**
     * A generation counter. Timeouts and setup callbacks from an older attempt see a different
     * value and do nothing.
     */
    private static int connectAttempt;
    /**
     * The one purchase awaiting a result. These three fields are set just before
     * launchBillingFlow, and a non-null request id makes purchase() refuse with
     * purchase_in_progress.
     */
    private static String purchaseRequestId;
    private static String purchaseAccountToken;
    private static String purchasePlan;
    // Purchases without a pending request are reported as unsolicited orders.
    private static final PurchasesUpdatedListener updates = (result, purchases) -> {
        // The pending fields are snapshot and cleared first, so whatever happens below, the next
        // purchase is no longer blocked.
        String requestId = purchaseRequestId;
        String token = purchaseAccountToken;
        String plan = purchasePlan;
        purchaseRequestId = null;
        purchaseAccountToken = null;
        purchasePlan = null;
        if (requestId == null) {
            // Each purchased membership is sent with no requestId, and order() falls back to the
            // remembered or default plan because none is pending.
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    if (isMembership(purchase) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        try {
                            JSONObject event = new JSONObject();
                            event.put("ok", true);
                            event.put("order", order(purchase, null));
                            send(event);
                        } catch (JSONException ignored) {
                        }
                    }
                }
            }
            return;
        }
        try {
            JSONObject response = ok(requestId);
            if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                response.put("order", new JSONObject().put("status", "cancelled"));
                emit(response);
            } else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                // The store reports a subscription already held, and the game is told to recover
                // it rather than buy it again.
                fail(requestId, "purchase_recovery_required");
            } else if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
                fail(requestId, "store_unavailable");
            } else {
                boolean handled = false;
                for (Purchase purchase : purchases) {
                    if (isMembership(purchase)
                            && purchase.getAccountIdentifiers() != null
                            && token.equalsIgnoreCase(purchase.getAccountIdentifiers().getObfuscatedAccountId())) {
                        // A pending purchase gets no remembered plan and no order details; only
                        // the status "pending" is reported.
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                            handled = true;
                            response.put("order", new JSONObject().put("status", "pending"));
                            emit(response);
                            break;
                        }
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            handled = true;
                            // The chosen plan is stored under the purchase token's hash, so later
                            // restores and unsolicited updates report the same plan for this
                            // purchase.
                            rememberPlan(purchase.getPurchaseToken(), plan);
                            response.put("order", order(purchase, plan));
                            emit(response);
                            break;
                        }
                    }
                }
                // For example, an OK result whose purchases all belong to another account ends up
                // here.
                if (!handled) {
                    fail(requestId, "store_unavailable");
                }
            }
        } catch (Exception ignored) {
            fail(requestId, "store_unavailable");
        }
    };

    private KAMembership() {
    }

    /**
     * Returns false when Unity has no current activity. Catching Throwable also covers the Unity
     * classes being missing at runtime, so the call reports false instead of crashing.
     */
    public static boolean isSupported() {
        try {
            return UnityPlayer.currentActivity != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void request(String message) {
        // All work runs on the main looper. requestId stays "" until parsed, so early failures are
        // reported with an empty requestId.
        main.post(() -> {
            String requestId = "";
            try {
                // Messages longer than 65536 characters are rejected before any JSON parsing.
                if (message == null || message.length() > 65536) {
                    throw new NativeError("invalid_native_request");
                }
                JSONObject request = new JSONObject(message);
                requestId = request.optString("requestId", "");
                if (requestId.isEmpty()) throw new NativeError("invalid_native_request");
                handle(request, requestId);
            } catch (NativeError error) {
                fail(requestId, error.code);
            } catch (JSONException error) {
                fail(requestId, "invalid_native_request");
            } catch (Throwable error) {
                Log.w(TAG, "request failed: " + error.getClass().getSimpleName());
                fail(requestId, "store_unavailable");
            }
        });
    }

    /**
     * Each case replies exactly once through emit or fail, either directly or from an asynchronous
     * callback. A NativeError thrown here is turned into the failure reply by request().
     */
    private static void handle(JSONObject request, String requestId) throws Exception {
        String operation = request.optString("operation", "");
        JSONObject response = ok(requestId);
        // The configuration gate: anything but initialize needs two plans and an environment
        // already set by a successful initialize.
        if (!operation.equals("initialize") && (plans.size() != 2 || environment == null)) {
            throw new NativeError("native_store_not_configured");
        }
        switch (operation) {
            case "initialize": {
                JSONArray products = request.optJSONArray("productIds");
                String nextEnvironment = request.optString("environment", "");
                // Initialize needs the matching receiver, exactly two product ids, and an
                // environment of exactly "Sandbox" or "Production".
                if (!RECEIVER.equals(request.optString("receiver"))
                        || products == null
                        || products.length() != 2
                        || !("Sandbox".equals(nextEnvironment) || "Production".equals(nextEnvironment))) {
                    throw new NativeError("invalid_native_request");
                }
                Set<String> ids = new HashSet<>();
                // Each id loses its "PRODUCT:" prefix, so "kids_academy_plus:annual" becomes the
                // plan "annual", and any other prefix is rejected.
                for (int i = 0; i < 2; i++) {
                    String productId = products.getString(i);
                    if (!productId.startsWith(PRODUCT + ":")) throw new NativeError("wrong_membership_product");
                    ids.add(productId.substring(PRODUCT.length() + 1));
                }
                // Duplicates shrink the set below two and are rejected. Re-initializing with the
                // same pair is allowed, but a different pair fails.
                if (ids.size() != 2 || (!plans.isEmpty() && !plans.equals(ids))) {
                    throw new NativeError("wrong_membership_product");
                }
                plans.clear();
                plans.addAll(ids);
                legacyProducts.clear();
                JSONArray legacy = request.optJSONArray("legacyProductIds");
                if (legacy != null) {
                    for (int i = 0; i < legacy.length(); i++) legacyProducts.add(legacy.getString(i));
                }
                environment = nextEnvironment;
                // Starts connecting in the background with no-op callbacks; the reply below does
                // not wait for billing to become ready.
                connect(() -> {
                }, ignored -> {
                });
                emit(response);
                break;
            }
            case "environment":
                // Identical to existingMembership, except the configured environment is added to
                // the reply.
                response.put("environment", environment);
                existingMembership(r -> {
                    // hasMembership is true only when at least one membership subscription is in
                    // the PURCHASED state; pending ones do not count.
                    put(response, "hasMembership", current(r) != null);
                    emit(response);
                }, s -> fail(requestId, s));
                break;
            case "routingEnvironment":
                response.put("environment", environment);
                emit(response);
                break;
            case "legacy":
                legacy(response, requestId);
                break;
            case "legacyProducts":
                // Replies with an empty product list; no store query is made.
                response.put("products", new JSONArray());
                emit(response);
                break;
            case "existingMembership":
                existingMembership(r -> {
                    put(response, "hasMembership", current(r) != null);
                    emit(response);
                }, s -> fail(requestId, s));
                break;
            case "loadOfflineAccess":
                // The "offline" slot uses the same offlineState and offlineJson fields as the
                // "unlock" slot.
                loadInto(response, "offline");
                break;
            case "saveOfflineAccess":
                saveFrom(request, response, "offline");
                break;
            case "clearOfflineAccess":
                write("offline", null);
                emit(response);
                break;
            case "loadSession": {
                String session = read("session");
                // read() returns null both for a missing slot and for one that failed to decrypt,
                // so both are reported as "absent".
                if (session == null) {
                    response.put("sessionState", "absent");
                } else {
                    response.put("sessionState", "present");
                    response.put("session", new JSONObject(session));
                }
                emit(response);
                break;
            }
            case "saveSession": {
                String accountId = request.optString("accountId", "");
                String ticket = request.optString("ticket", "");
                // The account id must match ACCOUNT, and the ticket must be 1 to 8192 characters.
                if (!ACCOUNT.matcher(accountId).matches() || ticket.isEmpty() || ticket.length() > 8192) {
                    throw new NativeError("invalid_native_request");
                }
                JSONObject session = new JSONObject();
                session.put("accountId", accountId);
                session.put("ticket", ticket);
                write("session", session.toString());
                emit(response);
                break;
            }
            case "clearSession":
                // Clearing the session also drops offline access, so stored offline data cannot
                // outlive the session it belonged to.
                write("offline", null);
                write("session", null);
                emit(response);
                break;
            case "loadUnlockMemory":
                loadInto(response, "unlock");
                break;
            case "saveUnlockMemory":
                saveFrom(request, response, "unlock");
                break;
            case "clearUnlockMemory":
                write("unlock", null);
                emit(response);
                break;
            case "products":
                products(response, requestId);
                break;
            case "explicitPurchaseContext":
                // Replies "verified" once billing is connected; no purchase query is made.
                connect(() -> {
                    put(response, "storeContext", "verified");
                    emit(response);
                }, s -> fail(requestId, s));
                break;
            case "purchase":
                purchase(request, requestId);
                break;
            case "purchaseLegacy":
                // This operation always fails as invalid.
                throw new NativeError("invalid_native_request");
            case "manageSubscriptions": {
                Activity activity = UnityPlayer.currentActivity;
                if (activity == null) throw new NativeError("store_unavailable");
                // Opens the Play subscription management page for this product and the running
                // package. The reply is sent right after the activity starts.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/account/subscriptions?sku="
                                + PRODUCT + "&package=" + activity.getPackageName())));
                emit(response);
                break;
            }
            case "loadPurchaseJournal", "savePurchaseJournal": {
                String accountId = request.optString("accountId", "");
                // Both journal operations require a valid account id and the currently configured
                // environment.
                if (!ACCOUNT.matcher(accountId).matches() || !environment.equals(request.optString("environment"))) {
                    throw new NativeError("invalid_native_request");
                }
                // The slot name uses the account id's hash instead of the id itself, for example
                // "journal-Sandbox-" followed by 64 hex characters.
                String slot = "journal-" + environment + "-" + sha256(accountId);
                if (operation.equals("loadPurchaseJournal")) {
                    String value = read(slot);
                    if (value != null) response.put("journalValue", value);
                } else {
                    String value = request.optString("journalValue", "");
                    // An empty value clears the journal, any other value must match JOURNAL, and
                    // everything else is rejected.
                    if (value.isEmpty()) {
                        write(slot, null);
                    } else if (JOURNAL.matcher(value).matches()) {
                        write(slot, value);
                    } else {
                        throw new NativeError("invalid_native_request");
                    }
                }
                emit(response);
                break;
            }
            case "integrityToken": {
                String requestHash = request.optString("requestHash", "");
                if (!REQUEST_HASH.matcher(requestHash).matches()) {
                    throw new NativeError("invalid_native_request");
                }
                // Passing true allows one retry with a newly prepared provider if the cached
                // provider's request fails.
                integrityToken(requestHash, true, token -> {
                    put(response, "integrityToken", token);
                    emit(response);
                }, s -> fail(requestId, s));
                break;
            }
            case "unfinished":
                existingMembership(r -> {
                    // Lists only purchased memberships that are not yet acknowledged.
                    put(response, "orders", orders(r, true));
                    emit(response);
                }, s -> fail(requestId, s));
                break;
            case "recoverable":
            case "purchaseHistory":
            case "restore":
                // These three operations share one reply: every purchased membership, acknowledged
                // or not, with storeContext "verified".
                existingMembership(r -> {
                    put(response, "storeContext", "verified");
                    put(response, "orders", orders(r, false));
                    emit(response);
                }, s -> fail(requestId, s));
                break;
            case "finish": {
                String transactionId = request.optString("transactionId", "");
                // Only echoes the transaction id back; nothing is sent to the store here.
                if (transactionId.isEmpty()) throw new NativeError("native_transaction_unavailable");
                response.put("finished", true);
                response.put("transactionId", transactionId);
                emit(response);
                break;
            }
            case "loadDiscovery", "saveDiscovery", "retireDiscovery", "clearDiscovery":
                // The discovery operations reply ok and have no other effect.
                emit(response);
                break;
            case "loadCheckout": {
                // Checkout data is kept per environment, and the request must name the configured
                // one.
                scope(request);
                String value = read("checkout-" + environment);
                response.put("checkoutState", value == null ? "absent" : "present");
                if (value != null) response.put("checkoutJson", value);
                emit(response);
                break;
            }
            case "saveCheckout": {
                scope(request);
                String value = request.optString("checkoutJson", "");
                // A checkout payload must be 1 to 4096 characters.
                if (value.isEmpty() || value.length() > 4096) {
                    throw new NativeError("invalid_native_request");
                }
                write("checkout-" + environment, value);
                emit(response);
                break;
            }
            case "clearCheckout": {
                scope(request);
                write("checkout-" + environment, null);
                emit(response);
                break;
            }
            default:
                throw new NativeError("invalid_native_request");
        }
    }

    /**
     * A missing provider is prepared first, and the method then calls itself with refreshProvider
     * false to request the token. If a cached provider fails and refreshProvider is true, it is
     * dropped and the method calls itself again, which prepares a fresh provider and tries once
     * more. So at most one retry happens, and a second failure reports app_proof_unavailable.
     */
    private static void integrityToken(
            String requestHash,
            boolean refreshProvider,
            Token success,
            Failed failure) {
        if (integrityProvider == null) {
            Activity activity = UnityPlayer.currentActivity;
            if (activity == null) {
                failure.run("app_proof_unavailable");
                return;
            }
            IntegrityManagerFactory.createStandard(activity.getApplicationContext())
                    .prepareIntegrityToken(
                            StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                                    .setCloudProjectNumber(CLOUD_PROJECT_NUMBER)
                                    .build())
                    .addOnSuccessListener(provider -> main.post(() -> {
                        // Cached so later token requests skip preparation.
                        integrityProvider = provider;
                        integrityToken(requestHash, false, success, failure);
                    }))
                    .addOnFailureListener(error -> main.post(() -> {
                        Log.w(TAG, "integrity prepare failed: " + error.getClass().getSimpleName());
                        failure.run("app_proof_unavailable");
                    }));
            return;
        }
        integrityProvider.request(
                StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
                        .setRequestHash(requestHash)
                        .build())
                .addOnSuccessListener(response -> main.post(() -> success.run(response.token())))
                .addOnFailureListener(error -> main.post(() -> {
                    // A failed provider is never reused; the next call, or the retry just below,
                    // prepares a new one.
                    integrityProvider = null;
                    if (refreshProvider) {
                        integrityToken(requestHash, false, success, failure);
                        return;
                    }
                    Log.w(TAG, "integrity request failed: " + error.getClass().getSimpleName());
                    failure.run("app_proof_unavailable");
                }));
    }

    /**
     * Runs done immediately when billing is ready. Otherwise it queues both callbacks, and only
     * one of them runs later through finishConnect. Only a caller that finds no attempt in flight
     * starts a connection.
     */
    private static void connect(Done done, Failed failed) {
        if (billing != null && billing.isReady()) {
            done.run();
            return;
        }
        whenConnected.add(done);
        whenConnectFails.add(failed);
        if (connecting) return;
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            // Without an activity nothing can be built, so the queued waiters fail at once.
            finishConnect(false, "store_unavailable");
            return;
        }
        if (billing == null) {
            billing = BillingClient.newBuilder(activity.getApplicationContext())
                    .setListener(updates)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                            .enableOneTimeProducts()
                            .build())
                    .enableAutoServiceReconnection()
                    .build();
        }
        connecting = true;
        // Each attempt gets a new number. The timeout and listener below act only if it is still
        // current and still connecting.
        final int attempt = ++connectAttempt;
        main.postDelayed(() -> {
            if (connecting && attempt == connectAttempt) {
                finishConnect(false, "store_unavailable");
            }
        }, CONNECT_TIMEOUT_MS);
        billing.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // Results are re-posted to the main looper before any shared state is touched.
                main.post(() -> {
                    if (attempt != connectAttempt || !connecting) return;
                    finishConnect(result.getResponseCode() == BillingClient.BillingResponseCode.OK,
                            "store_unavailable");
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect only fails waiters of the attempt that is still connecting; once
                // setup has finished, connecting is false and this does nothing.
                main.post(() -> {
                    if (attempt == connectAttempt && connecting) {
                        finishConnect(false, "store_unavailable");
                    }
                });
            }
        });
    }

    /**
     * Copies and clears both lists before running callbacks. A callback that calls connect() again
     * then queues into fresh lists and is neither lost nor run twice.
     */
    private static void finishConnect(boolean ok, String error) {
        connecting = false;
        List<Done> done = new ArrayList<>(whenConnected);
        List<Failed> failed = new ArrayList<>(whenConnectFails);
        whenConnected.clear();
        whenConnectFails.clear();
        if (ok) {
            for (Done item : done) item.run();
        } else {
            for (Failed item : failed) item.run(error);
        }
    }

    /**
     * Passes every SUBS purchase of PRODUCT, in any state, to found; callers filter by state with
     * current() or orders().
     */
    private static void existingMembership(Found found, Failed failed) {
        connect(() -> billing.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                (result, purchases) -> main.post(() -> {
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK
                            || purchases == null) {
                        failed.run("store_unavailable");
                        return;
                    }
                    List<Purchase> memberships = new ArrayList<>();
                    for (Purchase purchase : purchases) {
                        if (isMembership(purchase)) memberships.add(purchase);
                    }
                    found.run(memberships);
                })), failed);
    }

    private static boolean isMembership(Purchase purchase) {
        // True when the purchase's product list includes PRODUCT; other products in the same
        // purchase do not matter.
        return purchase.getProducts().contains(PRODUCT);
    }

    /**
     * Returns the first PURCHASED entry, or null when all entries are pending or the list is
     * empty.
     */
    private static Purchase current(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) return purchase;
        }
        return null;
    }

    /**
     * With unfinished true, acknowledged purchases are skipped as well. Entries that fail JSON
     * building are left out instead of failing the whole list.
     */
    private static JSONArray orders(List<Purchase> purchases, boolean unfinished) {
        JSONArray orders = new JSONArray();
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED
                    || (unfinished && purchase.isAcknowledged())) {
                continue;
            }
            try {
                orders.put(order(purchase, null));
            } catch (JSONException ignored) {
            }
        }
        return orders;
    }

    /**
     * Resolves the plan in order: the given plan, then the one remembered under the token's hash,
     * then "monthly" if configured, then the first plan the HashSet iterates. For example, if
     * nothing is remembered and the plans are {"monthly","annual"}, the result is
     * "kids_academy_plus:monthly". A remembered plan that is no longer configured also falls
     * through.
     */
    private static JSONObject order(Purchase purchase, String plan) throws JSONException {
        String selectedPlan = plan;
        if (selectedPlan == null) {
            try {
                selectedPlan = read("plan-" + sha256(purchase.getPurchaseToken()));
            } catch (Exception ignored) {
            }
        }
        if (selectedPlan == null || !plans.contains(selectedPlan)) {
            selectedPlan = plans.contains("monthly") ? "monthly" : plans.iterator().next();
        }
        JSONObject order = new JSONObject();
        order.put("status", "purchased");
        order.put("productId", PRODUCT + ":" + selectedPlan);
        // The purchase token serves as both transactionId and signedTransaction.
        order.put("transactionId", purchase.getPurchaseToken());
        order.put("signedTransaction", purchase.getPurchaseToken());
        String token = purchase.getAccountIdentifiers() == null
                ? null : purchase.getAccountIdentifiers().getObfuscatedAccountId();
        if (token != null) order.put("appAccountToken", token);
        order.put("environment", environment);
        order.put("expiresAtMs", 0);
        order.put("revoked", false);
        order.put("isCurrentEntitlement", true);
        return order;
    }

    /**
     * Storage errors are swallowed so that a completed purchase is still reported.
     */
    private static void rememberPlan(String token, String plan) {
        if (plan == null) return;
        try {
            write("plan-" + sha256(token), plan);
        } catch (Exception ignored) {
        }
    }

    /**
     * Queries the single product, then builds one entry per configured plan; plans without a base
     * offer are left out.
     */
    private static void products(JSONObject response, String requestId) {
        connect(() -> billing.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder()
                        .setProductList(Collections.singletonList(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(PRODUCT)
                                        .setProductType(BillingClient.ProductType.SUBS)
                                        .build()))
                        .build(),
                (result, details) -> main.post(() -> {
                    try {
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK
                                || details == null) {
                            fail(requestId, "store_product_unavailable");
                            return;
                        }
                        JSONArray products = new JSONArray();
                        for (ProductDetails product : details.getProductDetailsList()) {
                            for (String plan : plans) {
                                JSONObject offer = offer(product, plan);
                                if (offer != null) products.put(offer);
                            }
                        }
                        response.put("products", products);
                        emit(response);
                    } catch (Exception ignored) {
                        fail(requestId, "store_product_unavailable");
                    }
                })), s -> fail(requestId, s));
    }

    /**
     * The base offer is the plan's offer with no offer id. The intro offer is the first plan offer
     * that has a zero-price phase. displayPrice comes from the base offer's last pricing phase,
     * and null is returned when the plan has no base offer.
     */
    private static JSONObject offer(ProductDetails details, String plan) throws JSONException {
        List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
        if (offers == null) return null;
        ProductDetails.SubscriptionOfferDetails base = null;
        ProductDetails.SubscriptionOfferDetails intro = null;
        for (ProductDetails.SubscriptionOfferDetails offer : offers) {
            if (!plan.equals(offer.getBasePlanId())) continue;
            if (offer.getOfferId() == null) {
                base = offer;
            } else if (intro == null && freePhase(offer) != null) {
                intro = offer;
            }
        }
        if (base == null) return null;
        List<ProductDetails.PricingPhase> phases = base.getPricingPhases().getPricingPhaseList();
        ProductDetails.PricingPhase recurring = phases.get(phases.size() - 1);
        JSONObject product = new JSONObject();
        product.put("productId", PRODUCT + ":" + plan);
        product.put("displayPrice", recurring.getFormattedPrice());
        product.put("displayName", details.getName());
        if (intro == null) {
            product.put("introEligibility", "ineligible");
            return product;
        }
        ProductDetails.PricingPhase free = freePhase(intro);
        // For example, a free phase of "P7D" gives introPeriodValue 7 and introPeriodUnit "day". A
        // period the parser can't read makes the product ineligible.
        int[] period = period(free.getBillingPeriod());
        if (period == null) {
            product.put("introEligibility", "ineligible");
            return product;
        }
        product.put("introEligibility", "eligible");
        product.put("introPaymentMode", "free_trial");
        product.put("introPeriodValue", period[0]);
        product.put("introPeriodUnit", period[1] == 0 ? "day"
                : period[1] == 1 ? "week" : period[1] == 2 ? "month" : "year");
        // A billing cycle count below 1 is reported as 1.
        product.put("introPeriodCount", Math.max(1, free.getBillingCycleCount()));
        return product;
    }

    /**
     * Returns the first phase priced at 0 micros, meaning a free phase; returns null if there is
     * none.
     */
    private static ProductDetails.PricingPhase freePhase(
            ProductDetails.SubscriptionOfferDetails offer) {
        for (ProductDetails.PricingPhase phase : offer.getPricingPhases().getPricingPhaseList()) {
            if (phase.getPriceAmountMicros() == 0L) return phase;
        }
        return null;
    }

    // Parses an ISO 8601 period such as "P7D" into {count, unit} where unit is 0=day, 1=week, 2=month, 3=year.
    private static int[] period(String value) {
        // Only a single count of 1–3 digits with one unit is accepted, so a combined period like
        // "P1M2D" returns null.
        if (value == null || !value.matches("^P[0-9]{1,3}[DWMY]$")) return null;
        return new int[]{
                Integer.parseInt(value.substring(1, value.length() - 1)),
                value.charAt(value.length() - 1) == 'D' ? 0
                        : value.charAt(value.length() - 1) == 'W' ? 1
                        : value.charAt(value.length() - 1) == 'M' ? 2 : 3
        };
    }

    /**
     * Validates the request, checks for an existing purchased membership, then looks up the offer
     * and launches the Play purchase flow. The outcome arrives later in the updates listener,
     * keyed by the pending fields. Only one purchase can be pending at a time.
     */
    private static void purchase(JSONObject request, String requestId) throws Exception {
        String product = request.optString("productId", "");
        String token = request.optString("appAccountToken", "");
        if (!product.startsWith(PRODUCT + ":")
                || !plans.contains(product.substring(PRODUCT.length() + 1))
                || !ACCOUNT_TOKEN.matcher(token).matches()) {
            throw new NativeError("invalid_native_request");
        }
        if (!environment.equals(request.optString("environment"))) {
            throw new NativeError("store_environment_mismatch");
        }
        // Another flow is still waiting for its result, so this request is refused and the pending
        // fields stay unchanged.
        if (purchaseRequestId != null) throw new NativeError("purchase_in_progress");
        final String plan = product.substring(PRODUCT.length() + 1);
        existingMembership(existing -> {
            // A membership that is already purchased blocks a new purchase and asks the game to
            // recover it.
            if (current(existing) != null) {
                fail(requestId, "purchase_recovery_required");
                return;
            }
            billing.queryProductDetailsAsync(
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(Collections.singletonList(
                                    QueryProductDetailsParams.Product.newBuilder()
                                            .setProductId(PRODUCT)
                                            .setProductType(BillingClient.ProductType.SUBS)
                                            .build()))
                            .build(),
                    (lookupResult, details) -> main.post(() -> {
                        try {
                            if (lookupResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                                    || details == null || details.getProductDetailsList().isEmpty()) {
                                fail(requestId, "store_product_unavailable");
                                return;
                            }
                            // Only the first returned product is used, because the query names
                            // just PRODUCT.
                            ProductDetails productDetails = details.getProductDetailsList().get(0);
                            String offerToken = null;
                            String introToken = null;
                            List<ProductDetails.SubscriptionOfferDetails> offers =
                                    productDetails.getSubscriptionOfferDetails();
                            if (offers != null) {
                                for (ProductDetails.SubscriptionOfferDetails offer : offers) {
                                    if (!plan.equals(offer.getBasePlanId())) continue;
                                    if (offer.getOfferId() == null) {
                                        offerToken = offer.getOfferToken();
                                    } else if (introToken == null && freePhase(offer) != null) {
                                        introToken = offer.getOfferToken();
                                    }
                                }
                            }
                            // A free-trial offer takes precedence over the base plan.
                            if (introToken != null) offerToken = introToken;
                            if (offerToken == null) {
                                fail(requestId, "store_product_unavailable");
                                return;
                            }
                            Activity activity = UnityPlayer.currentActivity;
                            if (activity == null) {
                                fail(requestId, "store_unavailable");
                                return;
                            }
                            BillingFlowParams params = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(Collections.singletonList(
                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                    .setProductDetails(productDetails)
                                                    .setOfferToken(offerToken)
                                                    .build()))
                                    .setObfuscatedAccountId(token.toLowerCase())
                                    .build();
                            // The pending fields must be set before launching, so that the
                            // listener can match the result to this request.
                            purchaseRequestId = requestId;
                            purchaseAccountToken = token;
                            purchasePlan = plan;
                            BillingResult launch = billing.launchBillingFlow(activity, params);
                            // A failed launch clears the pending fields so another purchase can
                            // start. It maps the code the same way the listener does: already
                            // owned means recovery, cancellation is an ok "cancelled" order, and
                            // anything else is store_unavailable.
                            if (launch.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                purchaseRequestId = null;
                                purchaseAccountToken = null;
                                purchasePlan = null;
                                if (launch.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                                    fail(requestId, "purchase_recovery_required");
                                } else if (launch.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                                    JSONObject response = ok(requestId);
                                    response.put("order", new JSONObject().put("status", "cancelled"));
                                    emit(response);
                                } else {
                                    fail(requestId, "store_unavailable");
                                }
                            }
                        } catch (Exception ignored) {
                            // Clearing the request id unblocks later purchase attempts after an
                            // unexpected error.
                            purchaseRequestId = null;
                            fail(requestId, "store_unavailable");
                        }
                    }));
        }, s -> fail(requestId, s));
    }

    /**
     * Reports "notOwned" without contacting the store when no legacy ids are configured. Otherwise
     * it queries SUBS and then INAPP purchases one after the other, and checks both results
     * together on the main looper.
     */
    private static void legacy(JSONObject response, String requestId) {
        if (legacyProducts.isEmpty()) {
            put(response, "status", "notOwned");
            emit(response);
            return;
        }
        connect(() -> billing.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                (subscriptionResult, subscriptions) ->
                        billing.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build(),
                        (inAppResult, inApps) -> main.post(() -> {
                            if (subscriptionResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                                    || inAppResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                fail(requestId, "store_unavailable");
                                return;
                            }
                            List<Purchase> purchases = new ArrayList<>();
                            // A null purchase list counts as empty once both response codes are
                            // OK.
                            if (subscriptions != null) purchases.addAll(subscriptions);
                            if (inApps != null) purchases.addAll(inApps);
                            boolean owned = false;
                            for (Purchase purchase : purchases) {
                                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
                                for (String product : purchase.getProducts()) {
                                    // Any PURCHASED entry containing a legacy product id marks the
                                    // status as owned.
                                    if (legacyProducts.contains(product)) owned = true;
                                }
                            }
                            put(response, "status", owned ? "owned" : "notOwned");
                            emit(response);
                        }))), s -> fail(requestId, s));
    }

    private static void scope(JSONObject request) throws NativeError {
        // Shared by the checkout operations: the request's environment must equal the configured
        // one.
        if (!environment.equals(request.optString("environment"))) {
            throw new NativeError("store_environment_mismatch");
        }
    }

    /**
     * Both the "offline" and "unlock" slots reply with the offlineState and offlineJson fields.
     */
    private static void loadInto(JSONObject response, String slot) throws Exception {
        String value = read(slot);
        response.put("offlineState", value == null ? "absent" : "present");
        if (value != null) response.put("offlineJson", value);
        emit(response);
    }

    private static void saveFrom(JSONObject request, JSONObject response, String slot)
            throws Exception {
        // The payload is always read from offlineJson and must be 1 to 8192 characters.
        String value = request.optString("offlineJson", "");
        if (value.isEmpty() || value.length() > 8192) {
            throw new NativeError("invalid_native_request");
        }
        write(slot, value);
        emit(response);
    }

    private static SharedPreferences prefs() {
        // Needs a current Unity activity; if there is none the call throws, and handle() reports
        // store_unavailable.
        return UnityPlayer.currentActivity.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns the keystore key under KEY_ALIAS, or generates a 256-bit AES key limited to GCM with
     * no padding the first time.
     */
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(KEY_ALIAS)) {
            return ((KeyStore.SecretKeyEntry) store.getEntry(KEY_ALIAS, null)).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    // Values are stored as "base64(iv):base64(ciphertext)"; a null value removes the slot.
    private static void write(String slot, String value) throws Exception {
        SharedPreferences.Editor editor = prefs().edit();
        if (value == null) {
            editor.remove(slot);
        } else {
            // The cipher picks a fresh IV for each write, and that IV is stored with the
            // ciphertext so read() can decrypt.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            editor.putString(slot, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                    + ":" + Base64.encodeToString(encrypted, Base64.NO_WRAP));
        }
        // commit() writes synchronously, so a false result becomes store_unavailable before the
        // operation replies ok.
        if (!editor.commit()) throw new NativeError("store_unavailable");
    }

    // Unreadable entries are dropped and reported as absent.
    private static String read(String slot) throws Exception {
        String value = prefs().getString(slot, null);
        if (value == null) return null;
        try {
            // Splits at the first colon only, into the IV and the ciphertext. GCM with a 128-bit
            // tag rejects changed data as well as data under a different key.
            String[] parts = value.split(":", 2);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(),
                    new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(
                    cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            // The bad entry is removed so that later reads return absent without trying again.
            prefs().edit().remove(slot).commit();
            return null;
        }
    }

    /**
     * Returns the digest as 64 lowercase hex characters, two per byte, for use in slot names.
     */
    private static String sha256(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder text = new StringBuilder();
        for (byte item : digest) text.append(String.format("%02x", item));
        return text.toString();
    }

    /**
     * The success reply base: the request id plus ok true; each operation adds its own fields.
     */
    private static JSONObject ok(String requestId) throws JSONException {
        JSONObject response = new JSONObject();
        response.put("requestId", requestId);
        response.put("ok", true);
        return response;
    }

    /**
     * Swallows JSONException so it can be used inside callbacks that cannot throw checked
     * exceptions.
     */
    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    private static void emit(JSONObject response) {
        send(response);
    }

    /**
     * The failure reply: the request id, ok false and an error code such as "store_unavailable".
     */
    private static void fail(String requestId, String code) {
        try {
            JSONObject response = new JSONObject();
            response.put("requestId", requestId);
            response.put("ok", false);
            response.put("error", code);
            send(response);
        } catch (JSONException ignored) {
        }
    }

    private static void send(JSONObject response) {
        // Delivers the JSON text to CALLBACK on the RECEIVER object in Unity.
        UnityPlayer.UnitySendMessage(RECEIVER, CALLBACK, response.toString());
    }

    /**
     * A callback run when billing connects; it is also used for the warm-up connect in initialize.
     */
    private interface Done {
        void run();
    }

    /**
     * A callback that receives an error code such as "store_unavailable".
     */
    private interface Failed {
        void run(String error);
    }

    /**
     * Receives the membership purchases found by existingMembership.
     */
    private interface Found {
        void run(List<Purchase> existing);
    }

    /**
     * Receives the integrity token string.
     */
    private interface Token {
        void run(String token);
    }

    /**
     * Carries a reply error code; request() catches it and sends that code through fail().
     */
    private static final class NativeError extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;

        NativeError(String code) {
            super(code);
            this.code = code;
        }
    }
}
