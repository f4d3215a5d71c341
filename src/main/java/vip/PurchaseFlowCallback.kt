/*
 * Built by SubscribeAction and called once the purchase flow ends. onResult takes (success,
 * canceled). An OK purchase stores its first product id under "sku" and hands the rest to
 * SlimeGameHelper.sendStatus, which receives onResult.
 */
package vip

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.blankj.utilcode.util.SPUtils

/**
 * The end of a purchase flow: an acknowledged purchase is stored and reported to the server;
 * otherwise onResult gets a failure, or a cancel when the user canceled.
 */
class PurchaseFlowCallback(
    private val offerId: String,
    private val price: String,
    private val onResult: (Boolean, Boolean) -> Unit,
) : (Purchase?, Int?, String?, ProductDetails?) -> Unit {
    override fun invoke(purchase: Purchase?, code: Int?, message: String?, details: ProductDetails?) {
        when {
            purchase != null && code == BillingClient.BillingResponseCode.OK -> {
                // commit is false, so the write is applied asynchronously.
                SPUtils.getInstance("subStatus").put("sku", purchase.firstProductId, false)
                SlimeGameHelper.sendStatus(offerId, price, purchase, true, onResult)
            }
            // A cancel reports (false, true). An OK code with a null purchase, and any other code,
            // report (false, false).
            code == BillingClient.BillingResponseCode.USER_CANCELED -> onResult(false, true)
            else -> onResult(false, false)
        }
    }
}
