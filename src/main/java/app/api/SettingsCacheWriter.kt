package app.api

import app.common.KeyValueStore
import com.google.gson.Gson
import com.evtatra.ac.api.v2.SettingsDataV2
import kotlin.jvm.internal.Lambda

/** Caches the received settings as JSON. */
internal object SettingsCacheWriter : Lambda<Unit>(1), Function1<SettingsDataV2?, Unit> {
    override fun invoke(content: SettingsDataV2?) {
        // A null content leaves the cached settings untouched instead of clearing them.
        if (content != null) {
            KeyValueStore.getInstance("").putString("networkSettings3", Gson().toJson(content), false)
        }
    }
}
