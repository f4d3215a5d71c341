/*
 * Forwards a status-send outcome to Unity. A true vip flag sends "cancel"; otherwise success sends
 * "1" and failure "0". The VIP change always mirrors result.
 */
package vip

import app.api.Analytics
import com.evtatra.ac.unity.UnityAPI

object IapResultCallback : (Boolean, Boolean) -> Unit {
    override fun invoke(
        result: Boolean,
        vip: Boolean,
    ) {
        Analytics.log(
            "ackUnAcknowledgePurchaseAndPost",
            "sendIapServiceList:result: $result isCancel:$vip",
        )
        val code = if (result) "1" else "0"
        if (vip) {
            UnityAPI.notifyPurchaseResult("cancel")
        } else {
            UnityAPI.notifyPurchaseResult(code)
        }
        UnityAPI.notifyUnityVipChange(result)
    }
}
