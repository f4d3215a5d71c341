/*
 * Reads the IAP response body once as JSON and wraps it in an AsmarResponse of ServiceCommon. The
 * data field is decoded only when meta code equals 200.
 */
package app.api

import android.util.Base64
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

/** Parses the IAP response; the payload is Base64-encoded JSON. */
internal object IapResponseParser : Lambda<AsmarResponse<ServiceCommon>>(1), Function1<okhttp3.Response, AsmarResponse<ServiceCommon>> {
    override fun invoke(response: okhttp3.Response): AsmarResponse<ServiceCommon> {
        val bodyStr = response.body?.string()
        return try {
            val obj  = JSONObject(bodyStr)
            val meta = obj.getJSONObject("meta")
            val code = meta.getInt("code")
            var data: ServiceCommon? = null
            if (code == 200) {
                val raw = String(Base64.decode(obj.getString("data"), Base64.DEFAULT), kotlin.text.Charsets.UTF_8)
                data = SlimeGameApi.gson.fromJson(raw, ServiceCommon::class.java)
            }
            // optString yields an empty message when meta lacks one, while getLong throws on a
            // missing server_time, and that throw sends the response to the fallback below.
            AsmarResponse(data, meta.optString("message"), code, meta.getLong("server_time"))
        } catch (th: Throwable) {
            AsmarResponse(null, bodyStr ?: th.message, response.code, System.currentTimeMillis())
        }
    }
}
