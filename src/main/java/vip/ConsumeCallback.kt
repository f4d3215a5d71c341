/*
 * When invoked, acknowledges the held purchase by its token through IapHelper.billingClient and
 * passes the billing response code to onResult. If the client is null, no request is made and
 * onResult is never called.
 */
package vip

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.Purchase

class ConsumeCallback(
    private val purchase: Purchase,
    private val onResult: (Int) -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(
        isServiceDisconnected: Boolean,
    ) {
        IapHelper.billingClient?.let { billingClient ->
            billingClient.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build(),
                { result -> onResult(result.responseCode) },
            )
        }
    }
}
