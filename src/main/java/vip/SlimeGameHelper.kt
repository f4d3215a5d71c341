/*
 * Keeps a persisted VIP flag and refreshes it from the purchase server. sendStatus launches
 * getIapServerList, which reports a purchase to the server. When a subscription acknowledgement
 * fails, it saves the purchase in the p_error preferences, and on a 200 response it marks the user
 * VIP. upDateUserIsVip and upDateUserIsVipV2 fetch the service list, set the flag from whether any
 * entry expires after the server time, and notify Unity. The first clears the flag when offline,
 * while the second leaves it untouched.
 */
package vip

import android.content.Context
import android.net.ConnectivityManager
import app.api.Analytics
import app.api.CachedProperty
import app.api.GetServiceListContinuation
import app.api.IapServiceCoroutine
import app.api.SlimeGameApi
import app.foreground.PendingPurchase
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.SPUtils
import com.android.billingclient.api.Purchase
import com.blankj.utilcode.util.Utils
import com.evtatra.ac.unity.UnityAPI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object SlimeGameHelper {
    private const val IS_VIP_KEY = "VipStatusHandler.isVip"

    /**
     * Reads fall back to false when the key is absent, and writes go to the same entry in the
     * default preferences store.
     */
    private val isVipCache = CachedProperty<Boolean>(
        readValue = {
            if (SPUtils.getInstance("").contains(IS_VIP_KEY)) {
                SPUtils.getInstance("").getBoolean(IS_VIP_KEY, false)
            } else {
                false
            }
        },
        writeValue = {
            SPUtils.getInstance("").put(IS_VIP_KEY, it)
        })

    /**
     * Delegated to isVipCache, so every assignment below is also written to preferences.
     */
    var isVip: Boolean by isVipCache

    internal fun sendStatus(
        offerId: String,
        price: String,
        purchase: Purchase,
        isOnSubAcknowledge: Boolean,
        doAfterCallSendStatus: (Boolean, Boolean) -> Unit
    ) {
        // The scope is created per call and not kept, so nothing here can cancel the request.
        CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
            getIapServerList(offerId, price, purchase, isOnSubAcknowledge, doAfterCallSendStatus)
        }
    }

    internal suspend fun getIapServerList(
        offerId: String,
        price: String,
        purchase: Purchase,
        isOnSubAcknowledge: Boolean,
        doAfterCallSendStatus: (isSuccess: Boolean, isAutoRetry: Boolean) -> Unit
    ) {
        val iapServerStatusResponse =
            SlimeGameApi.callTokenRequiredApi(
                IapServiceCoroutine(
                    purchase,
                    offerId,
                    price
                )
            )

        // Only negative codes and 500 count as errors worth saving; for example, a 404 is neither
        // saved nor treated as success.
        if (iapServerStatusResponse.code < 0 || iapServerStatusResponse.code == 500) {
            //出现错误之后没有获取到预期的结果
            if (isOnSubAcknowledge) {
                val timestamp = System.currentTimeMillis()
                // Each saved record is keyed by its own timestamp, which is also stored inside the
                // record.
                SPUtils.getInstance("p_error").put(
                    timestamp.toString(), GsonUtils.toJson(
                        PendingPurchase(
                            offerId,
                            purchase.originalJson,
                            purchase.signature,
                            price,
                            timestamp
                        )
                    )
                )
            }
        }
        val isIapSuccess = iapServerStatusResponse.code == 200
        // The callback runs before isVip is set, and always with isAutoRetry false.
        doAfterCallSendStatus(isIapSuccess, false)
        if (isIapSuccess) {
            isVip = true
        }
    }

    suspend fun upDateUserIsVip() {
        val connectivityManager =
            Utils.getApp()
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val activeNetworkInfo = connectivityManager?.activeNetworkInfo
        // Offline counts as not VIP: the flag is cleared and Unity is notified without any server
        // call.
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected) {
            isVip = false
            UnityAPI.notifyUnityVipChange(isVip)
            return
        }
        SlimeGameApi.callTokenRequiredApi(GetServiceListContinuation(subscriptionType = null)).let {
            it.data?.list?.forEach {
                Analytics.log("upDateUserIsVip", it.toString())
            }

            //去除ad的逻辑为判断服务器时间是否小于vip的结束时间
            isVip =
                if (it.code == 200) it.data?.list?.firstOrNull { res ->
                    res.subExpireTimestamp!! > it.serverTime
                } != null else false
            UnityAPI.notifyUnityVipChange(isVip)
        }
    }

    suspend fun upDateUserIsVipV2() {
        val connectivityManager =
            Utils.getApp()
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val activeNetworkInfo = connectivityManager?.activeNetworkInfo
        // Unlike upDateUserIsVip, being offline leaves the stored flag and Unity unchanged.
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected) {
            return
        }
        SlimeGameApi.callTokenRequiredApi(GetServiceListContinuation(subscriptionType = null)).let {
            it.data?.list?.forEach {
                Analytics.log("upDateUserIsVip", it.toString())
            }

            //去除ad的逻辑为判断服务器时间是否小于vip的结束时间
            if (it.code == 200) {
                isVip =
                    it.data?.list?.firstOrNull { res ->
                        res.subExpireTimestamp!! > it.serverTime
                    } != null
                UnityAPI.notifyUnityVipChange(isVip)
            }
        }
    }
}
