/*
 * Fetches settings and retries failures up to three times, using a counter shared on SlimeGameApi;
 * it returns the payload or null.
 */
package app.api

import com.evtatra.ac.api.v2.SettingsDataV2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

internal suspend fun retryGetSettingBody(settingsParams: Map<String, Any>): SettingsDataV2? = coroutineScope {
    Analytics.log("SlimeGameApi", "retryGetSetting:retryCount:${SlimeGameApi.retryCount}")
    val deferred = async {
        SlimeGameApi.fetchSettings(settingsParams)
    }
    val result = deferred.await()
    val exception = result.exceptionOrNull()
    if (exception != null) {
        Analytics.log("SlimeGameApi", "retryGetSetting:failed:${exception.message}")
        // Counts 0 to 2 lead to a retry; a failure at count 3 resets the count and falls through,
        // and getOrNull then yields null.
        if (SlimeGameApi.retryCount < 3) {
            ++SlimeGameApi.retryCount
            // Each retry is a recursive call on the IO dispatcher, so one request can nest up to
            // three deeper calls.
            return@coroutineScope withContext(Dispatchers.IO) {
                retryGetSettingBody(settingsParams)
            }
        } else {
            SlimeGameApi.retryCount = 0
        }
    } else {
        // A success also resets the count, so the next request gets its three retries.
        SlimeGameApi.retryCount = 0
    }
    (result.getOrNull() as AsmarResponse<*>?)?.data as SettingsDataV2?
}
