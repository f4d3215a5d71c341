package host

import com.unity3d.player.UnityPlayer
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import server.StandInGameServer

/** Tests whose app starts with the stand-in game server already listening. */
abstract class ServerHost {
    @Before
    fun clearMessages() {
        UnityPlayer.messages.clear()
    }

    companion object {
        @JvmStatic
        val server = StandInGameServer()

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
}
