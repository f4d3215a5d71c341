package com.evtatra.ac.api.v2

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * A missing "period" marks an offer that is not a subscription; "period_day" is its length in days.
 */
@Keep
data class SubscriptionV2(
  @SerializedName("period")
  val period: String?,
  @SerializedName("period_day")
  val periodDay: Int?
)
