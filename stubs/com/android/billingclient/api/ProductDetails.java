// Stand-in for Google Play Billing (not served by the registries): a product the store sells,
// read from its JSON; the internal fields keep the names the app uses.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProductDetails {
    /** The product's JSON. */
    public final JSONObject b;
    public final String productId;
    /** subs or inapp. */
    public final String productType;
    /** Details token. */
    public final String f;
    /** Serialized doc id, or null. */
    public final String g;
    /** Null for a one-time product. */
    public final List<SubscriptionOfferDetails> subscriptionOfferDetails;
    private final OneTimePurchaseOfferDetails oneTime;

    /**
     * Takes an already parsed JSONObject; the library's constructor takes the JSON text and parses
     * it.
     */
    public ProductDetails(JSONObject json) throws JSONException {
        b = json;
        productId = json.getString("productId");
        productType = json.getString("type");
        f = json.optString("skuDetailsToken");
        g = json.optString("serializedDocid", null);
        JSONArray offers = json.optJSONArray("subscriptionOfferDetails");
        if (offers == null) {
            subscriptionOfferDetails = null;
        } else {
            subscriptionOfferDetails = new ArrayList<>();
            for (int i = 0; i < offers.length(); i++) subscriptionOfferDetails.add(new SubscriptionOfferDetails(offers.getJSONObject(i)));
        }
        JSONObject once = json.optJSONObject("oneTimePurchaseOfferDetails");
        oneTime = once == null ? null : new OneTimePurchaseOfferDetails(once.getString("formattedPrice"), once.optString("offerToken", null));
    }

    /** Null for a subscription. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTime;
    }

    @Override
    public String toString() {
        return "ProductDetails(" + b + ")";
    }

    /** b = offer token. */
    public static final class OneTimePurchaseOfferDetails {
        public final String formattedPrice;
        public final String b;

        OneTimePurchaseOfferDetails(String formattedPrice, String b) {
            this.formattedPrice = formattedPrice;
            this.b = b;
        }
    }

    public static final class SubscriptionOfferDetails {
        public final String offerToken;
        public final PricingPhases pricingPhases;

        SubscriptionOfferDetails(JSONObject json) throws JSONException {
            // Reads only the offer token and the pricing phases; the library's offer also reads
            // its base plan id, offer id and offer tags.
            offerToken = json.getString("offerToken");
            JSONArray phases = json.getJSONArray("pricingPhases");
            List<PricingPhase> list = new ArrayList<>();
            for (int i = 0; i < phases.length(); i++) {
                JSONObject phase = phases.getJSONObject(i);
                // Each phase keeps only its price text and micros; the library's phase also reads
                // currency code, billing period, cycle count and recurrence mode.
                list.add(new PricingPhase(phase.getString("formattedPrice"), phase.getLong("priceAmountMicros")));
            }
            pricingPhases = new PricingPhases(list);
        }
    }

    public static final class PricingPhases {
        public final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        public final String formattedPrice;
        public final long priceAmountMicros;

        PricingPhase(String formattedPrice, long priceAmountMicros) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
        }
    }
}
