/*
 * Builds the launcher activity through its whole Robolectric lifecycle, lets three seconds pass,
 * calls callLanch with an empty argument, lets three more seconds pass, then prints each recorded
 * Unity message, each server request path, and whether a fragment tagged privacy is attached.
 * Because the class extends ServerHost, markStartDone still waits for the start requests after the
 * printout.
 */
package start

import com.evtatra.ac.UnityContainerActivity
import com.evtatra.ac.unity.UnityAPI
import com.unity3d.player.UnityPlayer
import host.Host
import host.ServerHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start: the stand-in server on loopback (ServerHost), then the app as Android starts
 * it (the manifest's Application, then the launcher activity), then callLanch as the game calls it
 * once loaded. Prints what reached the Unity player and the server. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp : ServerHost() {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(UnityContainerActivity::class.java).setup().get()
        Host.runUntil(3)
        UnityAPI.callLanch("")
        Host.runUntil(3)
        println("== Unity player got:")
        UnityPlayer.messages.toList().forEach { println("  $it") }
        println("== Server got:")
        server.paths().forEach { println("  $it") }
        println("== Screen: ${activity.javaClass.simpleName}, privacy dialog shown: ${activity.supportFragmentManager.findFragmentByTag("privacy") != null}")
    }
}
