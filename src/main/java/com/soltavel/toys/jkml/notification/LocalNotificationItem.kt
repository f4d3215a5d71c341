/*
 * Holds one notification schedule entry, with title and message lists paired by index, an hour and
 * a weekday number.
 */
package com.soltavel.toys.jkml.notification

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class LocalNotificationItem(
        @SerializedName("message")
    val message: List<String>?,
        @SerializedName("time")
    val time: Int?,
        @SerializedName("title")
    val title: List<String>?,
        @SerializedName("week")
    val week: Int?
)
