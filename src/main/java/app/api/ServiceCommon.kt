/*
 * Gson fills these from the reply's JSON by their SerializedName keys. Every field is nullable
 * because a key absent from the JSON is left null.
 */
package app.api

import com.google.gson.annotations.SerializedName

/** The user's services from the server, each with its subscription end (server time, ms). */
data class ServiceCommon(
    @SerializedName("list")
    val list: List<Service>?
) {
    data class Service(
        @SerializedName("sub_expire_timestamp")
        val subExpireTimestamp: Long?
    )
}

/** The server's feature reply; the app reads none of its keys. */
class FeatureData
