package app.init

import app.api.getLocalDeviceId
import com.appsflyer.AppsFlyerLib
import com.ralnoro.gameslime.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AppsFlyerInitTask(private val app: App) {
    suspend fun run() {
        withContext(Dispatchers.Main) {
            val instance = AppsFlyerLib.getInstance()
            val deviceId = getLocalDeviceId()
            instance.setCustomerIdAndLogSession(deviceId, app)
        }
    }
}
