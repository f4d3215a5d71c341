/*
 * Checks the app's standalone helpers under Robolectric by calling each one directly with crafted
 * input and asserting its output. The helpers covered are signing digests, the random source,
 * shake detection, staging uploads, Facebook protected-mode params, the device-code callback, the
 * envelope response parsers, query formatting, token parsing and the write-through cached
 * property. The tests share only the Robolectric application. The params test must seed the SDK's
 * fetched settings before it calls the load methods.
 */
package features

import android.content.pm.Signature
import android.hardware.Sensor
import android.net.Uri
import android.util.Base64
import app.api.AsmarResponse
import app.api.AsmrTokenParser
import app.api.CachedProperty
import app.api.FeatureResponseParser
import app.api.IapResponseParser
import app.api.QueryParamFormatter
import app.api.SettingsResponseParser
import app.login.DeviceCodeCallback
import app.params.RedactedParams
import app.params.SensitiveParams
import app.random.RandomSource
import app.random.StorageRandom
import app.shake.ShakeDetector
import app.signing.AppSignatureHelper
import app.upload.StagingUploader
import com.facebook.FacebookException
import com.facebook.FacebookRequestError
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.HttpMethod
import com.facebook.internal.FetchedAppSettingsManager
import com.facebook.internal.instrument.InstrumentData
import com.facebook.internal.instrument.InstrumentUtility
import com.facebook.login.DeviceAuthDialog
import handler.ShakeHandler
import java.io.File
import java.security.MessageDigest
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import platform.PlatformRandomFactory

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * A getter rather than a stored value, so every read gives the application Robolectric built
     * for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun signatureDigestIsEmptyWithoutSignaturesElseJoinedDigests() {
        // With no signatures registered the helper gives an empty result. The shadow package
        // manager is then given two signatures, and the expected value is each signature's SHA-1
        // in Base64, joined by a colon in array order.
        assertEquals("", AppSignatureHelper.getSignatureDigest(app))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(Signature(byteArrayOf(1, 2)), Signature(byteArrayOf(3)))
        // Base64.DEFAULT breaks lines, so each encoded digest ends in a newline, and the expected
        // text keeps that newline.
        val digest = { b: ByteArray -> Base64.encodeToString(MessageDigest.getInstance("SHA1").digest(b), Base64.DEFAULT) }
        assertEquals(digest(byteArrayOf(1, 2)) + ":" + digest(byteArrayOf(3)), AppSignatureHelper.getSignatureDigest(app))
    }

    @Test
    fun randomStaysInRangeOnBothPathsAndRefusesEmptyRange() {
        // The platform factory must hand out a StorageRandom as its default random.
        assertTrue(PlatformRandomFactory.instance.createDefaultRandom() is StorageRandom)
        // Each round draws from the checked call with bounds 8 and 10 and from the unchecked call
        // with bound 3. Every result must lie from 0 up to one below its bound.
        repeat(2000) {
            assertTrue(RandomSource.DEFAULT.nextIntUntilChecked(8) in 0..7)
            assertTrue(RandomSource.DEFAULT.nextIntUntilChecked(10) in 0..9)
            assertTrue(RandomSource.DEFAULT.nextIntUntil(3) in 0..2)
        }
        // 2000 draws below 8 must hit all eight values. For a uniform source, the chance of
        // missing any one value is about 8 × (7/8)^2000 ≈ e^-265, so a set size under 8 points at
        // a skewed source.
        assertEquals(8, (1..2000).map { RandomSource.DEFAULT.nextIntUntilChecked(8) }.toSet().size)
        // A zero bound on the checked call and a negative bound on the unchecked call are both
        // refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { RandomSource.DEFAULT.nextIntUntilChecked(0) }
        assertThrows(IllegalArgumentException::class.java) { RandomSource.DEFAULT.nextIntUntil(-1) }
    }

    @Test
    fun shakeAbove23gCallsTheHandler() {
        var shakes = 0
        // The listener is set before any event arrives, and it counts its calls in shakes.
        val detector = ShakeDetector().apply { listener = object : ShakeHandler { override fun onShake() { shakes++ } } }
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        // The resting reading (0, 0, 9.8) has length 9.8, while (20, 10, 9.8) has length √596.04 ≈
        // 24.4. Only the larger reading may fire the handler, and only once.
        detector.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(0f, 0f, 9.8f)).build())
        assertEquals(0, shakes)
        detector.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(20f, 10f, 9.8f)).build())
        assertEquals(1, shakes)
    }

    @Test
    fun stagingUploadTakesFileOrContentUriElseThrows() {
        // A real one-byte file, so the file URI points at something that exists.
        val image = File(app.cacheDir, "shot.png").apply { writeBytes(byteArrayOf(1)) }
        // File and content URIs alike must give a POST to me/staging_resources, carrying the
        // resource as the parcelable "file" parameter.
        for (uri in listOf(Uri.fromFile(image), Uri.parse("content://media/external/images/1"))) {
            val request = StagingUploader.createStagingUpload(null, uri, null)
            assertEquals("me/staging_resources", request.graphPath)
            assertEquals(HttpMethod.POST, request.httpMethod)
            assertNotNull(request.parameters.getParcelable("file", GraphRequest.ParcelableResourceWithMimeType::class.java))
        }
        // Any other scheme, here https, makes the builder throw FacebookException instead of
        // returning a request.
        assertThrows(FacebookException::class.java) { StagingUploader.createStagingUpload(null, Uri.parse("https://x/y.png"), null) }
    }

    @Test
    fun paramsAreLoadedFromTheFetchedAppSettings() {
        // Under key _MTSDK_Default_, values go to the default set, and other keys become scoped
        // entries. A redacted event without a value list is dropped.
        val rules = JSONObject("""{"protected_mode_rules":{
            "sensitive_params":[{"key":"_MTSDK_Default_","value":["ssn"]},{"key":"purchase","value":["card","cvv"]}],
            "redacted_events":[{"key":"hidden","value":["secret_event"]},{"key":"no_value"}]}}""")
        // The SDK's parser is internal to its module, so it is reached through reflection and run
        // on the singleton. It caches these rules under the SDK's application id.
        FetchedAppSettingsManager::class.java.getMethod("parseAppSettingsFromJSON\$facebook_core_release", String::class.java, JSONObject::class.java)
            .invoke(FetchedAppSettingsManager, FacebookSdk.getApplicationId(), rules)
        // load reads the cached settings, so it works only after the parse above.
        SensitiveParams.load()
        assertEquals(hashSetOf("ssn"), SensitiveParams.defaultParams)
        assertEquals(hashSetOf("card", "cvv"), SensitiveParams.scopedParams["purchase"])
        RedactedParams.load()
        assertEquals(mapOf("hidden" to hashSetOf("secret_event")), RedactedParams.redactedParams)
    }

    @Test
    fun deviceCodeCallbackHandlesReportsAndDeviceCodes() {
        // A crash report is written into the SDK's instrument report dir so that the callback has
        // a real file to keep or delete.
        val report = File(InstrumentUtility.getInstrumentReportDir(), "crash_report_1.json").apply { parentFile!!.mkdirs(); writeText("{}") }
        // The raw text and the parsed JSON of the response both come from the same string.
        fun response(json: String) = GraphResponse(GraphRequest(), null, json, JSONObject(json))
        // Given 0 and a list of reports, a reply with success false leaves the file, and success
        // true deletes it.
        DeviceCodeCallback(arrayListOf(InstrumentData.Builder.load(report)), 0).onCompleted(response("{\"success\":false}"))
        assertTrue(report.exists())
        DeviceCodeCallback(arrayListOf(InstrumentData.Builder.load(report)), 0).onCompleted(response("{\"success\":true}"))
        assertFalse(report.exists())

        val dialog = DeviceAuthDialog()
        // Given 1 and a dialog, a reply with user_code, code and interval fills the dialog's
        // request state. The authorization URI is built from user_code with qr=1.
        DeviceCodeCallback(dialog, 1).onCompleted(response("{\"user_code\":\"AB12\",\"code\":\"c0de\",\"interval\":5}"))
        assertEquals("https://facebook.com/device?user_code=AB12&qr=1", dialog.requestState!!.authorizationUri)
        assertEquals(listOf("AB12", "c0de", 5L), dialog.requestState!!.let { listOf(it.userCode, it.requestCode, it.interval) })
        val missing = DeviceAuthDialog()
        // A reply missing code and interval leaves the request state null and records an error on
        // the dialog.
        DeviceCodeCallback(missing, 1).onCompleted(response("{\"user_code\":\"AB12\"}"))
        assertNull(missing.requestState)
        assertNotNull(missing.error)
        val failed = DeviceAuthDialog()
        // A response carrying a FacebookRequestError also ends as a dialog error.
        DeviceCodeCallback(failed, 1).onCompleted(GraphResponse(GraphRequest(), null, FacebookRequestError(400, "OAuthException", "bad")))
        assertNotNull(failed.error)
    }

    /**
     * A minimal OkHttp response with the given status and body. Response.Builder requires a
     * request, so a fixed local URL is attached.
     */
    private fun reply(code: Int, body: String) = Response.Builder().request(Request.Builder().url("http://127.0.0.1/").build())
        .protocol(Protocol.HTTP_1_1).code(code).message("").body(body.toResponseBody()).build()

    /**
     * The envelope puts code, message "m" plus the code, and server_time 77 in meta, and NO_WRAP
     * Base64 of the inner JSON in data. For example, code 500 gives message m500.
     */
    private fun envelope(code: Int, data: String) = """{"meta":{"code":$code,"message":"m$code","server_time":77},"data":"${
        Base64.encodeToString(data.toByteArray(), Base64.NO_WRAP)}"}"""

    @Test
    fun responseParsersReadDataOnlyFor200AndKeepTheBodyOnBadReplies() {
        // HTTP 200 with meta code 200: data is decoded, with confirm_key read as confirm, and code
        // and server time come from meta.
        val ok = SettingsResponseParser(reply(200, envelope(200, "{\"confirm_key\":\"ab\"}")))
        assertEquals(listOf<Any?>("ab", 200, 77L), listOf(ok.data?.confirm, ok.code, ok.serverTime))
        // HTTP 200 but meta code 500: data stays null, while code and message are still read from
        // meta.
        val refused = SettingsResponseParser(reply(200, envelope(500, "{\"confirm_key\":\"ab\"}")))
        assertEquals(listOf<Any?>(null, 500, "m500"), listOf(refused.data, refused.code, refused.message))
        // A non-200 status skips the envelope. The code is the HTTP status and the message is the
        // raw body.
        val broken = SettingsResponseParser(reply(502, "Bad Gateway"))
        assertEquals(listOf<Any?>(null, 502, "Bad Gateway"), listOf(broken.data, broken.code, broken.message))
        // Data that is not valid Base64 gives null data instead of an exception.
        val badData = SettingsResponseParser(reply(200, """{"meta":{"code":200,"server_time":1},"data":"%%%"}"""))
        assertNull(badData.data)
        // The IAP and feature parsers use the same envelope. The IAP parser maps
        // sub_expire_timestamp to subExpireTimestamp.
        assertEquals(123L, IapResponseParser(reply(200, envelope(200, "{\"list\":[{\"sub_expire_timestamp\":123}]}"))).data!!.list!![0].subExpireTimestamp)
        assertNotNull(FeatureResponseParser(reply(200, envelope(200, "{\"features\":{\"a\":1}}"))).data)
    }

    @Test
    fun queryParamsTokensAndCachedProperty() {
        // The formatter works as a function from key to "key=value". Numbers print plainly, lists
        // and maps print as compact JSON, and an absent key prints null.
        val format = QueryParamFormatter(mapOf("n" to 1, "l" to listOf(1, 2), "m" to mapOf("k" to "v")))
        assertEquals(listOf("n=1", "l=[1,2]", "m={\"k\":\"v\"}", "x=null"), listOf("n", "l", "m", "x").map(format))

        // The claims part of the token is NO_WRAP Base64 JSON. The parser reads exp as a Long and
        // reads userID, and keeps the whole input as raw.
        val claims = Base64.encodeToString("{\"exp\":99,\"userID\":\"u1\"}".toByteArray(), Base64.NO_WRAP)
        val token = AsmrTokenParser.parse("h.$claims.s")
        assertEquals(listOf<Any?>(99L, "u1", "h.$claims.s"), listOf(token.exp, token.userID, token.raw))
        // Input without dots still gives a token, with raw set and exp and userID null.
        val bad = AsmrTokenParser.parse("no-dots")
        assertEquals(listOf<Any?>("no-dots", null, null), listOf(bad.raw, bad.exp, bad.userID))

        // reads counts loader calls, stored acts as the backing store, and failWrite makes the
        // writer throw.
        var reads = 0
        var stored = "a"
        var failWrite = false
        val holder = object {
            var value: String by CachedProperty({ reads++; stored }, { if (failWrite) error("disk full") else stored = it })
        }
        assertEquals("a", holder.value)
        assertEquals("a", holder.value)
        // Two gets cause one read: the first get loads and caches the value, and the second is
        // answered from the cache.
        assertEquals(1, reads)
        // A set writes through to the store at once.
        holder.value = "b"
        assertEquals("b", stored)
        failWrite = true
        // A throwing writer passes its error to the caller, and the cached value stays "b", so a
        // failed write never becomes visible.
        assertThrows(IllegalStateException::class.java) { holder.value = "c" }
        assertEquals("b", holder.value)
        // The two constructors take message and server time in opposite order yet must build equal
        // values.
        assertEquals(AsmarResponse("d", 1L, 2, "m"), AsmarResponse("d", "m", 2, 1L))
    }
}
