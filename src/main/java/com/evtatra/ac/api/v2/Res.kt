/*
 * Carries three nullable resource strings under the all_toy_classify keys: a base value plus ad
 * and gate variants.
 */
package com.evtatra.ac.api.v2

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Res(
  @SerializedName("all_toy_classify")
  val allToyClassify: String?,
  @SerializedName("all_toy_classify_ad")
  val allToyClassifyAd: String?,
  @SerializedName("all_toy_classify_gate")
  val allToyClassifyGate: String?
)
