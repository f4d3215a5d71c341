/*
 * Records the formatted one-time price of each returned product in a shared map, keyed by
 * productId. A shared counter counts responses, and on the second one a non-empty map is sent to
 * Unity as JSON.
 */
package vip

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.google.gson.Gson
import com.evtatra.ac.unity.UnityAPI
import java.util.ArrayList
import java.util.HashMap
import kotlin.jvm.internal.Ref

class SkuPriceListener(private val counter: Ref.IntRef, private val priceMap: HashMap<String?, String?>) : ProductDetailsResponseListener {

    override fun onProductDetailsResponse(result: BillingResult, list: ArrayList<ProductDetails>) {
        list.forEach {
            val (productId, skuPrice) = it.run {
                // Products without one-time offer details map to an empty string, and a repeated
                // id keeps the latest price.
                val price = oneTimePurchaseOfferDetails?.formattedPrice ?: ""
                productId to price
            }
            priceMap[productId] = skuPrice
        }
        counter.element += 1
        // Sends only when the count is exactly 2, so a third response sends nothing.
        if (counter.element == 2 && priceMap.isNotEmpty()) {
            UnityAPI.sendLocalSkuPriceRefresh(Gson().toJson(priceMap))
        }
    }
}
