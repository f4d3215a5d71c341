/*
 * Robolectric tests of the Unity bridge. Each test starts UnityContainerActivity with Unity marked
 * as launched and calls UnityAPI entry points as the game would. It then checks the started
 * intents, the messages sent to Unity, the logs, the vibrator, the media store and the stored
 * flags.
 */
package features

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Vibrator
import android.provider.MediaStore
import android.provider.Settings
import app.api.SlimeGameApi
import app.config.AppConfigLoader
import app.device.PictureState
import com.evtatra.ac.UnityContainerActivity
import com.evtatra.ac.api.v2.SettingsDataV2
import com.evtatra.ac.unity.UnityAPI
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import flags.FlagStore
import host.Host
import host.ServerHost
import java.io.File
import k4.AdLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVibrator
import s4.InAppReview

@RunWith(RobolectricTestRunner::class)
class BridgeTest : ServerHost() {
    private lateinit var activity: Activity
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Pops the next activity the test activity started, so each call consumes one.
     */
    private fun started(): Intent = shadowOf(activity).nextStartedActivity
    /**
     * For a chooser, the intent wrapped in its EXTRA_INTENT.
     */
    private fun chosen(): Intent = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

    @Before
    fun launch() {
        UnityAPI.unityProcessLaunched = true
        activity = Robolectric.buildActivity(UnityContainerActivity::class.java).setup().get()
        UnityAPI.callLanch("")
    }

    @Test
    fun callsBeforeLaunchAreQueuedByKindAndSentOnce() {
        // Back to not launched, so the calls below are queued.
        UnityAPI.unityProcessLaunched = false
        UnityAPI.notifyMakeLivePhotoResult(false)
        // Two calls of one kind keep only the latest, true, which Unity receives as "1".
        UnityAPI.notifyMakeLivePhotoResult(true)
        UnityAPI.notifyCancelPictureImg()
        assertTrue(Host.unity("MakeLivePhotoResult").isEmpty())
        UnityAPI.callLanch("")
        // The second launch finds the queue empty, so each queued call is sent once.
        UnityAPI.callLanch("")
        assertEquals(listOf("1"), Host.unity("MakeLivePhotoResult"))
        assertEquals(1, Host.unity("CancelPictureImg").size)
        // Once launched, a call goes straight to Unity.
        UnityAPI.notifyOpenPermissionaAlert()
        assertEquals(1, Host.unity("OpenPermissionaAlert").size)
    }

    @Test
    fun rewardVideoShowsWhenReadyElseTellsNotReady() {
        UnityAPI.callPlayVideoAds("reward")
        // Before any ad has loaded, Unity receives the not-ready tip.
        assertEquals(listOf("Video not ready"), Host.unity("OnShowCancelTips"))
        AdLoader.loadForTest()
        UnityAPI.callPlayVideoAds("reward")
        Host.runUntil(1) { Host.unity("OnPlayRewardAdsSuccess").isNotEmpty() }
        assertEquals(listOf("1"), Host.unity("OnPlayRewardAdsSuccess"))
    }

    @Test
    fun gameEventIsLoggedWithItsParams() {
        // Debug logging makes the SDK write app events to the log, where the test looks for them.
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
        // An empty payload must log nothing, so only the level_up event appears, once.
        UnityAPI.callLogFuncEvent("")
        UnityAPI.callLogFuncEvent("{\"event_name\":\"level_up\",\"event_param\":{\"level\":3}}")
        val logged = ShadowLog.getLogs().filter { it.tag.startsWith("FacebookSDK") }.map { it.msg }.filter { it.contains("level_up") }
        assertEquals(1, logged.size)
        // The numeric param 3 is expected to be logged as the string "3.0".
        assertTrue(logged[0].contains("\"level\":\"3.0\""))
    }

