package start

import android.os.Looper
import com.evtatra.ac.UnityContainerActivity
import com.evtatra.ac.unity.UnityAPI
import com.unity3d.player.UnityPlayer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.StandInGameServer
import java.time.Duration

/**
 * The README's start: the stand-in server on loopback, then the app as Android starts it (the
 * manifest's Application, then the launcher activity), then callLanch as the game calls it once
 * loaded. Prints what reached the Unity player and the server. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(UnityContainerActivity::class.java).setup().get()
        run(3)
        UnityAPI.callLanch("")
        run(3)
        println("== Unity player got:")
        UnityPlayer.messages.toList().forEach { println("  $it") }
        println("== Server got:")
        server.paths().forEach { println("  $it") }
        println("== Screen: ${activity.javaClass.simpleName}, privacy dialog shown: ${activity.supportFragmentManager.findFragmentByTag("privacy") != null}")
    }

    companion object {
        private val server = StandInGameServer()

        /** The server listens before the app starts. */
        @BeforeClass
        @JvmStatic
        fun startServer() {
            server.start()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.stop()
        }
    }

    /** Lets the main looper and background work run for about this many seconds. */
    private fun run(seconds: Int) {
        repeat(seconds * 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
    }
}
