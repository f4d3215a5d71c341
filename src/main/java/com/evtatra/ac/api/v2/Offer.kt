/*
 * Describes one offer read from JSON, nesting an IapV2 and a SubscriptionV2; Gson leaves any
 * absent key null, so callers must check each field.
 */
package com.evtatra.ac.api.v2

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Offer(
  @SerializedName("iap")
  val iap: IapV2?,
  @SerializedName("is_no_auto_renew")
  val isNoAutoRenew: Boolean?,
  @SerializedName("kind")
  val kind: String?,
  @SerializedName("offer_id")
  val offerId: String?,
  @SerializedName("subscription")
  val subscription: SubscriptionV2?,
  @SerializedName("way")
  val way: String?,
  @SerializedName("free_days")
  val freeDays: Int?,
)
