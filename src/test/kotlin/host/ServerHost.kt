/*
 * Runs one StandInGameServer for each test class, starting it before the class's tests and
 * stopping it after them. Each test begins with UnityPlayer.messages cleared. After each test,
 * markStartDone waits up to runUntil's default ten seconds for startDone, then moves the mark past
 * every request received so far. The next test's startDone therefore counts only the requests its
 * own app start sent.
 */
package host

import com.unity3d.player.UnityPlayer
import org.junit.After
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

    /**
     * Whether this test's app start has fetched its settings twice, uploaded its launch and asked
     * for the service list, and the server has been quiet for half a second since, so that the app
     * has handled the replies. Objects outlive a test, so the requests are counted from the mark
     * that the previous test left once its own start was done.
     */
    fun startDone(): Boolean {
        val sent = synchronized(server.received) { server.received.drop(mark) }
        // seenAt moves each time the count changes, so every new request restarts the 500 ms quiet
        // period. Because seen is reset to -1, the first call in a test always takes a fresh
        // timestamp.
        if (sent.size != seen) {
            seen = sent.size
            seenAt = System.currentTimeMillis()
        }
        return sent.count { it.path == "/settings" && "aff_info" in it.params } >= 2 &&
            sent.any { it.path == "/service_list" } && sent.any { it.path == "/ELKy8z/xkERW6" } &&
            System.currentTimeMillis() - seenAt >= 500
    }

    @After
    fun markStartDone() {
        Host.runUntil(check = ::startDone)
        mark = server.received.size
        seen = -1
    }

    companion object {
        @JvmStatic
        val server = StandInGameServer()
        private var mark = 0
        private var seen = -1
        private var seenAt = 0L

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
