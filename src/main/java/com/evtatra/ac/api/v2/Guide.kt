/*
 * Gson-mapped guide options: a style string plus a nullable non_afs flag.
 */
package com.evtatra.ac.api.v2

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Guide(
  @SerializedName("style")
  val style: String?,
  @SerializedName("non_afs")
  val nonAfs: Boolean?,
)
