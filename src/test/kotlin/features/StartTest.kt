package features

import android.Manifest
import android.content.Intent
import android.content.res.Configuration
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.work.WorkManager
import app.api.SlimeGameApi
import app.config.AppConfigLoader
import app.privacy.PrivacyDialogFragment
import com.blankj.utilcode.util.SPUtils
import com.dens.antistress.toys.R
import com.evtatra.ac.UnityContainerActivity
import com.evtatra.ac.unity.UnityAPI
import com.unity3d.player.UnityPlayer
import flags.FlagStore
import host.Host
import host.ServerHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import t4.PendingUnityCalls
import t4.UnityCallKind
import vip.IapHelper

@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class StartTest : ServerHost() {
    /**
     * Runs the main activity through create, start, resume and visible.
     */
    private fun launch() = Robolectric.buildActivity(UnityContainerActivity::class.java).setup()

    @Test
    fun a1_firstStartReadsConfigPublishesSettingsUploadsFirstLaunchAndSchedulesWork() {
        // No launch call is needed, since the app's own start sends at least two settings requests
        // and the first event upload.
        Host.runUntil { server.paths().count { it == "/settings" } >= 2 && "/ELKy8z/xkERW6" in server.paths() }
        // The config points the API base URL at the local server.
        assertEquals("http://127.0.0.1:18480", AppConfigLoader.config?.apiBaseUrl)
        assertTrue(SPUtils.getInstance("").getString("networkSettings3").contains("\"confirm_key\":\"ac\""))
        assertEquals("first_launch", server.received.first { it.path == "/ELKy8z/xkERW6" }.params["event_name"])
        // First launch stores count 1 and a launch time, and schedules one work item tagged ss.
        assertEquals(1, FlagStore.store.getInt("iapp_launch_count"))
        assertTrue(FlagStore.store.getLong("launch_time") > 0)
        assertEquals(1, WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag("ss").get().size)
    }

    @Test
    fun a2_nextStartUploadsLaunch() {
        // Event names sent to the upload path, in order.
        val launch = { server.received.filter { it.path == "/ELKy8z/xkERW6" }.map { it.params["event_name"] } }
        Host.runUntil { launch().size == 2 }
        assertEquals(listOf("first_launch", "launch"), launch())
        // a2 adds "launch" after a1's "first_launch", and the count reaches 2.
        assertEquals(2, FlagStore.store.getInt("iapp_launch_count"))
    }

    @Test
    fun b_mainScreenShowsPlayerUnderSplashAndHandsItEvents() {
        // Only created, so the views can be taken before the rest of the lifecycle runs.
        val controller = Robolectric.buildActivity(UnityContainerActivity::class.java).create()
        val activity = controller.get()
        val content = activity.requireViewById<ViewGroup>(android.R.id.content)
        // The player is the content view's first child, and the splash sits in a frame above it.
        val player = content.getChildAt(0) as UnityPlayer
        val splash = (content.getChildAt(1) as FrameLayout).requireViewById<View>(R.id.splash)
        controller.start().postCreate(null).resume().visible()
        assertTrue(IapHelper.billingClient!!.isReady())
        // The splash must leave the view tree once the screen is up.
        Host.runUntil(5) { splash.parent == null }
        assertNull(splash.parent)
        // Key, touch and low-memory events must each reach the player, as the event list check
        // below confirms.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        activity.onLowMemory()
        val night = Configuration(activity.resources.configuration).apply { uiMode = Configuration.UI_MODE_NIGHT_YES }
        // A night-mode change keeps the same activity and player and forwards a configuration
        // event without destroying the player.
        controller.configurationChange(night)
        assertSame(activity, controller.get())
        assertSame(player, content.getChildAt(0))
        assertEquals("configuration ${night.orientation}", player.events.last())
        assertFalse("destroy" in player.events)
        controller.newIntent(Intent("again"))
        controller.pause().stop()
        // A call queued before destroy must be cleared by it.
        PendingUnityCalls.enqueue(UnityCallKind.NOTIFY_UNITY_VIP_CHANGE, Runnable { })
        controller.destroy()
        SlimeGameApi.settingsLiveData.value = SlimeGameApi.getCachedSettings()
        assertTrue(player.events.containsAll(listOf("resume", "key 24", "touch 0", "lowMemory", "newIntent again", "pause", "destroy")))
        assertTrue(PendingUnityCalls.calls.isEmpty())
        // Destroy also releases the billing client.
        assertNull(IapHelper.billingClient)
    }

    @Test
    fun c1_launchReplaysQueuedCallsOnceHidesSplashLayoutAndShowsPrivacyDialog() {
        // Privacy not yet agreed and Unity not launched, so Unity calls are queued.
        SPUtils.getInstance("shit").remove("AgreePrivacy")
        UnityAPI.unityProcessLaunched = false
        val activity = launch().get()
        Host.runUntil { PendingUnityCalls.calls.containsKey(UnityCallKind.NOTIFY_UNITY_OPEN_VIP_PANEL) }
        // This result is queued instead of reaching Unity.
        UnityAPI.notifyMakeLivePhotoResult(true)
        assertTrue(Host.unity("MakeLivePhotoResult").isEmpty())
        // Two launch calls replay the queue once, so each message appears a single time.
        UnityAPI.callLanch("")
        UnityAPI.callLanch("")
        assertEquals(listOf("1"), Host.unity("MakeLivePhotoResult"))
        assertEquals(listOf("1"), Host.unity("OnOpenVipPanel"))
        assertEquals(listOf("1"), Host.unity("OnNormalFlagChange"))
        // After launch the activity's layout is hidden, and with no saved agreement the privacy
        // dialog appears under tag "privacy".
        Host.runUntil(3) { activity.layout.visibility == View.GONE }
        assertEquals(View.GONE, activity.layout.visibility)
        assertTrue(activity.supportFragmentManager.findFragmentByTag("privacy") is PrivacyDialogFragment)
    }

    @Test
    fun c2_launchAfterAgreementAsksForNotificationsWithoutDialog() {
        // With agreement saved, launch skips the dialog and asks for notification permission.
        SPUtils.getInstance("shit").put("AgreePrivacy", true)
        val activity = launch().get()
        UnityAPI.callLanch("")
        Host.runUntil(3) { shadowOf(activity).lastRequestedPermission != null }
        assertNull(activity.supportFragmentManager.findFragmentByTag("privacy"))
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun d_privacyDialogLinksTheConfigAndContinueStoresAgreement() {
        SPUtils.getInstance("shit").remove("AgreePrivacy")
        val activity = launch().get()
        UnityAPI.callLanch("")
        Host.runUntil(3) { activity.supportFragmentManager.findFragmentByTag("privacy") != null }
        val dialog = activity.supportFragmentManager.findFragmentByTag("privacy") as PrivacyDialogFragment
        val title = dialog.binding!!.tvTitle
        assertEquals("To use Slime Game you must agree to our Terms of Use and Privacy Policy. User privacy is important to us.", title.text.toString())
        // Back and outside taps can't dismiss the dialog.
        assertFalse(dialog.isCancelable)
        // Clickable spans in text order: the first opens the terms link, the second the privacy
        // link.
        val links = (title.text as Spanned).getSpans(0, title.text.length, ClickableSpan::class.java)
        links[0].onClick(title)
        assertEquals("https://example.com/terms", shadowOf(activity).nextStartedActivity.dataString)
        links[1].onClick(title)
        assertEquals("https://example.com/privacy", shadowOf(activity).nextStartedActivity.dataString)
        // Continue saves agreement, closes the dialog and asks for notification permission.
        dialog.binding!!.tvContinue.performClick()
        Host.runUntil(2) { shadowOf(activity).lastRequestedPermission != null }
        assertTrue(SPUtils.getInstance("shit").getBoolean("AgreePrivacy"))
        assertNull(activity.supportFragmentManager.findFragmentByTag("privacy"))
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }
}
