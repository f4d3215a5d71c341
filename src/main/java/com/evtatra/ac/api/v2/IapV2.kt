/*
 * Holds one in-app purchase entry parsed by Gson: an integer effect, price text and product_id,
 * each nullable.
 */
package com.evtatra.ac.api.v2

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class IapV2(
  @SerializedName("effect")
  val effect: Int?,
  @SerializedName("price")
  val price: String?,
  @SerializedName("product_id")
  val productId: String?
)
