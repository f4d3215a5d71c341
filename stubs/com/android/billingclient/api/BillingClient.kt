// Stand-in for Google Play Billing (not served by the registries): the public types the app calls,
// under the names it uses. BillingClientImpl.kt holds the client and the store's side.
package com.android.billingclient.api

import org.json.JSONObject

class BillingClient {
    object ProductType {
        const val SUBS = "subs"
        const val INAPP = "inapp"
    }

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val FEATURE_NOT_SUPPORTED = -2
        const val SERVICE_TIMEOUT = -3
        const val OK = 0
        const val USER_CANCELED = 1
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
    }
}

class BillingResult(val responseCode: Int, val debugMessage: String) {
    override fun toString() = "BillingResult($responseCode, $debugMessage)"
}

/** The library's canned results. */
object b_2 {
    @JvmField val i = BillingResult(BillingClient.BillingResponseCode.OK, "")
    @JvmField val j = BillingResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.")
    @JvmField val k = BillingResult(BillingClient.BillingResponseCode.SERVICE_TIMEOUT, "Timeout communicating with service.")
    @JvmField val l = BillingResult(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Client does not support subscriptions.")
    @JvmField val f = BillingResult(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Client does not support extra params.")
    @JvmField val m = BillingResult(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Client does not support multi-item purchases.")
    @JvmField val n = BillingResult(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Client does not support offer_id_token.")
    @JvmField val o = BillingResult(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Client does not support ProductDetails.")
    @JvmField val q = BillingResult(BillingClient.BillingResponseCode.DEVELOPER_ERROR, "Not connected to the purchase listener.")

    @JvmStatic
    fun a(code: Int, message: String) = BillingResult(code, message)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)

    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(result: BillingResult, list: ArrayList<ProductDetails>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(result: BillingResult)
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(token: String) = apply { this.token = token }
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder {
            private var id = ""
            private var type = ""
            fun setProductId(id: String) = apply { this.id = id }
            fun setProductType(type: String) = apply { this.type = type }
            fun build() = Product(id, type)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var list: List<Product> = emptyList()
        fun setProductList(list: List<Product>) = apply { this.list = list }
        fun build() = QueryProductDetailsParams(list)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder {
        private var type = ""
        fun setProductType(type: String) = apply { this.type = type }
        fun build() = QueryPurchasesParams(type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

/** The purchase as the store reports it: its JSON and signature. */
class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    /**
     * Reads only productId, so the list always holds one id; the library's Purchase also reads a
     * productIds array when present.
     */
    val products: List<String> = listOf(json.optString("productId"))
    val purchaseToken: String = json.optString("purchaseToken")
    val orderId: String? = json.optString("orderId").ifEmpty { null }
    /**
     * A missing acknowledged key reads false here; the library's Purchase treats a missing key as
     * acknowledged.
     */
    val isAcknowledged: Boolean = json.optBoolean("acknowledged")
    /**
     * The stored number is returned as is; the library maps a stored 4 to PENDING and any other
     * value to PURCHASED.
     */
    val purchaseState: Int = json.optInt("purchaseState", PurchaseState.PURCHASED)

    fun getSku(): String = products.first()

    override fun toString() = "Purchase. Json: $originalJson"

    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

/**
 * An empty class here; the library's SkuDetails is built from a product's JSON and has getters for
 * it.
 */
class SkuDetails
