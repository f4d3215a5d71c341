/*
 * Logs the settings event, asks AppStartGate to run or defer the start task, then nulls
 * SlimeGameApi.onSettingsLoaded.
 */
package app.startup

import app.api.Analytics
import app.api.SlimeGameApi

object FlyerSettingCallback : () -> Unit {
    override fun invoke() {
        Analytics.log(
            "checkCrazy",
            "needAppFlyerSettingCallBack.invoke",
        )
        AppStartGate.runOrDefer(deferUntilReady = true)
        SlimeGameApi.onSettingsLoaded = null
    }
}
