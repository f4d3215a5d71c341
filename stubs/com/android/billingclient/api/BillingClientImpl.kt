// Stand-in for Google Play Billing (not served by the registries): the client the app builds and
// the store's side (PlayStoreStandIn, ProxyBillingActivity). Connecting always succeeds; product
// queries answer from PlayStoreStandIn.products; the buy screen answers unpaid unless a test's own
// call sets PlayStoreStandIn.answer.
package com.android.billingclient.api

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import i2.d0_2
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import org.json.JSONObject

class BillingClientImpl(context: Context, @JvmField val listener: PurchasesUpdatedListener) {
    @JvmField val context: Context = context.applicationContext
    @JvmField val e: Context = this.context
    /** Library version sent with a buy request. */
    @JvmField val b = "6.0.1"
    @JvmField val c = Handler(Looper.getMainLooper())
    /** The purchase-update link; its listener b is set once connected. */
    @JvmField val d = BillingBroadcastManager(this.context)
    @JvmField val f = d0_2()
    // Features of the store's side: subscriptions, extra params, pending purchases, offer tokens,
    // multi-item purchases, ProductDetails; n and t (package-name buys, alternative billing) are off.
    @JvmField var i = false
    @JvmField var k = false
    @JvmField var l = false
    @JvmField var m = false
    @JvmField var n = false
    @JvmField var o = false
    @JvmField var p = false
    @JvmField var t = false
    /** 0 disconnected, 1 connecting, 2 connected, 3 closed. */
    @JvmField var state = 0
    @JvmField var service: Any? = null
    @JvmField var serviceConnection: BillingServiceConnection? = null
    @JvmField var executor: ExecutorService? = null

    val logger: d0_2 get() = f
    val broadcastManager: BillingBroadcastManager get() = d

    init {
        current = this
    }

    fun isReady() = state == 2 && service != null && serviceConnection != null

    fun a() = isReady()

    fun startConnection(stateListener: BillingClientStateListener) {
        if (isReady()) {
            c.post { stateListener.onBillingSetupFinished(b_2.i) }
            return
        }
        // Unlike the library, which binds to the Play Store's billing service and waits for it,
        // this marks the client connected at once, switches the features on without asking the
        // store, and always reports OK on the main looper.
        state = 1
        serviceConnection = BillingServiceConnection(stateListener)
        executor = Executors.newSingleThreadExecutor()
        service = PlayStoreStandIn
        d.b = listener
        i = true; k = true; l = true; m = true; o = true; p = true
        state = 2
        c.post { serviceConnection?.callback?.onBillingSetupFinished(b_2.i) }
    }

    /** Reports a failed launch to the purchase listener. */
    fun d(result: BillingResult) {
        c.post { listener.onPurchasesUpdated(result, null) }
    }

    fun g(task: Callable<*>, timeoutMillis: Long, onTimeout: Runnable?, handler: Handler): Future<*>? =
        executor?.submit(task)

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, responseListener: ProductDetailsResponseListener) {
        if (!isReady()) {
            c.post { responseListener.onProductDetailsResponse(b_2.j, ArrayList()) }
            return
        }
        val found = ArrayList(PlayStoreStandIn.products.filter { product ->
            params.productList.any { it.productId == product.productId && it.productType == product.productType }
        })
        c.post { responseListener.onProductDetailsResponse(b_2.i, found) }
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, responseListener: AcknowledgePurchaseResponseListener) {
        val result = if (!isReady()) b_2.j
        else if (PlayStoreStandIn.acknowledge(params.purchaseToken)) b_2.i
        else BillingResult(8, "Item not owned by the user.")
        c.post { responseListener.onAcknowledgePurchaseResponse(result) }
    }

    companion object {
        /** The client built last: the buy screen reports to its listener. */
        @JvmStatic
        var current: BillingClientImpl? = null
            private set
    }
}

suspend fun BillingClientImpl.queryPurchasesAsync(params: QueryPurchasesParams): PurchasesResult =
    if (!isReady()) PurchasesResult(b_2.j, emptyList())
    else PurchasesResult(b_2.i, PlayStoreStandIn.purchases.filter { JSONObject(it.originalJson).optString("type") == params.productType })

class BillingBroadcastManager(@JvmField val context: Context) {
    @JvmField var b: PurchasesUpdatedListener? = null

    val firstReceiver = Receiver()
    val secondReceiver = Receiver()

    class Receiver : BroadcastReceiver() {
        var registered = false

        // Empty here, so no broadcast ever reaches the listener b; in the library this receiver
        // turns the store's purchase broadcasts into onPurchasesUpdated calls.
        override fun onReceive(context: Context, intent: Intent) {}
    }
}

