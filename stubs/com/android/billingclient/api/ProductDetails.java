// Stand-in for Google Play Billing's product details, read from the store's catalogue entry.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProductDetails {
    final String productId;
    final String type;
    private final String name;
    private final List<SubscriptionOfferDetails> offers = new ArrayList<>();

    ProductDetails(JSONObject product) throws JSONException {
        productId = product.getString("productId");
        type = product.getString("type");
        name = product.getString("name");
        JSONArray list = product.optJSONArray("offers");
        for (int i = 0; list != null && i < list.length(); i++) {
            offers.add(new SubscriptionOfferDetails(productId, list.getJSONObject(i)));
        }
    }

    public String getName() {
        return name;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return type.equals(BillingClient.ProductType.SUBS) ? offers : null;
    }

    public static final class SubscriptionOfferDetails {
        private final String basePlanId;
        private final String offerId;
        private final String offerToken;
        private final PricingPhases phases = new PricingPhases();

        SubscriptionOfferDetails(String productId, JSONObject offer) throws JSONException {
            basePlanId = offer.getString("basePlanId");
            offerId = offer.has("offerId") ? offer.getString("offerId") : null;
            // The token is built from the ids, so an offer without offerId gets a token such as
            // "premium/monthly/null". Play Billing instead hands back an opaque token from the
            // store.
            offerToken = productId + "/" + basePlanId + "/" + offerId;
            JSONArray list = offer.getJSONArray("phases");
            // Phases are kept as the raw JSON, so a missing key reads as "" or 0 through the
            // getters below.
            for (int i = 0; i < list.length(); i++) phases.list.add(new PricingPhase(list.getJSONObject(i)));
        }

        public String getBasePlanId() {
            return basePlanId;
        }

        public String getOfferId() {
            return offerId;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return phases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list = new ArrayList<>();

        public List<PricingPhase> getPricingPhaseList() {
            return list;
        }
    }

    public static final class PricingPhase {
        private final JSONObject phase;

        PricingPhase(JSONObject phase) {
            this.phase = phase;
        }

        public String getFormattedPrice() {
            return phase.optString("price");
        }

        public long getPriceAmountMicros() {
            return phase.optLong("micros");
        }

        public String getBillingPeriod() {
            return phase.optString("period");
        }

        /** 0 for a phase that recurs until cancelled. */
        public int getBillingCycleCount() {
            return phase.optInt("cycles");
        }
    }
}
