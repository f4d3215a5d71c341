/*
 * Wraps a Play Billing product-details query as a function of one Boolean, so it fits wherever a
 * (Boolean) -> Unit is expected. When invoked, it builds one query entry per product id, all
 * sharing productType, and sends the result to the stored callback through IapHelper's shared
 * billingClient.
 */
package vip

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams

internal class PurchaseAcknowledgeLambda(
    private val productIds: List<String>,
    private val productType: String,
    private val callback: (BillingResult, List<ProductDetails>) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {

        // The Boolean argument is ignored. With no billingClient nothing is queried and callback
        // never runs.
        IapHelper.billingClient?.queryProductDetailsAsync(

            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    productIds.map {
                        // The same productType is applied to every id, so this query cannot mix
                        // product types.
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(it)
                            .setProductType(productType)
                            .build()
                    }
                )
                .build(),
            callback
        )
    }
}
