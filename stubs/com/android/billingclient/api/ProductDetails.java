// Stand-in for Google Play Billing (not served by the registries): a product the store sells,
// read from its JSON, with the field names the app uses.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProductDetails {
    /** The product's JSON. */
    public final JSONObject b;
    /** Product id. */
    public final String c;
    /** Product type: subs or inapp. */
    public final String d;
    /** Details token. */
    public final String f;
    /** Serialized doc id, or null. */
    public final String g;
    /** Subscription offers; null for a one-time product. */
    public final List<SubscriptionOfferDetails> h;
    private final OneTimePurchaseOfferDetails oneTime;

    public ProductDetails(JSONObject json) throws JSONException {
        b = json;
        c = json.getString("productId");
        d = json.getString("type");
        f = json.optString("skuDetailsToken");
        g = json.optString("serializedDocid", null);
        JSONArray offers = json.optJSONArray("subscriptionOfferDetails");
        if (offers == null) {
            h = null;
        } else {
            h = new ArrayList<>();
            for (int i = 0; i < offers.length(); i++) h.add(new SubscriptionOfferDetails(offers.getJSONObject(i)));
        }
        JSONObject once = json.optJSONObject("oneTimePurchaseOfferDetails");
        oneTime = once == null ? null : new OneTimePurchaseOfferDetails(once.getString("formattedPrice"), once.optString("offerToken", null));
    }

    /** The one-time offer, or null for a subscription. */
    public OneTimePurchaseOfferDetails a() {
        return oneTime;
    }

    @Override
    public String toString() {
        return "ProductDetails(" + b + ")";
    }

    /** a = formatted price, b = offer token. */
    public static final class OneTimePurchaseOfferDetails {
        public final String a;
        public final String b;

        OneTimePurchaseOfferDetails(String a, String b) {
            this.a = a;
            this.b = b;
        }
    }

    /** a = offer token, b = pricing phases. */
    public static final class SubscriptionOfferDetails {
        public final String a;
        public final PricingPhases b;

        SubscriptionOfferDetails(JSONObject json) throws JSONException {
            a = json.getString("offerToken");
            JSONArray phases = json.getJSONArray("pricingPhases");
            List<PricingPhase> list = new ArrayList<>();
            for (int i = 0; i < phases.length(); i++) {
                JSONObject phase = phases.getJSONObject(i);
                list.add(new PricingPhase(phase.getString("formattedPrice"), phase.getLong("priceAmountMicros")));
            }
            b = new PricingPhases(list);
        }
    }

    public static final class PricingPhases {
        public final List<PricingPhase> a;

        PricingPhases(List<PricingPhase> a) {
            this.a = a;
        }
    }

    /** a = formatted price, b = price in micros. */
    public static final class PricingPhase {
        public final String a;
        public final long b;

        PricingPhase(String a, long b) {
            this.a = a;
            this.b = b;
        }
    }
}
