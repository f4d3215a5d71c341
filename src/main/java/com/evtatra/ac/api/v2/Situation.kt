/*
 * Pairs a situation name with a style and an integer close_delay, each left null when absent from
 * the JSON.
 */
package com.evtatra.ac.api.v2

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Situation(
  @SerializedName("close_delay")
  val closeDelay: Int?,
  @SerializedName("situation")
  val situation: String?,
  @SerializedName("style")
  val style: String?
)
