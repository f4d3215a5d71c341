/*
 * Produces two identifiers and caches each in the "SP_Game_FDI" preferences, so later calls return
 * the stored string without recomputing it. getGoogleAdId reads the advertising id on the IO
 * dispatcher and falls back to a generated value on error. getLocalDeviceId joins Build fields
 * with that ad id and hashes the result, so it depends on getGoogleAdId and reuses its cached
 * value.
 */
package app.api

import android.os.Build
import com.blankj.utilcode.util.Utils
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import util.FallbackIds
import util.HashUtils
import com.blankj.utilcode.util.SPUtils

suspend fun getGoogleAdId(): String {
    val prefs = SPUtils.getInstance("SP_Game_FDI")
    val value = prefs.getString("FDI_GAD_ID", null)
    if (value != null) {
        return value
    }
    return withContext(Dispatchers.IO) {
        var id = try {
            AdvertisingIdClient.getAdvertisingIdInfo(Utils.getApp()).id.orEmpty()
        } catch (e: Throwable) {
            e.printStackTrace()
            FallbackIds.generate()
        }
        // A missing or zeroed advertising id is replaced by a generated one
        if (id.isBlank() || id == "00000000-0000-0000-0000-000000000000") {
            id = FallbackIds.generate()
        }
        // The true flag makes SPUtils commit the write synchronously.
        SPUtils.getInstance("SP_Game_FDI").put("FDI_GAD_ID", id, true)
        id
    }
}

suspend fun getLocalDeviceId(): String {
    val prefs = SPUtils.getInstance("SP_Game_FDI")
    val value = prefs.getString("FDI_FAKE_DID", null)
    if (value != null) {
        return value
    }
    // The ad id comes last, so a different ad id yields a different hash whenever this is
    // recomputed.
    val raw = "35" +
            Build.BOARD +
            Build.BRAND +
            Build.CPU_ABI +
            Build.DEVICE +
            Build.DISPLAY +
            Build.HOST +
            Build.ID +
            Build.MANUFACTURER +
            Build.MODEL +
            Build.PRODUCT +
            Build.TAGS +
            Build.TYPE +
            Build.SERIAL +
            Build.USER +
            getGoogleAdId()
    val hash = if (raw.isNotEmpty()) HashUtils.hash(raw.toByteArray()) else ""
    SPUtils.getInstance("SP_Game_FDI").put("FDI_FAKE_DID", hash, true)
    return hash
}
