// Stand-in for Google Play Billing (not served by the registries): the billing flow params under
// the renamed names the app uses.
package i2;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;
import java.util.ArrayList;
import java.util.List;

/** a: has a package name, b: account id, c: profile id, d: update params, e: product params,
 * f: sku details, g: offer personalized. */
public final class i_2 {
    public boolean a;
    public String b;
    public String c;
    public c_2 d = new c_2();
    public List<b_2> e;
    public ArrayList<SkuDetails> f = new ArrayList<>();
    public boolean g;

    /** The flow params builder: a products, b offer personalized, c update params builder. */
    public static final class a_2 {
        public ArrayList<b_2> a;
        public boolean b;
        public final c_2.a_2 c = new c_2.a_2();
    }

    /** One product to buy: a its details, b the offer token. */
    public static final class b_2 {
        public final ProductDetails a;
        public final String b;

        public b_2(a_2 builder) {
            a = builder.a;
            b = builder.b;
        }

        public static final class a_2 {
            public ProductDetails a;
            public String b;
        }
    }

    /** Subscription update params: a old token, b external transaction id, c and d proration modes. */
    public static final class c_2 {
        public String a;
        public String b;
        public int c;
        public int d;

        /** a: no old purchase is needed, as for a new purchase. */
        public static final class a_2 {
            public boolean a = true;
        }
    }
}
