/*
 * Maps one dotted JSON key to a string; SerializedName lets the dots through.
 */
package com.evtatra.ac.api.v2

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class SingleVipOfferList(
  @SerializedName("offer.id.fancyvip2")
  val offerIdFancyvip2: String?
)
