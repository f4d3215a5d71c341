/*
 * Gson model of shared data: offers keyed by the JSON object's string keys.
 */
package com.evtatra.ac.api.v2

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class CommonV2(
    @SerializedName("offer_map")
    val offerMap: Map<String, Offer>?
)
