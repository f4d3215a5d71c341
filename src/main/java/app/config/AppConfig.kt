/*
 * Holds the app's settings as parsed by Gson from a JSON object. Each of the eleven nullable
 * string properties is bound to the key in its SerializedName annotation, and it stays null when
 * that key is absent.
 */
package app.config

import com.google.gson.annotations.SerializedName

data class AppConfig(
    @SerializedName("admob_app_id") val admobAppId:String?,
    @SerializedName("api_base_url") val apiBaseUrl:String?,
    @SerializedName("app_name")     val appName:String?,
    @SerializedName("application_id") val applicationId:String?,
    @SerializedName("appsflyer_key") val appsflyerKey:String?,
    @SerializedName("contactus")    val contactus:String?,
    @SerializedName("facebook_app_id") val facebookAppId:String?,
    @SerializedName("facebook_client_token") val facebookClientToken:String?,
    @SerializedName("platform")     val platform:String?,
    @SerializedName("privacypolicy") val privacyPolicy:String?,
    @SerializedName("termsofuse")   val termsOfUse:String?
) {
    /**
     * Replaces the data class's generated text with the same property list under a fixed label,
     * printing every value, keys and token included.
     */
    override fun toString(): String = "ShitKeyData(" +
            "admobAppId=$admobAppId, " +
            "apiBaseUrl=$apiBaseUrl, " +
            "appName=$appName, " +
            "applicationId=$applicationId, " +
            "appsflyerKey=$appsflyerKey, " +
            "contactus=$contactus, " +
            "facebookAppId=$facebookAppId, " +
            "facebookClientToken=$facebookClientToken, " +
            "platform=$platform, " +
            "privacypolicy=$privacyPolicy, " +
            "termsofuse=$termsOfUse" +
            ")"
}
