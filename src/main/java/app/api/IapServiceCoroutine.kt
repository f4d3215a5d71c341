package app.api

import vip.firstProductId
import com.blankj.utilcode.util.DeviceUtils
import app.config.AppConfigLoader
import app.device.DeviceInfoReporter
import com.android.billingclient.api.Purchase
import org.json.JSONObject

/** Reports a purchase to the IAP endpoint, authorised with the given token. */
internal class IapServiceCoroutine(
    private val purchase: Purchase,
    private val offerId:  String,
    private val price:    String
) {
    /**
     * authorization is sent verbatim as the authorization header value.
     */
    suspend fun invoke(authorization: String): Any? {
        val httpMethod = "POST"
        val urlPath   = "/L1kPyV/W9HmXj/4zUQiJ/ZWkk3M"
        val params     = SlimeGameApi.buildOriginEncryptedParams()
        // These base fields are dropped here; device identifiers go under device_info instead.
        params.remove("device_id")
        params.remove("platform")
        params.remove("platform_info")

        // The signature is merged into the purchase JSON, so the receipt carries both in one
        // string.
        val receiptJSON = JSONObject(purchase.originalJson).put("signature", purchase.signature)
        // transaction_id falls back to an empty string when the purchase has no order id.
        params.putAll(mapOf(
            "offer_id"          to offerId,
            "transaction_id"    to (purchase.orderId ?: ""),
            "price"             to price.removePrefix("$"),
            "currency_code"     to "USD",
            "pay_platform"      to AppConfigLoader.getPlatform(),
            "device_info"       to mapOf(
                "customer_user_id"            to getLocalDeviceId(),
                "android_id"                  to DeviceUtils.getAndroidID(),
                "gaid"                        to getGoogleAdId(),
            ),
            "product_id"        to purchase.firstProductId,
            "receipt"           to receiptJSON.toString(),
            "aff_info"          to DeviceInfoReporter.buildAffParams(),
            "ajj_info"          to DeviceInfoReporter.buildAjjParams()))

        // Every field must already be in params here, since they are built and then encrypted.
        val rp  = SlimeGameApi.buildRequestParams(httpMethod, urlPath, params)
        val enc = SlimeGameApi.buildEncryptedRequest(rp)
        // Header name and value are validated before the header is added
        enc.header("authorization", authorization)
        // The reply is read by IapResponseParser, so failures come back as an AsmarResponse with
        // null data.
        return SlimeGameApi.httpClient.enqueueRequest(enc.build(), IapResponseParser)
    }
}
