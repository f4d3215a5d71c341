/*
 * Top-level Gson model pairing the client settings with common data; either may be null.
 */
package com.evtatra.ac.api.v2

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Content(
    @SerializedName("client")
    val client: ClientV2?,
    @SerializedName("common")
    val common: CommonV2?
)
