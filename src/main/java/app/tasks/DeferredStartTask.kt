/*
 * isVip is read when the task runs, not when it is built, so a VIP status known by then suppresses
 * the panel.
 */
package app.tasks

import com.evtatra.ac.unity.UnityAPI
import vip.SlimeGameHelper

/** The start gate's step: opens the launch VIP panel for a user who is not VIP. */
class DeferredStartTask : Runnable {
    override fun run() {
        if (!SlimeGameHelper.isVip) {
            UnityAPI.notifyUnityVipPanel("1")
        }
    }
}
