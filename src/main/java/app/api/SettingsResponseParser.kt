/*
 * Converts the settings response into an AsmarResponse of SettingsDataV2, with meta supplying
 * code, message and server time. For code 200 the data string is Base64-decoded as UTF-8 and
 * mapped by the shared Gson, and other codes keep data null.
 */
package app.api

import android.util.Base64
import com.evtatra.ac.api.v2.SettingsDataV2
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

/** Parses the settings response; the payload is Base64-encoded JSON. */
internal object SettingsResponseParser : Lambda<AsmarResponse<SettingsDataV2>>(1), Function1<okhttp3.Response, AsmarResponse<SettingsDataV2>> {
    override fun invoke(response: okhttp3.Response): AsmarResponse<SettingsDataV2> {
        val bodyStr = response.body?.string()
        return try {
            val obj  = JSONObject(bodyStr)
            val meta = obj.getJSONObject("meta")
            val code = meta.getInt("code")
            var data: SettingsDataV2? = null
            if (code == 200) {
                val raw = String(Base64.decode(obj.getString("data"), Base64.DEFAULT), kotlin.text.Charsets.UTF_8)
                data = SlimeGameApi.gson.fromJson(raw, SettingsDataV2::class.java)
            }
            AsmarResponse(data, meta.optString("message"), code, meta.getLong("server_time"))
        } catch (th: Throwable) {
            // Any failure, including a missing body or malformed JSON, returns a null-data result
            // whose message is the body text or the exception message, paired with the HTTP status
            // and the current device time.
            AsmarResponse(null, bodyStr ?: th.message, response.code, System.currentTimeMillis())
        }
    }
}