    @Test
    fun settingsRateAndVibration() {
        UnityAPI.callGoSetting("")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().action)
        // onVibratorIos("5", "60") must vibrate for 8 ms, with a last amplitude step of 120 out of
        // 255.
        UnityAPI.onVibratorIos("5", "60")
        assertEquals(8, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
        // The shadow's static segment list is private, so it is read by reflection to reach the
        // amplitudes.
        val segments = ShadowVibrator::class.java.getDeclaredField("vibrationEffectSegments").apply { isAccessible = true }.get(null) as List<*>
        val step = segments.last()!!
        assertEquals(120 / 255f, step.javaClass.getMethod("getAmplitude").invoke(step) as Float, 0.001f)
        UnityAPI.onVibratorIos("9")
        UnityAPI.onVibratorIos("7", "1")
        // After the "9" call and the ("7", "1") call, the vibrator's last duration must be 5 ms.
        assertEquals(5, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
        // "0" opens the app's page in the store app.
        UnityAPI.onCallRateApp("0")
        val store = started()
        assertEquals("com.android.vending", store.`package`)
        assertEquals("https://play.google.com/store/apps/details?id=com.dens.antistress.toys", store.dataString)
        // "1" takes the in-app review path instead, which creates the review manager.
        UnityAPI.onCallRateApp("1")
        assertTrue(InAppReview.reviewManager.isInitialized())
    }

    @Test
    fun contactUsMailsFeedbackEmailElseConfigContact() {
        // With an argument, the mail intent is started directly. Without one it goes through a
        // chooser.
        UnityAPI.onCallContactUs("")
        assertEquals("mailto:feedback@example.com", started().dataString)
        UnityAPI.onCallContactUs()
        assertEquals("mailto:feedback@example.com", chosen().dataString)
        // Once settings are posted, the address comes from the loaded config's contactus instead.
        SlimeGameApi.settingsLiveData.postValue(SettingsDataV2("ac", null))
        UnityAPI.onCallContactUs("")
        assertEquals("mailto:${AppConfigLoader.config!!.contactus}", started().dataString)
    }

    @Test
    fun shareUsAndItsFallbacks() {
        val text = "Slime Game - https://play.google.com/store/apps/details?id=com.dens.antistress.toys"
        // All three share calls send the same text through a chooser.
        UnityAPI.onCallShareUs("")
        assertEquals(text, chosen().getStringExtra(Intent.EXTRA_TEXT))
        UnityAPI.onCallShareFacebook("")
        assertEquals(text, chosen().getStringExtra(Intent.EXTRA_TEXT))
        UnityAPI.onCallShareIns("")
        assertEquals(text, chosen().getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun saveVideoAsksForPermissionElseAddsItToTheGallery() {
        val video = File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        // Without storage permission, saving only raises Unity's permission alert.
        UnityAPI.callSaveVideo(video.path)
        assertEquals(1, Host.unity("OpenPermissionaAlert").size)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        UnityAPI.callSaveVideo(video.path)
        // With permission, the clip is inserted into MediaStore under its file name and then
        // updated with IS_PENDING 0, and no further alert is sent.
        val insert = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals("clip.mp4", insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals(0, shadowOf(app.contentResolver).updateStatements.single().contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertEquals(1, Host.unity("OpenPermissionaAlert").size)
    }

    @Test
    fun albumPictureIsCopiedScaledAndReported() {
        UnityAPI.callOpenAlbum("")
        val pick = shadowOf(activity).nextStartedActivityForResult
        // Opening the album starts a pick activity for result with request code 2224.
        assertEquals(2224, pick.requestCode)
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // The copy target is fixed before the picker returns.
        val target = PictureState.path!!
        val image = File(app.cacheDir, "photo.png")
        image.outputStream().use { Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // A 400 by 600 PNG comes back as the picked image.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(image)))
        Host.runUntil(1) { Host.unity("LoadPictureImg").isNotEmpty() }
        // Unity receives the target path, the copy is non-empty, and a file of the same name
        // exists under picture/minimap.
        assertEquals(listOf(target), Host.unity("LoadPictureImg"))
        assertTrue(File(target).length() > 0)
        assertTrue(File(app.getExternalFilesDir("picture"), "minimap/" + File(target).name).exists())
        UnityAPI.callOpenAlbum("")
        // A canceled pick sends CancelPictureImg exactly once.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        Host.runUntil(1) { Host.unity("CancelPictureImg").isNotEmpty() }
        assertEquals(1, Host.unity("CancelPictureImg").size)
    }

    @Test
    fun strategyIsMetWhenEveryCountIsReached() {
        FlagStore.store.put("iapp_launch_count", 2)
        FlagStore.store.put("iclick_purchase_count", 0)
        // Example: with a launch count of 2 and 0 purchase clicks the strategy is not met and the
        // answer is "0"; one click makes it "1".
        assertEquals("0", UnityAPI.onCallIsMeetStrategy(""))
        FlagStore.recordCount("iclick_purchase_count", true)
        assertEquals("1", UnityAPI.onCallIsMeetStrategy(""))
        // Meeting the strategy also sends OnCheckCloseDelay once, and counting an unrelated event
        // sends nothing more.
        assertEquals(1, Host.unity("OnCheckCloseDelay").size)
        FlagStore.recordCount("unrelated_count", true)
        assertEquals(1, Host.unity("OnCheckCloseDelay").size)
    }

    @Test
    fun valuesForTheGame() {
        assertEquals("https://example.com/terms", UnityAPI.onCallTermsOfServiceUrl())
        assertEquals("https://example.com/privacy", UnityAPI.onCallPrivacyPolicyUrl())
        assertEquals("1.0", UnityAPI.onCallPayVersion(""))
        // Entering the main UI must set the stored main-UI flag.
        UnityAPI.callEnterMainUI("")
        assertTrue(FlagStore.store.getBoolean("fluid_is_enter_mainui"))
    }
}
