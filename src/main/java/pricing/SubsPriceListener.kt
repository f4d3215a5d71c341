/*
 * Both queries must be given the same counter and map, starting at 0 and empty. Nothing here
 * resets them.
 */
package pricing

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.evtatra.ac.unity.UnityAPI
import com.google.gson.Gson
import kotlin.jvm.internal.Ref

/**
 * Stores each subscription's full price (the last pricing phase of its first offer) in the shared
 * map, and sends the map to Unity when this is the second of the two queries to answer.
 */
class SubsPriceListener(private val counter: Ref.IntRef, private val priceMap: HashMap<String?, String?>) :
    ProductDetailsResponseListener {
    override fun onProductDetailsResponse(result: BillingResult, list: ArrayList<ProductDetails>) {
        list.forEach {
            // Example: an offer with a trial phase followed by a full-price phase stores the full
            // price. A product with no offers stores an empty string, so it still appears in the
            // map.
            priceMap[it.productId] = it.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.lastOrNull()?.formattedPrice ?: ""
        }
        counter.element += 1
        // The test is == 2, so a third answer sends nothing. Nothing is sent either if both
        // answers were empty.
        if (counter.element == 2 && priceMap.isNotEmpty()) {
            UnityAPI.sendLocalSkuPriceRefresh(Gson().toJson(priceMap))
        }
    }
}
