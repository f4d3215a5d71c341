package vip

import com.android.billingclient.api.a_2
import com.google.gson.Gson
import com.evtatra.ac.unity.UnityAPI
import i2.k_2
import i2.l_2
import java.util.ArrayList
import java.util.HashMap
import kotlin.jvm.internal.Ref

/**
 * Merges prices from each query into one map and sends it to Unity only on the second call, if any
 * price was stored.
 */
class SkuPriceListener(private val counter: Ref.IntRef, private val priceMap: HashMap<String?, String?>) : l_2 {

    override fun b(result: a_2, list: ArrayList<k_2>) {
        list.forEach {
            val (productId, skuPrice) = it.run {
                // Products without that offer are stored with an empty price.
                val price = a()?.a ?: ""
                c to price
            }
            priceMap[productId] = skuPrice
        }
        counter.element += 1
        if (counter.element == 2 && priceMap.isNotEmpty()) {
            UnityAPI.sendLocalSkuPriceRefresh(Gson().toJson(priceMap))
        }
    }
}