class BillingServiceConnection(stateListener: BillingClientStateListener) : ServiceConnection {
    val lock = Any()
    var callback: BillingClientStateListener? = stateListener
    var finished = false

    /**
     * Empty here; in the library the connection takes the bound service here and then reports
     * setup finished, which startConnection does itself in this stub.
     */
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {}

    override fun onServiceDisconnected(name: ComponentName?) {
        callback?.onBillingServiceDisconnected()
    }
}

/** The store's side: what it sells, what the user holds, and how the buy screen answers. */
object PlayStoreStandIn {
    enum class Answer { UNPAID, PAY, CANCEL }

    /** How the buy screen answers; only a test's own call changes it. */
    @Volatile
    var answer = Answer.UNPAID

    /** The products of the bundled settings' offers. */
    val products: MutableList<ProductDetails> = mutableListOf(
        subscription("vip_weekly", "$4.99", 4_990_000L),
        subscription("vip_yearly", "$29.99", 29_990_000L),
        ProductDetails(JSONObject().put("productId", "coins_pack").put("type", BillingClient.ProductType.INAPP)
            .put("oneTimePurchaseOfferDetails", JSONObject().put("formattedPrice", "$0.99"))),
    )

    /** Purchases the user holds. */
    val purchases: MutableList<Purchase> = java.util.Collections.synchronizedList(mutableListOf())

    /** The extras of the last buy request (offer tokens, flags). */
    @Volatile
    var lastBuyExtras: Bundle? = null

    private var pendingBuy: Pair<String, String>? = null
    private var orders = 0

    private fun subscription(id: String, price: String, micros: Long) = ProductDetails(
        JSONObject().put("productId", id).put("type", BillingClient.ProductType.SUBS).put(
            "subscriptionOfferDetails", org.json.JSONArray().put(
                JSONObject().put("offerToken", "$id-offer").put(
                    "pricingPhases", org.json.JSONArray().put(
                        JSONObject().put("formattedPrice", price).put("priceAmountMicros", micros)
                    )
                )
            )
        )
    )

    /** A purchase the user holds, as the store keeps it. */
    fun holdPurchase(productId: String, type: String, acknowledged: Boolean): Purchase {
        val n = ++orders
        val json = JSONObject().put("orderId", "GPA.0000-$n").put("productId", productId).put("type", type)
            .put("purchaseToken", "token-$productId-$n").put("purchaseTime", System.currentTimeMillis())
            .put("purchaseState", Purchase.PurchaseState.PURCHASED).put("acknowledged", acknowledged)
        return Purchase(json.toString(), "signature-$n").also { purchases += it }
    }

    fun acknowledge(token: String): Boolean = synchronized(purchases) {
        val index = purchases.indexOfFirst { it.purchaseToken == token }
        if (index < 0) return false
        val old = purchases[index]
        purchases[index] = Purchase(JSONObject(old.originalJson).put("acknowledged", true).toString(), old.signature)
        true
    }

    /** The buy request: an intent for the buy screen, which answers to the client's listener. */
    fun buyIntent(context: Context, productId: String, type: String): Bundle {
        pendingBuy = productId to type
        val intent = Intent(context, ProxyBillingActivity::class.java)
        return Bundle().apply {
            putInt("RESPONSE_CODE", BillingClient.BillingResponseCode.OK)
            putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
        }
    }

    /** The buy screen's answer for the pending request. */
    fun answerPendingBuy(): Pair<BillingResult, MutableList<Purchase>?> {
        val (productId, type) = pendingBuy ?: return BillingResult(BillingClient.BillingResponseCode.ERROR, "No purchase in progress.") to null
        pendingBuy = null
        return when (answer) {
            Answer.PAY -> b_2.i to mutableListOf(holdPurchase(productId, type, false))
            Answer.CANCEL -> BillingResult(BillingClient.BillingResponseCode.USER_CANCELED, "User canceled.") to null
            Answer.UNPAID -> BillingResult(BillingClient.BillingResponseCode.ERROR, "Payment declined.") to null
        }
    }
}

/** The store's buy screen: answers the pending purchase to the client's listener and closes. */
class ProxyBillingActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Answers at once from PlayStoreStandIn to the last built client's listener; the library's
        // ProxyBillingActivity instead launches the store's buy intent and relays its result.
        val (result, purchases) = PlayStoreStandIn.answerPendingBuy()
        BillingClientImpl.current?.listener?.onPurchasesUpdated(result, purchases)
        finish()
    }
}
