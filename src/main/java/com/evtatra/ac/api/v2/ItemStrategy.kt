/*
 * A named strategy mapping item keys to integer values, read from JSON by Gson.
 */
package com.evtatra.ac.api.v2

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ItemStrategy(
  @SerializedName("items")
  val items: Map<String, Int>?,
  @SerializedName("name")
  val name: String?
)
