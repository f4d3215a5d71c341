/*
 * Confirmation reply whose is_status_ok flag is read as a string, not a boolean.
 */
package com.evtatra.ac.api.v2

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Confirm(
    @SerializedName("is_status_ok")
    val isStatusOk: String?
)
