/*
 * Holds a configuration payload that Gson fills from JSON, where each property is read from the
 * snake_case key in its @SerializedName rather than from the Kotlin name. Every property is
 * nullable, so a key that is missing or explicitly null in the JSON becomes null, and each reader
 * must choose its own fallback, such as treating a null Boolean as off.
 */
package com.evtatra.ac.api.v2

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Func(
    @SerializedName("apply_ad_res_enabled")
    val applyAdResEnabled: Boolean?,
    @SerializedName("avatar_row_count")
    val avatarRowCount: Int?,
    @SerializedName("crazy_guide_enabled")
    val crazyGuideEnabled: Boolean?,
    @SerializedName("crazy_guide_pass_delay")
    val crazyGuidePassDelay: Int?,
    @SerializedName("crazy_vip_cleanui_enabled")
    val crazyVipCleanuiEnabled: Boolean?,
    @SerializedName("crazy_vip_for_nono_enabled")
    val crazyVipForNonoEnabled: Boolean?,
    @SerializedName("crazy_vip_video_enabled")
    val crazyVipVideoEnabled: Boolean?,
    @SerializedName("free_res_amount")
    val freeResAmount: Int?, // 资源免费数量
    @SerializedName("launch_always_need_guide_enabled")
    val launchAlwaysNeedGuideEnabled: Boolean?,
    @SerializedName("launch_default_tab")
    val launchDefaultTab: String?,
    @SerializedName("launch_need_res_enabled")
    val launchNeedResEnabled: Boolean?,
    @SerializedName("launch_no_guide_enabled")
    val launchNoGuideEnabled: Boolean?,
    @SerializedName("launch_vip_need_af")
    val launchVipNeedAf: Boolean?,
    @SerializedName("launch_vip_need_af_settings")
    val launchVipNeedAfSettings: Boolean?,
    @SerializedName("limited_res_need_vip_enabled")
    val limitedResNeedVipEnabled: Boolean?,
    @SerializedName("notify_user_back_strategy")
    val notifyUserBackStrategy: List<ItemStrategy>?,
    @SerializedName("review_earlier_enabled")
    val reviewEarlierEnabled: Boolean?,
    @SerializedName("slime_enter_autoplay_enabled")
    val slimeEnterAutoplayEnabled: Boolean?,
    @SerializedName("spread_content_guide_enabled")
    val spreadContentGuideEnabled: Boolean?,
    @SerializedName("spread_enabled")
    val spreadEnabled: Boolean?,
    @SerializedName("spread_for_nono_enabled")
    val spreadForNonoEnabled: Boolean?,
    @SerializedName("trial_slime")
    val trialSlime: List<String>?,
    @SerializedName("vip_allowed_strategy")
    val vipAllowedStrategy: List<ItemStrategy>?,
    @SerializedName("vip_feature_order")
    val vipFeatureOrder: List<String>?,
    @SerializedName("vip_res_strong_restricted_enabled")
    val vipResStrongRestrictedEnabled: Boolean?,
    @SerializedName("feedback_email")
    val feedbackEmail: String?, // 反馈邮箱
)
