/*
 * Holds a token's raw text and its decoded claims; the Gson names keep each JSON key equal to its
 * claim name, and the claims are nullable because a failed parse fills only raw.
 */
package app.api

import com.google.gson.annotations.SerializedName

data class AsmrWebToken(
    @SerializedName("raw")
    val raw: String,
    @SerializedName("aud")
    val aud: String?,
    @SerializedName("audience")
    val audience: String?,
    @SerializedName("exp")
    val exp: Long?,
    @SerializedName("group")
    val group: String?,
    @SerializedName("iat")
    val iat: Long?,
    @SerializedName("iss")
    val iss: String?,
    @SerializedName("loginID")
    val loginID: String?,
    @SerializedName("platform")
    val platform: String?,
    @SerializedName("registerTimestamp")
    val registerTimestamp: Long?,
    @SerializedName("userID")
    val userID: String?
)
