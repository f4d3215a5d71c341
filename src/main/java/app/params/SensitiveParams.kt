package app.params

import app.crash.CrashGuard
import app.sdk.SdkConfig
import app.settings.SdkSettings
import app.settings.SdkSettingsLoader

/**
 * 敏感参数配置。
 */
internal object SensitiveParams {
    var defaultParams = HashSet<String>()
    var scopedParams = HashMap<String, HashSet<String>>()

    var loaded: Boolean = false

    /**
     * 从设置中加载敏感参数。
     */
    fun load() {
        if (CrashGuard.shouldSkip(this)) return
        try {
            val settings = SdkSettingsLoader.fetch(SdkConfig.settingsKey(), false) ?: return
            try {
                defaultParams = HashSet()
                scopedParams = HashMap()

                val sensitiveParams = settings.sensitiveParams
                if (sensitiveParams == null || sensitiveParams.length() == 0) {
                    return
                }

                for (i in 0 until sensitiveParams.length()) {
                    val item = sensitiveParams.getJSONObject(i)
                    val hasKey = item.has("key")
                    val hasValue = item.has("value")
                    if (hasKey && hasValue) {
                        val key = item.getString("key")
                        val value = item.getJSONArray("value")
                        if (key != null && value != null) {
                            val valueSet = SdkSettings.toStringSet(value)
                            if (valueSet != null) {
                                if (key == "_MTSDK_Default_") {
                                    defaultParams = valueSet
                                } else {
                                    scopedParams[key] = valueSet
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // 忽略格式错误的配置
            }
        } catch (t: Throwable) {
            CrashGuard.recordFailure(this, t)
        }
    }
}
