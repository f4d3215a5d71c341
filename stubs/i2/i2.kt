// Stand-in for Google Play Billing's renamed classes (not served by the registries): the buy
// requests and the log events.
package i2

import android.os.Bundle
import android.util.Log
import com.android.billingclient.api.BillingClientImpl
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PlayStoreStandIn
import java.util.concurrent.Callable

/** Billing log events. */
object b0_2 {
    @JvmStatic
    fun b(reason: Int, type: Int, result: BillingResult): String = "reason=$reason type=$type result=$result"
}

/** The billing logger. */
class d0_2 {
    fun a(event: Any) {
        Log.i("BillingLogger", event.toString())
    }

    fun log(event: Any) = a(event)
}

/** The buy request with extra params: the store answers with a buy intent. */
class v_2(
    private val client: BillingClientImpl,
    private val apiVersion: Int,
    private val productId: String,
    private val productType: String,
    private val params: BillingFlowParams,
    private val extras: Bundle,
) : Callable<Bundle> {
    override fun call(): Bundle {
        PlayStoreStandIn.lastBuyExtras = extras
        return PlayStoreStandIn.buyIntent(client.e, productId, productType)
    }
}

/** The plain buy request. */
class m0_2(private val client: BillingClientImpl, private val productId: String, private val productType: String) : Callable<Bundle> {
    override fun call(): Bundle = PlayStoreStandIn.buyIntent(client.e, productId, productType)
}
