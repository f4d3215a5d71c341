package app.params

import com.facebook.FacebookSdk
import com.facebook.internal.FetchedAppSettingsManager
import com.facebook.internal.Utility
import com.facebook.internal.instrument.crashshield.CrashShieldHandler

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
        if (CrashShieldHandler.isObjectCrashing(this)) return
        try {
            val settings = FetchedAppSettingsManager.queryAppSettings(FacebookSdk.getApplicationId(), false) ?: return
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
                            val valueSet = Utility.convertJSONArrayToHashSet(value)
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
            CrashShieldHandler.handleThrowable(t, this)
        }
    }
}
