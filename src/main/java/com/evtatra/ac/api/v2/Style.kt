/*
 * Links a style name and a ui value to a list of offer strings, all nullable.
 */
package com.evtatra.ac.api.v2

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Style(
  @SerializedName("offer")
  val offer: List<String>?,
  @SerializedName("style")
  val style: String?,
  @SerializedName("ui")
  val ui: String?
)
