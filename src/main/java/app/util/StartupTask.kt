/*
 * Run this once. The forever observer is never removed here, so a second run would hand each flag
 * to the gate twice.
 */
package app.util

import app.startup.AppStartGate
import com.ralnoro.gameslime.App

/** On the main thread: hands each launch flag to the start gate. */
class StartupTask : Runnable {
    override fun run() {
        App.launchFlagLiveData.observeForever { flag -> AppStartGate.ReadyCallback(flag) }
    }
}
