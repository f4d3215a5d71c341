// Stand-in for Google Play Billing (not served by the registries): the billing flow params, with
// the field names the app uses.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** a: has a package name, b: account id, c: profile id, d: update params, e: product params,
 * f: sku details, g: offer personalized. */
public final class BillingFlowParams {
    public boolean a;
    public String b;
    public String c;
    public SubscriptionUpdateParams d = new SubscriptionUpdateParams();
    public List<ProductDetailsParams> e;
    public ArrayList<SkuDetails> f = new ArrayList<>();
    public boolean g;

    /** The flow params builder: a products, b offer personalized, c update params builder. */
    public static final class Builder {
        /**
         * This builder only holds fields, with no setters and no build(), unlike the library's
         * builder, which sets products and offers through methods and builds the params.
         */
        public ArrayList<ProductDetailsParams> a;
        public boolean b;
        public final SubscriptionUpdateParams.Builder c = new SubscriptionUpdateParams.Builder();
    }

    /** One product to buy: a its details, b the offer token. */
    public static final class ProductDetailsParams {
        public final ProductDetails a;
        public final String b;

        public ProductDetailsParams(Builder builder) {
            a = builder.a;
            b = builder.b;
        }

        public static final class Builder {
            public ProductDetails a;
            public String b;
        }
    }

    /** Subscription update params: a old token, b external transaction id, c and d proration modes. */
    public static final class SubscriptionUpdateParams {
        public String a;
        public String b;
        public int c;
        public int d;

        /** a: no old purchase is needed, as for a new purchase. */
        public static final class Builder {
            public boolean a = true;
        }
    }
}
