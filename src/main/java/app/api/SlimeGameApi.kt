/*
 * Every call takes one path. A params map, often begun by buildOriginEncryptedParams, is wrapped
 * by buildRequestParams, made into a request by buildEncryptedRequest, and sent through
 * enqueueRequest on the shared httpClient with that endpoint's parser. Token-authorised calls pass
 * through withToken, which caches the token and renews it when it expires or a reply is 401.
 * buildEncryptedRequest reads AppConfigLoader.config, so the config must be loaded before any
 * request.
 */
package app.api

import android.os.Build
import android.util.Base64
import androidx.lifecycle.MutableLiveData
import app.config.AppConfigLoader
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.Utils
import com.evtatra.ac.api.v2.SettingsDataV2
import com.google.gson.Gson
import java.io.IOException
import java.util.Locale
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The game server's API: settings, app info, token-authorised calls. Request bodies are the params
 * as Base64 JSON, as the replies' data is.
 */
object SlimeGameApi {
    private const val SETTINGS_PATH = "/settings"
    private const val APP_INFO_PATH = "/app_info"
    private const val TOKEN_PATH = "/token"

    val gson = Gson()

    /** The settings in use: cached, bundled, then the server's. */
    val settingsLiveData = object : MutableLiveData<SettingsDataV2>() {
        // Records the value at once, because value changes only when the posted update runs on the
        // main thread. getCachedSettings prefers this copy, and setValue does not pass through
        // here.
        override fun postValue(value: SettingsDataV2?) {
            latestSettings = value
            super.postValue(value)
        }
    }

    /** The settings posted last, before the main thread has handed them to the observers. */
    @Volatile
    private var latestSettings: SettingsDataV2? = null

    var retryCount = 0

    var settingsLoaded = false

    /** Run once the settings request has finished. */
    var onSettingsLoaded: (() -> Unit)? = null

    val httpClient: OkHttpClient = OkHttpClient.Builder().apply { applyDefaults() }.build()

    private var token: AsmrWebToken? = null

    fun getCachedSettings(): SettingsDataV2? = latestSettings ?: settingsLiveData.value

    suspend fun getSettings(params: Map<String, Any?>?): AsmarResponse<SettingsDataV2> = coroutineScope {
        // A null params map sends an empty object. Unlike requestAppInfo, no common fields are
        // added here.
        val request = buildEncryptedRequest(buildRequestParams("POST", SETTINGS_PATH, params.orEmpty())).build()
        val deferred = async(Dispatchers.IO) { httpClient.enqueueRequest(request, SettingsResponseParser) }
        // The handler runs on any completion of the deferred, including failure or cancellation.
        deferred.invokeOnCompletion(SettingsResultHandler(deferred))
        deferred.await()
    }

    /** A failure on a network error or a reply other than 200, so the caller retries. */
    suspend fun fetchSettings(params: Map<String, Any>): Result<AsmarResponse<SettingsDataV2>> {
        val response = getSettings(params)
        // Example: a network failure gives code -1, so the result is a failure whose message
        // starts "settings: -1" followed by the exception's text.
        return if (response.code == 200) Result.success(response)
        else Result.failure(IOException("settings: ${response.code} ${response.message}"))
    }

    suspend fun requestAppInfo(params: Map<String, Any?>): AsmarResponse<Any?> {
        // putAll runs after the common fields, so a caller's key of the same name replaces the
        // common value.
        val all = buildOriginEncryptedParams().apply { putAll(params) }
        val request = buildEncryptedRequest(buildRequestParams("POST", APP_INFO_PATH, all)).build()
        // This parser reads no body: data stays null and code is the HTTP status, not a server
        // meta code.
        return httpClient.enqueueRequest(request) { AsmarResponse(null, it.message, it.code, System.currentTimeMillis()) }
    }

    /** The JVM form of requestAppInfo that a resumed RequestAppInfoContinuation calls. */
    fun requestAppInfo(appId: String?, continuation: Continuation<Any?>): Any? {
        val params = (continuation as? RequestAppInfoContinuation)?.params.orEmpty()
        val body: suspend () -> Any? = { requestAppInfo(params) }
        // Runs the lambda on the current thread. It returns the lambda's result, or
        // COROUTINE_SUSPENDED when the lambda suspends, in which case continuation receives the
        // result later.
        return body.startCoroutineUninterceptedOrReturn(continuation)
    }

