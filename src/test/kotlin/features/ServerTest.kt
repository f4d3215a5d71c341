/*
 * Checks the app's traffic with ServerHost's server. It covers settings caching and retry, the
 * upload queue, AppsFlyer conversion handling, token reuse and renewal, VIP from the service list,
 * and device parameters. Most tests first call settled, which waits until settings have loaded and
 * startup is done, so their requests don't race the app's own start requests. Steps are measured
 * by counting entries in server.received or server.paths() before and after a call. The class
 * setup runs once and rewrites the served settings so that the launch VIP panel waits for
 * conversion data.
 */
package features

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkInfo
import app.api.AsmrTokenParser
import app.api.GetServiceListContinuation
import app.api.SlimeGameApi
import app.api.XiApi
import app.api.getGoogleAdId
import app.api.getLocalDeviceId
import app.api.retryGetSettingBody
import app.device.DeviceInfoReporter
import app.init.ConversionListener
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.android.billingclient.api.PlayStoreStandIn
import com.blankj.utilcode.util.SPUtils
import com.evtatra.ac.UnityContainerActivity
import com.evtatra.ac.unity.UnityAPI
import com.ralnoro.gameslime.App
import host.Host
import host.ServerHost
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import vip.SlimeGameHelper
import java.io.File
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ServerTest : ServerHost() {
    /**
     * A getter, so every read names the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Waits for the loaded-settings flag and the host's startup.
     */
    private fun settled() = Host.runUntil { SlimeGameApi.settingsLoaded && startDone() }

    @Test
    fun serverSettingsArePublishedCachedAndReachUnity() {
        // Unity is not yet launched, so the settings message is held until callLanch below.
        UnityAPI.unityProcessLaunched = false
        Robolectric.buildActivity(UnityContainerActivity::class.java).setup()
        // Waits until settings carrying the server's value are cached under networkSettings3 in
        // the default SPUtils store.
        Host.runUntil { SPUtils.getInstance("").getString("networkSettings3").contains("\"server\"") }
        UnityAPI.callLanch("")
        // After launch, the cached settings expose the server's all_toy_classify, and Unity gets
        // the normal flag 1 and the settings JSON.
        assertEquals("server", SlimeGameApi.getCachedSettings()?.content?.client?.res?.allToyClassify)
        assertEquals(listOf("1"), Host.unity("OnNormalFlagChange"))
        assertTrue(Host.unity("OnSettingChange").any { it.contains("\"all_toy_classify\":\"server\"") })
    }

    @Test
    fun settingsRequestIsRetriedUpToThreeTimes() {
        settled()
        // The count is shared: a background request of an earlier test may have left a failure on it,
        // and the app's own start requests still running are answered as usual.
        SlimeGameApi.retryCount = 0
        // Only probe requests fail, so the app's other requests still get 200.
        server.settingsCode = { if (it["probe"] == "retry") 500 else 200 }
        try {
            // Every attempt fails, so the call gives null.
            assertNull(runBlocking { retryGetSettingBody(mapOf("probe" to "retry")) })
            // Each probe request decrements failures. The first sees 1 > 0 and gets 500, and the
            // second sees 0 > 0 as false and gets 200, so one retry succeeds.
            var failures = 1
            server.settingsCode = { if (it["probe"] == "once" && failures-- > 0) 500 else 200 }
            assertNotNull(runBlocking { retryGetSettingBody(mapOf("probe" to "once")) })
        } finally {
            // Restored in finally, so a failed assertion can't leave the server refusing settings
            // for later tests.
            server.settingsCode = { 200 }
        }
        // 4 probe requests: the first try plus three retries.
        assertEquals(4, server.received.count { it.path == "/settings" && it.params["probe"] == "retry" })
        // A success leaves the shared count back at 0.
        assertEquals(0, SlimeGameApi.retryCount)
    }

    @Test
    fun failedUploadIsQueuedAndResumed() {
        settled()
        // With the server down, the upload fails and is put on XiApi.pendingRequests.
        server.stop()
        runBlocking { XiApi.uploadInfo(linkedMapOf("event_name" to "level_done")) }
        server.start()
        // The list is copied while its monitor is held, and resume gets the copy rather than the
        // live list.
        val queued = synchronized(XiApi.pendingRequests) { XiApi.pendingRequests.toTypedArray() }
        // Each queued entry keeps its original params under "params".
        assertEquals(1, queued.count { (it["params"] as Map<*, *>)["event_name"] == "level_done" })
        runBlocking { XiApi.resumeUpload(queued) }
        assertTrue(server.received.any { it.path == "/ELKy8z/xkERW6" && it.params["event_name"] == "level_done" })
    }

    @Test
    fun conversionDataIsStoredAndSentWithAppInfo() {
        settled()
        UnityAPI.unityProcessLaunched = true
        SlimeGameHelper.isVip = false
        // AppsFlyer calls the listener the app registered from its own thread.
        val lib = AppsFlyerLib.getInstance()
        // The listener is found by reflection as the AppsFlyer instance's field of the listener
        // type.
        val listener = lib.javaClass.declaredFields.first { it.type == AppsFlyerConversionListener::class.java }.get(lib)
            as AppsFlyerConversionListener
        // join makes sure the callback has returned before the wait below.
        thread { listener.onConversionDataSuccess(mutableMapOf<String, Any>("af_status" to "Non-organic", "campaign" to "spring")) }.join()
        // The panel message is awaited along with app_info, since the class setup holds it for
        // conversion data.
        Host.runUntil { "/app_info" in server.paths() && Host.unity("OnOpenVipPanel").isNotEmpty() }
        assertTrue(SPUtils.getInstance("lac").getString("keyAF").contains("spring"))
        // The conversion data reaches the server under aff_info, in conversion_info.
        val affInfo = server.received.first { it.path == "/app_info" }.params["aff_info"] as Map<*, *>
        assertEquals("spring", (affInfo["conversion_info"] as Map<*, *>)["campaign"])
        assertEquals(true, App.launchFlagLiveData.value)
        assertEquals(listOf("1"), Host.unity("OnOpenVipPanel"))
        // The failure path, from AppsFlyer's thread too, settles the flag as false.
        App.isAppVisible = false
        runBlocking {
            withTimeout(5_000) {
                // The listener resumes the continuation from its own thread. withTimeout fails the
                // test if that has not happened within 5 seconds.
                suspendCancellableCoroutine { cont -> thread { ConversionListener(app as App, 0, cont, false).onConversionDataFail("timeout") } }
            }
        }
        Host.runUntil(2) { App.launchFlagLiveData.value == false }
        assertEquals(false, App.launchFlagLiveData.value)
    }

    @Test
    fun tokenIsGotOnceReusedAndRenewedWhenRefused() = runBlocking {
        settled()
        // Token requests made so far, startup's included, serve as the baseline.
        val tokens = server.paths().count { it == "/token" }
        // The first call may fetch a token. The second must reuse it, leaving the /token count
        // unchanged.
        SlimeGameApi.callTokenRequiredApi(GetServiceListContinuation(null))
        assertEquals(200, SlimeGameApi.callTokenRequiredApi(GetServiceListContinuation(null)).code)
        assertEquals(tokens, server.paths().count { it == "/token" })
        // After revocation the call is refused. The client fetches exactly one new token and the
        // call then succeeds.
        server.revokeTokens()
        assertEquals(200, SlimeGameApi.callTokenRequiredApi(GetServiceListContinuation(null)).code)
        assertEquals(tokens + 1, server.paths().count { it == "/token" })
        assertEquals(1L, AsmrTokenParser.parse("h.eyJpc3MiOiI_PyIsImV4cCI6MX0.s").exp)
        // Of the last three service_list calls, the first two share one token and the third
        // carries the renewed one.
        val auth = server.received.filter { it.path == "/service_list" }.takeLast(3).map { it.authorization }
        assertEquals(auth[0], auth[1])
        assertNotEquals(auth[1], auth[2])
    }

    @Test
    fun expiredTokenIsRenewedBeforeTheCall() = runBlocking {
        settled()
        // Tokens issued now expire a minute in the past, so the call below receives one already
        // expired.
        server.tokenSeconds = -60
        server.revokeTokens()
        SlimeGameApi.callTokenRequiredApi(GetServiceListContinuation(null))
        // Back to one hour, so the renewal below gets a valid token.
        server.tokenSeconds = 3600
        val tokens = server.paths().count { it == "/token" }
        // The client sees the expired token before calling and renews it first, adding exactly one
        // /token request.
        assertEquals(200, SlimeGameApi.callTokenRequiredApi(GetServiceListContinuation(null)).code)
        assertEquals(tokens + 1, server.paths().count { it == "/token" })
    }

    @Test
    fun vipFollowsTheServiceListAndStaysWithoutNetworkOnlyInV2() = runBlocking {
        settled()
        UnityAPI.unityProcessLaunched = true
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val online = app.getSystemService(ConnectivityManager::class.java)!!.activeNetworkInfo
        // No active network.
        connectivity.setActiveNetworkInfo(null)
        SlimeGameHelper.isVip = true
        // Offline, the V2 update keeps VIP true, while upDateUserIsVip clears it and sends 0 to
        // Unity.
        SlimeGameHelper.upDateUserIsVipV2()
        assertTrue(SlimeGameHelper.isVip)
        SlimeGameHelper.upDateUserIsVip()
        assertFalse(SlimeGameHelper.isVip)
        assertEquals("0", Host.unity("OnVipChange").last())
        // Restores the network, building a connected Wi-Fi info if there was none before.
        connectivity.setActiveNetworkInfo(online ?: ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // Online but with no purchase known to the server, VIP stays false.
        SlimeGameHelper.upDateUserIsVip()
        assertFalse(SlimeGameHelper.isVip)
        val purchase = PlayStoreStandIn.holdPurchase("vip_weekly", "subs", true)
        // Reporting a held purchase puts it on the service list, and the next update then sets VIP
        // and sends 1 to Unity.
        SlimeGameHelper.getIapServerList("offer.id.vip_weekly", "$4.99", purchase, false) { _, _ -> }
        SlimeGameHelper.isVip = false
        SlimeGameHelper.upDateUserIsVip()
        assertTrue(SlimeGameHelper.isVip)
        assertEquals("1", Host.unity("OnVipChange").last())
    }

    @Test
    fun deviceIdsAreStableAndParamsComplete() = runBlocking {
        val id = getLocalDeviceId()
        // The id is kept between calls and is 32 characters long.
        assertEquals(id, getLocalDeviceId())
        assertEquals(32, id.length)
        assertEquals(getGoogleAdId(), getGoogleAdId())
        // The params include the same local id and every expected key.
        val params = DeviceInfoReporter.collectDeviceParams(app as Application) as Map<*, *>
        assertEquals(id, params["device_id"])
        assertTrue(params.keys.containsAll(listOf("timezone", "gaid", "android_id", "system_name", "system_version", "name",
            "model", "machine", "region_code", "language_code", "device_rooted", "adb_enabled", "develop_setting_enabled",
            "is_emulator", "sim_enabled", "network_type")))
        // Conversion JSON stored under keyAJ and keyAF is parsed back into maps.
        SPUtils.getInstance("lac").put("keyAJ", "{\"site\":\"x\"}")
        SPUtils.getInstance("lac").put("keyAF", "{\"campaign\":\"y\"}")
        assertEquals(mapOf("site" to "x"), DeviceInfoReporter.buildAjjParams()["conversion_info"])
        assertEquals(mapOf("campaign" to "y"), DeviceInfoReporter.getAfConversionInfo())
        // aff_uid is present in the AppsFlyer params.
        assertTrue("aff_uid" in DeviceInfoReporter.buildAffParams())
    }

    companion object {
        /** This class's server holds the launch VIP panel for AppsFlyer's conversion data. */
        @BeforeClass
        @JvmStatic
        fun holdLaunchPanelForAppsFlyer() {
            // Writes a copy of the stub settings with launch_vip_need_af set true to a temp file
            // that is deleted at JVM exit. It runs once before this class's tests, so all of them
            // see it.
            ServerHost.server.settingsFile = File.createTempFile("settings", ".json").apply {
                deleteOnExit()
                writeText(File("stubs/server/settings.json").readText().replace("\"launch_vip_need_af\": false", "\"launch_vip_need_af\": true"))
            }
        }
    }
}
