/*
 * Handles the response code of a repeated purchase acknowledgement. On code 5 it runs onSuccess.
 * On 0 (BillingResponseCode.OK) it saves the SKU, drops the purchase from IapHelper and looks up
 * the matching offer's id and price in the cached settings. It then reports them through
 * SlimeGameHelper.sendStatus, whose outcome reaches Unity via IapResultCallback. Any other code,
 * or a missing offer, tells Unity the purchase failed and VIP is off.
 */
package vip

import app.api.Analytics
import app.api.SlimeGameApi
import com.blankj.utilcode.util.SPUtils
import com.android.billingclient.api.Purchase
import com.evtatra.ac.unity.UnityAPI

class AcknowledgeRetryCallback(
    private val purchase: Purchase,
    private val onSuccess: () -> Unit,
) : (Int) -> Unit {
    override fun invoke(code: Int) {
        when (code) {
            5 -> {
                Analytics.log(
                    "ackUnAcknowledgePurchaseAndPost",
                    "item not owe the user",
                )
                onSuccess()
            }
            0 -> {
                Analytics.log(
                    "ackUnAcknowledgePurchaseAndPost",
                    "re acknowledgePurchase success sku: ${purchase.firstProductId}",
                )
                val sku = purchase.firstProductId
                // The SKU goes to the "subStatus" preferences; false makes SPUtils apply the write
                // instead of committing it synchronously.
                SPUtils.getInstance("subStatus").put("sku", sku, false)
                IapHelper.removePurchase(purchase)
                Analytics.log(
                    "ackUnAcknowledgePurchaseAndPost",
                    "unAcknowledgePurchase: ${IapHelper.purchases}",
                )
                // Takes the first offer with way "iap" whose product id matches the purchase, in
                // map iteration order. Missing settings, content, common or offerMap give an empty
                // map and a null id.
                val offerId = run {
                    var offerId: String? = null
                    val productId = purchase.firstProductId
                    for ((_, offer) in SlimeGameApi.getCachedSettings()?.content?.common?.offerMap.orEmpty()) {
                        if (offer.way == "iap") {
                            if (offer.iap?.productId == productId) {
                                offerId = offer.offerId
                                break
                            }
                        }
                    }
                    offerId
                }
                Analytics.log(
                    "ackUnAcknowledgePurchaseAndPost",
                    "offerId: $offerId",
                )
                // Uses the same match rules and order as the id lookup, so both values come from
                // the same offer entry.
                val price = run {
                    var price: String? = null
                    val productId = purchase.firstProductId
                    for ((_, offer) in SlimeGameApi.getCachedSettings()?.content?.common?.offerMap.orEmpty()) {
                        if (offer.way == "iap") {
                            if (offer.iap?.productId == productId) {
                                price = offer.iap?.price
                                break
                            }
                        }
                    }
                    price
                }
                // Both values are required; if either is null, nothing is sent and Unity is told
                // "0" with VIP off.
                if (offerId != null && price != null) {
                    SlimeGameHelper.sendStatus(
                        offerId, price, purchase, true, IapResultCallback
                    )
                } else {
                    Analytics.log(
                        "ackUnAcknowledgePurchaseAndPost",
                        "error: offerId: $offerId",
                    )
                    UnityAPI.notifyPurchaseResult("0")
                    UnityAPI.notifyUnityVipChange(false)
                }
            }
            else -> {
                // Covers every code except 0 and 5.
                Analytics.log(
                    "ackUnAcknowledgePurchaseAndPost",
                    "重新Acknowledge失败",
                )
                UnityAPI.notifyPurchaseResult("0")
                UnityAPI.notifyUnityVipChange(false)
            }
        }
    }
}
