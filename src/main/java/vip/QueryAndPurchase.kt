/*
 * Takes the BillingResult and ProductDetails list delivered for one product id and type and, when
 * that id is among the details, builds billing flow parameters by hand and starts
 * ProxyBillingActivity with the returned buy intent. Control passes through two
 * IapHelper.runWhenConnected callbacks: the first handles the product details, the second
 * validates parameters, fills the request Bundle and waits up to 5000 ms for the response. Before
 * launching it writes productType, lastProductDetails and purchaseUpdateListener into IapHelper.
 * Failures of the details step go to the supplied callback, while the launch BillingResult is used
 * here only for an Analytics.log message.
 */
package vip

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProxyBillingActivity
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.google.android.gms.internal.play_billing.zzaa
import com.google.android.gms.internal.play_billing.zzai
import com.google.android.gms.internal.play_billing.zzan
import com.google.android.gms.internal.play_billing.zzb
import i2.b0_2
import i2.d0_2
import i2.m0_2
import i2.v_2
import app.api.Analytics
import java.util.Arrays
import java.util.concurrent.CancellationException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class QueryAndPurchase(ctx: Activity, purchaseId: String, type: String, offerId: String, cb: (Purchase?, Int?, String?, ProductDetails?) -> Unit) : () -> Unit {
    private val productId: String = purchaseId
    private val productType: String = type
    private val callback: (Purchase?, Int?, String?, ProductDetails?) -> Unit = cb
    /**
     * Used twice: its own intent supplies any PROXY_PACKAGE extra, and it is the context that
     * starts ProxyBillingActivity.
     */
    private val activity: Activity = ctx
    private val offerId: String = offerId

    override fun invoke() {
        // The lambda treats a null BillingResult the same as any non-zero response code.
        IapHelper.runWhenConnected(PurchaseAcknowledgeLambda(arrayListOf(productId), productType) { billingResult: BillingResult?, productDetails: List<ProductDetails>? ->
            if (billingResult == null || billingResult.responseCode != 0) {
                // On failure the purchase slot is null and IapHelper.lastProductDetails is passed,
                // which may still hold the product from an earlier attempt rather than this one.
                callback(null, billingResult?.responseCode, billingResult?.debugMessage, IapHelper.lastProductDetails)
            } else if (productDetails != null) {
                // findLast means that when several entries share the id, the last one wins; with
                // no match nothing below runs and the callback is not called at all.
                val purchase = productDetails.findLast { x: ProductDetails -> productId == x.productId }
                purchase?.let {
                    // These IapHelper writes replace whatever an earlier purchase attempt left
                    // there, and happen before the second connection wait.
                    IapHelper.productType = productType
                    IapHelper.lastProductDetails = it
                    // The callback is kept in IapHelper, so it stays referenced after this call
                    // returns.
                    IapHelper.purchaseUpdateListener = callback

                    // The Boolean passed to this callback is ignored, so the flow is attempted
                    // whatever its value.
                    IapHelper.runWhenConnected { _: Boolean ->
                        val paramsBuilder = BillingFlowParams.Builder()
                        // Setting this makes flowParams.g true further down, which adds
                        // isOfferPersonalizedByDeveloper to the bundle and makes the request count
                        // as having extra params.
                        paramsBuilder.b = true
                        val productParamsBuilder = BillingFlowParams.ProductDetailsParams.Builder()
                        productParamsBuilder.a = it
                        if (it.oneTimePurchaseOfferDetails != null) {
                            val oneTimeOfferToken = it.oneTimePurchaseOfferDetails.b
                            if (oneTimeOfferToken != null) {
                                productParamsBuilder.b = oneTimeOfferToken
                            }
                        }
                        // Pick the subscription offer with the lowest non-zero pricing phase.
                        val subscriptionOffers = it.subscriptionOfferDetails
                        // Stays empty when the product has no subscription offers or when every
                        // pricing phase is priced at zero.
                        var offerToken = String()
                        if (!(subscriptionOffers == null || subscriptionOffers.isEmpty())) {
                            var lowestPrice = Long.MAX_VALUE
                            // Worked example: offer A with phases 0 and 4990000 micros and offer B
                            // with one phase of 2990000; A's 4990000 first beats Long.MAX_VALUE,
                            // then B's 2990000 is lower, so B's token is chosen.
                            for (offer in subscriptionOffers) {
                                for (phase in offer.pricingPhases.pricingPhaseList) {
                                    val price = phase.priceAmountMicros
                                    // Zero-priced phases are skipped, and because of >= an equal
                                    // later price keeps the earlier offer's token.
                                    if (price == 0L || price >= lowestPrice) {
                                        continue
                                    }
                                    offerToken = offer.offerToken
                                    lowestPrice = price
                                }
                            }
                        }
                        productParamsBuilder.b = offerToken
                        zzaa.zzc(productParamsBuilder.a, "ProductDetails is required for constructing ProductDetailsParams.")
                        // The token requirement is applied only to products that have subscription
                        // offer details.
                        if (productParamsBuilder.a.subscriptionOfferDetails != null) {
                            zzaa.zzc(productParamsBuilder.b, "offerToken is required for constructing ProductDetailsParams for subscriptions.")
                        }
                        // A one-element list, so every later loop over paramsBuilder.a and
                        // productParams sees exactly one entry.
                        paramsBuilder.a = ArrayList(listOf(BillingFlowParams.ProductDetailsParams(productParamsBuilder)))

                        // Builds the billing flow parameters and launches the purchase screen.
                        val client = IapHelper.billingClient
                        // Each return@launch yields the failing BillingResult; null means there
                        // was no client, and finishing normally yields b_2.i.
                        val result: BillingResult? = run launch@{
                            // With no client nothing is launched and the logged debug message is
                            // null.
                            if (client == null) {
                                return@launch null
                            }
                            val productParamsList = paramsBuilder.a
                            val hasProducts = productParamsList != null && !productParamsList.isEmpty()
                            if (!hasProducts) {
                                // These IllegalArgumentExceptions are thrown outside the try
                                // below, so they leave the runWhenConnected callback uncaught.
                                throw IllegalArgumentException("Details of the products must be provided.")
                            }
                            val firstParams = paramsBuilder.a[0]
                            // Index 0 is skipped and play_pass_subs is exempt, so every other
                            // entry must share the first product's type; with one entry this only
                            // checks for null.
                            for (index in 0 until paramsBuilder.a.size) {
                                val params = paramsBuilder.a[index] ?: throw IllegalArgumentException("ProductDetailsParams cannot be null.")
                                if (index != 0 && params.a.productType != firstParams.a.productType && params.a.productType != "play_pass_subs") {
                                    throw IllegalArgumentException("All products should have same ProductType.")
                                }
                            }
                            val packageName = firstParams.a.b.optString("packageName")
                            for (params in paramsBuilder.a) {
                                // A play_pass_subs product on either side skips the comparison;
                                // with one entry the first product is only compared with itself.
                                if (firstParams.a.productType != "play_pass_subs" && params.a.productType != "play_pass_subs"
                                    && packageName != params.a.b.optString("packageName")) {
                                    throw IllegalArgumentException("All products must have the same package name.")
                                }
                            }
                            val flowParams = BillingFlowParams()
                            // True only when the first product has a non-empty packageName value.
                            flowParams.a = hasProducts && !paramsBuilder.a[0].a.b.optString("packageName").isEmpty()
                            flowParams.b = null
                            flowParams.c = null
                            val updateParamsBuilder = paramsBuilder.c
                            val hasOldPurchase = !(TextUtils.isEmpty(null) && TextUtils.isEmpty(null))
                            val hasExternalTransactionId = !TextUtils.isEmpty(null)
                            if (hasOldPurchase && hasExternalTransactionId) {
                                throw IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.")
                            }
                            if (!updateParamsBuilder.a && !hasOldPurchase && !hasExternalTransactionId) {
                                throw IllegalArgumentException("Old SKU purchase information(token/id) or original external transaction id must be provided.")
                            }
                            // All update fields stay null or zero, so the prorationMode,
                            // oldSkuPurchaseToken and originalExternalTransactionId keys are never
                            // added to the bundle.
                            val updateParams = BillingFlowParams.SubscriptionUpdateParams()
                            updateParams.a = null
                            updateParams.c = 0
                            updateParams.d = 0
                            updateParams.b = null
                            flowParams.d = updateParams
                            // No SkuDetails are supplied, so skuDetailsList stays empty and the
                            // bundle is filled from the ProductDetails branch.
                            flowParams.f = ArrayList()
                            flowParams.g = paramsBuilder.b
                            val builtParamsList = paramsBuilder.a
                            flowParams.e = if (builtParamsList != null) zzai.zzj(builtParamsList) else zzai.zzk()

                            // The checks below run in order and the first failure wins; each
                            // reports its own code through client.f and, from the next one on,
                            // also passes the failure to client.d.
                            if (client.d == null || client.d.b == null) {
                                val failure = com.android.billingclient.api.b_2.q
                                (client.f as d0_2).a(b0_2.b(12, 2, failure))
                                return@launch failure
                            }
                            if (!client.a()) {
                                val failure = com.android.billingclient.api.b_2.j
                                (client.f as d0_2).a(b0_2.b(2, 2, failure))
                                client.d(failure)
                                return@launch failure
                            }
                            val skuDetailsList = ArrayList<SkuDetails>()
                            skuDetailsList.addAll(flowParams.f)
                            val productParams = flowParams.e
                            val skuDetails = zzan.zza(skuDetailsList, null) as SkuDetails?
                            val firstProductParams = zzan.zza(productParams, null) as BillingFlowParams.ProductDetailsParams
                            if (skuDetails != null) {
                                throw NullPointerException()
                            }
                            // The first product's id and type drive the subscription check and are
                            // handed to the buy request task.
                            val productToBuy = firstProductParams.a
                            val productIdToBuy = productToBuy.productId
                            val productType = productToBuy.productType
                            // Only products of type subs need client.i; products of other types
                            // pass this check.
                            if (productType == "subs" && !client.i) {
                                zzb.zzl("BillingClient", "Current client doesn't support subscriptions.")
                                val failure = com.android.billingclient.api.b_2.l
                                (client.f as d0_2).a(b0_2.b(9, 2, failure))
                                client.d(failure)
                                return@launch failure
                            }
                            val flowUpdateParams = flowParams.d
                            // Because flowParams.g is true, this expression is true on every call
                            // from this code, so the launch always requires client.k.
                            val hasExtraParams = !(flowParams.b == null && flowParams.c == null && flowUpdateParams.b == null
                                    && flowUpdateParams.c == 0 && flowUpdateParams.d == 0 && !flowParams.a && !flowParams.g)
                            if (hasExtraParams && !client.k) {
                                zzb.zzl("BillingClient", "Current client doesn't support extra params for buy intent.")
                                val failure = com.android.billingclient.api.b_2.f
                                (client.f as d0_2).a(b0_2.b(18, 2, failure))
                                client.d(failure)
                                return@launch failure
                            }
                            if (skuDetailsList.size > 1 && !client.o) {
                                zzb.zzl("BillingClient", "Current client doesn't support multi-item purchases.")
                                val failure = com.android.billingclient.api.b_2.m
                                (client.f as d0_2).a(b0_2.b(19, 2, failure))
                                client.d(failure)
                                return@launch failure
                            }
                            // productParams holds one entry, so this always requires client.p.
                            if (!productParams.isEmpty() && !client.p) {
                                zzb.zzl("BillingClient", "Current client doesn't support purchases with ProductDetails.")
                                val failure = com.android.billingclient.api.b_2.o
                                (client.f as d0_2).a(b0_2.b(20, 2, failure))
                                client.d(failure)
                                return@launch failure
                            }

                            // errorReason becomes the log code when a non-zero response comes with
                            // a null Bundle.
                            val errorReason: Int
                            val future: Future<*>?
                            if (client.k) {
                                val enablePendingPurchases = client.l
                                val enableAlternativeBilling = client.t
                                val libraryVersion = client.b
                                // The bundle always carries the library version from client.b; the
                                // other keys are added only when their values are present.
                                val bundle = Bundle()
                                bundle.putString("playBillingLibraryVersion", libraryVersion)
                                val bundleUpdateParams = flowParams.d
                                val prorationMode = bundleUpdateParams.d
                                if (prorationMode != 0) {
                                    bundle.putInt("prorationMode", prorationMode)
                                } else {
                                    val fallbackProrationMode = bundleUpdateParams.c
                                    if (fallbackProrationMode != 0) {
                                        bundle.putInt("prorationMode", fallbackProrationMode)
                                    }
                                }
                                if (!TextUtils.isEmpty(flowParams.b)) {
                                    bundle.putString("accountId", flowParams.b)
                                }
                                if (!TextUtils.isEmpty(flowParams.c)) {
                                    bundle.putString("obfuscatedProfileId", flowParams.c)
                                }
                                if (flowParams.g) {
                                    bundle.putBoolean("isOfferPersonalizedByDeveloper", true)
                                }
                                if (!TextUtils.isEmpty(null)) {
                                    bundle.putStringArrayList("skusToReplace", ArrayList(Arrays.asList(*arrayOf<String?>(null))))
                                }
                                if (!TextUtils.isEmpty(flowParams.d.a)) {
                                    bundle.putString("oldSkuPurchaseToken", flowParams.d.a)
                                }
                                if (!TextUtils.isEmpty(null)) {
                                    bundle.putString("oldSkuPurchaseId", null)
                                }
                                if (!TextUtils.isEmpty(flowParams.d.b)) {
                                    bundle.putString("originalExternalTransactionId", flowParams.d.b)
                                }
                                if (!TextUtils.isEmpty(null)) {
                                    bundle.putString("paymentsPurchaseParams", null)
                                }
                                // Both flags come from the client's settings, not from this
                                // purchase.
                                if (enablePendingPurchases) {
                                    bundle.putBoolean("enablePendingPurchases", true)
                                }
                                if (enableAlternativeBilling) {
                                    bundle.putBoolean("enableAlternativeBilling", true)
                                }
                                if (!skuDetailsList.isEmpty()) {
                                    val skuDetailsTokens = ArrayList<String>()
                                    ArrayList<String>()
                                    ArrayList<String>()
                                    ArrayList<String>()
                                    ArrayList<String>()
                                    val iterator = skuDetailsList.iterator()
                                    if (iterator.hasNext()) {
                                        iterator.next()
                                        throw NullPointerException()
                                    }
                                    if (!skuDetailsTokens.isEmpty()) {
                                        bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens)
                                    }
                                    if (skuDetailsList.size > 1) {
                                        val additionalSkus = ArrayList<String>(skuDetailsList.size - 1)
                                        val additionalSkuTypes = ArrayList<String>(skuDetailsList.size - 1)
                                        if (1 < skuDetailsList.size) {
                                            skuDetailsList[1]
                                            throw NullPointerException()
                                        }
                                        bundle.putStringArrayList("additionalSkus", additionalSkus)
                                        bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes)
                                    }
                                } else {
                                    // The capacity productParams.size - 1 needs at least one
                                    // entry, since ArrayList throws on a negative capacity; with
                                    // one product these lists start empty.
                                    val additionalSkus = ArrayList<String>(productParams.size - 1)
                                    val additionalSkuTypes = ArrayList<String>(productParams.size - 1)
                                    val skuDetailsTokens = ArrayList<String>()
                                    val offerIdTokens = ArrayList<String>()
                                    val serializedDocIds = ArrayList<String>()
                                    // For each product adds its non-empty f value, its params.b
                                    // and any non-empty g; entries after the first also fill
                                    // additionalSkus and additionalSkuTypes. With one product,
                                    // offerIdTokens gets one value and the additional lists stay
                                    // empty, so their keys are skipped.
                                    for (index in 0 until productParams.size) {
                                        val params = productParams[index]
                                        val product = params.a
                                        if (!product.f.isEmpty()) {
                                            skuDetailsTokens.add(product.f)
                                        }
                                        offerIdTokens.add(params.b)
                                        if (!TextUtils.isEmpty(product.g)) {
                                            serializedDocIds.add(product.g)
                                        }
                                        if (index > 0) {
                                            additionalSkus.add(productParams[index].a.productId)
                                            additionalSkuTypes.add(productParams[index].a.productType)
                                        }
                                    }
                                    // This key is always added in this branch, which makes the
                                    // check after the bundle require client.m.
                                    bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens)
                                    if (!skuDetailsTokens.isEmpty()) {
                                        bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens)
                                    }
                                    if (!serializedDocIds.isEmpty()) {
                                        bundle.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", serializedDocIds)
                                    }
                                    if (!additionalSkus.isEmpty()) {
                                        bundle.putStringArrayList("additionalSkus", additionalSkus)
                                        bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes)
                                    }
                                }
                                if (bundle.containsKey("SKU_OFFER_ID_TOKEN_LIST") && !client.m) {
                                    val failure = com.android.billingclient.api.b_2.n
                                    (client.f as d0_2).a(b0_2.b(21, 2, failure))
                                    client.d(failure)
                                    return@launch failure
                                }
                                if (skuDetails != null) {
                                    throw NullPointerException()
                                }
                                val hasSkuPackageName: Boolean
                                // hasSkuPackageName feeds the apiVersion choice below.
                                if (!TextUtils.isEmpty(firstProductParams.a.b.optString("packageName"))) {
                                    bundle.putString("skuPackageName", firstProductParams.a.b.optString("packageName"))
                                    hasSkuPackageName = true
                                } else {
                                    hasSkuPackageName = false
                                }
                                if (!TextUtils.isEmpty(null)) {
                                    bundle.putString("accountName", null)
                                }
                                // A null intent is only logged and the flow continues without
                                // proxy information.
                                val launchIntent = activity.intent
                                if (launchIntent == null) {
                                    zzb.zzl("BillingClient", "Activity's intent is null.")
                                } else if (!TextUtils.isEmpty(launchIntent.getStringExtra("PROXY_PACKAGE"))) {
                                    val proxyPackage = launchIntent.getStringExtra("PROXY_PACKAGE")
                                    bundle.putString("proxyPackage", proxyPackage)
                                    // An uninstalled proxy package gets a placeholder version
                                    // string instead of failing the flow.
                                    try {
                                        bundle.putString("proxyPackageVersion",
                                            client.e.packageManager.getPackageInfo(proxyPackage!!, 0).versionName)
                                    } catch (e: PackageManager.NameNotFoundException) {
                                        bundle.putString("proxyPackageVersion", "package not found")
                                    }
                                }
                                // Worked example: client.p true with one product gives 17;
                                // otherwise 15 when client.n is true and a package name was added,
                                // 9 when client.l is true, else 6.
                                val apiVersion = if (client.p && !productParams.isEmpty()) 17 else if (client.n && hasSkuPackageName) 15 else if (client.l) 9 else 6
                                errorReason = 78
                                // client.g may return null; that case is handled as the first step
                                // of the try below.
                                future = client.g(v_2(client, apiVersion, productIdToBuy, productType, flowParams, bundle), 5000L, null, client.c)
                            } else {
                                errorReason = 80
                                // This path sends only the product id and type and marks a null
                                // response with errorReason 80.
                                future = client.g(m0_2(client, productIdToBuy, productType), 5000L, null, client.c)
                            }
                            try {
                                // A null future fails straight away with code 25, without waiting.
                                if (future == null) {
                                    val failure = com.android.billingclient.api.b_2.j
                                    (client.f as d0_2).a(b0_2.b(25, 2, failure))
                                    client.d(failure)
                                    return@launch failure
                                }
                                // Blocks the current thread for up to 5000 ms; a timeout or
                                // cancellation is handled in the catch.
                                val response = future.get(5000L, TimeUnit.MILLISECONDS) as Bundle?
                                val responseCode = zzb.zzb(response, "BillingClient")
                                val debugMessage = zzb.zzh(response, "BillingClient")
                                // A non-zero code is logged with 23 when a Bundle arrived,
                                // otherwise with errorReason.
                                if (responseCode != 0) {
                                    zzb.zzl("BillingClient", "Unable to buy item, Error response code: $responseCode")
                                    val failure = com.android.billingclient.api.b_2.a(responseCode, debugMessage)
                                    (client.f as d0_2).a(b0_2.b(if (response != null) 23 else errorReason, 2, failure))
                                    client.d(failure)
                                    return@launch failure
                                }
                                // The BUY_INTENT PendingIntent from the response is forwarded to
                                // ProxyBillingActivity, which the given activity starts.
                                val intent = Intent(activity, ProxyBillingActivity::class.java)
                                intent.putExtra("BUY_INTENT", response!!.getParcelable<PendingIntent>("BUY_INTENT"))
                                activity.startActivity(intent)
                            } catch (e: Exception) {
                                // Timeout and cancellation get code 4 and b_2.k; every other
                                // exception, including one thrown by startActivity, gets code 5
                                // and b_2.j.
                                if (e is TimeoutException || e is CancellationException) {
                                    zzb.zzm("BillingClient", "Time out while launching billing flow. Try to reconnect", e)
                                    val failure = com.android.billingclient.api.b_2.k
                                    (client.f as d0_2).a(b0_2.b(4, 2, failure))
                                    client.d(failure)
                                    return@launch failure
                                }
                                zzb.zzm("BillingClient", "Exception while launching billing flow. Try to reconnect", e)
                                val failure = com.android.billingclient.api.b_2.j
                                (client.f as d0_2).a(b0_2.b(5, 2, failure))
                                client.d(failure)
                                return@launch failure
                            }
                            // Reached only after ProxyBillingActivity has been started.
                            com.android.billingclient.api.b_2.i
                        }

                        // Report the outcome of the billing flow.
                        val application = com.blankj.utilcode.util.Utils.getApp()
                        // Logs only when Utils.getApp() returns an application; the message holds
                        // the result's debugMessage, or null when the result is null.
                        if (application != null) {
                            Analytics.log("GooglePlayMobClick", "upLoadEvent: ${result?.debugMessage}")
                        }
                    }
                }
            }
        })
    }
}
