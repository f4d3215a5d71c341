package app.init

import app.api.Analytics
import app.api.SlimeGameApi
import app.api.launchSafely
import app.device.DeviceInfoReporter
import com.appsflyer.AppsFlyerConversionListener
import com.ralnoro.gameslime.App
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import java.util.Locale
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.SPUtils

internal class ConversionListener(
    private val app: App,
    startTime: Long,
    private val continuation: CancellableContinuation<Unit>,
    private val hasCachedInfo: Boolean
) : AppsFlyerConversionListener {

    override fun onAppOpenAttribution(data: MutableMap<String, String>?) {
        Analytics.log("initAppsflyer", "onAppOpenAttribution: $data")
    }

    override fun onAttributionFailure(error: String?) {
        Analytics.log("initAppsflyer", "onAttributionFailure :  $error")
    }

    override fun onConversionDataFail(error: String?) {
        Analytics.log("initAppsflyer", "onConversionDataFail :  $error")
        if (App.isAppVisible) return
        App.launchFlagLiveData.postValue(false)
        App.isAppVisible = true
        App.onReadyCallback?.invoke()
        if (!continuation.isCancelled && !hasCachedInfo) {
            continuation.resume(Unit)
        }
    }

    override fun onConversionDataSuccess(data: MutableMap<String, Any>?) {
        Analytics.log("initAppsflyer", "onConversionDataSuccess: $data")
        if (App.isAppVisible) return
        if (data != null) {
            val dataJson = GsonUtils.toJson(data)
            SPUtils.getInstance("lac")
                .put(
                    "keyAF",
                    dataJson,
                    false
                )
        }
        val nonOrganic =
            data?.get("af_status")?.toString()?.lowercase(Locale.US) == "non-organic"
        if (App.launchFlagLiveData.value != true) {
            if (nonOrganic) {
                App.launchFlagLiveData.postValue(true)
            } else {
                // the flag is settled only once the counter reaches the number of set conditions
                val required = arrayOf(true, true).count { it }
                if (app.activeActivityCount.incrementAndGet() == required) {
                    App.launchFlagLiveData.postValue(false)
                }
            }
        }
        App.isAppVisible = true
        App.onReadyCallback?.invoke()
        launchSafely {
            val affParams = DeviceInfoReporter.buildAffParams()
            val ajjParams = DeviceInfoReporter.buildAjjParams()
            SlimeGameApi.requestAppInfo(
                linkedMapOf(
                    "aff_info" to affParams,
                    "ajj_info" to ajjParams
                )
            )
        }
        val firstStart =
            SPUtils.getInstance("appFlerFirstStart")
        if (firstStart.getBoolean("isFirstConversion", true)) {
            firstStart.put("isFirstConversion", false)
        }
        if (!continuation.isCancelled && !hasCachedInfo) {
            continuation.resume(Unit)
        }
    }
}
