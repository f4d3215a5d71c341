/*
 * Saves non-null settings as Gson JSON under networkSettings3 in SPUtils preferences, and a null
 * argument writes nothing.
 */
package app.api

import com.blankj.utilcode.util.SPUtils
import com.google.gson.Gson
import com.evtatra.ac.api.v2.SettingsDataV2
import kotlin.jvm.internal.Lambda

/** Caches the received settings as JSON. */
internal object SettingsCacheWriter : Lambda<Unit>(1), Function1<SettingsDataV2?, Unit> {
    override fun invoke(content: SettingsDataV2?) {
        if (content != null) {
            // Passing false applies the edit asynchronously instead of committing it.
            SPUtils.getInstance("").put("networkSettings3", Gson().toJson(content), false)
        }
    }
}
