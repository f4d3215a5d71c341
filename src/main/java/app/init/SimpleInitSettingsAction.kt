/*
 * Sends device parameters from DeviceInfoReporter through SettingsRequestTask three times at once:
 * the forced reporter passes true and the other two pass false. run starts all three in the given
 * scope and does not wait for them. Only the delayed reporter starts AppsFlyer first. It waits for
 * that startup only when no conversion info was cached. Every request runs inside launchSafely.
 */
package app.init

import app.api.launchSafely
import app.config.AppConfigLoader
import app.device.DeviceInfoReporter
import com.blankj.utilcode.util.DeviceUtils
import com.appsflyer.AppsFlyerLib
import com.ralnoro.gameslime.App
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.suspendCancellableCoroutine

class SimpleInitSettingsAction(
    private val scope: CoroutineScope,
    private val app: App
) {
    fun run() {
        // The async results are discarded, so run returns at once and the three reports race each
        // other.
        scope.async { ForcedInfoReporter(app).report() }
        scope.async { InfoReporter(app).report() }
        // Passes the async block's own scope, so the AppsFlyer startup it launches runs as a child
        // of this coroutine.
        scope.async { DelayedInfoReporter(this, app).report() }
    }

    class ForcedInfoReporter(private val app: App) {
        fun report() {
            val param = mapOf(
                "aff_info" to DeviceInfoReporter.buildAffParams(),
                "ajj_info" to DeviceInfoReporter.buildAjjParams()
            )
            launchSafely { SettingsRequestTask(param, true).run() }
        }
    }


    class InfoReporter(private val app: App) {
        fun report() {
            val param = mapOf(
                "aff_info" to DeviceInfoReporter.buildAffParams(),
                "ajj_info" to DeviceInfoReporter.buildAjjParams()
            )
            launchSafely { SettingsRequestTask(param, false).run() }
        }
    }

    class DelayedInfoReporter(private val scope: CoroutineScope, private val app: App) {
        suspend fun report() {
            // Checked before startup begins: if conversion info already exists, the report is sent
            // without awaiting AppsFlyer.
            val shouldWait = DeviceInfoReporter.getAfConversionInfo() == null
            val deferred = scope.async {
                AppsFlyerInitializer(app).initialize()
            }
            if (shouldWait) {
                deferred.await()
            }
            val param = mapOf(
                "aff_info" to DeviceInfoReporter.buildAffParams(),
                "ajj_info" to DeviceInfoReporter.buildAjjParams()
            )
            launchSafely { SettingsRequestTask(param, false).run() }
        }

        class AppsFlyerInitializer(private val app: App) {
            suspend fun initialize() {
                // cont is handed to ConversionListener. When hasInfo is false, no other code here
                // resumes it, so this call stays suspended until the listener acts.
                suspendCancellableCoroutine<Unit> { cont ->
                    val startTime = System.currentTimeMillis()
                    val hasInfo = DeviceInfoReporter.getAfConversionInfo() != null

                    val conversionListener = ConversionListener(app, startTime, cont, hasInfo)

                    AppsFlyerLib.getInstance().apply {
                        waitForCustomerUserId(true)
                        // Falls back to an empty key when no config has been loaded.
                        init(AppConfigLoader.config?.appsflyerKey ?: "", conversionListener, app.applicationContext)
                        setAndroidIdData(DeviceUtils.getAndroidID())
                        start(app)
                    }
                    launchSafely { AppsFlyerInitTask(app).run() }
                    // Conversion data is already cached, so don't wait for the listener
                    if (hasInfo) {
                        cont.resume(Unit)
                    }
                }
            }
        }
    }
}
