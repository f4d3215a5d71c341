/*
 * Gathers app and device details into a parameter map and posts it through requests built by
 * SlimeGameApi, sent on one shared OkHttp client. Requests that fail are kept as their parameter
 * maps in pendingRequests, so resumeUpload can send them again later. The first-use timestamp in
 * BornTime is stored once and then reused on every later launch.
 */
package app.api

import app.config.AppConfigLoader
import app.device.DeviceInfoReporter
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.Utils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.LinkedList
import java.util.Locale
import java.util.TimeZone
import okhttp3.OkHttpClient
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

object XiApi {

    private val httpClient = OkHttpClient.Builder().apply {
        applyDefaults()
    }.build()

    /**
     * The zone is fixed to UTC and the locale to US, so the literal 'Z' is accurate and the digits
     * do not depend on device settings.
     */
    private val utcDateFormat = SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US
    ).apply { timeZone = TimeZone.getTimeZone("UTC") }

    // Persisted in SharedPreferences; reads as "" until it has been stored once.
    private var BornTime: String by SPUtils.getInstance("").let<SPUtils, CachedProperty<String>> { sp ->
        CachedProperty<String>(
            { if (sp.contains("XiApi.BornTime")) sp.getString("XiApi.BornTime", null) as String else "" },
            { value -> if (value == null) sp.remove("XiApi.BornTime") else sp.put("XiApi.BornTime", value, false) }
        )
    }
    /**
     * Read once when the object is first loaded, so later locale changes are not picked up.
     */
    private val countryCode =
        Utils.getApp().resources.configuration.locale.country ?: "US"
    /**
     * Holds parameter maps rather than built requests, so a retry builds a new request. Writes are
     * synchronized in doRequest.
     */
    val pendingRequests = LinkedList<Map<String, Any?>>()

    init {
        // Runs on first access to XiApi. Once stored, the value is non-empty, so later launches
        // keep the original time.
        if (BornTime.isEmpty())
            BornTime = utcTimestamp()
    }

    fun utcTimestamp(): String =
        utcDateFormat.format(Calendar.getInstance(TimeZone.getTimeZone("UTC")).time)

    /**
     * Writes into the caller's map and returns that same map, so caller entries with these keys
     * are overwritten.
     */
    suspend fun collectAppInfo(params: LinkedHashMap<String, Any?>): Map<String, Any?> {
        val ctx = Utils.getApp()
        params["bundle_id"] = ctx.packageName
        params["app_name"] = AppConfigLoader.getPlatform()
        params["platform"] = "android"
        params["app_version"] = AppUtils.getAppVersionName()
        params["os_version"] = android.os.Build.VERSION.RELEASE
        params["country_code"] = countryCode
        params["wifi"] = NetworkUtils.isWifiConnected()
        params["init_time"] = BornTime
        params["time"] = utcTimestamp()
        params["customer_user_id"] = getLocalDeviceId()
        params["android_id"] = DeviceUtils.getAndroidID()
        params["gaid"] = getGoogleAdId()
        params["aff_info"] = DeviceInfoReporter.buildAffParams()
        params["ajj_info"] = DeviceInfoReporter.buildAjjParams()
        return params
    }

    suspend fun uploadInfo(params: LinkedHashMap<String, Any?>) {
        val mapped = collectAppInfo(params)
        doRequest(SlimeGameApi.buildRequestParams("POST", "/ELKy8z/xkERW6", mapped))
    }

    // Requests that fail or get a non-2xx response are queued for a later retry.
    suspend fun doRequest(params: Map<String, Any?>) {
        val request = SlimeGameApi.buildEncryptedRequest(params).build()
        val result = httpClient.executeAsync(request) { code in 200..299 }.awaitResult()
            .onFailure { it.printStackTrace() }
        // Both a thrown failure and a non-2xx response (false from the predicate) lead to the
        // retry queue.
        if (result.isFailure || result.getOrNull() == false)
            synchronized(pendingRequests) { pendingRequests.add(params) }
    }

    /** The JVM form of a suspending common-data build, as a resumed BuildCommonDataContinuation calls it. */
    fun buildCommonData(params: Map<String, Any?>?, continuation: Continuation<Any?>): Any? {
        // Copies into a new map so that collectAppInfo does not change the caller's map. When
        // params is null, it falls back to the continuation's saved params, or to an empty map.
        val saved = LinkedHashMap(params ?: (continuation as? BuildCommonDataContinuation)?.params.orEmpty())
        val body: suspend () -> Any? = { collectAppInfo(saved) }
        // Returns COROUTINE_SUSPENDED if the body suspends. Otherwise it returns the finished map
        // directly.
        return body.startCoroutineUninterceptedOrReturn(continuation)
    }

    suspend fun resumeUpload(requests: Array<Map<String, Any?>>) {
        // Sends the requests one at a time, in order. Any that fail again are added back to
        // pendingRequests by doRequest.
        for (r in requests) doRequest(r)
    }
}
