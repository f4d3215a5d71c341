/*
 * Lets tests wait on the app and read its Unity calls: runUntil moves Robolectric's main looper
 * ahead in 50 ms steps and sleeps the real thread between steps, and unity strips the
 * "MainCanvas.method " prefix from the calls recorded in UnityPlayer.messages.
 */
package host

import android.os.Looper
import com.unity3d.player.UnityPlayer
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** What tests do as the host: let time pass, and read what reached the Unity player. */
object Host {
    /** Runs the main looper and lets background work go on until check holds, for at most seconds. */
    fun runUntil(seconds: Int = 10, check: () -> Boolean = { false }) {
        // The default check never holds, so runUntil(3) always waits the full three seconds.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (check()) return
            Thread.sleep(50)
        }
    }

    /** The arguments Unity got for method, in order. */
    fun unity(method: String): List<String> =
        UnityPlayer.messages.toList().filter { it.startsWith("MainCanvas.$method ") }.map { it.substringAfter(' ') }
}
