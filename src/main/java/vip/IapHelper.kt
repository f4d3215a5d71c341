/*
 * Keeps one shared Google Play Billing client for subscription purchases, and serves as both its
 * purchase listener and its connection listener. Callers go through runWhenConnected. It runs work
 * at once when the client is ready; otherwise it stores the work in pendingCallback, builds a new
 * client and connects. onBillingSetupFinished then fires the stored callbacks, settles a purchased
 * but unacknowledged subscription, queries prices for the offers in cached settings and saves the
 * current subscription sku. launchPurchaseFlow settles such leftover purchases before it starts
 * QueryAndPurchase, and onPurchasesUpdated reports purchase results to purchaseUpdateListener.
 */
package vip

import android.app.Activity
import android.content.Context
import app.api.Analytics
import app.api.SlimeGameApi
import app.api.launchSafely
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientImpl
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryPurchasesAsync
import com.blankj.utilcode.util.Utils
import kotlin.jvm.internal.Ref
import pricing.SubsPriceListener
import com.blankj.utilcode.util.SPUtils

object IapHelper : PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Stays null until createBillingClient runs; runWhenConnected replaces it with a new instance
     * each time the current one is not ready.
     */
    var billingClient: BillingClientImpl? = null
    /**
     * Given the setup success flag once, then cleared; launchPurchaseFlow clears it, so a later
     * setup only logs the debug message.
     */
    var setupCallback: ((Boolean) -> Unit)? = null
    /**
     * Holds a single slot, so a second runWhenConnected call made before setup finishes replaces
     * the first callback.
     */
    var pendingCallback: ((Boolean) -> Unit)? = null
    /**
     * Read by onPurchasesUpdated; a successful purchase leads to further work only when this
     * equals SUBS.
     */
    var productType: String? = null

    /**
     * Receives the purchase (or null), a response code (0 on success), a message (empty on
     * success) and lastProductDetails.
     */
    var purchaseUpdateListener: ((Purchase?, Int, String, ProductDetails?) -> Unit)? = null
    var lastProductDetails: ProductDetails? = null
    /**
     * Entries are unique by sku (see addPurchase) and persist across queries until removePurchase
     * drops them.
     */
    val purchases = arrayListOf<Purchase>()

    /**
     * Sorts offer entries with PeriodDayComparator, keeps those whose way is "iap", and returns
     * the first productId found in skuList. For example, if offers sort as B then A and skuList is
     * [A, B], the result is B; it is null when settings are missing or nothing matches.
     */
    fun findMaxPeriodSku(skuList: List<String>): String? {
        val list = SlimeGameApi.getCachedSettings()?.content?.common?.offerMap?.entries?.sortedWith(PeriodDayComparator())
            ?.filter {
                val value = it.value
                value.way == "iap"
            }
        list?.forEach {
            val o = it.value
            val sku = o.iap?.productId
            if (skuList.contains(sku)) {
                Analytics.log("findMaxPeriodSku", "contains sku: $sku")
                return sku
            }
        }
        return null
    }

    fun runWhenConnected(callback: ((Boolean) -> Unit)) {
        // startConnection below connects only when the client reports not ready, which holds for
        // the freshly created one.
        if (billingClient?.isReady() == true) {
            callback.invoke(true)
        } else {
            pendingCallback = callback
            createBillingClient()
            startConnection()
        }
    }

    /**
     * Saves the sku of the first acknowledged subscription, or an empty string if none is
     * acknowledged; nothing is written when the client is null or the query does not return code
     * 0.
     */
    suspend fun refreshSubStatus() {
        val querySubResult = billingClient?.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType("subs")
                .build()
        )
        if (querySubResult?.billingResult?.responseCode == 0) {
            val sku = querySubResult.purchasesList
                .firstOrNull { it.isAcknowledged }
                ?.getSku()
                .orEmpty()
            SPUtils.getInstance("subStatus").put("sku", sku, false)
        }
    }

    /**
     * The coroutine below starts whatever the setup result was, so its queries can also run after
     * a failed setup.
     */
    override fun onBillingSetupFinished(result: BillingResult) {
        Analytics.apply {
            val callBack = setupCallback
            if (callBack == null) {
                if (Utils.getApp() != null) {
                    Analytics.log("GooglePlayMobClick", "upLoadEvent: ${result.debugMessage}")
                }
            } else {
                callBack.invoke(result.responseCode == BillingClient.BillingResponseCode.OK)
                setupCallback = null
            }
            // Receives the same success flag as setupCallback and is cleared so it runs only once.
            pendingCallback?.invoke(result.responseCode == BillingClient.BillingResponseCode.OK)
            pendingCallback = null
            launchSafely {
                val queryPurchases = queryUnAcknowledgePurchases()

                //已购买未消耗或者未确认的商品
                if (queryPurchases.isNotEmpty()) {
                    // A purchase with no product contributes an empty string, so the list has one
                    // entry per purchase.
                    val tempArray = arrayListOf<String>()
                    queryPurchases.forEach {
                        tempArray += it.products.firstOrNull() ?: ""
                    }
                    Analytics.log("onBillingSetupFinished", "temp map skus: $tempArray")
                    val tempSku = findMaxPeriodSku(tempArray)
                    // Prefers the purchase whose first product equals the sku from
                    // findMaxPeriodSku; for example, with [monthly, yearly] and a yearly pick, the
                    // yearly purchase is chosen, and with no pick the first purchase is used.
                    val realPurchase =
                        if (tempSku != null) queryPurchases.firstOrNull { sku -> (sku.products.firstOrNull() ?: "") == tempSku }
                        else queryPurchases.first()
                    Analytics.log("onBillingSetupFinished", "realPurchase: $realPurchase")
                    if (realPurchase != null) {
                        // The consume step runs first and then hands over to the acknowledge
                        // retry, whose completion does nothing here.
                        runWhenConnected(ConsumeCallback(realPurchase, AcknowledgeRetryCallback(realPurchase) {}))
                    }
                }

                // Splits "iap" offers into subscription ids (a period is set) and one-time ids (no
                // period).
                val subsSku = arrayListOf<String>()
                val inAppSkus = arrayListOf<String>()
                // bumped once for every product type that has nothing to query
                val skuMapCount = Ref.IntRef()
                val subsProductDetailsMap = HashMap<String?, String?>()
                SlimeGameApi.getCachedSettings()?.content?.common?.offerMap?.values?.forEach {
                    it.iap?.productId?.let { sku ->
                        if (it.way == "iap") {
                            if (it.subscription?.period != null) {
                                subsSku += sku
                            } else {
                                inAppSkus += sku
                            }
                        }
                    }
                }
                if (subsSku.isNotEmpty()) {
                    // For each product type, either a query is made with the counter and the
                    // shared map or the counter is bumped, so the listeners can tell when both
                    // types are settled.
                    queryProductDetails(subsSku, BillingClient.ProductType.SUBS, SubsPriceListener(skuMapCount, subsProductDetailsMap))
                } else {
                    skuMapCount.element++
                }
                if (inAppSkus.isNotEmpty()) {
                    queryProductDetails(inAppSkus, BillingClient.ProductType.INAPP, SkuPriceListener(skuMapCount, subsProductDetailsMap))
                } else {
                    skuMapCount.element++
                }
                // Runs after both detail queries have been issued, as the last step of setup.
                refreshSubStatus()
            }
        }
    }

    /**
     * Does nothing; the next runWhenConnected builds a new client, because the old one no longer
     * reports ready.
     */
    override fun onBillingServiceDisconnected() {

    }

    /**
     * Matches by sku, so it removes the first stored entry with that sku even if it is a different
     * object.
     */
    fun removePurchase(purchase: Purchase) {
        val find = purchases.find { it.getSku() == purchase.getSku() }
        find?.let {
            purchases.remove(find)
        }
    }

    /**
     * Keeps the earlier entry when one with the same sku is already stored.
     */
    fun addPurchase(purchase: Purchase) {
        val find = purchases.find { it.getSku() == purchase.getSku() }
        if (find == null) {
            purchases.add(purchase)
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        Analytics.apply {
            if (Utils.getApp() != null) {
                Analytics.log("GooglePlayMobClick", "upLoadEvent: ${result.debugMessage}")
            }
            Analytics.log("onPurchasesUpdated", "code: ${result.responseCode} message: ${result.debugMessage} ${purchases?.getOrNull(0)}")
            when (result.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    // Only the first purchase in the update is looked at.
                    val purchase = purchases?.getOrNull(0)
                    if (purchase != null) {
                        if (productType == BillingClient.ProductType.INAPP) {
                            // one-time products are not handled here
                        } else if (productType == BillingClient.ProductType.SUBS) {
                            // A consume result of 0 passes the purchase with code 0 and an empty
                            // message; any other value passes null together with this update's own
                            // code and message.
                            runWhenConnected(ConsumeCallback(purchase) {
                                purchaseUpdateListener?.invoke(
                                    if (it == 0) purchase else null,
                                    if (it == 0) 0 else result.responseCode,
                                    if (it == 0) "" else result.debugMessage,
                                    lastProductDetails
                                )
                            })
                        }
                    }
                }

                else                                   -> {
                    // Every non-OK code is forwarded with a null purchase.
                    purchaseUpdateListener?.invoke(null, result.responseCode, result.debugMessage, lastProductDetails)
                }
            }
        }
    }

    fun startConnection() {
        // Does nothing when billingClient is null.
        if (billingClient?.isReady() == false) {
            billingClient?.startConnection(this)
        }
    }

    fun createBillingClient() {
        // Uses the application context so the singleton never holds an Activity, and throws if
        // there is none.
        var context: Context = Utils.getApp().applicationContext ?: throw IllegalArgumentException("Please provide a valid Context.")
        billingClient = BillingClientImpl(context, this)
    }

    private suspend fun queryProductDetails(skuList: MutableList<String>, productType: String, listener: ProductDetailsResponseListener) {
        // Builds one Product entry per id, all of the same type; the results go to the listener
        // asynchronously, and nothing is sent when billingClient is null.
        billingClient?.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().apply {
            val list = ArrayList<QueryProductDetailsParams.Product>(skuList.size)
            skuList.forEach {
                list.add(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(it)
                        .setProductType(productType)
                        .build()
                )
            }
            setProductList(list)
        }.build(), listener)
    }

    //查询未确认的订阅商品
    private suspend fun queryUnAcknowledgePurchases(): ArrayList<Purchase> {
        // Adds subscriptions that are PURCHASED and not yet acknowledged to the shared list, then
        // returns that list itself, which can still hold entries from earlier calls.
        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        val queryPurchases = billingClient?.queryPurchasesAsync(queryPurchasesParams)
        Analytics.log("queryUnAcknowledgePurchase", "queryPurchases: ${queryPurchases?.purchasesList}")
        if (queryPurchases?.billingResult?.responseCode == 0) {
            queryPurchases.purchasesList.forEach {
                if (it.purchaseState == Purchase.PurchaseState.PURCHASED && !it.isAcknowledged) {
                    addPurchase(it)
                }
            }
        }
        Analytics.log("queryUnAcknowledgePurchase", "unAcknowledgePurchase: $purchases")
        return purchases
    }

    /**
     * Returns the pending purchase for the requested sku. Failing that, it returns the one picked
     * by findMaxPeriodSku, and then the first pending one; it returns null only when none are
     * pending.
     */
    private suspend fun needUnAcknowledgeSubscribe(sku: String): Purchase? {
        val purchases = queryUnAcknowledgePurchases()
        if (purchases.isEmpty()) {
            return null
        }
        var reallyPurchases: Purchase? = null
        purchases.firstOrNull { (it.products.firstOrNull() ?: "") == sku }?.let {
            reallyPurchases = it
        } ?: let {
            val skus = ArrayList<String>()
            purchases.forEach {
                skus += it.products.firstOrNull() ?: ""
            }
            val skuId = findMaxPeriodSku(skus)
            skuId?.let { id ->
                reallyPurchases = purchases.firstOrNull { purchase -> (purchase.products.firstOrNull() ?: "") == id }
            } ?: let {
                reallyPurchases = purchases.first()
            }
        }
        return reallyPurchases
    }

    suspend fun launchPurchaseFlow(
        activity: Activity, type: String, productId: String, extra: String?, callback: PurchaseFlowCallback
    ) {
        // Cleared so that a setup triggered during this flow does not invoke an older setup
        // callback.
        setupCallback = null
        val queryAndPurchase = QueryAndPurchase(activity, productId, type, extra.orEmpty(), callback)
        val needAcknowledge = needUnAcknowledgeSubscribe(productId)
        if (needAcknowledge == null) {
            queryAndPurchase.invoke()
        } else {
            // The callbacks are nested: the consume step gets the acknowledge retry, which gets
            // the wrapped purchase flow, so the new purchase starts only after the leftover one is
            // handled.
            val purchaseCallback = CallbackWrapper(queryAndPurchase)
            val acknowledgeRetryCallback = AcknowledgeRetryCallback(needAcknowledge, purchaseCallback)
            val consumeRetryCallback = ConsumeCallback(needAcknowledge, acknowledgeRetryCallback)
            runWhenConnected(consumeRetryCallback)
        }
    }


}
