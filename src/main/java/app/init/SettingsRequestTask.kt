package app.init

import app.api.Analytics
import app.api.retryGetSettingBody
import app.api.SlimeGameApi
import com.ralnoro.gameslime.App
import com.evtatra.ac.unity.UnityAPI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.startup.AppStartGate
import app.startup.ConversionCallback
import app.startup.FlyerSettingCallback
import vip.SlimeGameHelper

internal class SettingsRequestTask(
    private val params: Map<String, Any>,
    private val checkAfSettings: Boolean
) {
    suspend fun run() {
        Analytics.log("SlimeGameApi", "requestSetting:start")
        withContext(Dispatchers.IO) { retryGetSettingBody(params) }

        Analytics.log("SlimeGameApi", "requestSetting:finish")
        val settings = SlimeGameApi.getCachedSettings()
        if (!settings?.confirm.isNullOrEmpty()) {
            val state = SlimeGameApi.getCachedSettings()
            if (AppStartGate.isEvenCharSum(state?.confirm)) {
                UnityAPI.notifyUnityChangeUI("1")
            } else {
                UnityAPI.notifyUnityChangeUI("0")
            }
        }
        UnityAPI.notifySettingRefresh(
            SlimeGameApi.getCachedSettings()
        )

        if (checkAfSettings) {
            val settings = SlimeGameApi.getCachedSettings()
            if (settings == null) {
                Analytics.log("checkCrazy", "settingsNoAppsFlyer: null")
                AppStartGate.runOrDefer(false)
                return
            }
            if (settings.confirm.isNullOrEmpty()) {
                Analytics.log("checkCrazy", "isStatusOk.isNullOrEmpty")
                AppStartGate.runOrDefer(false)
                return
            }
            Analytics.log("checkCrazy", "isStatusOk: value: ${AppStartGate.isEvenCharSum(settings.confirm)}")
            if (!AppStartGate.isEvenCharSum(settings.confirm)) {
                Analytics.log("checkCrazy", "isStatusOk: false")
                if (!SlimeGameHelper.isVip) {
                    UnityAPI.notifyUnityVipPanel("0")
                }
                return
            }

            Analytics.log("checkCrazy", "isStatusOk: true")
            if (settings.content?.client?.func?.launchVipNeedAfSettings == true) {
                Analytics.log("checkCrazy", "launchVipNeedAfSettings: true")
                if (SlimeGameApi.settingsLoaded) {
                    Analytics.log("checkCrazy", "settingNeedAfIsReady: true")
                    AppStartGate.runOrDefer(true)
                } else {
                    Analytics.log("checkCrazy", "settingNeedAfIsReady: false")
                    SlimeGameApi.onSettingsLoaded = FlyerSettingCallback
                }
                return
            }

            Analytics.log("checkCrazy", "launchVipNeedAfSettings: false")
            if (settings.content?.client?.func?.launchVipNeedAf == true) {
                Analytics.log("checkCrazy", "launchVipNeedAf: true")
                if (App.isAppVisible) {
                    Analytics.log("checkCrazy", "appFlyerConversionIsReady: true")
                    AppStartGate.runOrDefer(true)
                } else {
                    Analytics.log("checkCrazy", "appFlyerConversionIsReady: false")
                    App.onReadyCallback = ConversionCallback
                }
                return
            }

            Analytics.log("checkCrazy", "launchVipNeedAf: false")
            AppStartGate.runOrDefer(false)
        }
    }
}
