// Stand-in for Google Play Billing's client: Play's billing service is on no machine here, so this
// is a small store on the device. Its catalogue is held as data and the user's purchases start
// empty (unpaid). Answers come later on the main thread, as Play's do. A purchase flow is
// cancelled by the user unless a test's own call says otherwise.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BillingClient {
    /** The store's catalogue: one subscription, two base plans, a free-trial offer on one. */
    public static String catalogue = "[{'productId': 'kids_academy_plus', 'type': 'subs', 'name': 'Membership',"
            + " 'offers': ["
            + "{'basePlanId': 'monthly', 'phases': [{'period': 'P1M', 'micros': 4990000, 'price': '$4.99'}]},"
            + "{'basePlanId': 'monthly', 'offerId': 'trial', 'phases': ["
            + "{'period': 'P7D', 'micros': 0, 'price': 'Free', 'cycles': 1},"
            + "{'period': 'P1M', 'micros': 4990000, 'price': '$4.99'}]},"
            + "{'basePlanId': 'yearly', 'phases': [{'period': 'P1Y', 'micros': 39990000, 'price': '$39.99'}]}]}]";
    /** The user's purchases; only a test's own call or an approved flow adds one. */
    public static final List<Purchase> purchases = new ArrayList<>();
    /** The user's answer to a purchase flow: false cancels, true approves, null leaves it open. */
    public static Boolean approves = false;
    /** The offer the last purchase flow showed the user. */
    public static String shownOffer;
    /** The store's answer to a connection; null never answers. */
    public static Integer setupCode = BillingResponseCode.OK;
    /** Whether the store connection is up; a test may drop it. */
    public static boolean ready;
    private static PurchasesUpdatedListener listener;

    private BillingClient() {
    }

    /** The builder is the client itself. */
    public static BillingClient newBuilder(Context context) {
        return new BillingClient();
    }

    public BillingClient setListener(PurchasesUpdatedListener updates) {
        listener = updates;
        return this;
    }

    public BillingClient enablePendingPurchases(PendingPurchasesParams params) {
        return this;
    }

    public BillingClient enableAutoServiceReconnection() {
        return this;
    }

    public BillingClient build() {
        return this;
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener state) {
        if (setupCode == null) return;
        int code = setupCode;
        later(() -> {
            ready = code == BillingResponseCode.OK;
            state.onBillingSetupFinished(new BillingResult(code));
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener answer) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (purchase.type.equals(params.productType)) found.add(purchase);
        }
        later(() -> answer.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener answer) {
        List<ProductDetails> found = new ArrayList<>();
        try {
            JSONArray products = new JSONArray(catalogue);
            for (QueryProductDetailsParams.Product wanted : params.products) {
                for (int i = 0; i < products.length(); i++) {
                    JSONObject product = products.getJSONObject(i);
                    if (wanted.productId.equals(product.getString("productId"))
                            && wanted.productType.equals(product.getString("type"))) {
                        found.add(new ProductDetails(product));
                    }
                }
            }
        } catch (Exception error) {
            later(() -> answer.onProductDetailsResponse(new BillingResult(BillingResponseCode.ERROR), null));
            return;
        }
        later(() -> answer.onProductDetailsResponse(
                new BillingResult(BillingResponseCode.OK), new QueryProductDetailsResult(found)));
    }

    /** The flow is shown; the user's answer comes later through the update listener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Boolean approved = approves;
        ProductDetails product = params.products.get(0).productDetails;
        shownOffer = params.products.get(0).offerToken;
        if (approved != null) {
            later(() -> {
                if (!approved) {
                    report(BillingResponseCode.USER_CANCELED, null);
                    return;
                }
                Purchase purchase = new Purchase(product.type, product.productId, Purchase.PurchaseState.PURCHASED,
                        UUID.randomUUID().toString(), params.accountId, false);
                purchases.add(purchase);
                report(BillingResponseCode.OK, Collections.singletonList(purchase));
            });
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    /** Hands a purchase update to the app, as Play does when a purchase changes. */
    public static void report(int code, List<Purchase> update) {
        listener.onPurchasesUpdated(new BillingResult(code), update);
    }

    private static void later(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }
}
