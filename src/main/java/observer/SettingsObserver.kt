/*
 * LiveData calls onChanged on the main thread, so Unity is told of the current settings when the
 * observer registers and of every later change.
 */
package observer

import androidx.lifecycle.Observer
import com.evtatra.ac.UnityContainerActivity
import com.evtatra.ac.api.v2.SettingsDataV2
import com.evtatra.ac.unity.UnityAPI

/** Hands each settings change of the running screen to Unity. */
class SettingsObserver(private val activity: UnityContainerActivity) : Observer<SettingsDataV2> {
    override fun onChanged(value: SettingsDataV2) {
        UnityAPI.notifyAFSettingRefresh(value)
    }
}
