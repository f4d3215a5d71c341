// Stand-in for the Unity player (an engine, not rebuilt here): a plain view that records what the
// app hands it, and UnitySendMessage, which prints each message and keeps them in order.
package com.unity3d.player

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * Runs no game and draws only a background colour.
 */
class UnityPlayer(activity: Activity) : FrameLayout(activity) {
    /** What reached the player, in order: "key 4", "touch 0", "pause", "focus true", ... */
    val events = mutableListOf<String>()

    init {
        setBackgroundColor(0xFF202040.toInt())
        isFocusable = true
    }

    fun injectEvent(event: KeyEvent): Boolean = events.add("key ${event.keyCode}")

    fun injectEvent(event: MotionEvent): Boolean = events.add("touch ${event.action}")

    fun pause() { events += "pause" }

    fun resume() { events += "resume" }

    fun lowMemory() { events += "lowMemory" }

    fun destroy() { events += "destroy" }

    fun newIntent(intent: Intent) { events += "newIntent ${intent.action}" }

    fun configurationChanged(config: Configuration) { events += "configuration ${config.orientation}" }

    fun windowFocusChanged(hasFocus: Boolean) { events += "focus $hasFocus" }

    companion object {
        /** Every message sent to the game, as "gameObject.method arg". */
        @JvmField
        val messages: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

        /**
         * Only records and prints the message, whereas Unity's player delivers it to the named
         * game object's method.
         */
        @JvmStatic
        fun UnitySendMessage(gameObject: String, method: String, arg: String?) {
            val line = "$gameObject.$method ${arg ?: ""}"
            messages += line
            println("UnitySendMessage $line")
        }
    }
}
