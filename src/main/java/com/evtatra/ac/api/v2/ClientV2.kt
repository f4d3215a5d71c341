/*
 * Gson model of the client section: ad, function, resource, VIP, control and guide settings, plus
 * single_vip_offer_list as plain strings.
 */
package com.evtatra.ac.api.v2

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so callers must null-check each section.
 */
@Keep
data class ClientV2(
    @SerializedName("ad")
    val ad: Ad?,
    @SerializedName("func")
    val func: Func?,
    @SerializedName("res")
    val res: Res?,
    @SerializedName("vip")
    val vip: Vip?,
    @SerializedName("control")
    val control: Control?,
    @SerializedName("guide")
    val guide: Guide?,
    @SerializedName("resource")
    val resource: Resource?,
    @SerializedName("single_vip_offer_list")
    val singleVipOfferList: List<String>?
)
