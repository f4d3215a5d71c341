package app.params

import com.facebook.FacebookSdk
import com.facebook.internal.FetchedAppSettingsManager
import com.facebook.internal.Utility
import com.facebook.internal.instrument.crashshield.CrashShieldHandler

/**
 * 脱敏参数配置。
 */
internal object RedactedParams {
    var redactedParams = HashMap<String, HashSet<String>>()

    var loaded: Boolean = false

    /**
     * 从设置中加载脱敏参数。
     */
    fun load() {
        if (CrashShieldHandler.isObjectCrashing(this)) return
        try {
            val settings = FetchedAppSettingsManager.queryAppSettings(FacebookSdk.getApplicationId(), false) ?: return
            try {
                redactedParams = HashMap()

                val redactedParams = settings.redactedEvents
                if (redactedParams == null || redactedParams.length() == 0) {
                    return
                }

                for (i in 0 until redactedParams.length()) {
                    val item = redactedParams.getJSONObject(i)
                    val hasKey = item.has("key")
                    val hasValue = item.has("value")
                    if (hasKey && hasValue) {
                        val key = item.getString("key")
                        val value = item.getJSONArray("value")
                        if (key != null) {
                            val valueSet = Utility.convertJSONArrayToHashSet(value)
                            if (valueSet != null) {
                                this.redactedParams[key] = valueSet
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
