/*
 * Decodes the claims part of a dot-separated token into an AsmrWebToken and never throws: any
 * failure gives a token holding only the raw string.
 */
package app.api

import android.util.Base64
import kotlin.text.Charsets
import org.json.JSONObject

object AsmrTokenParser {

    fun parse(asmrTokenStr: String): AsmrWebToken {
        return try {
            val result = asmrTokenStr.split(".")
            // The second dot-separated segment holds the URL-safe Base64 JSON claims.
            val jsonText = result[1]
            val json = String(Base64.decode(jsonText, Base64.URL_SAFE or Base64.NO_WRAP), Charsets.UTF_8)
            // optString and optLong give an empty string or 0 for missing keys, so on this path no
            // claim field is null.
            val obj = JSONObject(json)
            AsmrWebToken(
                asmrTokenStr,
                obj.optString("aud"),
                obj.optString("audience"),
                obj.optLong("exp"),
                obj.optString("group"),
                obj.optLong("iat"),
                obj.optString("iss"),
                obj.optString("loginID"),
                obj.optString("platform"),
                obj.optLong("registerTimestamp"),
                obj.optString("userID")
            )
        } catch (t: Throwable) {
            t.printStackTrace()
            AsmrWebToken(asmrTokenStr, null, null, null, null, null, null, null, null, null, null)
        }
    }
}
