/*
 * Wraps a single nullable host string read from the JSON key host.
 */
package com.evtatra.ac.api.v2

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Resource(
  @SerializedName("host")
  val host: String?
)
