/*
 * Logs the conversion event, asks AppStartGate to run or defer the start task, then nulls
 * App.onReadyCallback.
 */
package app.startup

import app.api.Analytics
import com.ralnoro.gameslime.App

object ConversionCallback : () -> Unit {
    override fun invoke() {
        Analytics.log(
            "checkCrazy",
            "appFlyerConversionCallback.invoke",
        )
        AppStartGate.runOrDefer(deferUntilReady = true)
        App.onReadyCallback = null
    }
}
