/*
 * Top-level settings payload: the confirm_key value lands in confirm, beside a nested Content
 * object.
 */
package com.evtatra.ac.api.v2

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class SettingsDataV2(
  @SerializedName("confirm_key")
  val confirm: String?,
  @SerializedName("content")
  val content: Content?
)