    internal suspend fun callTokenRequiredApi(call: IapServiceCoroutine): AsmarResponse<ServiceCommon> =
        withToken { @Suppress("UNCHECKED_CAST") (call.invoke(it) as AsmarResponse<ServiceCommon>) }

    suspend fun callTokenRequiredApi(call: GetServiceListContinuation): AsmarResponse<ServiceCommon> =
        withToken { call.invoke(it) }

    /** Runs call with a valid token; a reply of 401 drops the token and the call runs once more. */
    private suspend fun <T> withToken(call: suspend (String) -> AsmarResponse<T>): AsmarResponse<T> {
        val first = currentToken() ?: return AsmarResponse(null, "no token", -1, System.currentTimeMillis())
        val response = call(first)
        if (response.code != 401) return response
        // Only one retry. The second reply is returned whatever its code, and if no new token can
        // be had the original 401 reply is returned.
        token = null
        val renewed = currentToken() ?: return response
        return call(renewed)
    }

    private suspend fun currentToken(): String? {
        // exp is in seconds, so the token is reused while exp*1000 is after the current
        // millisecond time. A null exp counts as 0, so such a token is fetched anew on every call.
        token?.let { if ((it.exp ?: 0) * 1000 > System.currentTimeMillis()) return it.raw }
        val request = buildEncryptedRequest(buildRequestParams("POST", TOKEN_PATH, buildOriginEncryptedParams())).build()
        val response = httpClient.enqueueRequest(request) {
            val body = it.body?.string()
            try {
                val obj = JSONObject(body)
                val meta = obj.getJSONObject("meta")
                // Only meta code 200 carries a token, inside Base64-encoded JSON data. Any other
                // code gives null data but keeps the meta code and message.
                val data = if (meta.getInt("code") == 200)
                    JSONObject(String(Base64.decode(obj.getString("data"), Base64.NO_WRAP), Charsets.UTF_8)).getString("token")
                else null
                AsmarResponse(data, meta.optString("message"), meta.getInt("code"), meta.getLong("server_time"))
            } catch (th: Throwable) {
                // Any malformed reply, a null body included, ends here with the raw body as
                // message and the HTTP status as code.
                AsmarResponse(null, body ?: th.message, it.code, System.currentTimeMillis())
            }
        }
        // The token is cached only if the string parses. Otherwise null is returned and the next
        // call fetches again.
        return response.data?.let { AsmrTokenParser.parse(it) }?.also { token = it }?.raw
    }

    /** The fields every request carries. */
    suspend fun buildOriginEncryptedParams(): MutableMap<String, Any?> = linkedMapOf(
        "bundle_id" to Utils.getApp().packageName,
        "app_name" to AppConfigLoader.getPlatform(),
        "app_version" to AppUtils.getAppVersionName(),
        "device_id" to getLocalDeviceId(),
        "platform" to "android",
        "platform_info" to "${Build.MANUFACTURER} ${Build.MODEL} ${Build.VERSION.RELEASE}",
        "language" to Locale.getDefault().language,
        "timestamp" to System.currentTimeMillis(),
    )

    fun buildRequestParams(method: String, path: String, params: Map<String, Any?>): Map<String, Any?> =
        mapOf("method" to method, "path" to path, "params" to params)

    fun buildEncryptedRequest(requestParams: Map<String, Any?>): Request.Builder {
        // Trailing slashes are trimmed because every path starts with one. A missing config leaves
        // an empty base and a URL with no scheme, which Request.Builder.url rejects with an
        // exception.
        val base = AppConfigLoader.config?.apiBaseUrl.orEmpty().trimEnd('/')
        @Suppress("UNCHECKED_CAST")
        val params = requestParams["params"] as? Map<String, Any?> ?: emptyMap()
        val builder = Request.Builder()
        if (requestParams["method"] == "GET") {
            val query = params.keys.joinToString("&", transform = QueryParamFormatter(params))
            builder.url("$base${requestParams["path"]}?$query").get()
        } else {
            // Example: params {"a":1} become the body eyJhIjoxfQ==, kept on one line by NO_WRAP.
            val body = Base64.encodeToString(gson.toJson(params).toByteArray(), Base64.NO_WRAP)
            builder.url("$base${requestParams["path"]}").post(body.toRequestBody("text/plain".toMediaType()))
        }
        return builder
    }
}
