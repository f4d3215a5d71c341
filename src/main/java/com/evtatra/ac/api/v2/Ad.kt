/*
 * Gson model of ad settings: each field takes the JSON key named in its @SerializedName, and a key
 * missing from the payload leaves that field null.
 */
package com.evtatra.ac.api.v2

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Ad(
    @SerializedName("ad_close_scene_trial_count")
    val adCloseSceneTrialCount: Int?,
    @SerializedName("ad_enabled")
    val adEnabled: Boolean?,
    @SerializedName("admob_placement_id")
    val admobPlacementId: String?,
    /**
     * APP KEY
     */
    @SerializedName("applovin_app_key")
    val applovinAppKey: String?,
    /**
     * RewardAd
     */
    @SerializedName("max_reward_id")
    val applovinRewardId: String?,
    @SerializedName("unity_placement_id")
    val unityPlacementId: String?,
    @SerializedName("unity_reward_id")
    val unityRewardId: String?,
)
