/*
 * Control settings; launch_vip_close_delay is a primitive long, so Gson leaves 0 when the key is
 * absent.
 */
package com.evtatra.ac.api.v2

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Control(
    /**
     * 启动VIP页的延时关闭
     */
    @SerializedName("launch_vip_close_delay")
    val launchVipCloseDelay: Long
)
