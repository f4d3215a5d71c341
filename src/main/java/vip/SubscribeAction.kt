/*
 * Called with whether billing connected. Only a connection launches the flow, on an IO coroutine,
 * with a PurchaseFlowCallback that carries offerId and price through to the report.
 */
package vip

import android.app.Activity
import app.api.launchSafely
import com.android.billingclient.api.BillingClient

/**
 * Run once the billing client is connected: launches the purchase flow of the offer's product, and
 * hands the outcome (success, canceled) to onResult.
 */
class SubscribeAction(
    private val activity: Activity,
    private val freeDays: Int?,
    private val productId: String,
    private val offerId: String,
    private val price: String,
    private val onResult: (Boolean, Boolean) -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(connected: Boolean) {
        // A failed connection reports (false, false), the same as a failed purchase, so callers
        // cannot tell the two apart.
        if (!connected) {
            onResult(false, false)
            return
        }
        // launchSafely logs and drops an exception thrown by launchPurchaseFlow, and in that case
        // onResult is not called from here.
        launchSafely {
            IapHelper.launchPurchaseFlow(
                activity, BillingClient.ProductType.SUBS, productId, offerId,
                PurchaseFlowCallback(offerId, price, onResult)
            )
        }
    }
}
