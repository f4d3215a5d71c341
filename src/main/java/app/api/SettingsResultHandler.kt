package app.api

import com.evtatra.ac.api.v2.SettingsDataV2
import kotlinx.coroutines.Deferred
import kotlin.jvm.internal.Lambda

/** Completion handler of the settings request: publishes the settings and marks them as loaded. */
internal class SettingsResultHandler(
    private val settingsState: Deferred<AsmarResponse<SettingsDataV2>>
) : Lambda<Unit>(1), Function1<Throwable?, Unit> {
    override fun invoke(th: Throwable?) {
        // A null throwable means the request completed.
        if (th == null) {
            val data = settingsState.getCompleted().data
            // Completed with null data: nothing is published and settingsLoaded stays unchanged.
            if (data != null) {
                Analytics.log("SlimeGameApi", "getSettings:finish:data ${data.content?.client?.res?.allToyClassify}")
                SlimeGameApi.settingsLiveData.postValue(data)
                SlimeGameApi.settingsLoaded = true
                SlimeGameApi.onSettingsLoaded?.invoke()
            }
        } else {
            // On failure the flag is still set and onSettingsLoaded still runs; only the publish is
            // skipped.
            SlimeGameApi.settingsLoaded = true
            SlimeGameApi.onSettingsLoaded?.invoke()
        }
    }
}
