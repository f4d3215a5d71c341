/*
 * Forwards a purchase outcome to Unity: a cancel sets the two cancel flags and sends "cancel",
 * otherwise "1" or "0" is sent, and the VIP state follows isSuccess either way.
 */
package com.evtatra.ac.unity

import flags.FlagStore

/**
 * 购买结果回调转发给Unity
 */
object PurchaseResultCallback : (Boolean, Boolean) -> Unit {
    override fun invoke(isSuccess: Boolean, isCancel: Boolean) {
        val param = if (isSuccess) "1" else "0"
        if (isCancel) {
            FlagStore.setFlag("cancel_sysiap_count", false)
            FlagStore.setFlag("icancel_sysiap_count", true)
            UnityAPI.notifyPurchaseResult("cancel")
        } else {
            UnityAPI.notifyPurchaseResult(param)
        }
        UnityAPI.notifyUnityVipChange(isSuccess)
    }
}
